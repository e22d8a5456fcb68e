/*
 * Shows the intro pager before the main screen and leaves for Main when the user finishes or
 * skips. The adapter holds three fragment pages, but its count is capped at one, so only the first
 * page appears. Touches on the pager go through a gesture detector; its listener reads the swipe
 * thresholds, the pager, the adapter and the handler fields here, and can call finishIntro. Back,
 * goNext past the last page, the page skip buttons and a left fling on the last page all end in
 * finishIntro. finishIntro records that the intro was seen, starts Main and finishes this
 * activity.
 */
package unique.packagename.registration.intro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.TrackedActivity;
import unique.packagename.VippieApplication;
import unique.packagename.registration.intro.pages.FreeCallFragment;
import unique.packagename.registration.intro.pages.InviteFragment;
import unique.packagename.registration.intro.pages.RatesFragment;
import unique.packagename.registration.intro.pages.IntroFirstPage;
import unique.packagename.registration.intro.pages.IntroSecondPage;
import unique.packagename.registration.intro.pages.IntroThirdPage;
import unique.packagename.settings.SettingsManager;

public class Intro extends TrackedActivity {
	
	ViewPager pager;
	IntroPagerAdapter pagerAdapter;
	
	/**
	 * Swipe limits read by IntroGestureListener.onFling: distances in touch pixels, velocity in
	 * pixels per second.
	 */
	final int minSwipeDistance = 120;
	final int maxVerticalOffset = 250;
	final int minSwipeVelocity = 200;
	
	/**
	 * Used by the gesture listener to delay finishIntro after a fling.
	 */
	Handler handler = new Handler(); 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_main);
        
        this.pager = (ViewPager)findViewById (R.id.viewpager);
        this.pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        this.pager.setAdapter(pagerAdapter);
        final GestureDetector detector = new GestureDetector(this, new IntroGestureListener(this));
        // Returns the detector's result, so events it reports as handled are not passed to the
        // pager's own touch handling.
        this.pager.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View arg0, MotionEvent motion) {
				return detector.onTouchEvent(motion);
			}
        });
    }
    
    @Override
	public void onBackPressed() {
    	finishIntro();
	}
	
	class IntroPagerAdapter extends FragmentPagerAdapter{
		
		Fragment[] pages = {
				new FreeCallFragment(),
				new InviteFragment(),
				new RatesFragment()
		};
		Fragment[] alternatePages = {
				new IntroFirstPage(),
				new IntroSecondPage(),
				new IntroThirdPage()
		};
		public IntroPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return getPages()[position];
		}

		@Override
		public int getCount() {
			// With three pages this returns 1, so only FreeCallFragment is shown; goNext and the
			// fling check both compare against this count.
			return Math.min(pages.length, 1);
		}
		
		private Fragment[] getPages(){
			return pages;
		}
		
	}

	/** Goes to next intro Page*/
	public void goNext() {
		int nextItem = pager.getCurrentItem() + 1;
		// Example: on page 0 with a count of 1, nextItem is 1, which is not below 1, so the intro
		// finishes.
		if (nextItem < pagerAdapter.getCount())
			pager.setCurrentItem(pager.getCurrentItem() + 1, true);
		else
			finishIntro();

	}
	
	public void finishIntro(){
		markIntroSeen();
		startActivity(new Intent(this, Main.class));
		finish();
	}
	
	/** marks intro activity to not be displayed again*/
	private void markIntroSeen() {
		SettingsManager sm = VippieApplication.getSettings().getSettingsManager();
		// Sets the "was_intro" flag and saves the settings before Main starts.
		sm.get("was_intro").set(true);
		sm.save();
	}
	
}
