/*
 * Shows the current SIP calls either in a single-call panel when there is exactly one call or in a
 * list when there are more. activate() looks up the views on its first run, refreshes them from
 * the stored call state and animates the shown view in; deactivate() animates it out, and
 * setCallState() redraws only while active. CallViewBinder fills each call's status text, display
 * name, avatar and button group. CallOperations then shows the first matching group, checked in
 * the order incoming, failed, outgoing, redial. List rows get their avatars through a BitmapCache
 * subclass that redraws the list when a bitmap arrives, while the single panel loads its avatar
 * straight into its ImageView.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.SipCall;
import com.jalvatra.sip.SipController;
import com.jalvatra.sip.VideoController;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.AvatarLoader;
import unique.packagename.contacts.BitmapCache;
import unique.packagename.dialer.widget.IncomingCallOperations;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.ui.ViewAnimationHelper;

/**
 * UI extension of {@link CallSessionState}
 */
public class CallsListView extends CallSessionState {

	private Activity activity;
	/**
	 * Set once by initViews(). It stops the views from being looked up again and stops
	 * animateVisibility() from running before the views exist.
	 */
	private boolean initialized;

	private View singleCallView;
	private ListView callsList;

	private CallsAdapter adapter;
	private SingleCallBinder singleCallBinder;
	private IncomingCallOperations incomingCallOperations;
	/**
	 * Holds whichever of singleCallView or callsList refreshCallView() last showed. It stays null
	 * until a refresh sees at least one call, and the show and hide animations always target it.
	 */
	private View visibleView;
	private AvatarLoader avatarLoader;
	private Handler handler;

	/**
	 * Creates only the helpers here. No view is touched until the first activate(), so the
	 * findViewById lookups happen then.
	 */
	public CallsListView(Activity aActivity, SipController sipManager, VideoController audioManager, AvatarLoader avatarLoader, Handler handler) {
		this.activity = aActivity;
		this.avatarLoader = avatarLoader;
		this.handler = handler;

		// The activity is passed twice: once as the Context for the inflater and the binder, and
		// once as the Activity that the avatar loader needs.
		adapter = new CallsAdapter(aActivity, sipManager, audioManager, avatarLoader, activity, handler);
		singleCallBinder = new SingleCallBinder(aActivity, sipManager, audioManager);
	}

	@Override
	public void activate() {
		// The guard makes a second activate() a no-op, so views are not refreshed or animated
		// twice.
		if (!isActive()) {
			LogFacade.debug("ContentViewCallsList onShow");
			super.activate();
			// initViews() must run before refreshCallView(), which dereferences both views.
			// refreshCallView() must in turn run before animateVisibility(), because it sets
			// visibleView.
			initViews();
			refreshCallView();
			animateVisibility(true);
		}
	}

	private void initViews() {
		if (initialized) {
			return;
		}
		initialized = true;

		singleCallView = activity.findViewById(R.id.single_call);
		callsList = (ListView) activity.findViewById(R.id.calls_list);
		callsList.setAdapter(adapter);

		// The widget's id may be absent from the layout. refreshCallView() checks for null before
		// hiding it.
		incomingCallOperations = (IncomingCallOperations) activity.findViewById(R.id.active_call_screenlock_incoming_call_operations);
	}

	@Override
	public void deactivate() {
		if (isActive()) {
			LogFacade.debug("ContentViewCallsList onHide");
			super.deactivate();
			// The views are kept after hiding, so the next activate() reuses them without another
			// lookup.
			animateVisibility(false);
		}
	}

	private void animateVisibility(boolean show) {
		if (!isInitialized()) {
			return;
		}
		// visibleView is still null when every refresh so far saw zero calls, and then nothing is
		// animated.
		if (visibleView != null) {
			int visibility = show ? View.VISIBLE : View.GONE;
			int animationId = show ? R.anim.grow_from_top : R.anim.shrink_to_top;
			Animation animation = AnimationUtils.loadAnimation(activity, animationId);
			ViewAnimationHelper.startAnimation(visibleView, visibility, animation);
		}
	}

