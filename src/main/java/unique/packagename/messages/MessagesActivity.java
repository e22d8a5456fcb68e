/*
 * Runs one conversation screen: it takes the peer from the launch intent or from a number typed
 * into a contact panel, loads the thread's messages on a background thread, and sends text, typing
 * notices, locations and image, audio or video attachments through the SIP message manager.
 * Loading runs through resolveAddress, SipAddressResolver and loadMessagesAsync, then handler code
 * 0; the loading and pendingReload flags let one load run with at most one more queued. Store,
 * SIP, presence, location and attachment listeners are added in onResume and removed in onPause.
 * Attachments are chosen through startActivityForResult, handled in onActivityResult, uploaded by
 * an AsyncTask and announced by a SIP message.
 */
package unique.packagename.messages;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.android.camera.CropImageActivity;
import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessageStore;
import com.jalvatra.sip.CpimMessageHandler;
import com.jalvatra.sip.MessageManager.InstantMessage;
import com.jalvatra.sip.PresenceManager;
import com.jalvatra.sip.SipRegistration;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;
import com.jalvatra.util.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.TrackedListActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactDetails;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactInputPanel;
import unique.packagename.contacts.add.AddHandler;
import unique.packagename.contacts.add.AddHandlerFactory;
import unique.packagename.features.attachment.AttachmentHelper;
import unique.packagename.features.attachment.AttachmentProgressListener;
import unique.packagename.features.attachment.AttachmentUpdateListener;
import unique.packagename.features.attachment.AudioRecordActivity;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.features.geolocation.LocationCallback;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.messages.attachment.MessageRowHolder;
import unique.packagename.messages.attachment.MessageText;
import unique.packagename.messages.Emoticons.Emoticon;
import unique.packagename.messages.widget.EmotIconsLayout;
import unique.packagename.messages.widget.HorizontalEmotIconsPicker;
import unique.packagename.messages.widget.MessageListAdapter;
import unique.packagename.messages.widget.MessagesListAdapter;
import unique.packagename.service.xmpp.ContactPresence;
import unique.packagename.service.xmpp.ContactProvider;
import unique.packagename.service.xmpp.XmppUri;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.sip.SipMessageListener;
import unique.packagename.sip.SipServersManager;
import unique.packagename.util.DeviceInfo;
import unique.packagename.util.FileUtils;
import unique.packagename.util.NotificationHelper;
import unique.packagename.util.ScreenWakeHelper;
import unique.packagename.util.ShareActionHelper;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.DefocusableEditText;

