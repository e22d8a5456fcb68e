package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.jalvatra.media.audio.backend.webrtc.AudioEngineWebRTC;
import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.robolectric.Shadows;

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

        controller().sendDtmf(calls.getActiveCall(), "5");
        controller().transferCall(calls.getActiveCall(), SipUri.create("4000", "sip.example", "5554000", ""));
        assertTrue(waitFor(noActiveCall()));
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
