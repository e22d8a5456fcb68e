/*
 * Posts and clears the app's status bar notifications: the registration state through the SIP
 * service, incoming messages under id 2 and voicemail counts under id 3. A message for the
 * conversation set as active posts nothing and only notifies the video controller. For any other
 * message, it builds a tap intent into the message screen and picks a short text for the
 * attachment type. It then either opens a pop-up screen or, when no call screen is active,
 * notifies the video controller.
 */
package unique.packagename.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.VideoController;
import com.jalvatra.util.LogFacade;

import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.NewCallingActivity;
import unique.packagename.features.attachment.AttachmentHelper;
import unique.packagename.features.voicemail.MainVoicemailActivity;
import unique.packagename.messages.MessagesActivity;
import unique.packagename.messages.MsgThreadsActivity;
import unique.packagename.push.PushNotificationActivity;
import unique.packagename.service.SipService;

public class NotificationHelper {

	/**
	 * Empty means no conversation is open; each new message's number and contact are compared
	 * against it.
	 */
	private static String activeConversation = "";

	public static void setActiveConversation(String activeConversation) {
		NotificationHelper.activeConversation = activeConversation;
	}

	public static void clearActiveConversation() {
		NotificationHelper.activeConversation = "";
	}

	public static void showRegisterNotification(Context context) {
		// Nothing is shown until the SIP manager is open.
		if (!VippieApplication.getSipManager().isOpened()){
			return;
		}
		LogFacade.debug("NotificationHelper: showRegisterNotification");
		
		boolean registered;
		boolean registering;
		String statusMessage;
		String tickerMessage;
		
        ISipManager sipManager = VippieApplication.getSipManager();
        registered = sipManager.isRegistered();
        registering = sipManager.isBusy();

		// Registered takes priority over registering, which takes priority over not registered.
		if (registered) {
			statusMessage = context.getText(R.string.account_registered).toString();
		} else if(registering){
			statusMessage = context.getText(R.string.account_trying_register).toString();
		} else {
			statusMessage = context.getText(R.string.account_not_registered).toString();
		}

        Settings settings = VippieApplication.getSettings();
        tickerMessage = settings.getDisplayName() + ": " + settings.getPresenceStatus();
        
        // The ticker text is null. The status goes into the title and the "display name: presence status"
        // string into the content text. The icon shows the inactive variant unless registered.
        sendToSipService(context, DialerTabsActivity.class, registered ? R.drawable.icon : R.drawable.icon_inactive, null, statusMessage, tickerMessage);
	}

	public static void hideAllNotifications(Context context){
		// Id 1 is not posted in this class; ids 2 and 3 are the message and voicemail
		// notifications.
		cancelNotification(context, 1);
		cancelNotification(context, 2);
		cancelNotification(context, 3);
	}

