/*
 * Builds the views for the call screen's row of calls. setCalls stores the calls and the active
 * one; getView then makes a fresh vertical cell per call, with a 40 dp avatar over a one-line
 * name, and fades every call but the active one. Conference calls get a fixed image and label.
 * Other named calls get the formatted display name, and every named call except the active one
 * loads its avatar through the shared AvatarLoader.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.sip.SipCall;
import com.jalvatra.sip.SipController;
import com.jalvatra.sip.VideoController;
import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.AvatarLoader;
import unique.packagename.ui.DisplayUtils;

/**
 * Items of the call screen's top row: one small avatar and name per call, the active call drawn
 * solid and the others faded. Tapping one makes it active (ActiveCallContent's click listener).
 */
public class CallListAdapter extends BaseAdapter {

	private final Context context;
	private final AvatarLoader avatarLoader;
	private final Activity activity;
	private final Handler handler;
	/**
	 * Never null: setCalls replaces null with an empty array, so getCount is 0 instead of failing.
	 */
	private SipCall[] calls = new SipCall[0];
	private SipCall activeCall;

	public CallListAdapter(Context context, SipController sipManager, VideoController audioManager,
			AvatarLoader avatarLoader, Activity activity, Handler handler) {
		this.context = context;
		this.avatarLoader = avatarLoader;
		this.activity = activity;
		this.handler = handler;
	}

	/**
	 * Only stores the values; as with any BaseAdapter the list shows them after
	 * notifyDataSetChanged.
	 */
	public void setCalls(SipCall[] calls, SipCall activeCall) {
		this.calls = calls != null ? calls : new SipCall[0];
		this.activeCall = activeCall;
	}

	@Override
	public int getCount() {
		return calls.length;
	}

	@Override
	public Object getItem(int position) {
		return calls[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the call array is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SipCall call = calls[position];

		// A 40 dp avatar with 4 dp padding; at a density of 2.0 that gives an 80 px avatar, and
		// names are cut with an ellipsis at twice that, 160 px.
		int size = DisplayUtils.dpToPx(context, 40);
		int padding = DisplayUtils.dpToPx(context, 4);
		// A new cell is built on each call and convertView is not reused, so no state carries over
		// from a previous call.
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setGravity(Gravity.CENTER_HORIZONTAL);
		row.setPadding(padding, padding, padding, padding);

		ImageView avatar = new ImageView(context);
		avatar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.avatar_bg_circle));
		row.addView(avatar, new LinearLayout.LayoutParams(size, size));

		TextView name = new TextView(context);
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setMaxWidth(size * 2);
		row.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// When there is no active call, equals against null is false, so every cell is faded to
		// 0.6.
		boolean active = call.equals(activeCall);
		row.setAlpha(active ? 1f : 0.6f);

		if (call.isConference()) {
			avatar.setImageResource(R.drawable.calling_conference_image);
			name.setText(R.string.call_state_conference);
		} else {
			avatar.setImageResource(R.drawable.calling_unknown_image);
			String displayName = call.getSipUri().getDisplayName();
			// A call with no display name keeps the unknown-person image and shows no text.
			if (displayName != null) {
				name.setText(VippieApplication.formatDisplayName(displayName));
				// The active call's avatar is loaded by the main view under the same key, so
				// only the other calls load theirs here.
				if (!active) {
					try {
						// A loader failure only logs, so the cell still shows the placeholder
						// image and the name.
						avatarLoader.retrieve(displayName, null, avatar, activity, handler);
					} catch (Exception e) {
						LogFacade.warning("CallListAdapter error loading avatar: " + e);
					}
				}
			}
		}
		return row;
	}
}
