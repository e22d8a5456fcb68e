/*
 * Wraps one MediaRecorder or one MediaPlayer at a time around a single sample file. startRecording
 * and startPlayback each call stop first, so a new action always ends the previous one.
 * stopRecording fixes the sample length from the wall clock. Every state change passes through
 * changeState, which tells the listener only on a real transition, and failures reach the listener
 * through setError. saveState and restoreState keep the sample's path and length across activity
 * re-creation.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.jalvatra.util.LogFacade;

import java.io.File;

/**
 * Records one audio sample into a file and plays it back. States: 0 idle, 1 recording, 2 playing.
 * Lengths and progress are in seconds.
 */
public class AudioRecorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;

	public static final int SDCARD_ACCESS_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;

	public interface RecorderListener {
		void onRecorderStateChanged(int state);

		void showRecorderError(int code);
	}

	private final String filePath;
	private RecorderListener listener;
	private int state = IDLE_STATE;
	private long sampleStart;
	private int sampleLength;
	private File sampleFile;
	private MediaRecorder recorder;
	private MediaPlayer player;

	public AudioRecorder(String filePath) {
		this.filePath = filePath;
	}

	public void setListener(RecorderListener listener) {
		this.listener = listener;
	}

	/** Writes what restoreState reads back. */
	public void saveState(Bundle state) {
		if (sampleFile != null) {
			state.putString("sample_path", sampleFile.getAbsolutePath());
		}
		// The length is written even with no sample; restoreState still ignores it because the
		// path is then missing.
		state.putInt("sample_length", sampleLength);
	}

	public void restoreState(Bundle state) {
		String path = state.getString("sample_path");
		// The -1 default tells a missing length apart from a real zero-second sample.
		int length = state.getInt("sample_length", -1);
		if (path == null || length == -1) {
			return;
		}
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		// The current sample is discarded, and its file deleted, before the restored file is
		// adopted, so a restored file is never the one deleted here.
		clear();
		sampleFile = file;
		sampleLength = length;
		changeState(IDLE_STATE);
	}

	public int getState() {
		return state;
	}

	public boolean isRecording() {
		return state == RECORDING_STATE;
	}

	public boolean isPlaying() {
		return state == PLAYING_STATE;
	}

	public int getProgress() {
		if (state == RECORDING_STATE || state == PLAYING_STATE) {
			// Whole seconds since recording or playback began, so 2,500 ms elapsed gives 2; it is
			// always 0 while idle.
			return (int) ((System.currentTimeMillis() - sampleStart) / 1000);
		}
		return 0;
	}

	public int getSampleLength() {
		return sampleLength;
	}

	public File getSampleFile() {
		return sampleFile;
	}

	public void startRecording(int outputFormat, String extension, Context context) {
		stop();
		// The extension is added only when missing, e.g. "/x/rec" with ".amr" gives "/x/rec.amr",
		// while "/x/rec.amr" stays as it is.
		String path = filePath.endsWith(extension) ? filePath : filePath + extension;
		sampleFile = new File(path);
		File dir = sampleFile.getParentFile();
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			setError(SDCARD_ACCESS_ERROR);
			return;
		}
		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, then output format, then encoder and file,
			// then prepare and start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(outputFormat);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(sampleFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			LogFacade.error("AudioRecorder: cannot record", e);
			// A recorder that failed partway is reset and released, so no recorder is held after
			// an error.
			recorder.reset();
			recorder.release();
			recorder = null;
			setError(INTERNAL_ERROR);
			return;
		}
		// The clock starts only after start succeeds, so the length counts only real recording
		// time.
		sampleStart = System.currentTimeMillis();
		changeState(RECORDING_STATE);
	}

	public void startPlayback() {
		stop();
		if (sampleFile == null) {
			return;
		}
		player = new MediaPlayer();
		try {
			player.setDataSource(sampleFile.getAbsolutePath());
			// Listeners are set before prepare so a failure or the end of playback after start
			// still returns the state to idle.
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.prepare();
			player.start();
		} catch (Exception e) {
			LogFacade.error("AudioRecorder: cannot play", e);
			player.release();
			player = null;
			setError(SDCARD_ACCESS_ERROR);
			return;
		}
		sampleStart = System.currentTimeMillis();
		changeState(PLAYING_STATE);
	}

	public void stopPlayback() {
		// With no player there is no state change, so an idle recorder stays silent.
		if (player == null) {
			return;
		}
		player.stop();
		player.release();
		player = null;
		changeState(IDLE_STATE);
	}

	public void stop() {
		stopRecording();
		stopPlayback();
	}

	private void stopRecording() {
		if (recorder == null) {
			return;
		}
		try {
			// MediaRecorder.stop throws a RuntimeException when stopped with no usable data; it is
			// logged so release still runs and the length is still set.
			recorder.stop();
		} catch (RuntimeException e) {
			LogFacade.error("AudioRecorder: stop failed", e);
		}
		recorder.release();
		recorder = null;
		// Integer seconds from the start time, so 4,900 ms of recording gives a length of 4.
		sampleLength = (int) ((System.currentTimeMillis() - sampleStart) / 1000);
		changeState(IDLE_STATE);
	}

	/** Discards the sample. */
	public void clear() {
		stop();
		if (sampleFile != null) {
			// The file on disk is deleted too, not only forgotten.
			sampleFile.delete();
		}
		sampleFile = null;
		sampleLength = 0;
		changeState(IDLE_STATE);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		setError(SDCARD_ACCESS_ERROR);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void changeState(int newState) {
		// Repeated idle changes, such as in clear after stop, reach the listener at most once.
		if (newState == state) {
			return;
		}
		state = newState;
		if (listener != null) {
			listener.onRecorderStateChanged(state);
		}
	}

	private void setError(int code) {
		// With no listener set, errors are dropped without notice.
		if (listener != null) {
			listener.showRecorderError(code);
		}
	}
}
