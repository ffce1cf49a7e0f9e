/*
 * Hosts the main screen, where a drop-down list in the action bar picks one of seven sections and
 * each pick swaps the matching fragment into the fragment container. The entries built in onCreate
 * and the switch positions in onNavigationItemSelected must stay in the same order. Fragments are
 * created on first pick and kept in fields, so returning to a section reuses the same instance.
 * The Rooms and MyProfile instances also receive the Refresh and Save actions from the options
 * menu, whose items are shown or hidden per section. On creation it may also show a rate-the-app
 * prompt, paced by times kept in shared preferences.
 */
package com.callevik.quizonline;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevik.quizonline.model.NavigationMenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainMenu extends BaseActivity implements ActionBar.OnNavigationListener {

    private NavigationAdapter navigationAdapter;
    private List<NavigationMenuItem> navigationItems;
    /**
     * Cached section fragments; each is null until its section is first chosen and is then reused
     * on later picks.
     */
    Rooms rooms;
    SuggestQuestion suggestQuestion;
    Statistic statistic;
    MyProfile myProfile;
    Settings settings;
    Help help;
    About about; 
    
    /**
     * Options menu captured in onCreateOptionsMenu; it is null until then, which is why every use
     * checks it first.
     */
    Menu navigationMenu;
    
    public static final int RESULT_OK = 1;
    public static final int RESULT_CLOSE = 2;
    public static final int SHARE_REQUEST_CODE = 1111;
    public static final int SHARE_OK = 10;
    public static final int SHARE_FAIL = 100;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All UI setup is skipped when no client handler exists, leaving the activity without
        // content or navigation.
        if (application.clientHandler != null) {
            setContentView(R.layout.empty_fragment_activity);
            // set up the drop down menu
            final ActionBar actionBar = getSupportActionBar();
            // List navigation mode turns the action bar into a spinner; the title, logo and home
            // icon are hidden so the spinner takes their place.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            // The order of these adds defines the positions 0 to 6 that onNavigationItemSelected
            // switches on, e.g. position 3 is My profile.
            navigationItems = new ArrayList<>();

            navigationItems.add(new NavigationMenuItem(R.drawable.navigation_rooms, getString(R.string.rooms)));
            navigationItems.add(new NavigationMenuItem(R.drawable.plus, getString(R.string.suggest)));
            navigationItems.add(new NavigationMenuItem(R.drawable.navigation_leaders, getString(R.string.leaderboard)));
            navigationItems.add(new NavigationMenuItem(R.drawable.navigation_profile, getString(R.string.my_profile)));
            navigationItems.add(new NavigationMenuItem(R.drawable.navigation_settings, getString(R.string.settings)));
            navigationItems.add(new NavigationMenuItem(R.drawable.navigation_help, getString(R.string.help)));
            navigationItems.add(new NavigationMenuItem(R.drawable.navigation_about, getString(R.string.about)));

            navigationAdapter = new NavigationAdapter(this, navigationItems);

            actionBar.setListNavigationCallbacks(navigationAdapter, this);
            showMarketDlg();
        }
    }

    /**
     * Supplies rows for the action bar spinner from the navigation items; the closed spinner and
     * its open drop-down use the same row layout.
     */
    private class NavigationAdapter extends BaseAdapter {

        private List<NavigationMenuItem> itemList;
        private LayoutInflater inflater;

        public NavigationAdapter(Context context, List<NavigationMenuItem> itemList) {
            this.itemList = itemList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Counts the activity's navigationItems field, which is the same list passed in as
            // itemList, so the count matches the lookups in getDropDownView.
            return navigationItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getDropDownView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new row only when convertView
            // is null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.navigation_menu_item, null);
            }
            NavigationMenuItem item = this.itemList.get(position);
            TextView title = convertView.findViewById(R.id.navigation_title);
            title.setText(item.getTitle());
            // An image resource of 0 means no icon, and the image view is then left untouched.
            if (item.getImageResource() != 0) {
                ImageView image = convertView.findViewById(R.id.navigation_image);
                image.setImageResource(item.getImageResource());
            }
            return convertView;
        }
    }

    /**
     * Maps a spinner position to its cached fragment, creating it on first use, and replaces the
     * container's content with it, tagged by the class's simple name. Every option item is hidden
     * first; Rooms (0) then shows Refresh and My profile (3) shows Save. A position outside 0 to 6
     * replaces nothing and returns false.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        boolean handled = true;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        Fragment newFragment = null;
        hideAllMenuButtons();
        switch (itemPosition) {
        case 0:
            if (rooms == null) {
                rooms = new Rooms();
            } 
            newFragment = rooms;
            if (navigationMenu != null)
                navigationMenu.findItem(R.id.itemRefresh).setVisible(true);
            break;
        case 1:
            if (suggestQuestion == null) {
                suggestQuestion = new SuggestQuestion();
            }
            newFragment = suggestQuestion;
            break;
        case 2:
            if (statistic == null) {
                statistic = new Statistic();
            }
            newFragment = statistic;
            break;
        case 3:
            if (myProfile == null) {
                myProfile = new MyProfile();
            }
            newFragment = myProfile;
            if (navigationMenu != null)
                navigationMenu.findItem(R.id.itemSave).setVisible(true);
            break;
        case 4:
            if (settings == null) {
                settings = new Settings();
            }
            newFragment = settings;
            break;
        case 5:
            if (help == null) {
                help = new Help();
            }
            newFragment = help;
            break;
        case 6:
            if (about == null) {
                about = new About();
            }
            newFragment = about;
            break;
        default:
            handled = false;
        }
        
        if (newFragment != null) {
            ft.replace(R.id.fragment_container, newFragment, newFragment.getClass().getSimpleName());
            ft.commit();
        }
        return handled;
    }
    
    /**
     * Hides every item of the options menu, so each section starts with none visible and turns on
     * only its own.
     */
    private void hideAllMenuButtons() {
        if (navigationMenu != null) {
            for ( int i = 0; i < navigationMenu.size(); i++ ) {
                navigationMenu.getItem(i).setVisible(false);
            }
        }
    }
    
    /**
     * Keeps the inflated menu so later section changes can toggle its items; returning true
     * displays it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation_menu, menu);
        navigationMenu = menu;
        return true;
    }
    
    /**
     * Decides on the rate prompt from two preference keys: RATE, once present, suppresses it for
     * good, and NEXT_RATE_DATE holds the earliest time in milliseconds to show it. Returns true
     * only when the dialog was shown.
     */
    private boolean showMarketDlg() {
    	boolean res = false;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        final Calendar now = Calendar.getInstance();
    	if (!prefs.contains("RATE")) {
    		long nextShowDate = prefs.getLong("NEXT_RATE_DATE", 0);
    		// No stored time (0) puts the prompt off by one day, e.g. a launch at noon stores noon
    		// of the next day and shows nothing now.
    		if (nextShowDate == 0) {
    			now.add(Calendar.DATE, 1);
    			editor.putLong("NEXT_RATE_DATE", now.getTimeInMillis());
    			editor.commit();
    		}
    		else if (now.getTimeInMillis() > nextShowDate) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	        builder.setMessage(getString(R.string.markmsg));  
    	        builder.setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {
    	        	@Override
    	        	public void onClick(DialogInterface dialog, int which) {
    	        		// Storing RATE makes prefs.contains true, so the prompt never comes back,
    	        		// whether or not the store opens.
    	        		editor.putBoolean("RATE", true);
    	        		editor.commit();
    	        		dialog.dismiss();
    	        		// The market scheme addresses the store listing for this package; with no
    	        		// app to handle it, startActivity throws ActivityNotFoundException, which
    	        		// is caught and ignored.
    	        		String APP_MARKET_URL = "market://details?id=" + getApplicationContext().getPackageName();
    	        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_MARKET_URL));
    	        		try {
    	        			startActivity(intent);
    	        		} catch (ActivityNotFoundException e) {
    	        			// no app-store app on this device to open the link
    	        		}
    	        	}
    	        });
    	        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    	        	@Override
    	        	public void onClick(DialogInterface dialog, int which) {
    	        		// now was captured when showMarketDlg ran, so Cancel stores that moment
    	        		// plus one day, not the time of the tap.
    	        		now.add(Calendar.DATE, 1);
    	        		editor.putLong("NEXT_RATE_DATE", now.getTimeInMillis());
    	        		editor.commit();
    	        		dialog.dismiss();
    	        	}
    	        });
    	        builder.create().show();
    	        res = true;
    		}
    	}
    	return res;
    }
    
    /**
     * Routes Refresh to the rooms list and Save to the profile; either fragment is still null if
     * its section was never opened. Returns true for every item, so all count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.itemRefresh:
            if (rooms != null) 
                rooms.queryRoomsList();
            break;
        case R.id.itemSave:
            if (myProfile != null)
                myProfile.save();
            break;
        default:
            break;
        }
        return true;
    }
}