	public static void showMessageNotification(int messagesType, Context context, String cdnNumber, String message, String contact) {
		// The user already sees this conversation, so only the video controller is notified.
		if (activeConversation.equals(cdnNumber) || activeConversation.equals(contact)) {
			VideoController controller = VippieApplication.getSipManager().getVideoController();
			if (controller != null) {controller.onNewMessage();}
			return;
		}

		LogFacade.debug("NotificationHelper: showMessageNotification");

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(context, MessagesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		MessagesActivity.putAddressExtra(intent, cdnNumber);
		MessagesActivity.putMessagesType(intent, messagesType);
		MessagesActivity.putLoginExtra(intent, contact);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
		// replaced by those of the latest message.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		final String notificationTitle = VippieApplication.getDisplayName(VippieApplication.getContactsManager().getContactByNumber(cdnNumber, true), cdnNumber);
		final String contentTitle = context.getText(R.string.message_notification_title) + ": " + notificationTitle;

		final String contentText;

		int type = -1;
		// The type is kept for the pop-up extra below. Cases 0, 1 and 2 map to image, video and
		// audio, and case 3 maps to the GPS thumbnail text. Case -1 shows the message itself
		// unless it starts with the given prefix, which also shows the GPS text. Any other value
		// shows the raw message.
		switch (type = AttachmentHelper.getAttachmentType(AttachmentHelper.AttachmentInfo.parse(message))) {
		case 0:	contentText = context.getString(R.string.image_attachment); break;
		case -1:	contentText = message.startsWith("~[LOC J:'") ? context.getString(R.string.msg_threads_gps_thumbnail) : message; break;
		case 1:	contentText = context.getString(R.string.video_attachment); break;
		case 2:    contentText = context.getString(R.string.audio_attachment); break;
		case 3: contentText = context.getString(R.string.msg_threads_gps_thumbnail); break;
		default: contentText = message; break;
		}

		String displayText = contentText;
		// Caps the text at 32 characters: a 40-character text becomes its first 29 characters plus
		// "...", 32 in all, while texts of 32 or fewer are kept whole.
		if (displayText != null && displayText.length() > 32) {
            displayText = displayText.substring(0, 29) + "...";
        }

		Notification notification = new Notification(
				R.drawable.ic_stat_chat_new,
				context.getText(R.string.message_notification_ticked),
				System.currentTimeMillis());
		
		notification.setLatestEventInfo(context, contentTitle, displayText, pIntent);
		
		// Errors from posting are logged and do not stop the pop-up step below.
		try{
			notifications.notify(2, notification);
		} catch (Throwable t){
			LogFacade.warning(t);
		}

		// With the pop-up, the video controller is not notified; without it, the controller is
		// notified only when no call screen is active.
		if (shouldShowPush()) {
			Intent i = new Intent(VippieApplication.getAppContext(), PushNotificationActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("push_notification_type", 1);
			i.putExtra("cdn", cdnNumber);
			// The extras carry the raw message and the attachment type found above.
			i.putExtra("message", message);
			i.putExtra("cl", contact);
			i.putExtra("extra_message_att_type", type);
			VippieApplication.getAppContext().startActivity(i);
		} else if (!NewCallingActivity.isActive()) {
			VideoController controller = VippieApplication.getSipManager().getVideoController();
			if (controller != null) {controller.onNewMessage();}
		}
	}

	/**
	 * A push screen is shown only when the pop-up notifications setting is on and no message list, thread list
	 * or call screen is in front.
	 */
	private static boolean shouldShowPush() {
		return VippieApplication.getSettings().getPopUpNotificationsEnabled()
				&& !MessagesActivity.isForeground()
				&& !MsgThreadsActivity.isForeground()
				&& !NewCallingActivity.isActive();
	}

	public static void showVoicemailNotification(Context context, int voicemailesCount) {
		LogFacade.debug("NotificationHelper: showMwiNotification");
		
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(context, MainVoicemailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		final String contentTitle = context.getString(R.string.voicemail_notification_title);
		String contentText = String.format(context.getString(R.string.voicemail_notification_text), voicemailesCount);

		String displayText = contentText;
		// The same 32-character cap as for messages.
		if (displayText != null && displayText.length() > 32) {
            displayText = displayText.substring(0, 29) + "...";
        }

		Notification notification = new Notification(
				R.drawable.ic_stat_chat,
				context.getText(R.string.voicemail_notification_ticked),
				System.currentTimeMillis());
		
		notification.setLatestEventInfo(context, contentTitle, displayText, pIntent);
		
		try {
			// Posting again under id 3 replaces any earlier voicemail notification, so only the
			// latest count is shown.
			notifications.notify(3, notification);
		} catch (Throwable t) {
			LogFacade.warning(t);
		}
	}
	
	public static void clearMessageNotification(Context context){
		LogFacade.debug("MessagesActivity: clearMessageNotification");

		NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Cancels only id 2, leaving the voicemail notification in place.
			nManager.cancel(2);
		} catch (Throwable t){
			LogFacade.warning(t);
		}
	}
	
	public static void clearVoicemailNotification(Context context){
		LogFacade.debug("MessagesActivity: clearMessageNotification");

		NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			nManager.cancel(3);
		} catch (Throwable t){
			LogFacade.warning(t);
		}
	}

	private static void sendToSipService(Context context, Class<?> cls, int icon, String tickerText, String contentTitle, String contentText) {
		// An empty bundle is passed; the activity class is given by name and opened with
		// CLEAR_TOP.
		Bundle extras = new Bundle();
		SipService.showNotification(context, icon, contentTitle, contentText, tickerText, cls.getName(), Intent.FLAG_ACTIVITY_CLEAR_TOP, extras);
	}

	private static void cancelNotification(Context context, int id) {
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling an id that is not showing has no effect, and errors are only logged.
		try {
			notifications.cancel(id);
		} catch (Throwable t) {
			LogFacade.warning(t);
		}
	}
}
