/*
 * A SendingIndicator variant that shows the animation_rec frames, keeping the base class timing of
 * 1000 ms per step and per cycle. Its loadFrame maps states 1 to 3 to the three recording
 * drawables and falls back to the first for any other state. The base class drives the state
 * changes and redraws.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import unique.packagename.R;

public class RecordingIndicator extends SendingIndicator {

	public RecordingIndicator(Context context, AttributeSet attrs, int defStyle) {
		// The base constructor already calls loadFrame, which dispatches to this override, so the
		// first recording frame is ready before construction ends.
		super(context, attrs, defStyle);
	}

	public RecordingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordingIndicator(Context context) {
		super(context);
	}

	@Override
	protected void loadFrame() {
		Resources res = context.getResources();
		switch (state) {
		case 1:
			frame = BitmapFactory.decodeResource(res, R.drawable.animation_rec_1);
			break;
		case 2:
			frame = BitmapFactory.decodeResource(res, R.drawable.animation_rec_2);
			break;
		case 3:
			frame = BitmapFactory.decodeResource(res, R.drawable.animation_rec_3);
			break;
		default:
			frame = BitmapFactory.decodeResource(res, R.drawable.animation_rec_1);
			break;
		}

	}

}
