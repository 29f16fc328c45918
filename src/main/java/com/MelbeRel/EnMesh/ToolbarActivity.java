/*
 * Base activity that owns the toolbar, the title view and the loading progress bar. After a layout
 * is set, initViews finds these views. It makes a tap on the title return to HomeFragment, shows
 * the progress bar and installs the toolbar as the action bar. setContentViewRaw and refreshViews
 * let subclasses attach more layout before that setup runs. The loading field links setLoading to
 * onPrepareOptionsMenu: every loading change rebuilds the menu, which hides all items while
 * loading.
 */
package com.MelbeRel.EnMesh;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.common.LocalizedAppCompatActivity;

import com.Melberel.EnMesh.R;

public class ToolbarActivity extends LocalizedAppCompatActivity
{
    protected Toolbar toolbar;
    protected boolean loading = false;
    /**
     * Null until initViews runs. Only setTitle2 checks for that.
     */
    private TextView titleView = null;

    private View shadowView;
    private ProgressBar progressBar;

    public void setContentView( int layoutResID )
    {
        super.setContentView( layoutResID );
        initViews();
    }

    protected void refreshViews( final View.OnClickListener topHomeOnClick )
    {
        initViews();
    }

    private void initViews()
    {
        toolbar =  findViewById( R.id.toolbar );
        shadowView =  findViewById( R.id.view_shadow );
        progressBar = findViewById( R.id.loading_pb );
        titleView =  findViewById( R.id.ivTitle );
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment f = null;
                // A new HomeFragment is made on every tap.
                try    {      f = HomeFragment.class.newInstance();     }
                catch (Exception e)   {        e.printStackTrace();    }
                /* Replace current Fragment with next Fragment */
                FragmentManager fm = getSupportFragmentManager();
                // If the back stack is not empty, the home fragment replaces the content and then
                // every back-stack entry is popped. A null name with the inclusive flag clears the
                // whole stack. Both steps are queued in this order.
                if (fm.getBackStackEntryCount() != 0){
                    fm.beginTransaction().replace(R.id.flContent, f).commit();
                    fm.popBackStack(null, fm.POP_BACK_STACK_INCLUSIVE);
                }else{
                    // If the back stack is empty, the fragment is simply replaced with a fade.
                    fm.beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .replace(R.id.flContent,f)
                            .commit();
                }
            }
        });

        // The progress bar starts out visible. It stays that way until setLoading(false, …) hides
        // it, for example through restoreToolbar.
        progressBar.setVisibility(View.VISIBLE);
        setupToolbar();
    }

    public void setContentViewRaw( int layoutResID )
    {
        super.setContentView( layoutResID );
    }

    /**
     * When loading with showProgress false, the progress bar keeps its current visibility. Turning
     * loading off always hides it.
     */
    protected void setLoading( boolean loading, boolean showProgress )
    {
        this.loading = loading;

        if ( loading == true )
        {
            titleView.setEnabled(false);

            if ( showProgress == true )
            {
                progressBar.setVisibility( View.VISIBLE );
            }
        }
        else
        {
            titleView.setEnabled(true);
            progressBar.setVisibility( View.GONE );
        }

        // This makes the system call onPrepareOptionsMenu again, so the menu items follow the new
        // loading value.
        invalidateOptionsMenu();
    }

    protected void setTitleRes( int titleResId )
    {
        titleView.setText( titleResId );
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension because it returns
        // pixels.
        titleView.setTextSize(0,getResources().getDimension(R.dimen.wizard_title));
    }


    protected void setTitleRes( CharSequence title )
    {
        titleView.setText( title );
        titleView.setTextSize(0,getResources().getDimension(R.dimen.wizard_title));
    }

    /**
     * Ends any loading state a screen left on the toolbar.
     */
    protected void restoreToolbar()
    {
        setLoading( false, false );
    }

    protected void setTitle2(int titleResId,int fntSize) {
        if(titleView!=null) {
            titleView.setText(titleResId);
            // The one-argument setTextSize takes the size in sp.
            titleView.setTextSize(fntSize);
        }
    }

    protected void setupToolbar()
    {
        if ( toolbar != null )
        {
            setSupportActionBar( toolbar );

            // remove title
            getSupportActionBar().setDisplayShowTitleEnabled( false );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        for ( int index = 0; index < menu.size(); index++ )
        {
            // For example, with three menu items and loading true, all three are hidden. Once
            // loading is false, all three are shown again.
            menu.getItem( index ).setVisible( !loading );
        }

        return super.onPrepareOptionsMenu( menu );
    }

    protected Toolbar getToolbar()
    {
        return toolbar;
    }

    @Override
    public void finish()
    {
        super.finish();
    }
}
