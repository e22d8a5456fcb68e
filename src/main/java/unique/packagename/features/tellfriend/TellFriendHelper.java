/*
 * Builds the invitation from the app's invite string, formatted with the app name, and sends it as
 * an intent: a mailto SENDTO, an smsto SENDTO with the sms_body extra, Twitter or Facebook share
 * pages opened with VIEW, or a plain-text chooser. Every launch goes through start, which logs and
 * drops the request when no installed app can handle the intent, so callers never see an error.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;

/**
 * Sends the invitation text by SMS, e-mail or a share page, through the apps the device has.
 */
public class TellFriendHelper {

	private final Activity activity;

	public TellFriendHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Static so it can run with any context; NEW_TASK is set because a context that is not an
	 * activity needs it to start another app.
	 */
	public static void sendEmail(Context context, String mailtoUri) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(context, intent);
	}

	public void inviteByEmail(String email) {
		// Subject and body are URI-encoded so spaces and ampersands in the text cannot break the
		// mailto query.
		sendEmail(activity, "mailto:" + email + "?subject=" + Uri.encode(activity.getString(R.string.app_name))
				+ "&body=" + Uri.encode(getInviteText()));
	}

	public void inviteByNumber(String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", getInviteText());
		start(activity, intent);
	}

	public void tellOnTwitter() {
		openPage("https://twitter.com/intent/tweet?text=" + Uri.encode(getInviteText()));
	}

	public void tellOnFacebook() {
		openPage("https://www.facebook.com/sharer/sharer.php?quote=" + Uri.encode(getInviteText()));
	}

	public void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getInviteText());
		// The chooser makes the user pick a target each time, titled with the app name.
		start(activity, Intent.createChooser(intent, activity.getString(R.string.app_name)));
	}

	private String getInviteText() {
		return activity.getString(R.string.contact_invite_to_vippie, activity.getString(R.string.app_name));
	}

	private void openPage(String url) {
		start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private static void start(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogFacade.error("TellFriendHelper: no application for " + intent, e);
		}
	}
}
