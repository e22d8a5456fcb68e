/*
 * Tests the chat screen's attachment paths and the two activities that produce attachments.
 * openChat registers a new account, opens MessagesActivity for a friend's login and stores that
 * login in friend. attach taps the attach button, then an action in its popup, and returns the
 * activity the screen started for a result. That result is fed back with receiveResult.
 * sentAndStored then waits until the store holds exactly the expected count, with the last message
 * marked sent. The last two tests drive AudioRecordActivity across a recreation and MapActivity
 * across a pause and resume.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.jalvatra.messages.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import standin.api.ProviderApi;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AudioRecordActivity;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.sip.SipTestSupport;

public class AttachmentsTest extends SipTestSupport {

    /**
     * Set only by openChat and read by sentAndStored and the assertions, so any test that checks
     * sending must open the chat through openChat first.
     */
    private String friend;

    /** A conversation with the friend, signed in with an account the API stand-in knows. */
    private MessagesActivity openChat(String phone, String friendLogin) throws Exception {
        friend = friendLogin;
        ProviderApi.Account me = api.addAccount(phone, null, "pw");
        me.password = "secret";
        registerAccount(me.login);
        Intent intent = new Intent();
        MessagesActivity.putAddressExtra(intent, "+48600111444");
        MessagesActivity.putLoginExtra(intent, friend);
        return Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
    }

    /** Taps the attach button and then the popup's action; returns what the screen started for a result. */
    private static ShadowActivity.IntentForResult attach(MessagesActivity chat, int action) {
        chat.findViewById(R.id.btn_message_add_att).performClick();
        // idle() runs between the two clicks so the popup opened by the first click exists before
        // its content view is used.
        idle();
        chat.attachmentPopup.getContentView().findViewById(action).performClick();
        return Shadows.shadowOf(chat).getNextStartedActivityForResult();
    }

    private static Vector<Message> sentTo(String login) {
        // Both sentAndStored and the assertions read the thread through this one method, so they
        // always look at the same list for a login.
        return VippieApplication.getMessageStore().getMessages(0, login);
    }

    private boolean sentAndStored(final int count) throws Exception {
        final String login = friend;
        return waitFor(new Condition() {
            public boolean holds() {
                Vector<Message> all = sentTo(login);
                // The size check runs first, so lastElement is only reached when the vector holds
                // count entries; with count 1 it is never empty.
                return all.size() == count && all.lastElement().isSent();
            }
        });
    }

    @Test
    public void recordedAudioIsUploadedAndSentAsAnAttachment() throws Exception {
        MessagesActivity chat = openChat("48500999101", "4100779");
        ShadowActivity.IntentForResult record = attach(chat, R.id.messages_attachment_record_audio);
        assertEquals(AudioRecordActivity.class.getName(), record.intent.getComponent().getClassName());

        // The five bytes give the upload a non-empty body. The file sits in the app's cache dir,
        // and its path is handed back as the recorder's path extra.
        File audio = new File(RuntimeEnvironment.getApplication().getCacheDir(), "1700000000123.3gp");
        FileOutputStream out = new FileOutputStream(audio);
        out.write(new byte[] { 1, 2, 3, 4, 5 });
        out.close();
        // Counting attachments first lets the test prove that this one message caused exactly one
        // upload.
        int before = api.attachmentCount();
        Shadows.shadowOf(chat).receiveResult(record.intent, Activity.RESULT_OK,
                new Intent().putExtra("path", audio.getPath()));

        assertTrue("sent", sentAndStored(1));
        assertEquals(before + 1, api.attachmentCount());
        ProviderApi.Request upload = api.lastRequest("attachment.ashx");
        assertEquals(friend, upload.param("to"));
        // The file ends in .3gp, yet the upload must be labelled audio/mpeg, and the stored
        // message must record attachment type 2.
        assertEquals("audio/mpeg", upload.header("Content-Type"));
        assertEquals(2, sentTo(friend).get(0).getAttachmentType());
    }

    @Test
    public void locationPickedOnTheMapIsSentAsALocationMessage() throws Exception {
        MessagesActivity chat = openChat("48500999102", "4100780");
        ShadowActivity.IntentForResult pick = attach(chat, R.id.messages_attachment_send_locations);
        assertEquals(MapActivity.class.getName(), pick.intent.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, pick.intent).setup().get();
        map.findViewById(R.id.map).performClick();
        idle();
        map.findViewById(R.id.map_goButton).performClick();
        assertTrue(map.isFinishing());
        Intent chosen = Shadows.shadowOf(map).getResultIntent();
        // A single click on the map places one marker, so the result carries a one-element list
        // under intent_markers.
        assertEquals(1, ((java.util.List<?>) chosen.getSerializableExtra("intent_markers")).size());

        Shadows.shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, chosen);
        assertTrue("sent", sentAndStored(1));
        // Only the "~[LOC J:" prefix of the sent body is checked; the coordinates after it are
        // not.
        assertTrue(sentTo(friend).get(0).getBody(), sentTo(friend).get(0).getBody().startsWith("~[LOC J:"));
    }

    @Test
    public void recordedClipSurvivesTheScreenBeingRecreated() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip");
        Intent intent = new Intent().setType("audio/*").putExtra("fileSavePath", clip.getPath());
        ActivityController<AudioRecordActivity> controller = Robolectric.buildActivity(AudioRecordActivity.class, intent).setup();
        controller.get().findViewById(R.id.btn_record).performClick();
        // The sleep lets a little over a second pass between starting and stopping the recording.
        Thread.sleep(1100);
        controller.get().findViewById(R.id.btn_stop).performClick();
        // The expected result path is the save path plus .3gp, and the test writes that file
        // itself so the send after recreation has a real file to point at.
        FileOutputStream out = new FileOutputStream(clip.getPath() + ".3gp");
        out.write(new byte[] { 1, 2, 3 });
        out.close();

        // recreate() destroys and rebuilds the activity, so the recorded path has to survive that
        // for send to return it with RESULT_OK.
        controller.recreate();
        controller.get().findViewById(R.id.btn_send).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(controller.get()).getResultCode());
        assertEquals(clip.getPath() + ".3gp", Shadows.shadowOf(controller.get()).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void mapStillPlacesMarkersAfterThePageReturns() throws Exception {
        Intent intent = new Intent().putExtra("intent_markers", true);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        // Pausing and resuming before the click shows that marker placement still works once the
        // page comes back; the enabled go button is the sign a marker was placed.
        controller.pause().resume();
        controller.get().findViewById(R.id.map).performClick();
        idle();
        assertTrue(controller.get().findViewById(R.id.map_goButton).isEnabled());
    }
}
