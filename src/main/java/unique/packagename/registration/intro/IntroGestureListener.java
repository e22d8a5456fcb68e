/*
 * Turns a leftward, mostly horizontal fling on the last intro page into leaving the intro, calling
 * finishIntro after a short delay. The thresholds, pager, adapter and handler all come straight
 * from the Intro passed in, so this listener only works alongside that activity. Other gestures
 * keep their default handling.
 */
package unique.packagename.registration.intro;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.jalvatra.util.LogFacade;

class IntroGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		final Intro intro;
		
		IntroGestureListener(Intro intro){
			this.intro = intro;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// GestureDetector only goes on to report later gestures such as flings after onDown
			// returns true.
			return true;
		}
		
		@Override
        public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
                return super.onSingleTapConfirmed(e);
        }
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			try {
				// swipe down/up
				if (Math.abs(e1.getY() - e2.getY()) > intro.maxVerticalOffset) {
					return false; // do nothing
				}
				
				// swipe left on the last page finishes the intro
				if (e1.getX() - e2.getX() > intro.minSwipeDistance 
						&& Math.abs(velocityX) > intro.minSwipeVelocity) {
					LogFacade.debug("current Item: " + intro.pager.getCurrentItem() + "childCount: " + intro.pager.getChildCount());
					// With a count of 1, page 0 already meets this check.
					if (intro.pager.getCurrentItem() + 1 == intro.pagerAdapter.getCount()) {
						// Waits 200 ms before finishing.
						intro.handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								intro.finishIntro();
							}
						}, 200);
						
					}
				}
				
			} catch (Exception e) {
				// Any exception while handling the fling is only logged, and the method still
				// returns false.
				LogFacade.error("Intro Fling exception: " , e);
			}
			// Always reports the fling as not consumed.
			return false;
		}
	}
