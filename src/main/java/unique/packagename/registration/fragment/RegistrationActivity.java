/*
 * Hosts a two-tab sign-in screen where the action bar tabs and a ViewPager mirror each other:
 * picking a tab moves the pager, and swiping the pager selects the tab. The pager adapter builds
 * three fragments up front but shows only two pages. The second page is either the number
 * registration fragment or the ID registration fragment, chosen by a mode flag that toggleMode
 * flips. An optional "start_tab" intent extra picks the first page shown. A new intent jumps back
 * to the log-in page and passes that intent to the log-in fragment.
 */
package unique.packagename.registration.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;

import java.util.ArrayList;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.registration.account.IdLoginFragment;
import unique.packagename.registration.account.RegistrationIdFragment;
import unique.packagename.registration.activation.NumberRegistrationFragment;
import unique.packagename.ui.TitleSpan;

public class RegistrationActivity extends ActionBarActivity implements ModeSwitchListener {
	
	private ViewPager viewPager;
	private RegistrationPagerAdapter pagerAdapter;
	private ActionBar actionBar;
	
	/**
	 * Marks the intent so that selectStartTab opens page 0, the log-in page; the extra key must
	 * match the one read there.
	 */
	public static Intent withFirstTab(Intent intent) {
		intent.putExtra("start_tab", 0);
		return intent;
	}
	
	/**
	 * Same as withFirstTab, but selects page 1, the sign-up page.
	 */
	public static Intent withSecondTab(Intent intent){
		intent.putExtra("start_tab", 1);
		return intent;
	}
	   
