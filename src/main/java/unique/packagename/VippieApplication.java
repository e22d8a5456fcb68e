package unique.packagename;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvatra.callslog.CallsLogStore;
import com.jalvatra.contacts.Contact;
import com.jalvatra.jni.NativeLibrariesLoader;
import com.jalvatra.messages.MessageStore;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipController;
import com.jalvatra.sip.SipRegistration;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;
import com.jalvatra.util.Uri;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import unique.packagename.callslog.CallsLogImpl;
import unique.packagename.contacts.ContactsRepository;
import unique.packagename.features.FeatureProvider;
import unique.packagename.features.FeatureRegistry;
import unique.packagename.features.balance.BalanceProvider;
import unique.packagename.activation.ActivationHandler;
import unique.packagename.messages.MessagesActivity;
import unique.packagename.messages.MessagesRepository;
import unique.packagename.push.VippiePushReceiver;
import unique.packagename.service.xmpp.NullXmppService;
import unique.packagename.service.xmpp.XmppService;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipContactsSyncListener;
import unique.packagename.sip.SipManager;
import unique.packagename.util.DeviceInfo;
import unique.packagename.util.StringUtils;

/**
 * The application: starts what the screens rely on (database, native libraries, image loader,
 * SIP manager) and gives the rest of the code its shared objects and app-wide actions.
 */
public class VippieApplication extends Application {

	/** Told when the app goes to or comes back from the background. */
	public interface AppStateListener {
		void onForegroundChanged(boolean inForeground);
	}

	private static VippieApplication instance;
	private static boolean initialized;
	private static boolean appRunning;
	private static boolean inForeground;
	private static AppStateListener appStateListener;
	private static boolean helloChecked;
	private static boolean startRegisterHandled;
	private static boolean autoStarted;
	private static boolean registerPending;
	private static boolean loggedOut;
	private static boolean dndEnabled;
	private static boolean contactsSyncInited;
	private static boolean voipChosen;
	private static String callthruNumber;
	private static final ArrayList<String> receivedMessages = new ArrayList<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DatabaseHelper.open(this);
		NativeLibrariesLoader.loadLibraries(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		getSipManager().addListener(registrationStarter);
	}

	public static VippieApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	public static Context getAppContext() {
		return instance;
	}

	public static AssetManager J() {
		return instance.getAssets();
	}

	public static ContentResolver getAppContentResolver() {
		return instance.getContentResolver();
	}

	public static String getAppPackageName() {
		return instance.getPackageName();
	}

	public static String getAppVersion() {
		return DeviceInfo.getAppVersionName();
	}

	/** Tablet screens (large and up) need the camera turned another way; a setting can force it. */
	public boolean isTablet() {
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE || getSettings().isVideoTabletFix();
	}

	public boolean isFrontCameraFlipped() {
		return getSettings().isVideoPreviewFlipFix();
	}

	public String getDefaultHost() {
		return getSettings().getSipServer();
	}

	public static SettingsManagerImpl getSettings() {
		return SettingsManagerImpl.getInstance();
	}

	public boolean isLoggedIn() {
		return !loggedOut && getSettings().isAccountActive();
	}

	public static void setLoggedOut(boolean value) {
		loggedOut = value;
	}

	public static void resetDatabase(boolean recreate) {
		if (recreate) {
			DatabaseHelper.recreateDatabase();
		} else {
			DatabaseHelper.closeDatabase();
		}
	}

	public static SipManager getSipManager() {
		return (SipManager) SipManager.getInstance();
	}

	public static FeatureProvider getFeatures() {
		return FeatureRegistry.getInstance();
	}

	public static FeatureProvider getFeatureManager() {
		return getFeatures();
	}

	public BalanceProvider getBalanceProvider() {
		return getFeatures().getBalanceProvider();
	}

	public ActivationHandler getActivationHandler() {
		return getFeatures().getActivationSource();
	}