public class MessagesActivity extends TrackedListActivity implements View.OnClickListener, MessageStore.MessageListener,
		AttachmentProgressListener, EmotIconsLayout.EmotIconPickedListener, SipMessageListener {

	/**
	 * Built during field initialization, so it binds to the looper of the thread creating the
	 * activity; the loader thread and listener callbacks post here so views are only touched on
	 * that thread.
	 */
	protected Handler handler = new MessageResultHandler(this);
	private Context context;
	private MessageStore repository;
	/**
	 * Null until the first load; loadMessagesAsync replaces the whole vector from its worker
	 * thread, and MessageResultHandler then hands it to the adapter.
	 */
	Vector<Message> messages;
	Contact contact;
	private TextView titleText;
	private LinearLayout messageView;
	protected DefocusableEditText messageInput;
	MessageListAdapter adapter;
	private ImageButton sendButton;
	protected ImageButton attachButton;
	private ImageButton optionsButton;
	/**
	 * Peer number or URI as the user or intent supplied it; normalizedAddress is its prepareNumber
	 * form, and null there means no peer is chosen yet (see hasAddress).
	 */
	private String address;
	private String normalizedAddress;
	private String displayName;
	/**
	 * Read from the MESSAGES_TYPE extra, default 0; 0 adds a "sip" scheme and 1 an "xmpp" scheme
	 * in buildAddress, and 1 also selects XMPP presence in getPresenceUri.
	 */
	private int messagesType;
	/**
	 * Last typing state sent, so start and stop notices go out only when the state flips.
	 */
	private boolean typing;

	private ContactInputPanel contactPanel;
	TitleViewHolder threadHeader;
	private SendButtonController sendButtonState;
	private SendButtonController attachButtonState;
	/**
	 * Guarded together with pendingReload by synchronized(this): set when a load starts and
	 * cleared by MessageResultHandler through clearLoading.
	 */
	protected boolean loading;
	private boolean pendingReload;
	private final SendMessageHandler sendHandler = new SendMessageHandler();
	private final ResendMessageHandler resendHandler = new ResendMessageHandler();
	private final SipAddressResolver sipResolver = new SipAddressResolver();
	private final ContactProvider.ContactObserver xmppListener = new XmppListener();
	private PresenceManager.PresenceListener presenceListener = new PresenceListener();
	private GeolocationManager locationClient;
	/**
	 * Becomes false while the user drags the list; refreshIfIdle then only sets
	 * idleRefreshPending, and the deferred refresh runs when scrolling goes idle.
	 */
	private boolean visible;
	private boolean idleRefreshPending;
	private ScrollStateListener scrollListener = new ScrollStateListener();
	/**
	 * Presence URI computed lazily by getPresenceUri; onNewIntent sets it back to null whenever
	 * the peer changes.
	 */
	private Uri cachedUri;
	/**
	 * Image source for the next crop; static, so the value set before the camera or gallery
	 * activity starts is shared by every instance in the process.
	 */
	private static android.net.Uri attachmentUri;
	private android.net.Uri cropOutputUri;
	/**
	 * Set from the EXTRA_ATTACHMENT extra; while true, the audio, video and photo buttons in the
	 * attachment popup only show a toast.
	 */
	private boolean attachmentMode = false;
	private PendingAttachment pendingAttachment;
	/**
	 * SIP user of the peer; buildSipUri fills it when empty, and values starting with "int" skip
	 * typing notices, the confirmation-id prefix and the presence icon.
	 */
	String loginName;
	private ImageButton emotButton;
	private HorizontalEmotIconsPicker emotPicker;
	protected PopupWindow attachmentPopup;
	protected PopupWindow threadPopup;
	/**
	 * Static flag set in onResume and cleared in onPause, read through isForeground.
	 */
	private static boolean foreground;
	/**
	 * Created in addContact; its result comes back in onActivityResult under request code 7.
	 */
	private AddHandler contactSync;
	private ShareActionHelper imageSender;
	private RelativeLayout mainPanel;
	private RelativeLayout titlePanel;
	private ImageView titleBackButton;

	/**
	 * The extra keys written by these helpers are the ones onNewIntent and handleAttachmentIntent
	 * read back, so both sides must change together.
	 */
	public static void putAddressExtra(Intent intent, String address) {
		intent.putExtra("EXTRA_ADDRESS", address);
	}

	public static void putMessagesType(Intent intent, int type) {
		intent.putExtra("MESSAGES_TYPE", type);
	}

	public static void putLoginExtra(Intent intent, String login) {
		intent.putExtra("EXTRA_LOGIN", login);
	}

	public static void putAttachmentExtra(Intent intent) {
		intent.putExtra("EXTRA_ATTACHMENT", true);
	}

	/**
	 * When the share helper reports the content ready, the image in pendingAttachment is sent; a
	 * null intent does nothing.
	 */
	private void startImageAttachment(Intent intent) {
		if (intent == null) return;
		imageSender = new ShareActionHelper(this, new ShareActionHelper.ShareCallback() {

			@Override
			public void onShareReady() {
				System.out.println("xxx sending image attachment");
				sendImageAttachment();
			}
		});
		imageSender.handleShareIntent(intent);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain every id looked up below; subclasses can supply another through
		// setLayout.
		setLayout();
		ScreenWakeHelper.turnScreenOn(this);
		messagesLayout = findViewById(R.id.messages_layout);
		// Keeping the keyboard hidden at start and resizing on show lets the global-layout
		// listener detect the keyboard from the height difference.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		context = this;
		launchIntent = getIntent();
		repository = VippieApplication.getMessageStore();
		titleText = (TextView) findViewById(R.id.messages_message);
		titleText.setOnClickListener(this);
		threadHeader = new TitleViewHolder(findViewById(R.id.activity_title_panel_messages), context);
		messageView = (LinearLayout) findViewById(R.id.messages_message_view);
		sendButton = (ImageButton) findViewById(R.id.btn_message_send);
		sendButton.setOnClickListener(this);

		attachButton = (ImageButton) findViewById(R.id.btn_message_add_att);
		attachButton.setOnClickListener(this);

		optionsButton = (ImageButton) findViewById(R.id.activity_title_messages_options);
		optionsButton.setOnClickListener(this);

		messageInput = (DefocusableEditText) findViewById(R.id.edt_message_content);
		emotButton = (ImageButton) findViewById(R.id.btn_message_toggle_emot_icons_picker);
		emotButton.setOnClickListener(this);
		emotButton.setVisibility(View.VISIBLE);
		updateEmotButtonIcon(false);
		emotPicker = (HorizontalEmotIconsPicker) findViewById(R.id.emot_icons_picker);
		emotPicker.setEmotIconPickedListener(this);
		mainPanel = (RelativeLayout) findViewById(R.id.main_panel);
		titlePanel = (RelativeLayout) findViewById(R.id.activity_title_panel_messages);
		titleBackButton = (ImageView) findViewById(R.id.title_back_btn);
		titleBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Send button state follows the message input; the attach controller gets an input only
		// when refreshHeader makes it watch the contact number field.
		sendButtonState = new SendButtonController(sendButton);
		sendButtonState.watch(messageInput);
		attachButtonState = new SendButtonController(attachButton);
		adapter = createAdapter();
		setListAdapter(adapter);
		registerForContextMenu(getListView());
		// Starts visible so the first refreshIfIdle updates the list straight away.
		visible = true;
		locationClient = VippieApplication.getFeatures()
				.getLocationSource();
		contactPanel = new ContactInputPanel(this);
		// Must come after threadHeader, contactPanel and both button controllers exist, because
		// onNewIntent calls refreshHeader, which uses all of them.
		onNewIntent(launchIntent);
		VippieApplication.getSipManager().getMessageManager().addListener(this);
		bindInputListeners();
		bindEditorAction();
		bindTouchListeners();
		// Runs after the views are bound because it writes into the picker and the message input.
		restoreState(savedInstanceState);
		addLayoutListener();
		updateScrollListener();
		// Clears any presence note left in the header.
		postPresenceText("");
	}


	/**
	 * Each view gets its own listener instance from createTouchListener.
	 */
	private void bindTouchListeners() {
		getListView().setOnTouchListener(createTouchListener());
		titlePanel.setOnTouchListener(createTouchListener());
		optionsButton.setOnTouchListener(createTouchListener());
	}

	/**
	 * Returns false so the list, title and options button still get the touch; on ACTION_DOWN with
	 * the input focused it drops focus and hides the keyboard, and any touch closes the emoticon
	 * picker.
	 */
	protected View.OnTouchListener createTouchListener() {
		View.OnTouchListener messagesTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (messageInput.hasFocus() && event.getAction() == MotionEvent.ACTION_DOWN) {
					messageInput.clearFocus();
					hideKeyboard();
				}

				if (isEmotPickerVisible()) {
					setEmotPickerVisible(false);
				}
				return false;
			}
		};
		return messagesTouchListener;
	}

	/**
	 * A root-to-layout height difference above 100 pixels counts as keyboard shown, e.g. root 1920
	 * and layout 1200 gives 720. keyboardShown is updated after the popup check, so that check
	 * sees the previous pass's state and re-shows an open attachment popup at the new panel
	 * position.
	 */
	private void addLayoutListener() {
		messagesLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					private boolean keyboardShown;

					@Override
					public void onGlobalLayout() {
						int heightDiff = messagesLayout.getRootView()
								.getHeight() - messagesLayout.getHeight();

						LogFacade.debug("MessagesActivity onGlobalLayout called, heightDiff: " + heightDiff);
						if (attachmentPopup != null
								&& attachmentPopup.isShowing() && keyboardShown && checkRegistered()) {
							attachmentPopup.dismiss();
							showAttachmentPopup(context, attachButton);
						}

						if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
							keyboardShown = true;
						} else {
							keyboardShown = false;
						}

					}
				});
	}

	/**
	 * Handles an EXTRA_STREAM share: the stream is resolved to a MediaStore file path and turned
	 * into a file URI; when no path is found, the parsed URI string is empty and the intent data,
	 * or else the stream URI itself, is used before cropping.
	 */
	private void handleSharedStream(Intent intent) {
		android.net.Uri attachmentUri = (android.net.Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (attachmentUri != null) {

			String path = getAttachmentPath(attachmentUri);
			MessagesActivity.attachmentUri = android.net.Uri.parse(StringUtils.isEmpty(path) ? "" : toFileUri(path));
			if (StringUtils.isEmpty(MessagesActivity.attachmentUri.toString())) {
				MessagesActivity.attachmentUri = intent.getData() != null ? intent.getData() : attachmentUri;
			}
			LogFacade
					.debug("Messages attachment path: "
							+ MessagesActivity.attachmentUri.getPath());
			startCrop();
		}
	}

	/**
	 * Mirrors the keys written in onSaveInstanceState; an empty saved message leaves the input as
	 * is.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("saved_emot_state", false)) {
				setEmotPickerVisible(true);
			}
			String savedMsg = savedInstanceState.getString("saved_msg");
			if (!StringUtils.isEmpty(savedMsg)) {
				messageInput.setText(savedMsg);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("saved_emot_state", isEmotPickerVisible());
		outState.putString("saved_msg", messageInput.getText().toString());
	}

	/**
	 * Overridable so a subclass can supply another list adapter; MessageResultHandler expects a
	 * MessageListAdapter in the adapter field.
	 */
	protected MessageListAdapter createAdapter() {
		return new MessagesListAdapter(this);
	}

	protected void setLayout() {
		setContentView(R.layout.messages);
	}

	/**
	 * IME send and done actions go through the send button's click, so they follow exactly the
	 * same path as a tap.
	 */
	private void bindEditorAction() {
		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					sendButton.performClick();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Losing focus sends a stop notice. onTextChanged passes the count of inserted characters, so
	 * typing one letter (count 1) starts typing and a deletion or clearInput (count 0) stops it.
	 */
	private void bindInputListeners() {
		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					updateTypingState(hasFocus);
				}
			}
		});
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateTypingState(count > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Sends only on transitions: true while already typing, or false while idle, sends nothing.
	 */
	private void updateTypingState(boolean b) {
		if (!typing && b) {
			LogFacade.debug("MessagesActivity: start typing");
			typing = true;
			sendTypingState(true);
		} else if (typing && !b) {
			LogFacade.debug("MessagesActivity: stop typing");
			typing = false;
			sendTypingState(false);
		}
	}

	/**
	 * A visible picker is closed first; a screen opened by a share intent returns to
	 * DialerTabsActivity with CLEAR_TOP instead of going back normally.
	 */
	@Override
	public void onBackPressed() {
		if (isEmotPickerVisible()) {
			setEmotPickerVisible(false);
		} else if (ShareActionHelper.isShareIntent(getIntent())) {
			Intent intent = new Intent(this, DialerTabsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Listeners are registered before the contact load and reload below, so store and presence
	 * events from those steps reach this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		NotificationHelper.clearMessageNotification(getApplicationContext());
		locationClient.addListener(locationCallback);
		repository.addMessageListener(this);
		VippieApplication.getSipManager().getMessageManager()
				.addListener(this);
		VippieApplication.getSipManager().getPresenceManager()
				.addListener(presenceListener);
		updatePresence();
		loadContact();
		// Goes through the loading guard, so a load already running only marks a reload as
		// pending.
		requestReload();
		showPendingNotification();
		foreground = true;
		refreshHeader();
		VippieApplication.getSipManager().getMessageManager().addListener(this);
		// Upload progress reaches this screen and download updates reach the list while shown.
		AttachmentHelper attachments = VippieApplication.getSipManager().getAttachmentHelper();
		attachments.addListener(this);
		if (adapter instanceof AttachmentUpdateListener) {
			attachments.addListener((AttachmentUpdateListener) adapter);
		}
		// Picks up a number typed into the contact panel before the screen was left.
		loadAddressFromInput();
		updatePresence();
	}

	/**
	 * Marks the conversation active in NotificationHelper, keyed by loginName when set, otherwise
	 * by normalizedAddress, and by nothing when neither is known.
	 */
	private void showPendingNotification() {
		if (!StringUtils.isEmpty(loginName)) {
			NotificationHelper.setActiveConversation(loginName);
		} else if (normalizedAddress != null) {
			NotificationHelper.setActiveConversation(normalizedAddress);
		}
	}

	/**
	 * Mirrors the registrations made in onResume so no callbacks arrive while the screen is
	 * hidden.
	 */
	@Override
	protected void onPause() {
		repository.removeMessageListener(this);
		locationClient.removeListener(locationCallback);
		VippieApplication.getSipManager().getMessageManager()
				.removeListener(this);
		VippieApplication.getSipManager().getPresenceManager()
				.removeListener(presenceListener);
		super.onPause();
		foreground = false;
		VippieApplication.getSipManager().getMessageManager()
				.removeListener(this);
		AttachmentHelper attachments = VippieApplication.getSipManager().getAttachmentHelper();
		attachments.removeListener(this);
		if (adapter instanceof AttachmentUpdateListener) {
			attachments.removeListener((AttachmentUpdateListener) adapter);
		}
		NotificationHelper.clearActiveConversation();
		// Sends a stop notice if typing was active and clears the typing indicator in the header.
		updateTypingState(false);
		threadHeader.hideTyping();
	}

	public static boolean isForeground() {
		return foreground;
	}

	/**
	 * The attachment popup is dismissed because its coordinates were computed from the old layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (attachmentPopup != null) {
			attachmentPopup.dismiss();
		}
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onDestroy() {
		LogFacade.debug("MessagesActivity: onDestroy");
		dismissPopups();

		// Detaches the scroll listener so the list no longer calls into this activity.
		getListView().setOnScrollListener(null);
		scrollListener = null;
		VippieApplication.getSipManager().getMessageManager()
				.removeListener(this);
		super.onDestroy();
		// Frees the image loader's in-memory bitmaps once the screen is gone.
		ImageLoader.getInstance().clearMemoryCache();
	}

	private void dismissPopups() {
		if (attachmentPopup != null && attachmentPopup.isShowing()) {
			attachmentPopup.dismiss();
		}
		if (threadPopup != null && threadPopup.isShowing()) {
			threadPopup.dismiss();
		}
	}

	/**
	 * Sets up the peer from the intent. Type 0 shows the SIP hint with number filter 1 and type 1
	 * the JID hint with filter 2. With neither address nor login extra, the data URI's
	 * scheme-specific part is used as an SMS number, e.g. "smsto:123" gives "123".
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		messagesType = intent.getIntExtra("MESSAGES_TYPE", 0);
		switch (messagesType) {

		case 0:
			contactPanel.setNumberHint(R.string.contacts_enter_sip_uri_hint);
			contactPanel.setNumberTypesFilter(1);
			break;
		case 1:
			contactPanel.setNumberHint(R.string.contacts_enter_jid_uri_hint);
			contactPanel.setNumberTypesFilter(2);
			break;

		default:
			break;
		}
		String address = intent.getStringExtra("EXTRA_ADDRESS");
		String sipLogin = intent.getStringExtra("EXTRA_LOGIN");
		boolean smsIntent = false;
		if (address == null && sipLogin == null) {
			String smsNumber = getSmsNumber(intent);
			if (smsNumber != null) {
				address = smsNumber;
				// For the SMS path the raw number stays in this.address while normalizedAddress
				// later takes the prepared form, and the login is looked up from that prepared
				// number.
				this.address = address;
				smsIntent = true;
				address = SipContactsSynchronizationManager
						.prepareNumber(smsNumber);
				sipLogin = VippieApplication.getSipManager()
						.getSipContactsSynchronizationManager()
						.getVippieNumber(address);
			}
		}
		// No peer: the screen switches to the new-message state, where the contact panel is shown
		// and the header has no icon.
		if (address == null) {
			this.address = "";
			normalizedAddress = null;
			cachedUri = null;
			displayName = null;
			refreshHeader();

		} else if (!address.equals(normalizedAddress)) {

			LogFacade.debug((new StringBuilder())
					.append("MessagesActivity: Loading messages for addres: ")
					.append(address).toString());
			if (smsIntent) {
				normalizedAddress = address;
			} else {
				normalizedAddress = SipContactsSynchronizationManager
						.prepareNumber(address);
				this.address = address;
			}

			cachedUri = null;
			displayName = VippieApplication.getDisplayName(address);
			refreshHeader();
			loadContact();
			resolveAddress(true);
		}
		LogFacade.verbose(String.format(
				"MessagesActivity address: %s type: %d", normalizedAddress,
				messagesType));

		// loginName is replaced on every intent, becoming null when the intent gives no login and
		// no SMS lookup found one.
		if (sipLogin == null) {
			loginName = null;
		} else {
			loginName = sipLogin;
		}

		// Attachment handling comes last so the address fields are set before a crop or the
		// attachment popup starts.
		handleSharedStream(intent);
		handleAttachmentIntent(intent);
	}

	/**
	 * The lookup uses the number without any sip scheme; the contact stays unchanged while
	 * normalizedAddress is null.
	 */
	private void loadContact() {
		if (normalizedAddress != null)
			contact = VippieApplication.getContactsManager().getContactByNumber(
					AddressUtil.removeSipScheme(normalizedAddress), true);
	}

	/**
	 * Returns the scheme-specific part of the data URI, or null when the intent has no data.
	 */
	private String getSmsNumber(Intent intent) {
		String smsNumber = null;
		android.net.Uri smsUriData = intent.getData();
		if (smsUriData != null) {
			smsNumber = smsUriData.getSchemeSpecificPart();
			LogFacade
					.debug((new StringBuilder())
							.append("MessagesActivity handleSendSmsIntent number: ")
							.append(smsNumber).toString());
		}
		return smsNumber;
	}

	private void handleAttachmentIntent(Intent intent) {
		if (intent != null) {
			attachmentMode = intent.getBooleanExtra("EXTRA_ATTACHMENT", false);
			if (attachmentMode) {
				scheduleAttachmentClick();
			}
		}
	}

	/**
	 * Posted so the click runs after the current layout pass, once the attach button is laid out.
	 */
	private void scheduleAttachmentClick() {
		messagesLayout.post(new Runnable() {
			@Override
			public void run() {
				if (attachButton != null) {
					attachButton.performClick();
				}
			}
		});
	}

	/**
	 * Request codes: 0 audio, 2 camera photo, 3 gallery image, 5 video, 6 crop, 7 contact add, 8
	 * map locations; any other code goes to the contact panel while no peer is set. A non-OK
	 * result returns at once without reaching super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {

		case 0: { // audio recorded
			String recordedPath = data.getStringExtra("path");
			LogFacade.debug((new StringBuilder("Message activity result code: ")
					.append(requestCode).append("data: ").append(recordedPath)).toString());
			// Type 1 marks an audio attachment; the recorded path is the file the upload task
			// reads.
			pendingAttachment = new PendingAttachment(recordedPath, 1);
			new SendAudioTask().execute(new String[] { pendingAttachment.text,
					resolveUser() });

			break;
		}

		case 2: { // photo taken
			// The camera wrote to the static attachmentUri chosen in openCamera, so only that
			// field is read here.
			if (attachmentUri != null) {
				LogFacade.debug((new StringBuilder(
						"Messages attachment path: ").append(
						attachmentUri.getPath()).toString()));
				startCrop();
			} else {
				LogFacade.debug("Messages attachment path obtain error");
			}

			break;
		}

		case 3: { // image picked from gallery

			android.net.Uri uri = data.getData();
			String header = uri.toString();
			String path = "";
			// URIs under this provider prefix are passed on unchanged; other URIs must resolve to
			// a MediaStore file path, and when that fails a toast is shown and nothing is cropped.
			if (header.startsWith("content://com.google.android.apps.photos.content")) {
				path = header;
			} else {
				path = getAttachmentPath(uri);
				if (StringUtils.isEmpty(path)) {
					showWrongProviderToast();
					break;
				}
				path = toFileUri(path);
			}
			attachmentUri = android.net.Uri.parse(path);
			if (StringUtils.isEmpty(attachmentUri.toString())) {
				attachmentUri = data.getData();
			}
			LogFacade.debug((new StringBuilder(
					"Messages attachment path: ").append(
					attachmentUri.getPath()).toString()));
			startCrop();
			break;
		}

		case 5: { // video recorded
			String path = null;
			// When DeviceInfo.isNexusDevice is true, recordVideo chose the output file itself, so
			// its path is used instead of a MediaStore lookup.
			if (DeviceInfo.isNexusDevice() && videoUri != null) {
				path = videoUri.getPath();
			} else {
				path = getAttachmentPath(data.getData());
			}

			LogFacade.debug((new StringBuilder("Message activity result code: ")
					.append(requestCode).append("data: ").append(path)).toString());
			pendingAttachment = new PendingAttachment(path, 2);
			// The upload starts only with a path; an empty path shows an error toast instead.
			if (!StringUtils.isEmpty(pendingAttachment.text)) {
				new SendVideoTask().execute(new String[] {
						pendingAttachment.text, resolveUser() });
			} else {
				Toast.makeText(context, "Error getting attachment path",
						Toast.LENGTH_SHORT).show();
			}

			break;
		}

		case 7: { // contact added
			if (contactSync != null) {
				contactSync.handleResult(this, resultCode, data);
			}
			break;
		}

		case 6: { // image cropped
			LogFacade.debug("On crop from camera result");
			android.net.Uri croppedUri = data.getData();
			// Type 3 marks a cropped image; its file path becomes the payload that
			// sendImageAttachment uploads.
			pendingAttachment = new PendingAttachment(croppedUri.getPath(), 3);
			// With waitingCameraCrop set and SIP not registered, the share flow restarts from the
			// launch intent instead of sending at once.
			if (waitingCameraCrop
					&& !VippieApplication.getSipManager().isRegistered()) {
				startImageAttachment(launchIntent);
			} else {
				sendImageAttachment();
			}

			break;
		}
		case 8: { // location markers picked on the map
			Bundle bundle = data.getExtras();
			// The map returns its markers and zoom in the extras, and they are turned into the
			// JSON body that sendLocation encodes.
			List markers = (List) bundle.get("intent_markers");
			float zoom = bundle.getFloat("intent_zoom");
			JSONArray msgBody = GeolocationManager.markersToJson(markers, zoom);
			sendLocation(msgBody);

			break;
		}
		default:
			// Only while no peer is set can the contact panel take the result; when it fills in a
			// number, the peer is loaded and super is skipped.
			if (!hasAddress() && contactPanel.handleActivityResult(requestCode, resultCode, data)) {
				loadAddressFromInput();
				refreshTitle();
				return;
			}
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String toFileUri(String path) {
		if (!path.startsWith("file://")) {
			path = "file://" + path;
		}
		return path;
	}

	/**
	 * Output file chosen by recordVideo and read back for request code 5.
	 */
	private android.net.Uri videoUri;

	/**
	 * Only type 2 yields a file, named VID_ followed by a yyyyMMdd_HHmmss timestamp and .mp4 in an
	 * SMW_VIDEO folder under the public movies directory; any other type, or a folder that cannot
	 * be created, returns null.
	 */
	public android.net.Uri createVideoFile(int type) {
		String state = Environment.getExternalStorageState();
		if (state != null) {
			File filesDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
					"SMW_VIDEO");
			if (!filesDir.exists() && !filesDir.mkdirs()) {

				LogFacade
						.debug("MessageAttachment failed to create directory");
				return null;
			}

			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
			File mediaFile;
			if (type == 2) {
				mediaFile = new File(filesDir.getPath() + File.separator
						+ "VID_" + timeStamp + ".mp4");
			} else {
				return null;
			}
			return android.net.Uri.fromFile(mediaFile);
		}
		return null;
	}

	/**
	 * pendingAttachment must already hold the image path; the task gets that path and the resolved
	 * SIP user.
	 */
	private void sendImageAttachment() {
		new SendImageTask().execute(new String[] { pendingAttachment.text,
				resolveUser() });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Returning true consumes the call key so the default handling does not run.
		case KeyEvent.KEYCODE_CALL: // the call key is swallowed here
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Item ids must match onMenuItemSelected: 0 call, only for type 0 messages; 1 resend, only for
	 * outgoing text; 4 copy, for any text (attachment type -1); 2 delete, always offered.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			LogFacade.error(e);
			return;
		}
		MessageText messageText = (MessageText) getListAdapter().getItem(
				info.position);
		Message message = messageText.getMessage();
		menu.setHeaderTitle(displayName);
		if (message.getType() == 0) {
			menu.add(0, 0, 0, R.string.menu_call);
		}
		if (message.getAttachmentType() == -1) {
			if (message.isOutgoing()) {
				menu.add(0, 1, 0, R.string.menu_resend);
			}
			menu.add(0, 4, 0, R.string.menu_copy_to_clipboard);
		}
		menu.add(0, 2, 0, R.string.menu_delete);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// A menu item without adapter info came from another menu and goes to the default
		// handling.
		if (info == null)
			return super.onMenuItemSelected(featureId, item);

		MessageText messageText = (MessageText) getListAdapter().getItem(
				info.position);
		Message message = messageText.getMessage();
		int itemId = item.getItemId();
		switch (itemId) {
		case 0:
			LogFacade.debug("MessagesActivity: ContextMenu: Call");
			callMessageSender(message);
			return true;
		case 1:
			LogFacade.debug("MessagesActivity: ContextMenu: Resend");
			resendMessage(message);
			return true;

		case 2:
			LogFacade.debug("MessagesActivity: ContextMenu: Delete");
			deleteMessage(message);
			return true;

		case 4:
			LogFacade.debug("MessagesActivity: ContextMenu: Delete");
			copyMessageText(message);
			return true;

		default:
			return super.onMenuItemSelected(featureId, item);
		}

	}

	private void callMessageSender(Message message) {
		String login = message.getLogin();
		callAddress(login);
	}

	/**
	 * Needs a peer and a non-empty login; logins starting with "int" are dialed through the GSM
	 * path, the rest as call type 1. The SipUri is recycled after dialing, so no reference to it
	 * may be kept.
	 */
	private void callAddress(String login) {
		if (normalizedAddress != null && !StringUtils.isEmpty(login)) {
			SipUri callee = SipUri.create(login, "", address, "");
			if (login.startsWith("int")) {
				VippieApplication.makeGsmCall(this, callee);
			} else {
				VippieApplication.makeCall(this, callee, 1);
			}
			callee.recycle();
		}
	}

	/**
	 * Same routing as callAddress with the call type given by the caller: 1 from the call action
	 * and 2 from the video action.
	 */
	private void callAddressWithType(String login, int callType) {
		if (normalizedAddress != null && !StringUtils.isEmpty(login)) {
			SipUri callee = SipUri.create(login, "", address, "");
			if (login.startsWith("int")) {
				VippieApplication.makeGsmCall(this, callee);
			} else {
				VippieApplication.makeCall(this, callee, callType);
			}
			callee.recycle();
		}
	}

	/**
	 * Passes the newest row's message to the store's updateMessage. An empty list makes
	 * getItem(-1) throw, which is caught and logged with everything else.
	 */
	private void clearThread() {
		try {
			MessageText messageText = (MessageText) adapter
					.getItem(adapter.getCount() - 1);
			Message message = messageText.getMessage();
			if (!StringUtils.isEmpty(normalizedAddress)) {
				VippieApplication.getMessageStore().updateMessage(
						message.getType(), message);
			}
		} catch (Exception e) {
			LogFacade.warning("MessagesActivity: error removing thread", e);
		}
	}

	/**
	 * The number is stored as phone type 3, or type 6 when isAlphaAddress accepts it; the add
	 * handler returns with request code 7.
	 */
	private void addContact(String number) {
		if (number != null) {
			ContactDetails details = new ContactDetails();
			int numberType = 3;
			if (SipContactsSynchronizationManager.isAlphaAddress(number)) {
				numberType = 6;
			}
			ContactDetails.addPhone(details, number, numberType);
			contactSync = AddHandlerFactory.create(details);
			contactSync.showOptions(this, 7);
		}
	}

	protected void openContactInfo(Contact _contact) {
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", _contact.getId());
		startActivity(intent);
	}

	private void resendMessage(Message message) {
		resendHandler.resend(message);
	}

	/**
	 * Message bodies are tilde-escaped when sent, so the text is unescaped before it is copied.
	 */
	private void copyMessageText(Message message) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(TildeEscaper.unescape(message.getBody()));
	}

	/**
	 * Store failures are logged and the list is left as it is.
	 */
	private void deleteMessage(Message message) {
		long messageId = message.getId();
		try {
			VippieApplication.getMessageStore().updateMessageId(
					message.getType(), messageId);
		} catch (Exception e) {
			LogFacade.error(e);
		}
	}

	private boolean hasAddress() {
		if (normalizedAddress != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * loginName is resolved when present; otherwise the normalized address gets the scheme for
	 * messagesType. With neither, no load is started.
	 */
	private void resolveAddress(boolean reRequest) {
		if (!StringUtils.isEmpty(loginName)) {
			sipResolver.resolve(loginName, reRequest);
		} else if (normalizedAddress != null) {
			String sipUri = buildAddress(normalizedAddress);
			sipResolver.resolve(sipUri, reRequest);
		}
	}

	/**
	 * With a peer, the header shows the name and presence icon and the contact panel is hidden and
	 * unwatched. Without one, the new-message title shows and both buttons watch the contact
	 * number input. Both paths reinstall the scroll listener.
	 */
	private void refreshHeader() {
		if (hasAddress()) {
			threadHeader.setTitle(displayName);
			updateVippieState();
			sendButtonState.unwatch(contactPanel.getNumberInput());
			attachButtonState.unwatch(contactPanel.getNumberInput());
			contactPanel.setVisible(false);
			optionsButton.setVisibility(View.VISIBLE);
		} else {
			threadHeader.setTitleResource(R.string.menu_new_msg);
			threadHeader.setIconVisible(false);
			sendButtonState.watch(contactPanel.getNumberInput());
			attachButtonState.watch(contactPanel.getNumberInput());
			contactPanel.setVisible(true);

			optionsButton.setVisibility(View.GONE);
		}
		updateScrollListener();
	}

	private void updateScrollListener() {
		// Pauses image loading during scroll and fling and forwards scroll state to
		// scrollListener, which drives the visible flag.
		getListView().setOnScrollListener(
				new com.nostra13.universalimageloader.core.assist.PauseOnScrollListener(
						ImageLoader.getInstance(), true,
						true, scrollListener));
	}

	private void refreshTitle() {
		if (hasAddress()) {
			threadHeader.setTitle(displayName);
			updateVippieState();
		} else {
			threadHeader.setIconVisible(false);
		}
	}

	/**
	 * Only rows on screen have views: with first 5 and last 9, index 7 maps to child 2 (7 − 5),
	 * and an index outside 5..9 is ignored.
	 */
	private void updateAttachmentProgress(int index, int progressVal) {
		int first = getListView().getFirstVisiblePosition();
		int last = getListView().getLastVisiblePosition();
		LogFacade.debug(String.format(
				"first visible pos %d,  last %d, index %d, progressVal: %d",
				first, last, index, progressVal));
		if (first > index || last < index) {
			LogFacade.debug("zzz poza zakresem");
			return;
		}
		LogFacade.debug("zzz w zakresie!");
		MessageRowHolder holder = (MessageRowHolder) getListView().getChildAt(
				index - first).getTag();
		holder.progressBar.setVisibility(View.VISIBLE);
		holder.progressBar.setProgress(progressVal);

	}

	/**
	 * Shows the icon only when the peer is a Vippie number and the login does not start with
	 * "int".
	 */
	private void updateVippieState() {
		if (VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager()
				.isVippieNumber(normalizedAddress)
				&& !isGsmLogin(loginName)) {
			threadHeader.setIconVisible(true);
		} else {
			threadHeader.setIconVisible(false);
		}
	}

	/**
	 * Decides from the loginName field alone: null gives false, otherwise true when it starts with
	 * "int".
	 */
	boolean isGsmLogin(String resolvedLogin) {
		if (loginName == null) {
			return false;
		} else {
			return loginName.startsWith("int");
		}
	}

	/**
	 * A true reRequest shows the loading title first. The worker thread fetches, posts code 0 so
	 * the UI takes the new vector, and then marks incoming messages read.
	 */
	private void loadMessagesAsync(final int messageType,
			final String messageAddress, final boolean reRequest) {
		if (reRequest) {
			setTitleRes(R.string.msg_loading);
		}
		new Thread() {
			@Override
			public void run() {
				messages = repository.getMessages(messageType, messageAddress);
				handler.sendEmptyMessage(0);
				markIncomingAsRead();
			}
		}.start();
	}

	/**
	 * Only one load runs at a time: a request arriving during a load just sets pendingReload, so
	 * three change events during one load cause one extra load afterwards.
	 */
	private void requestReload() {
		synchronized (this) {
			if (loading) {
				pendingReload = true;
			} else {
				loading = true;
				pendingReload = false;
				resolveAddress(false);
			}
		}
	}

	/**
	 * Called by MessageResultHandler after clearLoading; the nested requestReload takes the same
	 * monitor again, which Java allows for the owning thread.
	 */
	final void reloadIfPending() {
		synchronized (this) {
			if (pendingReload) {
				requestReload();
			}
		}
	}

	final void clearLoading() {
		synchronized (this) {
			loading = false;
		}
	}

	/**
	 * Runs on the loader thread after the UI was told to show the vector; direction 0 marks an
	 * incoming message, and each unread one is flagged and handed to the store.
	 */
	private void markIncomingAsRead() {
		for (Message message : messages) {
			if (message.getDirection() == 0 && !message.isRead()) {
				message.setAsRead(true);
				repository.deleteMessage(message);
			}
		}
	}

	protected void setListVisibility(int visibility) {
		getListView().setVisibility(visibility);
	}

	protected void setMessageViewVisible(boolean visible) {
		if (visible)
			messageView.setVisibility(View.VISIBLE);
		else
			messageView.setVisibility(View.GONE);
	}

	/**
	 * A null message hides the status text and its container, which happens once a loaded thread
	 * has messages.
	 */
	protected void setTitle(String message) {
		if (message == null) {
			setMessageViewVisible(false);
			titleText.setVisibility(View.GONE);
		} else {
			setMessageViewVisible(true);
			titleText.setVisibility(View.VISIBLE);
		}
		titleText.setText(message);
	}

	/**
	 * Resource id 0 plays the same role as a null title and hides the status area.
	 */
	protected void setTitleRes(int resId) {
		if (resId == 0) {
			setMessageViewVisible(false);
			titleText.setVisibility(View.GONE);
		} else {
			setMessageViewVisible(true);
			titleText.setVisibility(View.VISIBLE);
		}
		titleText.setText((resId));
	}

	/**
	 * Send and attach first take a peer from the contact panel when none is set. Text goes out
	 * only if registered or registering, and the input is cleared only then.
	 */
	public void onClick(View view) {
		if (view == sendButton) { // Send button clicked
			if (!hasAddress()) {
				loadAddressFromInput();
				updatePresence();
			}
			String msgText = messageInput.getText().toString();
			if (checkRegistered()) {
				sendHandler.sendMessage(msgText);
				clearInput();
			}
		} else if (view == attachButton) {
			if (!hasAddress()) {
				loadAddressFromInput();
				updatePresence();
			}
			if (hasAddress() && !"".equals(normalizedAddress)) {
				SipContactsSynchronizationManager syncManager = VippieApplication
						.getSipManager().getSipContactsSynchronizationManager();
				boolean isGsm = false;
				if (!StringUtils.isEmpty(loginName)) {
					isGsm = loginName.startsWith("int");
				}
				// By operator precedence this reads (not a Vippie number and no login) or a GSM
				// login; e.g. a GSM login still gets the toast even for a Vippie number.
				if (!syncManager.isVippieNumber(normalizedAddress)
						&& StringUtils.isEmpty(loginName) || isGsm) {
					String text = String.format(
							getString(R.string.message_not_vippie),
							getString(R.string.app_name));
					Toast.makeText(getApplicationContext(), text,
							Toast.LENGTH_LONG).show();
				} else {
					hideKeyboard();
					// Posted so the popup opens after the keyboard hide request is handled.
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (checkRegistered()) {
								showAttachmentPopup(context, attachButton);
							}
						}
					});
				}
			}
		} else if (view == optionsButton) {
			showThreadActionsPopup(context, optionsButton);
		} else if (view == emotButton) {
			boolean emotPickerVisible = isEmotPickerVisible();
			setEmotPickerVisible(!emotPickerVisible);
		} else if (view == titleText) { // if user touches "new message title"
										// it should auto focus editText
			messageInput.requestFocus();
			// A synthetic down/up pair at 0,0 behaves like a tap, so the input takes focus and
			// opens the keyboard.
			messageInput.dispatchTouchEvent(MotionEvent.obtain(
					SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
					MotionEvent.ACTION_DOWN, 0, 0, 0));
			messageInput.dispatchTouchEvent(MotionEvent.obtain(
					SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
					MotionEvent.ACTION_UP, 0, 0, 0));
		}

	}

	/**
	 * True while registered and also while registration is in progress; otherwise the toast is
	 * posted to the handler and false is returned.
	 */
	private boolean checkRegistered() {
		final boolean regOk = VippieApplication.getSipManager().isRegistered();
		final boolean regWorking = VippieApplication.getSipManager()
				.isBusy();
		if (!regOk && !regWorking) {

			handler.post(new Runnable() {
				@Override
				public void run() {

					Toast.makeText(
							context,
							context.getText(R.string.registration_problem_with_internet_connection),
							Toast.LENGTH_LONG).show();
				}
			});
			return false;
		} else
			return true;
	}

	private void setEmotPickerVisible(boolean visible) {
		emotPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
		updateEmotButtonIcon(visible);
	}

	private void updateEmotButtonIcon(boolean pickerVisible) {
		// The button shows the opposite state: the off icon while the picker is open.
		int resId = pickerVisible ? R.drawable.ic_emot_picker_off
				: R.drawable.ic_emot_picker_on;
		emotButton.setImageResource(resId);
	}

	private boolean isEmotPickerVisible() {
		return emotPicker.getVisibility() == View.VISIBLE;
	}

	/**
	 * Reads the DATA column for the URI and returns "" on any failure, such as a provider without
	 * that column. stopManagingCursor hands the cursor to this method, which closes it.
	 */
	public String getAttachmentPath(android.net.Uri uri) {
		String result = "";
		Cursor cursor = null;

		try {
			LogFacade
					.debug((new StringBuilder())
							.append("MessagesActivity: checking attachment path: ")
							.append(uri).toString());
			String[] projection = { MediaStore.Images.Media.DATA };

			cursor = managedQuery(uri, projection, null, null, null);
			stopManagingCursor(cursor);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
			LogFacade
					.debug((new StringBuilder())
							.append("MessagesActivity: checking attachment path resutl : ")
							.append(result).toString());
		} catch (Exception e) {
			LogFacade.warning(
					"MessagesActivity: error obtaining attachment path ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Type 0 adds "sip", type 1 "xmpp"; any other type returns the address unchanged.
	 */
	private String buildAddress(String normalizedAddress) {
		switch (messagesType) {
		case 0:
			return AddressUtil.addScheme("sip", normalizedAddress);

		case 1:
			return AddressUtil.addScheme("xmpp", normalizedAddress);
		}

		return normalizedAddress;
	}

	/**
	 * Needs a non-empty peer; buildSipUri may fill loginName as a side effect. Destinations
	 * starting with "int" get no typing notice.
	 */
	private void sendTypingState(boolean start) {
		if (hasAddress() && !"".equals(normalizedAddress)) {
			SipUri uri = buildSipUri();
			if (uri.getUriString().startsWith("int")) {
				return;
			}
			if (start) {
				VippieApplication
						.getSipManager()
						.getMessageManager()
						.sendRawMessage(
								"<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>start</typing_state></info>",
								"info/typing+xml", null, uri);
			} else {
				VippieApplication
						.getSipManager()
						.getMessageManager()
						.sendRawMessage(
								"<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>stop</typing_state></info>",
								"info/typing+xml", null, uri);
			}
		}
	}

	private boolean sendText(String text, String confirmationId) {
		return sendSipMessage(text, confirmationId, false);
	}

	private boolean sendRawText(String raw, String confirmationId) {
		return sendSipMessage(raw, confirmationId, true);
	}

	/**
	 * Sends a text message; unless isRaw is set the text is tilde-escaped first.
	 */
	private boolean sendSipMessage(String text, String confirmationId, boolean isRaw) {
		// Blank or whitespace-only text returns false without sending.
		boolean sent = false;
		if (text != null && !text.trim().equals("")) {
			SipUri sipUri = buildSipUri();
			// A confirmation id already at the front of the text is read and stripped; non-"int"
			// destinations get a fresh outgoing id plus the escaped text, while "int" destinations
			// receive the bare text.
			String vippieId = Message.getVippieIDId(text);
			text = Message.trimConfirmationMark(text);
			String msgText = text;
			if (!sipUri.getUriString().startsWith("int")) {
				String tildeEscapedMessage = text;
				if (!isRaw) {
					tildeEscapedMessage = TildeEscaper.escape(msgText);
				}
				vippieId = Message.createOnOutgoingMessageConfirmationId(vippieId);
				msgText = vippieId + tildeEscapedMessage;
			}

			InstantMessage instantMessage = null;
			// Format 1 wraps the body in CPIM with a From built from the current registration,
			// which stays null without one; any other setting sends text/plain.
			if (VippieApplication.getSettings().getMessageFormat() == 1) {
				LogFacade.debug("Send message format: Message/CPIM");

				SipUri from = null;
				SipRegistration reg = VippieApplication.getSipManager()
						.getRegistration();
				if (reg != null) {
					from = new SipUri(reg.user, reg.host, reg.displayName, "");
				}

				CpimMessageHandler cpimHandler = new CpimMessageHandler();
				instantMessage = cpimHandler.buildCpimMessage(sipUri, from,
						Calendar.getInstance().getTime(), msgText);
			} else {
				LogFacade.debug("Send message format: Text/Plain");
				instantMessage = new InstantMessage("text/plain", sipUri, null,
						msgText);
			}
			sent = VippieApplication.getSipManager().getMessageManager()
					.sendMessage(instantMessage, confirmationId);
		} else {
			sent = false;
		}
		return sent;
	}

	/**
	 * Without a login, the address-based URI is resolved and its user is kept in loginName, so
	 * later calls skip the resolution. With a login, the host and params stay but the user is
	 * swapped for the login.
	 */
	private SipUri buildSipUri() {
		SipUri tempUri = SipUri.create(normalizedAddress, "", address, "");
		SipUri sipUri = tempUri;
		if (StringUtils.isEmpty(loginName)) {
			sipUri = VippieApplication.resolveUri(tempUri, true);
			loginName = sipUri.getUser();
		} else {
			sipUri = SipUri.create(loginName, tempUri.getHost(), address,
					tempUri.getParams());
		}
		return VippieApplication.prepareUri(sipUri);
	}

	/**
	 * Uses loginName when set, otherwise looks the number up for the current normalized address.
	 */
	private String resolveUser() {
		if (!StringUtils.isEmpty(loginName)) {
			return loginName;
		} else {
			return VippieApplication.getSipManager()
					.getSipContactsSynchronizationManager()
					.getVippieNumber(normalizedAddress);
		}

	}

	/**
	 * Scale factor 0 is used for video and audio; images pass their sample size through
	 * sendAttachment instead.
	 */
	private boolean sendAttachmentDefault(String path, String confirmationId,
			int attachmentType, String extension, String vippieId) {
		return sendAttachment(path, confirmationId, attachmentType, extension, vippieId, 0);
	}

	/**
	 * A null first argument returns false except for type 3. The first argument is parsed as a
	 * long and used as the payload's length field. Type 3, or any format setting other than 1,
	 * sends text/plain; otherwise CPIM is used.
	 */
	private boolean sendAttachment(String path, String confirmationId, int attachmentType,
			String extension, String vippieId, int scaleFactor) {
		if (path == null && attachmentType != 3) {
			return false;
		}
		SipUri sipUri = buildSipUri();
		InstantMessage message;
		long fileLength = Long.parseLong(path);
		String payload = AttachmentHelper.buildAttachmentPayload(fileLength, attachmentType, extension, scaleFactor);

		if (attachmentType == 3
				|| VippieApplication.getSettings().getMessageFormat() != 1) {
			LogFacade.debug("Send message format: Text/Plain");
			message = new InstantMessage("text/plain", sipUri, null, vippieId
					+ payload);
		} else {
			LogFacade.debug("Send message format: Message/CPIM");

			SipUri from = null;
			SipRegistration reg = VippieApplication.getSipManager()
					.getRegistration();
			if (reg != null) {
				from = new SipUri(reg.user, reg.host, reg.displayName, "");
			}

			CpimMessageHandler cpimHandler = new CpimMessageHandler();
			message = cpimHandler.buildCpimMessage(sipUri, from, Calendar
					.getInstance().getTime(), vippieId + payload);

		}
		return VippieApplication.getSipManager().getMessageManager()
				.sendMessage(message, confirmationId);
	}

	/**
	 * Location messages always go as text/plain: the outgoing confirmation id followed by the
	 * encoded markers. Any exception, including from encoding, returns false.
	 */
	private boolean sendLocation(JSONArray msgBody) {
		boolean sent = false;
		String str = null;
		try {
			str = GeolocationManager.encodeMarkers(msgBody);
			Message message = MessageFactory.createAttachmentMessage(address, str,
					resolveUser(), 0, false, Message.createOnOutgoingMessageConfirmationId());

			LogFacade.debug("Sending location message in format: Text/Plain");

			InstantMessage instantMessage = new InstantMessage("text/plain",
					buildSipUri(), null,
					message.getVippieConfirmationId() + str);
			sent = VippieApplication.getSipManager().getMessageManager()
					.sendMessage(instantMessage, message.getConfirmationId());

		} catch (Exception e) {
			sent = false;
			LogFacade
					.error("MessageActivity cannot encode JSON location to base64");
		}
		return sent;
	}

	/**
	 * Keeps the text until the address dispatch answers through onSubmit or onRemove; sendMessage
	 * is synchronized so one send's text is not overwritten mid-dispatch.
	 */
	private class SendMessageHandler implements MessageActionListener {

		private final AddressUtil addressUtil;
		private String pendingText;

		private SendMessageHandler() {
			addressUtil = new AddressUtil();
		}

		public synchronized void sendMessage(String text) {
			pendingText = text;
			String sipUri = buildAddress(normalizedAddress);
			addressUtil.dispatchAddress(sipUri, this);
		}

		@Override
		public void onSubmit(String addr) {
			// Building the URI may also fill loginName, and its user becomes the stored message's
			// login.
			SipUri sipUri = buildSipUri();
			String altLogin = sipUri.getUser();
			Message message = MessageFactory.createTextMessage(address, pendingText,
					altLogin, 0, false, Message.createOnOutgoingMessageConfirmationId());
			// A null message from the factory means nothing is sent.
			if (message == null) {
				return;
			}
			LogFacade.verbose(String.format(
					"Sending message to: %s", addr));
			try {
				// The text is prefixed with the message's id so sendSipMessage can read that id
				// back and strip it.
				boolean result = sendText(message.getVippieConfirmationId() +
						pendingText, message.getConfirmationId());
				LogFacade.verbose(String.format("SIP message sent: %b", result));
			} catch (Exception e) {
				LogFacade.warning("Error while sending message: " + e);
			}

		}

		@Override
		public void onRemove(String address) {
			LogFacade
					.error((new StringBuilder())
							.append("MessagesActivity - unresolved address: ")
							.append(address).toString());
		}
	}

	/**
	 * Reuses the stored message's login as loginName before dispatching, so the resend goes to the
	 * same user as before.
	 */
	private class ResendMessageHandler implements MessageActionListener {

		private final AddressUtil addressUtil = new AddressUtil();
		private Message pendingMessage;

		public synchronized void resend(Message message) {
			pendingMessage = message;
			String altLogin = message.getLogin();
			if (!StringUtils.isEmpty(altLogin)) {
				loginName = altLogin;
			}
			String sipUri = buildAddress(normalizedAddress);
			addressUtil.dispatchAddress(sipUri, this);
		}

		@Override
		public void onSubmit(String addr) {
			boolean result = false;
			String text = pendingMessage.getBody();
			String confirmationId = pendingMessage.getConfirmationId();
			String vippieConfirmationId = pendingMessage.getVippieConfirmationId();
			text = vippieConfirmationId + text;
			// The unregistered case shows a toast; result stays false and the message is left
			// unchanged.
			if (VippieApplication.getSipManager().isRegistered()) {
				LogFacade.verbose(String.format("Resending SIP message %s",
						text));
				// Sent raw because the stored body is already tilde-escaped; escaping again would
				// alter it.
				result = sendRawText(text, confirmationId);
				LogFacade.verbose(String.format("SIP message resent: %b",
						result));
			} else {
				String errorText = getResources().getString(R.string.regstate_default_error);
				Toast.makeText(MessagesActivity.this, errorText,
						Toast.LENGTH_LONG).show();
			}
			// On success the message is marked sent with the current time, handed to the store and
			// the thread reloaded.
			if (result) {
				pendingMessage.setAsSent(true);
				pendingMessage.setDate(Calendar.getInstance().getTime());
				repository.deleteMessage(pendingMessage);
				requestReload();
			}
		}

		@Override
		public void onRemove(String address) {
			LogFacade
					.error((new StringBuilder())
							.append("MessagesActivity - unresolved address: ")
							.append(address).toString());
		}
	}

	/**
	 * Clearing also triggers onTextChanged with count 0, which sends the stop typing notice.
	 */
	private void clearInput() {
		messageInput.setText("");
	}


	@Override
	public void onMessageRepositoryChanged(int type) {
		// Only store types 0 and 1 concern this screen; the reload goes through the loading guard.
		if (type == 0 || type == 1) {
			requestReload();
		}

	}

	@Override
	public void onMessageChanged(Message message) {
		// May arrive off the main thread, so the message is posted as code 1 for the handler to
		// add to the adapter.
		if (message.getType() == 0 || message.getType() == 1) {
			android.os.Message msg = handler.obtainMessage(1, message);
			handler.sendMessage(msg);
		}
	}

	private class XmppListener implements ContactProvider.ContactObserver {
	}

	/**
	 * Both lookups may run: an xmpp-scheme URI updates the icon from XMPP, and a peer that is a
	 * Vippie number updates icon and note from SIP presence.
	 */
	private void updatePresence() {
		LogFacade.debug("MessagesActivity update presence called");
		Uri presenceUri = getPresenceUri();
		if (presenceUri == null)
			return;
		if ("xmpp".equals(presenceUri.getScheme())) {
			publishXmppPresence((XmppUri) presenceUri);
		}
		if (normalizedAddress != null
				&& VippieApplication.getSipManager()
						.getSipContactsSynchronizationManager()
						.isVippieNumber(normalizedAddress)) {
			publishSipPresence(normalizedAddress);
		}
	}

	/**
	 * Uses the Vippie number for the peer and its server from SipServersManager, then posts the
	 * icon as code 3 and the note as code 5.
	 */
	private void publishSipPresence(String addr) {
		LogFacade.verbose((new StringBuilder())
				.append("MessagesActivity :setSipPresence of ").append(addr)
				.toString());
		PresenceManager presenceManager = VippieApplication.getSipManager()
				.getPresenceManager();
		SipContactsSynchronizationManager syncManager = VippieApplication
				.getSipManager().getSipContactsSynchronizationManager();
		if (addr != null) {
			String number = syncManager.getVippieNumber(addr);
			SipUri sipUri = SipUri.create(number,
					SipServersManager.getServerForNumber(number), "", "");
			if (sipUri != null) {
				PresenceManager.PresenceStatus presenceStatus = presenceManager
						.getPresenceStatus(sipUri);
				LogFacade.debug("Regualr Contact entry: sipuri: "
						+ sipUri.toString() + "presence status: "
						+ presenceStatus.getStatus());
				postPresenceStatus(presenceStatus.getStatusIcon());
				postPresenceText(presenceStatus.getNote());

			}
		}
	}

	/**
	 * Presence and clear events re-query the peer's presence as a whole instead of reading the
	 * event's fields.
	 */
	private class PresenceListener implements PresenceManager.PresenceListener {
		@Override
		public void onPresenceChanged(SipUri entity, int cause, String note) {
			updatePresence();
		}

		@Override
		public void onPresenceCleared() {
			updatePresence();
		}

		@Override
		public void onNoteChanged(SipUri entity, String note) {

		}
	}

	/**
	 * The drawable id travels in arg1 because the handler reads it from there.
	 */
	private void postPresenceStatus(int resId) {
		android.os.Message message = handler.obtainMessage(3,
				resId, 0);
		handler.sendMessage(message);
	}

	private void postPresenceText(String note) {
		android.os.Message message = handler.obtainMessage(5, note);
		handler.sendMessage(message);
	}

	private void publishXmppPresence(XmppUri uri) {
		postPresenceStatus(ContactPresence.getStatusIconRes(VippieApplication
				.getXmppManager().getContactProvider()
				.getPresence(uri.getUriString()).getPresence()));
	}

	/**
	 * Built once per peer: type 1 parses an XMPP URI, any other type a SIP URI, and the value is
	 * reused until onNewIntent resets it.
	 */
	private Uri getPresenceUri() {
		if (cachedUri == null) {
			switch (messagesType) {
			case 1:
				cachedUri = XmppUri.fromString(normalizedAddress);
				break;
			default:
				cachedUri = wrapUri(SipUri.parseSipUri(normalizedAddress));
				break;
			}
		}
		return cachedUri;
	}

	private SipUri wrapUri(SipUri sipUri) {
		return sipUri;
	}

	private final LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocation(Location location) {
			// A location fix clears the input only while registered or registering.
			if (checkRegistered()) {
				clearInput();
			}
		}
	};

	/**
	 * The markers extra opens the map for picking; its result arrives under request code 8.
	 */
	private void openMap() {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("intent_markers", true);
		startActivityForResult(intent, 8);
	}

	/**
	 * The photo goes to a fixed file in external storage, kept in the static attachmentUri so
	 * request code 2 finds it; a missing camera app is only logged.
	 */
	private void openCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		attachmentUri = android.net.Uri.fromFile(new File(
				Environment.getExternalStorageDirectory(), "tmp_sms_img.jpg"));
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, attachmentUri);
		try {
			startActivityForResult(cameraIntent, 2);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);


		try {
			intent.setType("image/*");
			// LOCAL_ONLY is added only on SDK 11 and later, asking for images already on the
			// device.
			if (DeviceInfo.getSdkVersion() >= 11) {
				intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
			}
			startActivityForResult(Intent.createChooser(intent, "Complete action using"), 3);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Crops whatever attachmentUri holds into a new file under the attachments folder; the result
	 * comes back as request code 6.
	 */
	private void startCrop() {
		System.gc();
		Intent intent = new Intent(this, CropImageActivity.class);
		intent.setDataAndType(attachmentUri, "image/jpeg");
		applyCropExtras(intent);
		intent.putExtra("scale", true);
		cropOutputUri = android.net.Uri.fromFile(new File("/sdcard/Vippie/attachments/",
				AttachmentHelper.generateFileName() + ".jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
		startActivityForResult(intent, 6);

	}

	/**
	 * Overridable output size and aspect ratio for the crop screen.
	 */
	protected void applyCropExtras(Intent intent) {
		intent.putExtra("outputX", 1280);
		intent.putExtra("outputY", 768);
		intent.putExtra("aspectX", 16);
		intent.putExtra("aspectY", 9);
	}

	/**
	 * May be called off the main thread; the position lookup and row update are posted to the UI
	 * thread, and an empty list skips both.
	 */
	@Override
	public void onAttachmentProgress(final Long confirmationId, final int progressVal) {

		final MessageListAdapter adapter = (MessageListAdapter) getListAdapter();
		int adapterCount = adapter.getCount();
		if (adapterCount > 0) {
			LogFacade.debug("zzz onProgressChanged: adapterCount"
					+ adapterCount);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final int index = adapter.findPosition(confirmationId);
					updateAttachmentProgress(index, progressVal);
				}

			});

		}
	}

	@Override
	public void onEmotIconPicked(Emoticon emot) {
		LogFacade.verbose((new StringBuilder())
				.append("MessagesActivity onEmotIconPicked: ").append(emot)
				.toString());
		// The picked emoticon plus a space replaces the selection; min and max cover a reversed
		// selection, so start 8 and end 3 replace characters 3 to 8.
		int selectionStart = messageInput.getSelectionStart();
		int selectionEnd = messageInput.getSelectionEnd();
		String text = emot.getText();
		text = new StringBuilder().append(text).append(" ").toString();
		messageInput.getText().replace(Math.min(selectionStart, selectionEnd),
				Math.max(selectionStart, selectionEnd), text, 0, text.length());
	}

	/**
	 * Full-width popup one bar tall, placed at the bottom edge of the title panel.
	 */
	protected void showThreadActionsPopup(Context ctx, ImageButton anchor) {
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.messages_thread_actions_popup,
				null);
		int height = getResources()
				.getDimensionPixelOffset(R.dimen.bars_height);

		threadPopup = new PopupWindow(layout,
				ViewGroup.LayoutParams.FILL_PARENT, height);
		bindThreadActions(ctx, threadPopup, layout, hasContactId());
		configurePopup(threadPopup);
		threadPopup.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismissThreadPopup();
					return false;
				}
				return false;
			}
		});

		Rect anchorFrame = new Rect();
		titlePanel.getGlobalVisibleRect(anchorFrame);
		int y = anchorFrame.bottom;
		LogFacade.debug("Contacts: clicked at x,y: 0 , " + y);
		threadPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, y);

	}

	/**
	 * An id of -1 marks a contact that is not stored, so it counts like no contact.
	 */
	protected boolean hasContactId() {
		if (contact == null) {
			return false;
		} else if (contact.getId() != -1) {
			return true;
		} else {
			return false;
		}
	}

	private void dismissThreadPopup() {
		threadPopup.dismiss();
	}

	/**
	 * Call and video both dial the resolved SIP user, with call types 1 and 2. A stored contact
	 * shows the info action; otherwise the add action saves the raw address.
	 */
	private void bindThreadActions(Context ctx, PopupWindow popup, View layout,
			boolean hasContactId) {
		ImageView call = (ImageView) layout
				.findViewById(R.id.messages_thread_actions_call);
		ImageView video = (ImageView) layout
				.findViewById(R.id.messages_thread_actions_video);
		ImageView info = (ImageView) layout
				.findViewById(R.id.messages_thread_actions_info);
		ImageView add = (ImageView) layout
				.findViewById(R.id.messages_thread_actions_add);
		ImageView clear = (ImageView) layout
				.findViewById(R.id.messages_thread_actions_clear);

		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String alt = buildSipUri().getUser();

				callAddressWithType(alt, 1);
				threadPopup.dismiss();

			}
		});
		video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				callAddressWithType(buildSipUri().getUser(), 2);
				threadPopup.dismiss();
			}
		});

		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearThread();
				threadPopup.dismiss();
			}
		});
		if (hasContactId) {
			add.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
			info.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openContactInfo(contact);
					threadPopup.dismiss();

				}
			});

		} else {
			info.setVisibility(View.GONE);
			add.setVisibility(View.VISIBLE);
			add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					addContact(address);
					threadPopup.dismiss();

				}
			});

		}
	}

	/**
	 * Placed one bar height above the top of the main panel, so it sits over the input row.
	 */
	protected void showAttachmentPopup(Context ctx, ImageView anchor) {
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.messages_attachment_popup,
				null);
		int height = getResources()
				.getDimensionPixelOffset(R.dimen.bars_height);

		attachmentPopup = new PopupWindow(layout,
				ViewGroup.LayoutParams.FILL_PARENT, height);
		bindAttachmentActions(ctx, attachmentPopup, layout);

		configurePopup(attachmentPopup);
		attachmentPopup.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismissAttachmentPopup();
					return false;
				}
				return false;
			}
		});
		attachmentPopup.setOnDismissListener(createDismissListener());

		Rect anchorFrame = new Rect();
		mainPanel.getGlobalVisibleRect(anchorFrame);
		int dimensionPixelSize = getResources().getDimensionPixelSize(
				R.dimen.bars_height);
		int y = anchorFrame.top;
		LogFacade.debug("Contacts: clicked at x,y: 0 , " + y);
		attachmentPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, y
				- dimensionPixelSize);

	}

	/**
	 * Focusable and outside-touchable with a background set, so outside touches reach the
	 * interceptors, which dismiss on ACTION_OUTSIDE.
	 */
	private void configurePopup(PopupWindow popup) {
		popup.setFocusable(true);
		popup.setTouchable(true);
		popup.setAnimationStyle(R.style.attachments_animation);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);

	}

	/**
	 * Overridable hook; the default listener does nothing on dismiss.
	 */
	protected PopupWindow.OnDismissListener createDismissListener() {
		return new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		};
	}

	protected void dismissAttachmentPopup() {
		attachmentPopup.dismiss();
	}

	/**
	 * Location and gallery always work; audio, video and photo are replaced by a not-allowed toast
	 * while attachmentMode is set.
	 */
	private void bindAttachmentActions(Context ctx, PopupWindow popup,
			View layout) {
		ImageView gallery = (ImageView) layout
				.findViewById(R.id.messages_attachment_gallery);
		ImageView audio = (ImageView) layout
				.findViewById(R.id.messages_attachment_record_audio);
		ImageView photo = (ImageView) layout
				.findViewById(R.id.messages_attachment_photo);
		ImageView video = (ImageView) layout
				.findViewById(R.id.messages_attachment_record_video);
		ImageButton location = (ImageButton) layout
				.findViewById(R.id.messages_attachment_send_locations);
		setButtonVisibility(location, layout
				.findViewById(R.id.messages_attachment_send_locations_spacer),
				View.VISIBLE);
		location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap();
				dismissAttachmentPopup();
			}
		});

		gallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogFacade.debug("Attachment: gallery");
				pickImage();
				dismissAttachmentPopup();

			}
		});
		if (!attachmentMode) {
			audio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LogFacade.debug("Attachment: audio");
					recordAudio();
					dismissAttachmentPopup();
				}
			});

			video.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LogFacade.debug("Attachment: video");
					recordVideo();
					dismissAttachmentPopup();
				}
			});

			photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LogFacade.debug("Attachment: foto");
					openCamera();
					dismissAttachmentPopup();

				}
			});
		} else {
			View.OnClickListener activityDismissListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, R.string.message_att_not_allowed,
							Toast.LENGTH_SHORT).show();

				}
			};
			audio.setOnClickListener(activityDismissListener);
			video.setOnClickListener(activityDismissListener);
			photo.setOnClickListener(activityDismissListener);

		}
	}

	private void setButtonVisibility(ImageButton button, View label,
			int visibility) {
		button.setVisibility(visibility);
		label.setVisibility(visibility);
	}

	/**
	 * Recording is limited to 30 seconds and saved under the attachments folder; the path comes
	 * back as the path extra under request code 0.
	 */
	private void recordAudio() {

		Intent audioIntent = new Intent(getApplicationContext(),
				AudioRecordActivity.class);
		audioIntent.putExtra("durationLimit", 30);
		audioIntent.putExtra("fileSavePath", android.net.Uri.fromFile(
				new File("/sdcard/Vippie/attachments/", AttachmentHelper
						.generateFileName() + ".3gp")).getPath());
		startActivityForResult(audioIntent, 0);
	}

	/**
	 * Capture is limited to 10 seconds; only when DeviceInfo.isNexusDevice is true is an explicit
	 * output file passed, read back under request code 5.
	 */
	private void recordVideo() {
		Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (DeviceInfo.isNexusDevice()) {
			LogFacade
					.debug("MessagesActivity: special case for google Nexus video capture");
			videoUri = createVideoFile(2);
			videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
		}
		int durationLimit = 10;
		videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
		startActivityForResult(videoIntent, 5);
	}

	/**
	 * Only the upload id "999" shows the memory toast; any other value shows nothing here.
	 */
	private void showMemoryError(String path) {
		if ("999".equals(path)) {
			Toast.makeText(context,
					"Problem with memory during attachment send",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Becoming visible with a refresh deferred runs it at once.
	 */
	private synchronized void setVisibleState(boolean displayed) {
		this.visible = displayed;
		if (displayed && idleRefreshPending) {
			refreshIfIdle(false);
		}
	}

	/**
	 * A forced refresh or a visible list updates now; otherwise the refresh waits, e.g. a code-2
	 * message while dragging sets idleRefreshPending, and the idle scroll state runs it.
	 */
	synchronized void refreshIfIdle(boolean refreshPending) {
		if (refreshPending || visible) {
			idleRefreshPending = false;
			adapter.notifyDataSetChanged();
		} else {
			idleRefreshPending = true;
		}
	}

	/**
	 * Holds the loading-title flag across the dispatch; a submitted address always loads store
	 * type 0.
	 */
	private class SipAddressResolver implements MessageActionListener {

		private final AddressUtil addressUtil;
		private boolean sendFlag;

		private SipAddressResolver() {
			addressUtil = new AddressUtil();
		}

		public synchronized void resolve(String address, boolean sendFlag) {
			this.sendFlag = sendFlag;
			addressUtil.dispatchAddress(address, this);
		}

		@Override
		public void onSubmit(String addr) {
			LogFacade.debug("MessagesActivity handle as sip address");
			loadMessagesAsync(0, addr, sendFlag);

		}

		@Override
		public void onRemove(String address) {
			LogFacade
					.error((new StringBuilder())
							.append("MessagesActivity - unresolved address: ")
							.append(address).toString());
		}
	}

	@Override
	public void onTypingNotification(SipUri addr, String typingState) {
		LogFacade.debug((new StringBuilder()).append("MessagesActivity: ")
				.append(typingState).toString());
		try {
			String substring1 = typingState;
			// 14 is the length of "<typing_state>", so "<typing_state>start</typing_state>" gives
			// "start"; a missing tag throws and is caught below.
			String substring = substring1.substring(substring1
					.indexOf("<typing_state>") + 14, substring1
					.indexOf("</typing_state>"));
			// Applies only when the sender's display name matches the peer or its user matches
			// loginName; a null display name throws and is caught.
			if (addr != null && (addr.getDisplayName().equals(normalizedAddress)
					|| addr.getUser().equals(loginName))) {
				if ("start".equals(substring)) {
					threadHeader.setTitle((new StringBuilder()).append(
							displayName).append(" ").append(
							context.getString(R.string.message_typing))
							.toString());
					threadHeader.showTyping();
				} else {
					threadHeader.setTitle(displayName);
					threadHeader.hideTyping();
				}
			}
		} catch (Exception e) {
			LogFacade.warning("MessagesActivity: ", e);
		}

	}

	/**
	 * text holds the attachment file path; type is 1 for audio, 2 for video and 3 for a cropped
	 * image, as set in onActivityResult.
	 */
	private class PendingAttachment {

		private String text;
		private int type;

		public PendingAttachment(String text, int type) {
			this.text = text;
			this.type = type;
		}
	}

	/**
	 * params are the image path and the SIP user. The background step computes the sample size,
	 * length and payload, creates the stored message and uploads the file, returning upload id,
	 * confirmation id, Vippie id and scale factor.
	 */
	private class SendImageTask extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... params) {
			return buildImageMessage(params);
		}

		protected String[] buildImageMessage(String... params) {
			int imageScaleFactor = FileUtils.getImageSampleSize(params[0]);
			long fileLength = Long.parseLong(AttachmentHelper.extractId(params[0]));

			String messageBody = AttachmentHelper.buildAttachmentPayload(fileLength, 0, ".jpg", imageScaleFactor);
			Message message = MessageFactory.createAttachmentMessage(address, messageBody, params[1],
					0, false, Message.createOnOutgoingMessageConfirmationId());

			String uploadId = VippieApplication.getSipManager().getAttachmentHelper().sendFile(params[0], params[1], "image/jpeg");
			return new String[] { uploadId, message.getConfirmationId(), message.getVippieConfirmationId(), String.valueOf(imageScaleFactor) };
		}

		@Override
		protected void onPostExecute(String[] result) {
			finishImageSend(result);
		}

		protected void finishImageSend(String[] result) {
			super.onPostExecute(null);
			// An upload id longer than 3 characters counts as success and triggers the announcing
			// SIP message; otherwise the store gets a failed entry for the confirmation id.
			if (result[0].length() > 3) {
				LogFacade.debug("Messages activity: sending sms with image attachment");
				sendAttachment(result[0], result[1], 0, ".jpg", result[2], Integer.valueOf(result[3]));
			} else {
				showMemoryError(result[0]);
				VippieApplication.getMessageStore().addMessage("", result[1], false);
			}
		}
	}

	/**
	 * Copies the video into the attachments folder before uploading; a failed copy returns "-1",
	 * which skips the store update.
	 */
	private class SendVideoTask extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... params) {
			return buildVideoMessage(params);
		}

		protected String[] buildVideoMessage(String... params) {
			android.net.Uri videoUri = android.net.Uri.fromFile(new File("/sdcard/Vippie/attachments/",
					AttachmentHelper.generateFileName() + ".mp4"));
			if (AttachmentHelper.copyFile(params[0], videoUri.getPath())) {
				long fileLength = Long.parseLong(AttachmentHelper.extractId(videoUri.getPath()));
				String messageBody = AttachmentHelper.buildAttachmentPayload(fileLength, 1, ".mp4");
				Message message = MessageFactory.createAttachmentMessage(address, messageBody, params[1], 0, false,
						Message.createOnOutgoingMessageConfirmationId());
				String uploadId = VippieApplication.getSipManager().getAttachmentHelper()
						.sendFile(videoUri.getPath(), params[1], "video/mp4");
				return new String[] { uploadId, message.getConfirmationId(), message.getVippieConfirmationId() };
			}
			return new String[] { "-1" };
		}

		@Override
		protected void onPostExecute(String[] result) {
			finishVideoSend(result);
		}

		protected void finishVideoSend(String[] result) {
			super.onPostExecute(null);
			if (result[0].length() > 3) {
				LogFacade.debug("Messages activity: sending sms with video attachment");
				sendAttachmentDefault(result[0], result[1], 1, ".mp4", result[2]);
			} else if (!result[0].equals("-1")) {
				VippieApplication.getMessageStore().addMessage("", result[1], false);
			}
			showMemoryError(result[0]);
		}
	}

	protected void showKeyboard() {
		try {
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} catch (Exception e) {
			LogFacade.warning("Problem showing keyboard, will not show", e);
		}
	}

	private void showWrongProviderToast() {
		Toast.makeText(context, getString(R.string.wrong_image_provider),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same flow as the image task with attachment type 2, extension .3gp and no scale factor.
	 */
	private class SendAudioTask extends AsyncTask<String, Void, String[]> {

		@Override
		protected String[] doInBackground(String... params) {
			return buildAudioMessage(params);
		}

		protected String[] buildAudioMessage(String... params) {
			long fileLength = Long.parseLong(AttachmentHelper.extractId(params[0]));
			String messageBody = AttachmentHelper.buildAttachmentPayload(fileLength, 2, ".3gp");

			Message message = MessageFactory.createAttachmentMessage(address, messageBody, params[1],
					0, false, Message.createOnOutgoingMessageConfirmationId());

			String uploadId = VippieApplication.getSipManager().getAttachmentHelper()
					.sendFile(params[0], params[1], "audio/mpeg");
			return new String[] { uploadId, message.getConfirmationId(), message.getVippieConfirmationId() };
		}

		@Override
		protected void onPostExecute(String[] results) {
			finishAudioSend(results);
		}

		protected void finishAudioSend(String[] results) {
			super.onPostExecute(null);
			// An upload id longer than 3 characters means success; otherwise the store records a
			// failed send.
			if (results[0].length() > 3) {
				LogFacade.debug("Messages activity: sending sms with audio attachment");
				sendAttachmentDefault(results[0], results[1], 2, ".3gp", results[2]);
			} else {
				showMemoryError(results[0]);
				VippieApplication.getMessageStore().addMessage("", results[1], false);
			}
		}

	}

	/**
	 * Blank input is ignored. A resolved login replaces loginName only when non-empty, and the
	 * header is rebuilt last so it sees the new peer.
	 */
	private void loadAddressFromInput() {
		String numberInput = contactPanel.getNumberInput().getText().toString();
		if (numberInput.trim().equals("")) {
			return;
		}

		address = numberInput;
		displayName = VippieApplication.getDisplayName(numberInput);
		normalizedAddress = SipContactsSynchronizationManager.prepareNumber(numberInput);
		String sipLogin = resolveUser();
		if (!StringUtils.isEmpty(sipLogin)) {
			loginName = sipLogin;
		}

		loadContact();
		resolveAddress(true);
		refreshHeader();
	}

	/**
	 * Root layout used for keyboard detection and for posting the deferred attach click.
	 */
	private View messagesLayout;
	/**
	 * Intent from onCreate, reused when a share must restart after a crop.
	 */
	private Intent launchIntent;
	private boolean waitingCameraCrop = false;

	/**
	 * Dragging marks the list hidden and idle marks it visible again; fling changes nothing, so a
	 * drag followed by a fling stays hidden until idle.
	 */
	private class ScrollStateListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				setVisibleState(false);
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				setVisibleState(true);
			}
		}

	}
}
