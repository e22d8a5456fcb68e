package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.jalvatra.media.audio.backend.webrtc.AudioEngineWebRTC;

import org.junit.Test;
import org.robolectric.Shadows;

import standin.engine.RemotePeer;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.NewCallingActivity;

/** Job 12: the in-call screen's buttons and icons, and the call operations behind its menus. */
public class InCallControlsTest extends SipTestSupport {

    @Test
    public void inCallButtonsReachTheEngine() throws Exception {
        // encrypted calls: the engine reports SRTP active and the lock icon says so
        VippieApplication.getSettings().getSettingsManager().get("settings_key_call_security_mode").set("1");
        registerAccount("1000");
        NewCallingActivity screen = dial("5551234", 1);
        assertTrue(waitFor(confirmed()));
        idle();
        screen.findViewById(R.id.active_call_toggle_speaker).performClick();
        assertTrue(AudioEngineWebRTC.getLoudspeakerStatus());
        screen.findViewById(R.id.active_call_toggle_mic).performClick();
        assertTrue(AudioEngineWebRTC.getCallMuteStatus(calls.getActiveCall().getCallId()));
        screen.findViewById(R.id.active_call_toggle_hold).performClick();
        assertTrue(waitFor(hold(true)));
        screen.findViewById(R.id.active_call_toggle_hold).performClick();
        assertTrue(waitFor(hold(false)));

        // the quality and encryption icons come from the engine's statistics, first after 5 s
        Thread.sleep(5500);
        idle();
        assertIcon(R.drawable.ic_call_quality_mos_very_good, (ImageView) screen.findViewById(R.id.call_quality_indicator));
        assertIcon(R.drawable.call_encrypted, (ImageView) screen.findViewById(R.id.call_srtp_indicator));

        // the digits pressed on the in-call dialpad reach the far end
        pressMenuItem(screen, R.id.active_call_dialpad);
        press(screen.findViewById(R.id.dialpad_btn_5));
        press(screen.findViewById(R.id.dialpad_btn_hash));
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return "5#".equals(RemotePeer.dtmf(calls.getActiveCall().getCallId()));
            }
        }));

        // the video button turns video on in a voice call, and off again
        screen.findViewById(R.id.active_call_enable_video).performClick();
        assertTrue(waitFor(video(screen, true)));
        screen.findViewById(R.id.active_call_enable_video).performClick();
        assertTrue(waitFor(video(screen, false)));
    }

    /** The call's video state and the video view agree with on, and the button can be pressed again. */
    private Condition video(final NewCallingActivity screen, final boolean on) {
        return new Condition() {
            public boolean holds() {
                View view = screen.findViewById(R.id.calling_video_view);
                return calls.getActiveCall().isVideoCapable() == on && view.isShown() == on
                        && screen.findViewById(R.id.active_call_enable_video).isEnabled();
            }
        };
    }

    private Condition hold(final boolean onHold) {
        return new Condition() {
            public boolean holds() {
                return calls.getActiveCall().isOnHold() == onHold;
            }
        };
    }

    private static void assertIcon(int drawable, ImageView icon) {
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(drawable, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
