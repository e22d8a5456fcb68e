/*
 * Plays local sounds and vibration around SIP calls and messages, and forwards mute and speaker
 * control to the SIP service. Incoming-call ringing and call vibration each run on their own
 * RingtoneThread, which polls the ringer mode every 100 ms to drive a vibration pattern and the
 * ringtone player until requestStop is called. The dialing tone and hold music share the single
 * mediaPlayer field, so only one of them plays at a time and either stop method ends whichever is
 * playing. A new message gets a short vibration plus a one-shot notification sound.
 */
package unique.packagename.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.jalvatra.sip.AbstractSipMediaManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipCall;
import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.service.ISipService;

public class SipAudioManager extends AbstractSipMediaManager {

    /**
     * Background loop for one ringing or vibration session. Each session uses a new thread,
     * because a Thread can only be started once, and the thread releases its own player when its
     * loop ends.
     */
    private class RingtoneThread extends Thread {
        /**
         * Volatile because the caller's thread clears it in requestStop while run polls it on this
         * thread.
         */
        private volatile boolean playing = false;
        private Uri uri = null;
        private boolean vibrate = false;
        private MediaPlayer player = null;

        public RingtoneThread(final Uri uri, final boolean vibrate) {
            super();
            this.uri = uri;
            this.vibrate = vibrate;
        }

        public synchronized void requestStop() {
            playing = false;
        }

        @Override
        public synchronized void start() {
            // Set before super.start so the opening check in run cannot see false and return
            // before the loop begins.
            playing = true;
            super.start();
        }