	private boolean isInitialized() {
		return initialized;
	}

	@Override
	public void setCallState(SipCall[] calls, SipCall recording) {
		// The base state is always updated. While inactive, the view catches up on the next
		// activate(), which refreshes from getCalls().
		super.setCallState(calls, recording);
		if (isActive()) {
			refreshCallView();
		}
	}

	/**
	 * Chooses the view from the number of calls: 3 calls fill the list, 1 call binds the single
	 * panel, and 0 calls match neither branch. With 0 calls both views keep their previous
	 * visibility and visibleView is unchanged.
	 */
	private void refreshCallView() {

		SipCall[] calls = getCalls();

		if (calls.length > 1) {
			adapter.setCalls(getCalls());
			adapter.notifyDataSetChanged();

			singleCallView.setVisibility(View.GONE);
			callsList.setVisibility(View.VISIBLE);
			visibleView = callsList;

		} else if (calls.length > 0) {
			singleCallView.setVisibility(View.VISIBLE);
			callsList.setVisibility(View.GONE);
			visibleView = singleCallView;

			// Binding happens on every refresh, so status, avatar and buttons follow the latest
			// call object.
			singleCallBinder.bind(calls[0], singleCallView);
		}

		// The incoming-call widget is hidden on every refresh, whatever the number of calls.
		if (incomingCallOperations != null) {
			incomingCallOperations.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the views of one row or panel. Each field stays null until the matching bind method
	 * first looks it up, so a holder belongs to one view for life.
	 */
	private static class CallViewHolder {
		public TextView statusText;
		public TextView uriText;
		public ImageView avatar;
		public CallOperations operations;
	}

	/**
	 * Each bind step looks up its view once into the holder and then fills it. Later binds on the
	 * same holder only update content.
	 */
	private static class CallViewBinder {

		private Context context;

		/**
		 * For list rows this is the adapter's AvatarListener. SingleCallBinder passes null and
		 * overrides loadAvatar(), because the base loadAvatar() dereferences this cache.
		 */
		private BitmapCache avatarCache;
		private SipController sipManager;
		private VideoController audioManager;

		public CallViewBinder(Context context, SipController sipManager, VideoController audioManager, BitmapCache avatarCache) {
			this.context = context;
			this.avatarCache = avatarCache;
			this.sipManager = sipManager;
			this.audioManager = audioManager;
		}

		public void bind(SipCall call, View callView, CallViewHolder viewHolder) {
			bindStatus(call, callView, viewHolder);
			bindUri(call, callView, viewHolder);
			bindAvatar(call, callView, viewHolder);
			bindOperations(call, callView, viewHolder);
		}

		public void bindStatus(SipCall call, View view, CallViewHolder viewHolder) {
			if (viewHolder.statusText == null) {
				viewHolder.statusText = (TextView) view.findViewById(R.id.call_status);
			}

			// Only state codes 1, 2, 3 and 5 set text. Any other code is logged and leaves
			// whatever text the view already held.
			switch (call.getState()) {
			case 2:
				viewHolder.statusText.setText(R.string.call_state_dialing);
				break;
			case 1:
				viewHolder.statusText.setText(R.string.call_state_incoming);
				break;
			case 3:
				viewHolder.statusText.setText(R.string.call_state_ringing);
				break;
			case 5:
				// For example, state 5 with status code 486 shows the failed text followed by "
				// (status:486)". A code of 0 or less shows the disconnected text instead.
				if (call.getStatusCode() > 0) {
					viewHolder.statusText.setText(String.format("%s (status:%d)", context.getString(R.string.call_state_failed), call.getStatusCode()));
				} else {
					viewHolder.statusText.setText(R.string.call_state_disconnected);
				}
				break;
			default:
				LogFacade.warning("ContentViewCallsList updateCallStatus: unsupported status: " + call);
			}
		}

		public void bindUri(SipCall call, View view, CallViewHolder viewHolder) {
			if (viewHolder.uriText == null) {
				viewHolder.uriText = (TextView) view.findViewById(R.id.call_uri);
			}
			viewHolder.uriText.setText(VippieApplication.formatDisplayName(call.getSipUri().getDisplayName()));
		}

		public void bindAvatar(SipCall call, View view, CallViewHolder viewHolder) {
			if (viewHolder.avatar == null) {
				viewHolder.avatar = (ImageView) view.findViewById(R.id.call_avatar);
			}

			// The display name, not the full URI, is the key handed to loadAvatar() as its uri
			// parameter.
			loadAvatar(call.getSipUri().getDisplayName(), viewHolder);
		}

		protected void loadAvatar(String uri, CallViewHolder viewHolder) {
			// The placeholder image is set first, so a recycled row never keeps the previous
			// call's avatar when the cache returns null.
			viewHolder.avatar.setImageResource(R.drawable.calling_unknown_image);

			Bitmap avatar = avatarCache.getBitmap(uri);
			if (avatar != null) {
				// The circular conversion runs again on every bind; its result is not stored back
				// in the cache.
				avatar = MyProfileActivity.makeCircularBitmap(avatar);
				viewHolder.avatar.setImageBitmap(avatar);
				viewHolder.avatar.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			} else {
				Drawable avatarBg = context.getResources().getDrawable(R.drawable.avatar_bg_circle);
				viewHolder.avatar.setBackgroundDrawable(avatarBg);
			}

		}

		public void bindOperations(SipCall call, View view, CallViewHolder viewHolder) {
			// One CallOperations per holder, created against this row's view so its button lookups
			// stay inside that row.
			if (viewHolder.operations == null) {
				viewHolder.operations = new CallOperations(view, sipManager, audioManager);
			}

			viewHolder.operations.updateOperations(call);
		}

	}

	private static class CallsAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * Stays null until setCalls() is called; getCount() reports 0 rows until then.
		 */
		private SipCall[] calls;
		private Activity activity;
		private SipController sipManager;
		private VideoController audioManager;
		private AvatarLoader avatarLoader;
		private Handler handler;
		/**
		 * Field initializers run before the constructor body, so this listener already exists when
		 * the constructor hands it to the binder.
		 */
		private final AvatarListener avatarListener = new AvatarListener();
		private final CallViewBinder binder;

		public CallsAdapter(Context context, SipController sipManager, VideoController audioManager, AvatarLoader avatarLoader, Activity activity, Handler handler) {
			inflater = LayoutInflater.from(context);

			this.sipManager = sipManager;
			this.audioManager = audioManager;
			this.avatarLoader = avatarLoader;
			this.activity = activity;
			this.handler = handler;

			binder = new CallViewBinder(context, sipManager, audioManager, avatarListener);
		}

		public void setCalls(SipCall[] calls) {
			this.calls = calls;
		}

		@Override
		public int getCount() {
			return calls != null ? calls.length : 0;
		}

		@Override
		public Object getItem(int position) {
			// There is no bounds check; the ListView asks only for positions below getCount().
			return calls[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View callDetailsView;
			CallViewHolder callDetailsHolder = null;

			// A new row gets a fresh holder stored as its tag. A recycled row brings back its own
			// holder, whose cached views belong to that same row.
			if (convertView == null) {
				callDetailsView = inflater.inflate(R.layout.new_calling_calls_list_entry, null);
				callDetailsHolder = new CallViewHolder();
				callDetailsView.setTag(callDetailsHolder);
			} else {
				callDetailsView = convertView;
				callDetailsHolder = (CallViewHolder) callDetailsView.getTag();
			}

			SipCall currentCall = calls[position];

			binder.bind(currentCall, callDetailsView, callDetailsHolder);

			return callDetailsView;
		}

		/**
		 * Declared as an inner class of CallsAdapter so it can reach the adapter's loader,
		 * activity and handler.
		 */
		private class AvatarListener extends BitmapCache {
			@Override
			public synchronized void onAvatarReady(final String sender, Bitmap avatar) {
				super.onAvatarReady(sender, avatar);
				CallsAdapter.this.notifyDataSetChanged();
			};

			@Override
			protected void onCacheMiss(String uri) {
				super.onCacheMiss(uri);
				// Passes this cache as the target, so the loaded bitmap comes back through
				// onAvatarReady().
				CallsAdapter.this.avatarLoader.retrieve(uri, null, this, activity, handler);
			}
		};

	}

	private static class CallOperations {

		private final ArrayList<CallOperation> operations = new ArrayList<CallOperation>();

		public CallOperations(View view, SipController sipManager, VideoController audioManager) {
			addOperations(view, sipManager, audioManager);
		}

		/**
		 * Each non-matching group is hidden, and the first matching group is shown and bound.
		 * Later matching groups are left untouched. For an outgoing call in state 3 with status
		 * code 0: incoming and failed are hidden, outgoing becomes current, and redial also
		 * matches but is skipped.
		 */
		public void updateOperations(SipCall call) {
			CallOperation current = null;
			for (CallOperation operation : operations) {
				if (operation.isApplicable(call)) {
					if (current == null) {
						current = operation;
					}
				} else {
					operation.setVisibility(View.GONE);
				}
			}
			if (current != null) {
				LogFacade.verbose("ContentViewCallsList current operations: " + current);
				current.setVisibility(View.VISIBLE);
				current.bind(call);
			}
		}

		/**
		 * The insertion order is the priority order that updateOperations() walks.
		 */
		private void addOperations(View view, SipController sipManager, VideoController audioManager) {
			operations.add(new IncomingCallOperation(view, sipManager, audioManager));
			operations.add(new FailedCallOperation(view, sipManager, audioManager));
			operations.add(new OutgoingCallOperation(view, sipManager, audioManager));
			operations.add(new RedialOperation(view, sipManager, audioManager));
		}

	}

	/**
	 * A group's views are created lazily on its first setVisibility() or bind(). Subclasses fill
	 * their button fields in createViews(), which is why bind() calls ensureViews() before
	 * bindButtons().
	 */
	private static abstract class CallOperation {

		private View[] views;
		private SipController sipManager;
		private VideoController audioManager;

		public CallOperation(SipController sipManager, VideoController audioManager) {
			this.sipManager = sipManager;
			this.audioManager = audioManager;
		}

		public void bind(SipCall call) {
			ensureViews();
			bindButtons(call);
		}

		public SipController getSipManager() {
			return sipManager;
		}

		public VideoController getAudioManager() {
			return audioManager;
		}

		/**
		 * A group that has never been shown still creates its views here, just so it can hide
		 * them.
		 */
		public void setVisibility(int visibility) {
			ensureViews();

			for (View view : views) {
				view.setVisibility(visibility);
			}
		}

		private void ensureViews() {
			if (views == null) {
				views = createViews();
			}
		}

		protected abstract View[] createViews();

		/**
		 * updateOperations() can call this before the group's views exist, so implementations read
		 * only the call.
		 */
		protected abstract boolean isApplicable(SipCall secondaryCallInfo);

		protected abstract void bindButtons(SipCall secondaryCallInfo);

	}

	private static class IncomingCallOperation extends CallOperation {

		private View rootView;
		private ImageButton acceptButton;
		private ImageButton acceptVideoButton;
		private ImageButton rejectButton;

		public IncomingCallOperation(View rootView, SipController sipManager, VideoController audioManager) {
			super(sipManager, audioManager);
			this.rootView = rootView;
		}

		@Override
		protected View[] createViews() {
			View view = rootView;

			acceptButton = (ImageButton) view.findViewById(R.id.call_incoming_accept);
			acceptVideoButton = (ImageButton) view.findViewById(R.id.call_incoming_accept_video);
			rejectButton = (ImageButton) view.findViewById(R.id.call_incoming_reject);

			return new View[] { acceptButton, acceptVideoButton, rejectButton };
		}

		@Override
		protected void bindButtons(final SipCall call) {

			// New listeners replace the old ones on every bind, so each click acts on the call
			// last bound to this row.
			acceptButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						IncomingCallOperation.this.getSipManager().acceptCall(call, false);
					} catch (Exception e) {
						LogFacade.warning("ContentViewCallsList error accepting call: " + e);
					}
				}
			});