	public static ContactsRepository getContactsProvider() {
		return ContactsRepository.getInstance();
	}

	public static ContactsRepository getContactsManager() {
		return getContactsProvider();
	}

	public static CallsLogStore getCallsLogStore() {
		return CallsLogImpl.getInstance();
	}

	public static MessageStore getMessageStore() {
		return MessagesRepository.getInstance();
	}

	public static XmppService getXmppManager() {
		return NullXmppService.getInstance();
	}

	/** The contact's name, or the fallback when there is no contact or it has no name. */
	public static String getDisplayName(Contact contact, String fallback) {
		if (contact != null && !StringUtils.isEmpty(contact.getDisplayName())) {
			return contact.getDisplayName();
		}
		return fallback;
	}

	/** The name of the contact holding this number, or the number itself. */
	public static String getDisplayName(String address) {
		if (StringUtils.isEmpty(address)) {
			return address;
		}
		return getDisplayName(getContactsProvider().getContactByNumber(address, true), address);
	}

	/** A paid-call user part ("int" + number) is shown as the number, or as its contact's name. */
	public static String formatDisplayName(String name) {
		if (name != null && name.startsWith("int") && SipUri.isPhoneNumber(name.substring(3))) {
			name = name.substring(3);
		}
		return getDisplayName(name);
	}

	public static SipUri normalizeUri(SipUri uri) {
		return resolveUri(uri, false);
	}

	public static SipUri resolveUri(SipUri uri) {
		return resolveUri(uri, false);
	}

	/**
	 * A number that belongs to a known user is turned into that user's login; other numbers keep
	 * the paid-call form. With keepNumber the number stays as given when no login is known.
	 */
	public static SipUri resolveUri(SipUri uri, boolean keepNumber) {
		if (uri == null) {
			return null;
		}
		String number = uri.getDisplayName();
		if (StringUtils.isEmpty(number)) {
			number = uri.getUser();
		}
		String login = getSipManager().getSipContactsSynchronizationManager().getVippieNumber(
				unique.packagename.sip.SipContactsSynchronizationManager.prepareNumber(number));
		if (!StringUtils.isEmpty(login)) {
			return SipUri.create(login, uri.getHost(), number, uri.getParams());
		}
		return keepNumber ? uri : SipUri.create(uri.getUser(), uri.getHost(), number, uri.getParams());
	}

	/** Fills in the default host where the uri has none. */
	public static SipUri prepareUri(SipUri uri) {
		if (uri != null && uri.hasEmptyHost()) {
			return SipUri.create(uri, SipUri.getDefaultHost());
		}
		return uri;
	}

	/** A transfer target needs a full address: user at the default host. */
	public static SipUri toTransferUri(SipUri uri) {
		return prepareUri(uri);
	}

	/** The free-call form: the paid-call prefix is dropped and the number's login used. */
	public static SipUri toVoipUri(SipUri uri) {
		String user = uri.getUser();
		if (user != null && user.startsWith("int")) {
			uri = SipUri.create(user.substring(3), uri.getHost(), uri.getDisplayName(), uri.getParams());
		}
		return resolveUri(uri, true);
	}

	public static SipUri toSipUri(String address) {
		return SipUri.parseSipUri(address);
	}

	public static String toAddressString(SipUri uri) {
		return prepareUri(uri).getUriStringWithScheme();
	}

	/** Places a call over SIP; mode 2 is a video call, anything else voice. */
	public static void makeCall(Context context, SipUri uri, int mode) {
		SipController controller = getSipManager().getSipController();
		try {
			controller.makeCall(prepareUri(uri), mode == 2);
		} catch (SipController.SipControllerException e) {
			LogFacade.error(e);
		}
	}

	/** A paid call to a phone number goes out over SIP with the "int" user part. */
	public static void makeGsmCall(Context context, SipUri uri) {
		makeCall(context, uri, 1);
	}

