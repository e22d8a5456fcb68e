/*
 * Showing a view makes it visible before the animation starts, so an entering animation can be
 * seen; any other visibility is applied only in onAnimationEnd, so a leaving animation plays while
 * the view is still drawn.
 */
package unique.packagename.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Plays an animation on a view and leaves the view with the given visibility.
 */
public class ViewAnimationHelper {

	public static void startAnimation(final View view, final int visibility, Animation animation) {
		view.clearAnimation();
		if (visibility == View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(animation);
			return;
		}
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				view.setVisibility(visibility);
			}
		});
		view.startAnimation(animation);
	}
}