        @Override
        public void run() {
            if (!playing) {
                return;
            }
            // The ringer mode at start is kept so later changes can be detected.
            int state = audioManager.getRingerMode();
            startPlayer();
            while (playing) {
                try {
                    // Vibration step counter, advanced on each tick of about 100 ms. It buzzes at
                    // steps 0 and 6, and at 18 it resets to -1 so the next tick is step 0 again.
                    // That gives two 300 ms buzzes about 600 ms apart, repeating every 19 ticks,
                    // about 1.9 s.
                    int v = -1;
                    while (playing) {
                        int newState = audioManager.getRingerMode();
                        try {
                            Thread.sleep(100);
                            // No vibration in silent mode, and the counter does not advance then.
                            if (vibrate && newState != AudioManager.RINGER_MODE_SILENT) {
                                v++;
                                if (v == 0) {
                                    vibrator.vibrate(300);
                                } else if (v == 6) {
                                    vibrator.vibrate(300);
                                } else if (v == 18) {
                                    v = -1;
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // On a change back to normal mode startPlayer is called, but it only
                        // creates a player when none is held.
                        if (state != newState) {
                            state = newState;
                            if (state == AudioManager.RINGER_MODE_NORMAL) {
                                startPlayer();
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    LogFacade.error(e);
                }
            }
            // Reached only after playing turns false, so the player is released on this thread up
            // to about 100 ms after the stop request.
            releasePlayer();
        }

        private void startPlayer() {
            // A null URI, as startVibration passes, makes the thread vibrate only.
            if (uri == null) {
                return;
            }
            if (player == null) {
                // The ring stream is the default. The voice-call stream is used when the settings
                // ask for it, which changes which volume setting applies.
                int ringerMode = AudioManager.STREAM_RING;
                if (VippieApplication.getSettings().isVoiceStreamRingtone()) {
                    ringerMode = AudioManager.STREAM_VOICE_CALL;
                }

                player = startMediaPlayer(uri, ringerMode, true);
            }
        }

        private void releasePlayer() {
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    protected AudioManager audioManager;
    /**
     * Shared by the dialing tone and hold music.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * Non-null while a session runs. Each stop method sets it back to null so the next start
     * creates a fresh thread.
     */
    protected RingtoneThread incomingRingtone;
    protected RingtoneThread vibrationThread;
    protected Context context;
    protected Vibrator vibrator;

    SipAudioManager(final Context context) {
        super();
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) this.context
                .getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void attach(final ISipManager manager) {
        super.attach(manager);
    }

    @Override
    public void detach() {
        super.detach();
    }

    @Override
    public void volumeUpInCall() {
        // The in-call buttons adjust the voice-call stream, while volumeUp and volumeDown adjust
        // the ring stream. FLAG_SHOW_UI shows the system volume panel.
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void volumeDownInCall() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void volumeUp() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void volumeDown() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    private Uri getIncomingCallUri() {
        return getRawResourceUri(R.raw.incoming_call);
    }

    private Uri getIncomingSmsUri() {
        return getRawResourceUri(R.raw.incoming_sms);
    }

    @Override
    public void startRinging(final SipCall call) {
        // While a ringtone thread exists, further calls keep it, so only one ringtone plays.
        if (incomingRingtone == null) {
            LogFacade.debug("SipAudioManager: is default examplephone ringtone enabled?: " + VippieApplication.getSettings()
                    .isDefaultCallRingtone());

            Uri ringUri;

            // Either the bundled incoming_call sound or the ringtone URI the user chose.
            if (VippieApplication.getSettings().isDefaultCallRingtone()) {
                ringUri = getIncomingCallUri();
            } else {
                ringUri = VippieApplication.getSettings().getCallRingtoneUri();
            }

            incomingRingtone = new RingtoneThread(ringUri, true);
            incomingRingtone.start();
        }
    }

    @Override
    public void stopRinging(final SipCall call) {
        if (incomingRingtone != null) {
            // The thread notices on its next check and releases its player itself. The field is
            // cleared at once so a later call can start a new thread.
            incomingRingtone.requestStop();
            incomingRingtone = null;
        }
    }

    @Override
    public synchronized void startVibration(final SipCall call) {
        if (vibrationThread == null) {
            // A null URI gives a vibration-only thread with the same pattern as ringing.
            vibrationThread = new RingtoneThread(null, true);
            vibrationThread.start();
        }
    }

    @Override
    public synchronized void stopVibration(final SipCall call) {
        if (vibrationThread != null) {
            vibrationThread.requestStop();
            vibrationThread = null;
        }
    }

    @Override
    public synchronized void startDialing(final SipCall call) {
        LogFacade.debug("SipAudioManager - Start dialing");
        // Does nothing while a dialing tone or hold music player is held.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            try {
                mediaPlayer.setDataSource(context, getRawResourceUri(R.raw.dialing));
                mediaPlayer.prepare();
                mediaPlayer.setVolume(0.8f, 0.8f);
            } catch (Exception e) {
                LogFacade.error(e);
            }

            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    private Uri getRawResourceUri(final int resId) {
        return Uri.parse(String.format("android.resource://%s/%d", context.getPackageName(), resId));
    }

    @Override
    public synchronized void stopDialing(final SipCall call) {
        LogFacade.debug("SipAudioManager - Stop dialing");
        // Because mediaPlayer is shared, this also ends hold music. Clearing the field lets the
        // next start create a new player.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (final Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void startHoldMusic(SipCall call) {
        // Uses the same player field as the dialing tone, so hold music does not start while a
        // dialing tone is held.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            try {
                mediaPlayer.setDataSource(context, getRawResourceUri(R.raw.onhold));
                mediaPlayer.prepare();
                mediaPlayer.setVolume(0.8f, 0.8f);
                mediaPlayer.setLooping(true);
            } catch (Exception e) {
                LogFacade.error("Smth is wrong with start play music on hold", e);
            }

            mediaPlayer.start();
        }
    }

    @Override
    public void stopHoldMusic(SipCall call) {
        // Also ends a dialing tone, since both use mediaPlayer.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (final Exception e) {
                LogFacade.error("Smth is wrong with stop play music on hold", e);
            }
        }
    }

    @Override
    public void onNewMessage() {
        // Only the vibration depends on the ringer mode; this method plays the sound below without
        // checking it.
        vibrateBriefly(context);
        Ringtone ringTone = null;

        Uri ringUri;

        LogFacade.debug("SipAudioManager: is default examplephone sms ringtone enabled?: " + VippieApplication.getSettings()
                .isDefaultSmsRingtone());

        if (VippieApplication.getSettings().isDefaultSmsRingtone()) {
            ringUri = getIncomingSmsUri();
        } else {
            ringUri = VippieApplication.getSettings().getSmsRingtoneUri();
        }

        // A null URI plays nothing. If the chosen URI cannot be opened as a ringtone, the system
        // default notification sound is used instead.
        if (ringUri != null) {
            ringTone = RingtoneManager.getRingtone(context, ringUri);

            if (ringTone == null) {
                ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                ringTone = RingtoneManager.getRingtone(context, ringUri);
            }
        }

        if (ringTone != null) {
            ringTone.play();
        }
    }

    public static void vibrateBriefly(final Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 200 ms, and only when the ringer is not silent.
        if (vibrator != null && isRingerAudible(context)) {
            vibrator.vibrate(200);
        }
    }

    public static boolean isRingerAudible(final Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate mode counts as audible here; only silent mode returns false.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the started player. On any setup failure it returns the same object after releasing
     * it, or null if construction itself failed. Looping players never complete, so the completion
     * listener only acts on non-looping ones.
     */
    private MediaPlayer startMediaPlayer(final Uri uri, final int streamType, final boolean loop) {
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            LogFacade.debug("SipAudioManager playing with media player: " + uri);
            player.setDataSource(context, uri);
            player.setAudioStreamType(streamType);
            player.setLooping(loop);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    LogFacade.debug("SipAudioManager releasing media player on completion");

                    releasePlayer(mediaPlayer);
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            LogFacade.warning("SipAudioManager error starting media player");
            releasePlayer(player);
        }

        return player;
    }

    /**
     * stop and release are in separate tries so that a failing stop, which MediaPlayer throws in
     * some states, still lets release run.
     */
    private void releasePlayer(final MediaPlayer player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                LogFacade.warning("SipAudioManager error stoping media player: " + e);
            }

            try {
                player.release();
            } catch (Exception e) {
                LogFacade.warning("SipAudioManager error releasing media player: " + e);
            }
        }
    }

    @Override
    public void setMicMuted(final int callId, final boolean enable) {
        try {
            // Failures are only logged; the caller gets no indication of them.
            getSipService().setCallMute(callId, enable);
        } catch (final Exception e) {
            LogFacade.error(e);
        }
    }

    @Override
    public boolean isMicMuted(final int callId) {
        try {
            // Any service failure reads as not muted.
            return getSipService().getCallMuteStatus(callId);
        } catch (final Exception e) {
        }
        return false;
    }

    @Override
    public void setSpeakerOn(final boolean enable) {
        try {
            getSipService().setLoudspeakerStatus(enable);
        } catch (final Exception e) {
            LogFacade.error(e);
        }
    }

    @Override
    public boolean isSpeakerOn() {
        try {
            // Any service failure reads as speaker off.
            return getSipService().getLoudspeakerStatus();
        } catch (final Exception e) {
        }
        return false;
    }

    private ISipService getSipService() {
        return SipManager.getSipService();
    }
}
