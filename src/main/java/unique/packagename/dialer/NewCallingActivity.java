package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipCall;
import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.AvatarLoader;

/**
 * The in-call screen, started by the actions ACTION_SIP_OUTGOING_CALL and ACTION_SIP_INCOMING_CALL.
 * While a call is active (not ended) the active-call view is shown; otherwise the calls list shows
 * the remaining calls (for example a failed one waiting to be retried or closed). When the last
 * call is gone the screen closes.
 */
public class NewCallingActivity extends BaseCallingActivity {

	private static final String ACTION_INCOMING = "unique.packagename.ACTION_SIP_INCOMING_CALL";

	/**
	 * True while an instance is in the foreground.
	 */
	private static boolean active;

	private final Handler handler = new Handler();
	private AvatarLoader avatarLoader;
	private ActiveCallContent activeCallContent;
	private CallsListView callsListView;

	public static boolean isActive() {
		return active;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_calling);

		Intent intent = getIntent();
		LogFacade.verbose(String.format("NewCallingActivity: action:%s call:%d uri:%s video:%b",
				intent.getAction(), intent.getIntExtra("EXTRA_CALL_ID", -1),
				intent.getParcelableExtra("EXTRA_CALL_URI"), intent.getBooleanExtra("EXTRA_CALL_VIDEO", false)));
		// An incoming call over the lock screen also wakes the device.
		if (ACTION_INCOMING.equals(intent.getAction()) && startedInScreenLock) {
			acquireWakeLock();
		}

		ISipManager sipManager = VippieApplication.getSipManager();
		avatarLoader = new CircleAvatarLoader();
		activeCallContent = new ActiveCallContent(this, sipManager.getSipController(),
				sipManager.getVideoController(), avatarLoader);
		callsListView = new CallsListView(this, sipManager.getSipController(),
				sipManager.getVideoController(), avatarLoader, handler);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		activeCallContent.reset();
		callsListView.reset();
		super.onDestroy();
	}

	@Override
	protected void onCallsChanged(SipCall[] calls, SipCall activeCall) {
		super.onCallsChanged(calls, activeCall);
		if (calls.length == 0) {
			allowScreenOff();
			finish();
			return;
		}

		activeCallContent.setCallState(calls, activeCall);
		callsListView.setCallState(calls, activeCall);

		if (activeCall != null && !activeCall.isEnded()) {
			callsListView.deactivate();
			activeCallContent.activate();
		} else {
			activeCallContent.deactivate();
			callsListView.activate();
		}

		// The proximity sensor blanks the screen at the ear only during a confirmed voice call.
		if (activeCall != null && activeCall.isConfirmed() && !activeCall.isVideoCapable()) {
			keepScreenOn();
		} else {
			allowScreenOff();
		}
	}

	@Override
	protected void onCallRemoteVideoOffer(final SipCall call) {
		super.onCallRemoteVideoOffer(call);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					new RemoteVideoOfferDialog(NewCallingActivity.this, call).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		activeCallContent.onActivityResult(requestCode, resultCode, data);
	}
}
