/*
 * Shows the system information screen and opens the WAN information screen when its row is tapped.
 * onCreate caches the host activity and onResume sets the title. onCreateView wires the WAN row to
 * onClick, which instantiates the target fragment and adds it above this one on the back stack.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

public class SystemInfoFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private HomeActivity activity;

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitleRes(R.string.settings_systeminfos);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (HomeActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_system_infos, container, false);
        TextView text_wan_info = (TextView) view.findViewById(R.id.text_wan_info);
        text_wan_info.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        Class fragmentClass = null;

        int itemId = v.getId();
        // The WAN row, the only row with this listener, opens SettingsWanInfoFragment.
        switch (itemId) {
            case R.id.text_wan_info:
                fragmentClass = SettingsWanInfoFragment.class;
                break;
            default:
                fragmentClass = SettingsWanInfoFragment.class;
                break;
        }
        Fragment fragment;
        try {
            // newInstance needs a public no-argument constructor. Any exception is printed and
            // leaves fragment null.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            fragment = null;
        }

        // Add the fragment on top of the current one
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Adding rather than replacing keeps this fragment's view underneath. The back-stack entry
        // named SettingsSystemFragment lets Back remove the added fragment, with the fade
        // animations played both ways.
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.flContent, fragment).addToBackStack("SettingsSystemFragment").commit();
    }

    /**
     * Empty; no compound button in this class registers this listener.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }
}
