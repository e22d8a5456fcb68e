package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import unique.packagename.R;
import unique.packagename.dialer.NewCallingActivity;

/** Job 13: the remote video frames the engine renders reach the in-call screen's video view. */
public class VideoFramesTest extends SipTestSupport {

    @Test
    public void remoteFramesHideTheWaitingNotice() throws Exception {
        registerAccount("1000");
        final NewCallingActivity screen = dial("5551234", 2);
        assertTrue(waitFor(confirmed()));
        assertTrue("video view shown", waitFor(new Condition() {
            public boolean holds() {
                View video = screen.findViewById(R.id.calling_video_view);
                return video != null && video.getVisibility() == View.VISIBLE;
            }
        }));
        // the engine renders RGB_565 frames through VideoEngineWebRTC to the video view; the first
        // drawn frame resumes the video and takes the "waiting for video" notice away
        boolean gone = false;
        for (int i = 0; i < 100 && !gone; i++) {
            idle();
            gone = screen.findViewById(R.id.calling_video_waiting_textView).getVisibility() != View.VISIBLE;
            Thread.sleep(50);
        }
        assertTrue("a remote frame arrived", gone);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.calling_video_view).getVisibility());
        controller().endCall(calls.getActiveCall());
    }
}
