/*
 * A screen that records a voice message into a file path given by the caller, lets the user review
 * and re-record it, and returns the path as the activity result. The launch intent supplies the
 * MIME type, a duration limit and the save path. An AudioRecorder does the recording and playback
 * and reports back through RecorderListener. Its state codes (1 recording, 2 reviewing, 0 neither)
 * drive onRecorderStateChanged, which manages the wake lock and the indicator and then calls
 * updateControls to show the matching buttons and restart the timer. The result stays
 * RESULT_CANCELED unless the send button finds a non-empty sample.
 */
package unique.packagename.features.attachment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import java.io.File;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.widget.RecordingIndicator;

public class AudioRecordActivity extends BaseActivity implements View.OnClickListener,
		AudioRecorder.RecorderListener {

	String mimeType = "audio/*";
	/**
	 * A limit in seconds, compared against the timer value in updateTimer.
	 */
	private int durationLimit;
	private String filePath = "";

	PowerManager.WakeLock wakeLock;
	String timeFormat;
	/**
	 * Set when recording was cut off by a pause or by missing storage; it is shown as the
	 * recording-stopped message while the recorder is in state 0.
	 */
	boolean sampleInterrupted = false;
	String errorMessage = null;
	RecordingIndicator recordingIndicator;

	private AudioRecorder recorder = null;

	TextView primaryMessageView;
	TextView secondaryMessageView;
	TextView timerView;
	TextView statusView;
	ImageView exitView;
	ImageButton sendButton;
	ImageButton recordButton;
	ImageButton recordAgainButton;
	ImageButton playButton;
	ImageButton stopButton;

	final Handler handler = new Handler();

	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			updateTimer();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			String intentType = launchIntent.getType();
			// A missing type keeps the default, while any other non-null type cancels the screen.
			if ("audio/amr".equals(intentType) || "audio/3gpp".equals(intentType)
					|| "audio/*".equals(intentType)) {
				mimeType = intentType;
			} else if (intentType != null) {
				// finish activity if the concrete audio type was not recognised
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			// Defaults to 30 seconds when the extra is absent.
			durationLimit = launchIntent.getIntExtra("durationLimit", 30);
			filePath = launchIntent.getStringExtra("fileSavePath");

			// Without a save path there is nothing to record into, so the screen closes as
			// cancelled.
			if (filePath == null) {
				LogFacade.debug("AudioRecordActivity: record ath not provided");
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}

		if ("audio/*".equals(mimeType))
			mimeType = "audio/3gpp";

		recorder = new AudioRecorder(filePath);
		recorder.setListener(this);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired when recording starts and released on any other recorder state, which keeps the
		// screen on while recording.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SoundRecorder");

		setContentView(R.layout.audio_recorder);
		
		bindViews();
		// Set before any interaction, so leaving by back or exit reports no file.
		setResult(RESULT_CANCELED);
		registerMediaReceiver();
		// Restored before updateControls, so the first layout reflects a sample recorded before
		// the screen was recreated.
		if (savedInstanceState != null) {
			Bundle bundle = savedInstanceState.getBundle("recorder_state");
			if (bundle != null) {
				recorder.restoreState(bundle);
				sampleInterrupted = bundle.getBoolean("sample_interrupted", false);
			}
		}
		updateControls();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, so a recreated screen keeps the recorded sample.
		Bundle bundle = new Bundle();
		recorder.saveState(bundle);
		bundle.putBoolean("sample_interrupted", sampleInterrupted);
		outState.putBundle("recorder_state", bundle);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Read before stop() so the flag reflects whether recording was active at the moment of
		// pausing.
		sampleInterrupted = recorder.getState() == 1;
		recorder.stop();
	}

	@Override
	public void onDestroy() {
		// Set to null after unregistering, so a second call cannot unregister it twice.
		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		if (!v.isEnabled()) {
			return;
		}
		int id = v.getId();

		// The stop button has three roles depending on recorder state: it ends recording and
		// reveals send, it ends playback, or it starts playback of the sample.
		if (id == R.id.btn_stop) {
			if (recorder.isRecording()) {
				recorder.stop();
				sendButton.setVisibility(View.VISIBLE);
			} else if (recorder.isPlaying()) {
				recorder.stopPlayback();
			} else {
				recorder.startPlayback();
			}
		} else if (id == R.id.btn_play) {
			recorder.startPlayback();
		} else if (id == R.id.btn_send) {
			recorder.stop();
			// Sets RESULT_OK only for a non-empty sample; finish then delivers whichever result is
			// set.
			returnRecordedFile();
			finish();
		} else if (id == R.id.exit) {
			// Discards the sample and leaves with the RESULT_CANCELED set in onCreate.
			recorder.clear();
			finish();
			return;
		} else if (id == R.id.btn_record) {
			startRecording();
		} else if (id == R.id.btn_record_again) {
			// The previous sample is cleared before a new recording starts.
			recorder.clear();
			startRecording();
		}
	}

	/**
	 * Start recording process. Setup recorder and stop paying music.
	 */
	private void startRecording() {

		String state = Environment.getExternalStorageState();

		// Without mounted external storage the attempt is abandoned. The interrupted flag and
		// error text are set, and the state-0 branch of updateControls shows them.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			sampleInterrupted = true;
			errorMessage = getResources().getString(R.string.insert_sd_card);
			updateControls();
			return;
		}

		pauseMusicPlayback();
		recorder.startRecording(2, ".3gp", this);
	}

	/**
	 * Sends intent to stop music player
	 */
	private void pauseMusicPlayback() {
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		sendBroadcast(intent);
	}

	private void returnRecordedFile() {
		// An empty sample leaves the result at RESULT_CANCELED.
		if (recorder.getSampleLength() == 0) {
			return;
		}

		String stringUri = null;
		File recordFile = null;

		recordFile = recorder.getSampleFile();

		stringUri = recordFile.getAbsolutePath();

		if (stringUri == null)
			return;

		Intent i = new Intent().putExtra("path", stringUri);

		setResult(RESULT_OK, i);
	}

	private BroadcastReceiver mediaReceiver = null;

	private void registerMediaReceiver() {
		if (mediaReceiver == null) {
			// Ejecting the media discards the sample, and remounting clears the interrupted flag
			// and refreshes the controls.
			mediaReceiver = new BroadcastReceiver() {

				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
						recorder.clear();
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						sampleInterrupted = false;
						updateControls();
					}
				}

			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media mount and eject broadcasts carry a file URI, so the filter must name the file
			// scheme for them to match.
			iFilter.addDataScheme("file");
			registerReceiver(mediaReceiver, iFilter);
		}
	}

	private void bindViews() {
		primaryMessageView = (TextView) findViewById(R.id.message1);
		secondaryMessageView = (TextView) findViewById(R.id.message2);
		timerView = (TextView) findViewById(R.id.timer);
		statusView = (TextView) findViewById(R.id.status);
		exitView = (ImageView) findViewById(R.id.exit);

		sendButton = (ImageButton) findViewById(R.id.btn_send);
		stopButton = (ImageButton) findViewById(R.id.btn_stop);
		playButton = (ImageButton) findViewById(R.id.btn_play);

		recordButton = (ImageButton) findViewById(R.id.btn_record);
		recordAgainButton = (ImageButton) findViewById(R.id.btn_record_again);

		playButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		recordAgainButton.setOnClickListener(this);
		exitView.setOnClickListener(this);

		recordingIndicator = (RecordingIndicator) findViewById(R.id.recording_indicator);

		// Minutes and seconds, where only the seconds are zero-padded.
		timeFormat = "%s:%s";
	}

	/**
	 * While recording or reviewing, the recorder's progress is shown and the method reposts itself
	 * every second; otherwise the sample length is shown once. For a time of 75, sec is 15 and the
	 * text is 1:15; for 65 it is 1:05.
	 */
	private void updateTimer() {
		long time = 0;
		boolean update = false;
		Resources r = getResources();

		int state = recorder.getState();

		// 1 - recording, 2 - reviewing
		if (state == 1 || state == 2) {
			update = true;
			time = recorder.getProgress();
		} else {
			time = recorder.getSampleLength();
		}

		int sec = (int) time % 60;
		String sSec = sec < 10 ? "0" + sec : String.valueOf(sec);

		timerView.setText(String.format(timeFormat, time / 60, sSec));

		if (update) {
			handler.postDelayed(timerRunnable, 1000);
		}

		// Reaching the limit stops the recorder and reveals send. With the default of 30,
		// recording ends when the timer shows 0:30.
		if (time >= durationLimit) {
			recorder.stop();
			sendButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows only the buttons valid for the current recorder state, then refreshes the timer, which
	 * restarts the once-a-second updates when recording or reviewing.
	 */
	private void updateControls() {
		Resources r = getResources();

		switch (recorder.getState()) {
		case 0:
			// State 0 splits on whether a sample exists: with none, only record is offered; with
			// one, send, play and record-again are offered.
			if (recorder.getSampleLength() == 0) {
				sendButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.GONE);
				playButton.setVisibility(View.GONE);
				recordButton.setVisibility(View.VISIBLE);
				recordAgainButton.setVisibility(View.GONE);
				primaryMessageView.setVisibility(View.GONE);
				secondaryMessageView.setVisibility(View.INVISIBLE);
				setStatusText(r.getString(R.string.record_your_message));
			} else {
				sendButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
				recordButton.setVisibility(View.GONE);
				recordAgainButton.setVisibility(View.VISIBLE);
				primaryMessageView.setVisibility(View.GONE);
				secondaryMessageView.setVisibility(View.GONE);
				setStatusText(r.getString(R.string.message_recorded));
			}
			// The interruption and error messages are overlaid only in state 0, after the
			// visibility defaults above.
			if (sampleInterrupted) {
				secondaryMessageView.setText(r.getString(R.string.recording_stopped));
				secondaryMessageView.setVisibility(View.VISIBLE);
			}
			if (errorMessage != null) {
				primaryMessageView.setText(errorMessage);
				primaryMessageView.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			sendButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			recordButton.setVisibility(View.GONE);
			recordAgainButton.setVisibility(View.GONE);
			primaryMessageView.setVisibility(View.GONE);
			secondaryMessageView.setVisibility(View.VISIBLE);
			secondaryMessageView.setText(r.getString(R.string.recording));
			setStatusText(r.getString(R.string.record_your_message));
			break;
		case 2:
			sendButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			recordButton.setVisibility(View.GONE);
			recordAgainButton.setVisibility(View.VISIBLE);
			primaryMessageView.setVisibility(View.GONE);
			secondaryMessageView.setVisibility(View.GONE);
			setStatusText(r.getString(R.string.review_message));
			break;
		}
		updateTimer();
	}

	private void setStatusText(String statusText) {
		statusView.setText(statusText);
	}

	// -------------------------------------------------------------------------
	// Begin RecorderListeners
	// -------------------------------------------------------------------------
	@Override
	public void onRecorderStateChanged(int state) {
		// Entering recording or review clears any earlier interruption and error.
		if (state == 2 || state == 1) {
			sampleInterrupted = false;
			errorMessage = null;
		}

		// Any state other than recording releases the wake lock if it is held.
		if (state == 1) {
			recordingIndicator.start();
			wakeLock.acquire();
		} else if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		// The indicator animation stops only on state 0.
		if (state == 0) {
			recordingIndicator.stopAnimation();
		}
		updateControls();
	}

	@Override
	public void showRecorderError(int resId) {
		String message = null;
		Resources r = getResources();

		// Codes 1 and 2 map to the storage and internal error texts; any other code shows no
		// dialog.
		switch (resId) {
		case 1:
			message = r.getString(R.string.error_sdcard_access);
			break;
		case 2:
			message = r.getString(R.string.error_app_internal);
			break;
		}

		if (message != null) {
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
					.setPositiveButton(R.string.button_ok, null).setCancelable(false).show();
		}
	}
}
