/*
 * A SendingIndicator animation of three arrow frames, with 700 ms between steps and 1000 ms before
 * the cycle restarts. The base class calls loadFrame on each state change. This override picks the
 * arrow drawable for the current state and rotates the decoded bitmap when a positive rotation is
 * set.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;

import unique.packagename.R;

public class AnsweringArrow extends SendingIndicator {

    private int rotation = 0;

    public AnsweringArrow(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	// These assignments run after the base constructor, replacing its 1000 ms defaults before any
	// animation is started.
	stepDelay = 700;
	cycleDelay = 1000;
    }

    public AnsweringArrow(Context context, AttributeSet attrs) {
	super(context, attrs);
	stepDelay = 700;
	cycleDelay = 1000;
    }

    public AnsweringArrow(Context context) {
	super(context);
	stepDelay = 700;
	cycleDelay = 1000;
    }

    @Override
    protected void loadFrame() {
	Resources res = context.getResources();
	switch (state) {
	case 1:
	    frame = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_1);
	    break;
	case 2:
	    frame = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_2);
	    break;
	case 3:
	    frame = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_3);
	    break;
	default:
	    frame = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_3);
	    break;
	}

	// Rotation applies to each freshly decoded frame, so it never accumulates. A value passed to
	// setRotation shows from the next loaded frame on, and zero or negative angles are skipped.
	if (rotation > 0) {
	    applyRotation();
	}
    }

    private void applyRotation() {
	Matrix mtx = new Matrix();
	mtx.postRotate(rotation);
	// With a rotation matrix, createBitmap returns a bitmap sized to the rotated bounds; for
	// example, 45 degrees gives a larger bitmap enclosing the tilted image.
	frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), mtx, true);
    }

    public void setRotation(int degress) {
	rotation = degress;
    }

}