	/** Action 1 calls, action 2 opens the messages screen. */
	public static void handleNumber(Context context, Uri uri, int action) {
		if (action == 1) {
			makeCall(context, uri instanceof SipUri ? (SipUri) uri
					: SipUri.create(uri.getUser(), uri.getHost(), uri.getDisplayName(), uri.getParams()), 1);
		} else {
			sendMessageWithLogin(context, uri);
		}
	}

	/** Action 1 calls the contact's current number, action 2 opens messages with it. */
	public static void openContact(Context context, Contact contact, int action) {
		String number = contact.getCurrentPhone().getUri().getUriString();
		String login = getSipManager().getSipContactsSynchronizationManager().getVippieNumber(
				unique.packagename.sip.SipContactsSynchronizationManager.prepareNumber(number));
		SipUri uri = SipUri.create(StringUtils.isEmpty(login) ? "int"
				+ unique.packagename.sip.SipContactsSynchronizationManager.prepareNumber(number) : login,
				"", number, "");
		if (action == 1 && uri.getUser().startsWith("int")) {
			makeGsmCall(context, uri);
		} else {
			handleNumber(context, uri, action);
		}
	}

	/** Opens the messages screen for the uri's number (display name) and login (user part). */
	public static void sendMessageWithLogin(Context context, Uri uri) {
		Intent intent = new Intent(context, MessagesActivity.class);
		MessagesActivity.putAddressExtra(intent, uri.getDisplayName());
		MessagesActivity.putLoginExtra(intent, uri.getUser());
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Calls through the phone's own dialer. */
	public static void dialNative(String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:" + android.net.Uri.encode(number)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		instance.startActivity(intent);
	}

	public static void setVoipChosen(boolean value) {
		voipChosen = value;
	}

	public static void rememberCallthruNumber(String number) {
		callthruNumber = number;
	}

	/** Once per process: marks a user session as running. */
	public static void initialize() {
		appRunning = true;
		if (!initialized) {
			initialized = true;
			LogFacade.debug("VippieApplication initialized, version " + getAppVersion());
		}
	}

	/**
	 * Starts SIP registration with the account from the settings: opens the SIP manager, and
	 * registers as soon as it is ready.
	 */
	public static void register() {
		SipManager manager = getSipManager();
		manager.addListener(registrationStarter);
		manager.getSipContactsSynchronizationManager().addListener(syncListener);
		manager.getSipServersManager().init(manager.isStartedFromPush());
		registerPending = true;
		if (manager.isOpened() && SipManager.getSipService() != null) {
			startRegistration();
		} else {
			manager.open(!autoStarted);
		}
	}

	public static void unregister() {
		registerPending = false;
		try {
			getSipManager().unregister();
		} catch (ISipManager.SipException e) {
			LogFacade.error(e);
		}
	}

	private static void startRegistration() {
		registerPending = false;
		SettingsManagerImpl s = getSettings();
		SipRegistration registration = new SipRegistration(s.getLogin(), s.getPassword(), s.getSipServer(),
				s.getPort(), s.getDisplayName(), s.getOutboundProxy(), s.getTransportMode() != 0);
		try {
			getSipManager().startRegistration(registration);
		} catch (Exception e) {
			LogFacade.error(e);
		}
	}

	private static final ISipManager.SipManagerListener registrationStarter = new ISipManager.SipManagerListener() {
		public void onOpen(ISipManager sipManager) {
		}

		public void onReady(ISipManager sipManager) {
			if (registerPending) {
				startRegistration();
			}
		}

		public void onClose(ISipManager sipManager) {
		}

		public void onRegistrationStarted(ISipManager sipManager) {
		}

		public void onRegistrationResult(ISipManager sipManager, int statusCode, int timeToExpire, String message) {
		}
	};

	private static final SipContactsSyncListener syncListener = new SipContactsSyncListener() {
		public void onSynchronizedContactsChanged(String contacts) {
		}

		public void onSipContactsSyncInited() {
			contactsSyncInited = true;
		}
	};

	/** Called right before the engine registers the account. */
	public static void prepareRegistration() {
		contactsSyncInited = false;
	}

	/** Auto-registration on boot needs an account and a connection. */
	public static boolean isRegistrationEnabled() {
		return getSettings().isAccountActive() && !loggedOut;
	}

	public static boolean isRegistrationPossible() {
		return isInternetAvailable() && !StringUtils.isEmpty(getSettings().getLogin());
	}

	public static void setAutoStarted(boolean value) {
		autoStarted = value;
	}

	public static void setStartRegisterHandled(boolean value) {
		startRegisterHandled = value;
	}

	public static boolean isHelloChecked() {
		return helloChecked;
	}

	public static void setHelloChecked(boolean value) {
		helloChecked = value;
	}

	/** Closes the SIP manager and every open screen. */
	public static void exitApp() {
		LogFacade.debug("VippieApplication exitApp");
		appRunning = false;
		registerPending = false;
		try {
			getSipManager().close();
		} catch (Exception e) {
			LogFacade.error(e);
		}
		instance.sendBroadcast(new Intent("unique.packagename.FINISH"));
	}

	public static boolean isAppRunning() {
		return appRunning;
	}

	public static void setInForeground(boolean value) {
		boolean changed = inForeground != value;
		inForeground = value;
		AppStateListener listener = appStateListener;
		if (changed && listener != null) {
			listener.onForegroundChanged(value);
		}
	}

	public static boolean isInForeground() {
		return inForeground;
	}

	public static void setAppStateListener(AppStateListener listener) {
		appStateListener = listener;
	}

	/** The dialer is about to reopen after a call a push started: the session runs on. */
	public static void prepareRestore() {
		appRunning = true;
	}

	public static void onPushFinished() {
		LogFacade.debug("VippieApplication push finished, app running: " + appRunning);
	}

	public static void ignorePush() {
		LogFacade.debug("VippieApplication push ignored: push notifications are off");
	}

	public static void launchIntent(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		instance.startActivity(intent);
	}

	/** A message shown from a push is remembered, so the same message coming over SIP is not shown again. */
	public static void handleMessageId(String messageId) {
		synchronized (receivedMessages) {
			receivedMessages.add(messageId);
		}
	}

	public static ArrayList<String> getReceivedMessages() {
		synchronized (receivedMessages) {
			return new ArrayList<String>(receivedMessages);
		}
	}

	public static void removeReceivedMessage(String messageId) {
		synchronized (receivedMessages) {
			receivedMessages.remove(messageId);
		}
	}

	public static void enableDnd() {
		dndEnabled = true;
	}

	public static void disableDnd() {
		dndEnabled = false;
	}

	/** The SIP service went down while push notifications stand in for it. */
	public static void onReleasedWithDnd() {
		LogFacade.debug("VippieApplication SIP released, push notifications on: " + dndEnabled);
	}

	/** The SIP service went down with push notifications off: nothing reaches the user until it registers again. */
	public static void onReleasedWithoutDnd() {
		LogFacade.debug("VippieApplication SIP released, push notifications off: " + !dndEnabled);
	}

	public static void updatePushNotifications() {
		Boolean enabled = getSettings().getPushNotificationsEnabled();
		VippiePushReceiver.refreshC2dmRegistration(instance, enabled != null && enabled.booleanValue());
	}

	public static boolean isInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isContactsSyncInited() {
		return contactsSyncInited;
	}

	/** STUN is used unless the STUN mode setting turns it off (0). */
	public static boolean isStunEnabled() {
		return getSettings().getStunMode() != 0;
	}

	/** Devices without NEON get the smaller CIF video. */
	public static boolean useCifVideo() {
		return !DeviceInfo.getCpuInfo().neonSupported;
	}
}
