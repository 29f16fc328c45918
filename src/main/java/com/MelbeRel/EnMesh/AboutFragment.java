/*
 * Shows the about screen, whose three text links each open a further page stacked on top of this
 * one. onCreateView wires every link to onClick. onClick maps the tapped view id to a fragment
 * class, creates it reflectively and adds it to the host's content container with a back-stack
 * entry. The host must be a HomeActivity, captured in onCreate and used in onResume to set the
 * title.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

public class AboutFragment extends Fragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{
    private HomeActivity activity;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment from saved
     * state.
     */
    public AboutFragment(){}

    @Override
    public void onResume() {
        super.onResume();
        this.setHasOptionsMenu(true);

        activity.setTitleRes(R.string.home_menu_about);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // The cast requires the host to be a HomeActivity, and onResume relies on this reference
        // already being set.
        activity = (HomeActivity)getActivity();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout container for this fragment
        View view = inflater.inflate(
            R.layout.fragment_about, container, false);

        TextView user_guide = (TextView)view.findViewById(R.id.text_user_guide);
        user_guide.setOnClickListener(this);
        TextView eula = (TextView)view.findViewById(R.id.text_eula);
        eula.setOnClickListener(this);
        TextView faqs = (TextView)view.findViewById(R.id.text_faqs);
        faqs.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        // An unknown view id falls back to HomeFragment.
        Class<?> fragmentClass;
        switch (v.getId()){
            case R.id.text_user_guide:
                fragmentClass = UserGuideFragment.class;
                break;

            case R.id.text_eula:
                fragmentClass = EulaFragment.class;
                break;
            case R.id.text_faqs:
                fragmentClass = FaqsFragment.class;
                break;

            default:
                fragmentClass = HomeFragment.class;
                break;
        }
        Fragment fragment = null;
        try {
            // Class.newInstance calls the target's public no-argument constructor, so every target
            // fragment must keep one.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // add keeps this fragment in place underneath instead of replacing it, and the back-stack
        // entry lets Back remove the new page again. The four fades cover enter, exit, and the
        // reverse pair used when popping.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out)
                .add(R.id.flContent, fragment).addToBackStack("AboutFragment").commit();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