			// INVISIBLE keeps the button's space in the layout. Because bind() runs after
			// updateOperations() has made the group visible, this setting wins for the video
			// button.
			acceptVideoButton.setVisibility(call.isVideoCapable() ? View.VISIBLE : View.INVISIBLE);
			acceptVideoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						IncomingCallOperation.this.getSipManager().acceptCall(call, true);
					} catch (Exception e) {
						LogFacade.warning("ContentViewCallsList error accepting video call: " + e);
					}
				}
			});

			rejectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						IncomingCallOperation.this.getSipManager().endCall(call);
					} catch (Exception e) {
						LogFacade.warning("ContentViewCallsList error accepting call: " + e);
					}
				}
			});

		}

		@Override
		protected boolean isApplicable(SipCall secondaryCallInfo) {
			// Direction 0 (isIncoming()) is the call that came in, as SipCall.accept reads it.
			return secondaryCallInfo.isIncoming();
		}

	}

	private static class OutgoingCallOperation extends CallOperation {

		private View rootView;
		private ImageButton micButton;
		private ImageButton speakerButton;
		private ImageButton endButton;

		public OutgoingCallOperation(View rootView, SipController sipManager, VideoController audioManager) {
			super(sipManager, audioManager);
			this.rootView = rootView;
		}

		@Override
		protected View[] createViews() {
			View view = rootView;

			micButton = (ImageButton) view.findViewById(R.id.call_outgoing_toggle_mic);
			speakerButton = (ImageButton) view.findViewById(R.id.call_outgoing_toggle_speaker);
			endButton = (ImageButton) view.findViewById(R.id.call_outgoing_end);

			// At creation no call is known, so the mic icon assumes an unmuted mic. The speaker
			// icon reads the controller's global state.
			updateMicIcon(null);
			updateSpeakerIcon();

			return new View[] { micButton, speakerButton, endButton };
		}

		@Override
		protected void bindButtons(final SipCall call) {
			micButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						VideoController audioManager = OutgoingCallOperation.this.getAudioManager();
						if (call != null) {
							// Mute is toggled per call id. The icon is then recomputed from the
							// controller rather than from newState.
							boolean newState = !OutgoingCallOperation.this.getAudioManager().isMicMuted(call.getCallId());
							audioManager.setMicMuted(call.getCallId(), newState);
							updateMicIcon(call);
						}
					} catch (Exception e) {
						LogFacade.warning("ContentViewCallsList error toggling mic mute: " + e);
					}
				}
			});

			speakerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						VideoController audioManager = OutgoingCallOperation.this.getAudioManager();
						// The speaker setting is global, not per call; every row's speaker button
						// toggles the same state.
						audioManager.setSpeakerOn(!audioManager.isSpeakerOn());
						updateSpeakerIcon();
					} catch (Exception e) {
						LogFacade.warning("ContentViewCallsList error toggling speaker: " + e);
					}
				}
			});

			endButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						OutgoingCallOperation.this.getSipManager().endCall(call);
					} catch (Exception e) {
						LogFacade.warning("ContentViewCallsList error ending call: " + e);
					}
				}
			});
		}

		private void updateMicIcon(SipCall call) {
			boolean isMicOn = true;
			// With a null call the mic counts as on. For example, a muted call gives isMicOn false
			// and shows button_calling_toggle_mic.
			if (call != null) {
				isMicOn = !getAudioManager().isMicMuted(call.getCallId());
			}
			// The icon shows the action the button performs
			int resourceId = isMicOn ? R.drawable.button_calling_toggle_mic_off : R.drawable.button_calling_toggle_mic;

			micButton.setImageResource(resourceId);
		}

		private void updateSpeakerIcon() {
			// When the speaker is on, the icon switches to the _off drawable, matching the mic
			// icon's convention.
			int resourceId = getAudioManager().isSpeakerOn() ? R.drawable.button_calling_toggle_speaker_off : R.drawable.button_calling_toggle_speaker;

			speakerButton.setImageResource(resourceId);
		}

		@Override
		protected boolean isApplicable(SipCall secondaryCallInfo) {
			// Calls placed here (direction 1, isOutgoing()) in state 5 are left to the other groups.
			return secondaryCallInfo.isOutgoing() && secondaryCallInfo.getState() != 5;
		}

	}

	private static class FailedCallOperation extends CallOperation {

		private View rootView;
		private ImageButton retryButton;
		private ImageButton closeButton;

		public FailedCallOperation(View rootView, SipController sipManager, VideoController audioManager) {
			super(sipManager, audioManager);
			this.rootView = rootView;
		}

		@Override
		protected View[] createViews() {
			View view = rootView;

			// Looks up the same view id as IncomingCallOperation's accept button, so both groups
			// drive one button. Its listener is whichever group bound it last.
			retryButton = (ImageButton) view.findViewById(R.id.call_incoming_accept);
			closeButton = (ImageButton) view.findViewById(R.id.call_outgoing_close);

			return new View[] { retryButton, closeButton };
		}

		@Override
		protected void bindButtons(final SipCall call) {
			retryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						SipController defaultManager = FailedCallOperation.this.getSipManager();
						// Both calls share one try block, so if endCall() throws, makeCall() is
						// skipped. The new call reuses the old URI and takes its video flag from
						// the old call's video capability.
						defaultManager.endCall(call);
						defaultManager.makeCall(call.getSipUri(), call.isVideoCapable());
					} catch (Exception e) {
						LogFacade.warning("ContentViewCallsList error retrying call: " + e);
					}
				}
			});

			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						FailedCallOperation.this.getSipManager().endCall(call);
					} catch (Exception e) {
						LogFacade.warning("ContentViewCallsList error closing call: " + e);
					}
				}
			});
		}

		@Override
		protected boolean isApplicable(SipCall secondaryCallInfo) {
			// Applies only to calls placed here (direction 1) with a positive failure code.
			return secondaryCallInfo.isOutgoing() && secondaryCallInfo.getStatusCode() > 0;
		}

	}

	/**
	 * Looks up the same end-button id as OutgoingCallOperation; its click ends the call.
	 */
	private static class RedialOperation extends CallOperation {

		private View rootView;
		private ImageButton redialButton;

		public RedialOperation(View rootView, SipController sipManager, VideoController audioManager) {
			super(sipManager, audioManager);
			this.rootView = rootView;
		}

		@Override
		protected View[] createViews() {
			View view = rootView;

			redialButton = (ImageButton) view.findViewById(R.id.call_outgoing_end);

			return new View[] { redialButton };
		}

		@Override
		protected void bindButtons(final SipCall call) {
			redialButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						RedialOperation.this.getSipManager().endCall(call);
					} catch (Exception e) {
						LogFacade.warning("ContentViewCallsList error retrying call: " + e);
					}
				}
			});
		}

		@Override
		protected boolean isApplicable(SipCall secondaryCallInfo) {
			// Because this group is checked last and always matches, it becomes current only when
			// the three groups before it decline, and updateOperations() never hides it.
			return true;
		}

	}

	/**
	 * Declared as an inner class so it can use the outer activity, avatar loader and handler. It
	 * keeps one holder for the single-call panel.
	 */
	private class SingleCallBinder extends CallViewBinder {

		private CallViewHolder viewHolder;

		public SingleCallBinder(Context context, SipController sipManager, VideoController audioManager) {
			super(context, sipManager, audioManager, null);
			viewHolder = new CallViewHolder();
		}

		public void bind(SipCall call, View view) {
			super.bind(call, view, viewHolder);
		}

		@Override
		protected void loadAvatar(String uri, CallViewHolder viewHolder) {
			try {
				Drawable avatarBg = activity.getResources().getDrawable(R.drawable.avatar_bg_circle);
				viewHolder.avatar.setBackgroundDrawable(avatarBg);
				avatarLoader.retrieve(uri, null, viewHolder.avatar, activity, handler);
			} catch (Exception e) {
				LogFacade.warning("ContentViewCallsList error loading avatar: " + e);
			}
		}

	}

}
