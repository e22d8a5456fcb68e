/*
 * A Button that centres a lone left or right compound drawable when it has no text, and gives
 * vibration and sound feedback. The Vibrator is static, so all instances share it; it is set
 * through setVibrator and cleared when any instance detaches. getSoundPool returns null here, so
 * playSound plays only when a subclass supplies a pool and a non-negative sound index is set.
 * playFeedback clears the locked flag raised by setLocked and then vibrates and plays the sound.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;

import com.jalvatra.util.LogFacade;

public class Button extends android.widget.Button {

	private static Vibrator v;
	private int soundIndex = -1;
	private boolean locked;

	public Button(Context context) {
		super(context);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable[] ds = getCompoundDrawables();
		// For a button without text that has a left drawable, the left padding becomes half the
		// free width; for example w=200 with a 48-pixel icon gives 76.
		if ((ds[0] != null) && (length() <= 0)) {
			setPadding(((w - ds[0].getIntrinsicWidth()) / 2), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		}
		else if ((ds[2] != null) && (length() <= 0)) {
			// The right drawable is centred only when there is no left drawable, by setting the
			// right padding in the same way.
			setPadding(getPaddingLeft(), getPaddingTop(), ((w - ds[2].getIntrinsicWidth()) / 2), getPaddingBottom());
		}
	}

	public void setSoundIndex(int i) {
		soundIndex = i;
	}

	protected void vibrate() {
		Vibrator v2 = getVibrator();
		if (v2 != null) {
			v2.vibrate(getVibrationTime());
		}
	}

	protected void playSound() {
		SoundPool sp = getSoundPool();
		if ((sp != null) && (soundIndex >= 0)) {
			// Plays the loaded sound id at full volume on both channels, with priority 1, no loop
			// and normal rate.
			int i = sp.play(soundIndex, 1, 1, 1, 0, 1);
			LogFacade.error("Button: sound played " + 0 + "->failed" + ", was: " + i);
		} else {
			LogFacade.error("Button error playing button sound " + sp + soundIndex);
        }
    }

	public void playFeedback() {
		locked = false;
		vibrate();
		playSound();
	}

	public void onPress() {
	}

	public void setLocked() {
		locked = true;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isFeedbackBlocked() {
		return false;
	}

	public static void setVibrator(Vibrator vibrator) {
		v = vibrator;
	}

	public Vibrator getVibrator() {
		return v;
	}

	/**
	 * Vibration length in milliseconds, passed to Vibrator.vibrate.
	 */
	public int getVibrationTime() {
		return 30;
	}

	public SoundPool getSoundPool() {
		return null;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setOnTouchListener(null);
		setOnClickListener(null);
		setOnLongClickListener(null);
		// The vibrator is static, so this clears it for every Button; setVibrator must be called
		// again before any button can vibrate.
		v = null;
	}

}
