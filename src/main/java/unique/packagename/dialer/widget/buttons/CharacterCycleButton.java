/*
 * A keypad button that types characters from a configured set into its text view and cycles
 * through them over time. Feedback appends the first character and, if the set has more than one,
 * posts a delayed message. Each message swaps the last character for the next one and posts again,
 * so the shown character advances every 600 ms until a press, a lock or a detach removes the
 * pending message.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class CharacterCycleButton extends EditableTextButton {

	private String[] characters;
	private int index;
	private Context context;
	private SoundPool soundPool;

	// replaces the last character with the next one in the cycle
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message code 1 is the only one posted and the one that removeMessages cancels. With
			// characters {"a","b","c"}, successive messages turn a into b, then c, then wrap back
			// to a.
			if (msg.what == 1) {
				deleteLastCharacter();
				index++;
				if (index >= characters.length) {
					index = 0;
				}
				appendText(characters[index]);
				vibrate();
				scheduleNextCharacter();
			}

		}

	};

	public CharacterCycleButton(Context context) {
		super(context);
		this.context = context;
	}

	public CharacterCycleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CharacterCycleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	private void scheduleNextCharacter() {
		handler.sendEmptyMessageDelayed(1, 600);
	}

	public void setCharacters(String[] characters) {
		this.characters = characters;
	}

	@Override
	public void playFeedback() {
		super.playFeedback();

		// setCharacters must have been called with a non-empty array before this, because index 0
		// is read directly.
		index = 0;
		appendText(characters[index]);
		if (characters.length > 1) {
			scheduleNextCharacter();
		}
	}

	@Override
	public void onPress() {
		super.onPress();
		handler.removeMessages(1);
	}

	@Override
	public void setLocked() {
		super.setLocked();
		handler.removeMessages(1);
	}

	@Override
	public boolean isFeedbackBlocked() {
		return super.isFeedbackBlocked();
	}

	@Override
	public SoundPool getSoundPool() {
		return soundPool;
	}

	public void setSoundPool(SoundPool soundPool) {
		this.soundPool = soundPool;
	}

	@Override
	public void onDetachedFromWindow() {
		// Pending messages are cancelled before the parent drops the text view, so a late message
		// cannot edit a view this button no longer holds.
		handler.removeMessages(1);
		super.onDetachedFromWindow();
		soundPool = null;
	}

	private static Typeface fontTypeface = null;

	public static void setVippieLikeFont(TextView tw) {
		// The typeface is loaded once and reused by every later call.
		if (fontTypeface == null)
			fontTypeface = Typeface.createFromAsset(VippieApplication.J(),
					"fonts/GOTHICB.TTF");
		tw.setTypeface(fontTypeface);
	}

}
