/*
 * Puts a screen's layout inside a navigation drawer and sets up the drawer menu on top of the
 * toolbar base class. setContentView sets the drawer layout without the base view setup, inflates
 * the screen's layout into it, and only then runs the base view setup. That setup calls the
 * overridden setupToolbar, which makes the toolbar's navigation button open the drawer. Back
 * presses, loading and busy states all act on the drawer.
 */
package com.MelbeRel.EnMesh;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.common.AppConfig;
import app.common.NetworkHelper;

import com.Melberel.EnMesh.R;

public class NavigationDrawerActivity extends ToolbarActivity implements View.OnClickListener
{
    /**
     * Assigned in setContentView. onBackPressed, setLoading and setBusy use it without a null
     * check, so setContentView must run first.
     */
    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;

    public void setContentView( int layoutResID )
    {
        // The raw call skips initViews here. initViews looks up the title view and progress bar
        // and calls methods on them, so it can only run once the screen's layout below has been
        // attached.
        super.setContentViewRaw( R.layout.navigation_drawer );

        ViewGroup parent = (ViewGroup) findViewById( R.id.flContentRoot );
        // With attachToRoot true, the inflated views are added directly under flContentRoot.
        LayoutInflater.from(NavigationDrawerActivity.this).inflate( layoutResID, parent, true );

        refreshViews( this );

        // This is looked up after refreshViews has installed the toolbar click listener. That
        // order works because the listener reads drawerLayout only when it is clicked.
        drawerLayout = (DrawerLayout) findViewById( R.id.drawerLayout );

        navigationView = (NavigationView) findViewById( R.id.vNavigation );
        if ( navigationView != null )
        {
            ImageView imageViewSetting = (ImageView) MenuItemCompat.getActionView( navigationView.getMenu().findItem( R.id.menu_settings ) );

            // Keep the icons as original color
            navigationView.setItemIconTintList(null);


            // WebApi Version UI update
            Menu menu = navigationView.getMenu();
            MenuItem menuVersion = menu.findItem(R.id.menu_status);
            MenuItem menuVersionData = menu.findItem(R.id.menu_status2);
            String strVersion = "v1.48.1908230";

            // Debug builds append "b", giving "v1.48.1908230b".
            if(AppConfig.isDebug){
                strVersion += "b";
            }

            // The status item shows the localized label with a colon, and status2 shows the
            // version text. Both items are disabled, so they can't be selected.
            String versionToken = getResources().getString(R.string.home_menu_version) + ":" ;

            menuVersion.setTitle(versionToken);
            menuVersionData.setTitle(strVersion);
            menuVersion.setEnabled(false);
            menuVersionData.setEnabled(false);

            menu.findItem(R.id.menu_web);
            MenuItem menuUser = menu.findItem(R.id.menu_user);
            MenuItem menuBeacon = menu.findItem(R.id.menu_ibeacon);
            MenuItem menuDiagnosis = menu.findItem(R.id.menu_diagnosis);
            // When checks are skipped, the user item takes the parental control title and the
            // diagnosis item stays visible. Otherwise the diagnosis item is hidden.
            if(NetworkHelper.skipChecks) {
                menuUser.setTitle(getResources().getString(R.string.parental_control_main_title));
            }else{
                menuDiagnosis.setVisible(false);
            }

            // Hide the iBeacon menu item
            menuBeacon.setVisible(false);
        }
    }

    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();

        if ( getToolbar() != null )
        {
            getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        // An open drawer takes the back press and is closed, so the activity only handles back
        // when the drawer is shut.
        if ( drawerLayout.isDrawerOpen(GravityCompat.START) )
        {
            drawerLayout.closeDrawer( GravityCompat.START );
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * While loading, the drawer is locked closed so the user cannot swipe it open. Clearing the
     * loading state unlocks it again.
     */
    protected void setLoading( boolean loading, boolean showProgress )
    {
        if ( loading == true )
        {
            drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
        }
        else
        {
            drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
        }

        super.setLoading( loading, showProgress );
    }

    /**
     * Busy locks the drawer just as setLoading does. It always asks for the progress bar, so
     * setBusy(true) behaves like setLoading(true, true).
     */
    protected void setBusy( boolean busy )
    {
        if ( busy == true )
        {
            drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
        }
        else
        {
            drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
        }

        super.setLoading( busy, true );
    }

    @Override
    public void onClick( View view )
    {
        view.getId();
    }

}