    @Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.registration_main);
        
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        // The adapter must be set before setupTabs runs, because the tab loop asks it for the page
        // count and the titles.
        pagerAdapter = new RegistrationPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
		
        setupTabs();		
	}
    
    /** Sets up tabs navigation.*/
    private void setupTabs(){
    	// The actionBar field is shared with setupTitle and the page change listener, so it must
    	// be assigned before either of them runs.
    	actionBar = getSupportActionBar();
    	setupTitle();
        // Specify that tabs should be displayed in the action bar
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Listener for switching between tabs
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction arg1) { }
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
                // Tab positions match page positions because the loop below adds one tab per page,
                // in index order.
                viewPager.setCurrentItem(tab.getPosition());
            }
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {	}
        };
        // Add 2 tabs, specifying the tab's text and TabListener
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
        	// Each tab title gets a TitleSpan over its whole length; with two pages this adds "log
        	// in" first and "sign up" second.
        	SpannableString tabTitle = new SpannableString(pagerAdapter.getPageTitle(i));
        	tabTitle.setSpan(new TitleSpan(), 0, tabTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	ActionBar.Tab tab;
            actionBar.addTab(tab = actionBar.newTab().setText(tabTitle).setTabListener(tabListener));
        }
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	public void onPageSelected(int position) {
        		// Keeps the selected tab in step when the user swipes between pages instead of
        		// tapping tabs.
        		actionBar.setSelectedNavigationItem(position);
        	}
        });
        // Runs last, after both listeners are attached, so a start page chosen here also selects
        // the matching tab.
        selectStartTab(getIntent());
    }

	private void setupTitle() {
		SpannableString title = new SpannableString(getString(R.string.app_name));
        title.setSpan(new TitleSpan(), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(title);
	}	
	
	
    private void selectStartTab(Intent intent) {
    	// The default of -1 means no extra was given, and the page stays at 0. The static helpers
    	// set 0 or 1; any other non-negative value goes to the pager as it is.
    	final int startTab = intent.getIntExtra("start_tab", -1);
        if (startTab > -1) {
        	viewPager.setCurrentItem(startTab);
        }
	}

	/** Class for scrolling Views through TABs by pager.*/
    private class RegistrationPagerAdapter extends FragmentStatePagerAdapter {
    	/**
    	 * When false, page 1 shows fragments.get(1), the number registration; when true, it shows
    	 * fragments.get(2), the ID registration.
    	 */
    	boolean emailMode = false;
    	boolean modeChanged = false;
    	/**
    	 * getItem indexes this list directly, so its order (0 log-in, 1 number, 2 ID) must stay as
    	 * loadFragments builds it.
    	 */
    	ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    	/**
    	 * Indexed by page position, so it needs at least getCount entries.
    	 */
    	int[] titleIds = {
    		R.string.registration_log_in, 
    		R.string.registration_sign_up
    	};
    	 public RegistrationPagerAdapter(FragmentManager fm) {
    		super(fm);
    		loadFragments();
    	}

		@Override
		public Fragment getItem(int position) {
			// Example: with emailMode true, position 1 returns fragments.get(2); position 0 always
			// returns the log-in fragment.
			if (position == 1 && emailMode) {
				return fragments.get(2);
			} else {
				return fragments.get(position);
			} 
		}

		@Override
		public int getCount() {
			// log in tab and sign up tab
			return 2;
		}
		
		// When adapter is notified of data changes it checks whether
		// fragment been removed ( return POSITION_NONE ) or not ( return index )
		@Override
		public int getItemPosition(Object object) {
			// -1 is FragmentStatePagerAdapter's POSITION_UNCHANGED, so the log-in fragment is
			// kept. The sign-up fragment that no longer fits the mode gets POSITION_NONE and is
			// dropped, and the current one stays at 1.
			int position = -1;
			if (emailMode) {
				if (object instanceof NumberRegistrationFragment) {
					position = POSITION_NONE;
				} else if (object instanceof RegistrationIdFragment) {
					position = 1;
				}
			} else {
				if (object instanceof RegistrationIdFragment) {
					position = POSITION_NONE;
				} else if (object instanceof NumberRegistrationFragment) {
					position = 1;
				}
			}
			LogFacade.info("RegistrationActivity: getItemPosition: " + position + " emailMode: " + emailMode);
			
			return position;
		}
       
		@Override
		public CharSequence getPageTitle(int position) {
    		return getString(titleIds[position]);
		}
    	
    	public void loadFragments() {
    		fragments.add(new IdLoginFragment());
    		fragments.add(new  NumberRegistrationFragment());
    		fragments.add(new RegistrationIdFragment());
    	}
    	
        /** Prepares a transaction swapping one page fragment for another. */
        public void swapFragment(ViewPager viewPager, Fragment fragmentToHide, Fragment fragmentToShow) {
            startUpdate(viewPager);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.remove(fragmentToHide);
            trans.add(viewPager.getId(), fragmentToShow);
            finishUpdate(viewPager);
        }
    }

	@Override
	public void toggleMode() {
		// Read before the flag flips, so this is the old sign-up fragment; the getItem(1) call
		// after the flip returns the other one.
		Fragment fragmentToRemove = pagerAdapter.getItem(1);
		pagerAdapter.emailMode = !pagerAdapter.emailMode;
		pagerAdapter.modeChanged = true;
		pagerAdapter.swapFragment(viewPager, fragmentToRemove, pagerAdapter.getItem(1));
		// Makes the pager call getItemPosition for each fragment, which removes the old sign-up
		// fragment and loads the new one.
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Returns to the log-in page because the new intent's data is handed to the log-in
		// fragment.
		viewPager.setCurrentItem(0, true);
		
		try {
			// The cast and the call sit inside the try, so any failure is only logged and the rest
			// of onNewIntent still runs.
			IdLoginFragment loginFragment = (IdLoginFragment) pagerAdapter.getItem(0);
			loginFragment.restoreFromIntent(intent);
		} catch (Exception e) {
			LogFacade.error("RegistrationActivity: uuups, sth went wrong when setting extra",e);
		}
		
		// Stores the new intent so later calls to getIntent return it instead of the launching
		// intent.
		setIntent(intent);
		super.onNewIntent(intent);
	}

}
