/*
 * Hosts the app's main screen as a five-tab TabHost (contacts, messages, dialpad, calls log and a
 * "more" tab) and routes launch intents to the right tab. onCreate builds the tabs and replaces
 * the widget's own click handling, so the fifth tab toggles a popup menu instead of switching
 * content. It then either runs a background version check or registers with SIP directly. The
 * version check runs on its own thread and hands update dialogs back through the handler field.
 * The popup owns a registration-status listener and an avatar listener that are removed on dismiss
 * and in onPause, and popupShown plus popupWindow together track whether it is open.
 */
package unique.packagename;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipCall;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.callslog.CallsLogActivity;
import unique.packagename.contacts.ContactsActivity;
import unique.packagename.contacts.ContactsActivityPopup;
import unique.packagename.dialer.DialerActivity;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.dialer.RegistrationStatusIcon;
import unique.packagename.features.avatar.AvatarDownloadListener;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.ProfileManager;
import unique.packagename.features.recharge.RechargeActivity;
import unique.packagename.features.search.UserAddActivity;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.features.voicemail.MainVoicemailActivity;
import unique.packagename.http.FastPostHttp;
import unique.packagename.messages.MsgThreadsActivity;
import unique.packagename.push.PushNotificationActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.settings.SettingsManager;
import unique.packagename.sip.SipCallsManager;
import unique.packagename.sip.SipCallsStateHolder;
import unique.packagename.util.NativeCallInterceptor;
import unique.packagename.util.ShareActionHelper;
import unique.packagename.util.StringUtils;

@SuppressWarnings( "deprecation" )
public class DialerTabsActivity extends BaseTabActivity implements
		TabHost.OnTabChangeListener
{
	// hello url
	private static final String helloUrl = PJSIPWrapper.getServerUrl() + "/hello.ashx";
	// activity context
	Context context;

	// reference to tab host
	public static TabHost tabHost;

	// reference to more menu
	private PopupWindow popupWindow = null;

	// reference to more menu avatar icon
	private ImageView statusIcon = null;

	// reference to registration status helper
	private RegistrationStatusIcon statusHelper;

	// reference to helper class used to download avatar on this screen
	private AvatarDownloadListener avatarListener;

	// flag telling whether the more popup is shown
	private boolean popupShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogFacade.debug("TabsActivity.OnCreate");

		// store reference to context
		context = this;

		VippieApplication.initialize();
		setContentView(R.layout.dialer_tab_activity);

		tabHost = getTabHost();
		tabHost.setFadingEdgeLength(0);
		tabHost.setOnTabChangedListener(this);

		setTabStripDrawables();

		tabHost.getTabWidget().setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(
								R.dimen.tab_host_height)));
		tabHost.getTabWidget().setGravity(Gravity.CENTER);

		final Intent intent = getIntent();

		// The tabs must exist before setupTabClickListeners indexes the TabWidget children and
		// before selectTab picks one.
		addTabs(intent);
		setupTabClickListeners();

		// A send action opens tab 1 (messages); otherwise the notification extra picks the tab,
		// defaulting to 0 (contacts).
		int tabIndex = 0;
		if (NativeCallInterceptor.isSendAction(intent.getAction()))
			tabIndex = 1;
		else
			tabIndex = tabIndexFromIntent(intent);

		selectTab(tabIndex);

		// register on start only once
		VippieApplication.setStartRegisterHandled(true);

		// check for newer version of application
		if (!VippieApplication.isHelloChecked())
		{
			// The first creation runs the version check, which ends in register() on every path
			// except an obligatory update; later creations register only when the SIP manager is
			// not already registered.
			checkHelloVersion();
		} else if (!VippieApplication.getSipManager().isRegistered())
		{
			LogFacade.debug("DialerTAbsActivity.onCreate register is triggered");
			VippieApplication.register();
		}
		// If we are called from the notification bar, do not handle intent
		// notification
		if (getIntent().getAction() != null
				&& getIntent().getAction().equals(
						"CALLED_FROM_NOTIFICATION_BAR_STATE"))
		{
			// A notification-bar launch returns here, skipping share handling, call-intent
			// interception and the feedback check.
			return;
		}

		// check if we are handling share intent
		handleShareIntent(getIntent());

		// check intent and handle it
		handleIntentNotification(getIntent());

		// check if we need to display request for feedback
		showFeedbackRequest();

		LogFacade.debug("DialerTabsActivity: OnCreate end");
	}

	protected void selectTab(int tabIndex)
	{
		// The highlight is also refreshed directly, which covers a call where the index doesn't
		// change and so no tab-change callback runs.
		tabHost.setCurrentTab(tabIndex);
		updateTabHighlight(tabHost.getCurrentTabTag());
	}

	/**
	 * The order of addTab calls fixes the indices used elsewhere: 0 contacts, 1 messages, 2
	 * dialpad, 3 calls log, 4 more. Only the messages and dialpad tabs receive the launch intent's
	 * data through forwardIntent, and EmptyActivity is not shown by a tap because tab 4's click
	 * listener opens the popup instead.
	 */
	private void addTabs(final Intent intent)
	{
		final TabHost.TabSpec contactsTabSpec = createTabSpec(new Intent(this,
				ContactsActivity.class),
				"TAB_CONTACTS",
				R.drawable.tab_contacts_selector, "");
		tabHost.addTab(contactsTabSpec);

		final Intent newIntent = new Intent(this, MsgThreadsActivity.class);
		NativeCallInterceptor.forwardIntent(intent, newIntent);
		final TabHost.TabSpec msgTabSpec = createTabSpec(newIntent,
				"TAB_MESSAGES",
				R.drawable.tab_msg_threads_selector, "");
		tabHost.addTab(msgTabSpec);

		final Intent dialerIntent = new Intent(this, DialerActivity.class);
		NativeCallInterceptor.forwardIntent(intent, dialerIntent);
		final TabHost.TabSpec callsTabSpec = createTabSpec(dialerIntent,
				"TAB_DIALPAD",
				R.drawable.tab_dialer_selector, "");
		tabHost.addTab(callsTabSpec);

		final TabHost.TabSpec callsLogTabSpec = createTabSpec(new Intent(this,
				CallsLogActivity.class),
				"TAB_CALLSLOG",
				R.drawable.tab_calls_log_selector, "");
		tabHost.addTab(callsLogTabSpec);

		final TabHost.TabSpec moreTabSpec = createTabSpec(new Intent(this,
				EmptyActivity.class),
				"TAB_MORE",
				R.drawable.tab_more_selector, "");
		tabHost.addTab(moreTabSpec);
	}

	/**
	 * An empty text shows only the icon, otherwise only the label; every caller here passes "", so
	 * all five tabs are icon-only.
	 */
	private TabHost.TabSpec createTabSpec(final Intent content, final String tag,
			final int drawable, final String text)
	{
		final View tabIndicator = LayoutInflater.from(
				getTabHost().getContext()).inflate(R.layout.tab, null);
		final TextView tabTextView = (TextView) tabIndicator
				.findViewById(R.id.tab_text);
		final ImageView tabImageView = (ImageView) tabIndicator
				.findViewById(R.id.tab_icon);

		if (StringUtils.isEmpty(text))
		{
			tabTextView.setVisibility(View.GONE);
			tabImageView.setImageResource(drawable);
		} else
		{
			tabTextView.setText(text);
			tabImageView.setVisibility(View.GONE);
		}

		return tabHost.newTabSpec(tag).setIndicator(tabIndicator)
				.setContent(content);
	}

	private void handleShareIntent(Intent intent)
	{
		if (ShareActionHelper.isShareIntent(intent))
			startShareContact(intent);
	}

	/**
	 * Opens the contact picker titled for sharing, in share mode and limited to one phone number,
	 * and copies the incoming share data into its intent.
	 */
	private void startShareContact(final Intent shareIntent)
	{
		Intent intent = new Intent(this, ContactsActivityPopup.class);
		ContactsActivityPopup.putTitleExtra(context
				.getString(R.string.vippie_share), intent);
		ContactsActivity.setPickMode(ContactsActivity.ContactsMode.PICK_PHONE_NUMBER_FOR_SHARE, intent);
		ContactsActivity.setPickLimit(intent, 1);
		ShareActionHelper.copyShareIntent(shareIntent, intent);
		startActivity(intent);
	}

	/**
	 * Fires at most once per install: it needs at least 5 launches and the current time at or past
	 * the stored first-launch time plus 2*24*60*60*1000 = 172,800,000 ms (two days). Example:
	 * first launch at T, sixth launch at T+3 days passes both tests; a fifth launch at T+1 day
	 * fails the time test and is tried again on the next onCreate.
	 */
	private void showFeedbackRequest()
	{
		SettingsManager settings = VippieApplication.getSettings()
				.getSettingsManager();

		if (!settings.get("feedback_request_shown").getBooleanValue())
		{
			int launchCount = settings.get("launch_counter")
					.getIntValue();
			long firstInstallDate = Long.parseLong(settings.get(
					"key_first_launch_date").getValue());
			long millisUntilFourDaysSinceInstallationa = (2 * 24 * 60 * 60 * 1000);

			LogFacade.debug(String
					.format("App launched: %s times, you need %d millis for feedback request",
							launchCount, (firstInstallDate
									+ millisUntilFourDaysSinceInstallationa - System
									.currentTimeMillis())));

			if (launchCount >= 5
					&& System.currentTimeMillis() >= (firstInstallDate + millisUntilFourDaysSinceInstallationa))
			{
				// The flag is saved before the notification activity starts, so the request is not
				// repeated even if that start fails.
				settings.get("feedback_request_shown").set(true);
				settings.save();
				sendFeedbackNotification();
			}
		}
	}

	private void sendFeedbackNotification()
	{
		LogFacade.debug("creating intent for feedback pusth notification");

		Intent intent = new Intent(VippieApplication.getAppContext(),
				PushNotificationActivity.class);
		// Starting an activity from the application context rather than from an activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("ACTION_PUSH_NOTIFICATION_INTENT");
		intent.putExtra("push_notification_type", 5);
		VippieApplication.getAppContext().startActivity(intent);
	}

	/**
	 * Setting each tab view's click listener takes over the widget's own tab switching, so taps
	 * switch tabs only through selectTab.
	 */
	private void setupTabClickListeners()
	{
		TabWidget tabWidget = tabHost.getTabWidget();
		// Index 4 is the more tab because addTabs adds it last; reordering the tabs means updating
		// every hard-coded 4 in this class.
		View moreTab = tabWidget.getChildAt(4);
		moreTab.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The more tab is highlighted but never made current, so the content of the
				// previously selected tab stays beneath the popup.
				if (!popupShown) // popup is not shown yet
				{
					setMoreIconSelected(true);
					final View view = highlightTab(4);
					showMorePopup(context,view);
				} else
				{
					if (popupWindow != null)
						popupWindow.dismiss();
				}
			}
		});

		// Every other tab first closes an open popup, whose dismiss listener restores the old
		// highlight, and then selectTab applies the new one.
		for (int i = 0; i < tabWidget.getChildCount(); i++)
		{
			if (i == 4)
				continue;

			final int index = i;
			View view = tabWidget.getChildAt(i);

			view.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (popupShown && popupWindow != null)
						popupWindow.dismiss();

					selectTab(index);
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		LogFacade.debug("TabsActivity.onResume");
		super.onResume();
		// Checked on every resume, so returning to this screen while calls are active brings the
		// call screen forward.
		restoreActiveCalls();

		LogFacade.debug("TabsActivity.onResume end");
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		LogFacade.debug("TabsActivity.onNewIntent");
		super.onNewIntent(intent);
		// Unlike onCreate, a redelivered intent is intercepted before share handling, and it does
		// not change the selected tab.
		handleIntentNotification(intent);
		handleShareIntent(intent);
		LogFacade.debug("TabsActivity.onNewIntent end");
	}

	private void handleIntentNotification(Intent intent)
	{
		if (intent == null)
			return;
		NativeCallInterceptor callInterceptor = new NativeCallInterceptor(this);
		callInterceptor.interceptIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The popup's listeners are detached even when the popup is still open; the dismiss
		// listener performs the same removal.
		if (statusHelper != null)
			statusHelper.removeListener();
		// remove avatar listener
		AvatarManager avatarMan = VippieApplication.getSipManager()
				.getAvatarManager();
		avatarMan.removeListener(avatarListener);
	}

	@Override
	public void onTabChanged(String tabId)
	{

		LogFacade.verbose("Tab changed to: " + tabId);

		BaseActivity.hideSoftKeyboard(this);

		if (tabHost != null)
		{
			// Tab changes made by selectTab and by the widget's own state changes both route
			// through here, and any open popup is closed afterwards.
			updateTabHighlight(tabId);
			tabHost.setPressed(false);
		}

		if (popupShown && popupWindow != null)
			popupWindow.dismiss();
	}

	private void setTabStripDrawables()
	{
		try
		{
			// On platform versions without these TabWidget methods the call throws
			// NoSuchMethodError, which is swallowed so the tabs keep their default strips.
			tabHost.getTabWidget().setLeftStripDrawable(R.drawable.tab_strip);
			tabHost.getTabWidget().setRightStripDrawable(R.drawable.tab_strip);
		} catch (NoSuchMethodError e)
		{
		}
	}

	/**
	 * Resets every tab to the unselected label style, then styles the current tab by index; the
	 * tabId argument is not consulted.
	 */
	private void updateTabHighlight(final String tabId)
	{
		TabWidget widget = getTabWidget();
		View view = null;

		for (int i = 0; i < widget.getChildCount(); i++)
		{
			view = widget.getChildAt(i);

			view.setBackgroundResource(R.color.tabs);

			styleTabLabel(false, view);
		}

		view = widget.getChildAt(tabHost.getCurrentTab());
		view.setBackgroundResource(R.color.tabs);

		styleTabLabel(true, view);
	}

	private void setMoreIconSelected(boolean selected)
	{
		final ImageView img = (ImageView) getTabWidget().getChildAt(4)
				.findViewById(R.id.tab_icon);
		if (selected)
			img.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_more_selected));
		else
			img.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_more));
	}

	/**
	 * The same reset-then-mark pass as updateTabHighlight but for any index, used to mark the more
	 * tab without making it current; it returns that tab's view so the popup can be placed under
	 * it.
	 */
	private View highlightTab(int tabIndex)
	{
		TabWidget widget = getTabWidget();
		View view = null;

		for (int i = 0; i < widget.getChildCount(); i++)
		{
			view = widget.getChildAt(i);

			view.setBackgroundResource(R.color.tabs);

			styleTabLabel(false, view);
		}

		view = widget.getChildAt(tabIndex);
		view.setBackgroundResource(R.color.tabs);

		styleTabLabel(true, view);

		return view;
	}

	/**
	 * Changes only indicators that contain a TextView with the platform title id; other views are
	 * left as they are. Selected labels take the selected colour, and every styled label is
	 * squeezed to 70% of its normal width.
	 */
	private void styleTabLabel(final boolean isSelected, View view)
	{
		View textViewView = view.findViewById(android.R.id.title);
		if (textViewView != null && textViewView instanceof TextView)
		{
			final TextView textView = (TextView) textViewView;

			final int color =
					isSelected
					? getResources().getColor(R.color.tab_label_color_selected)
					: getResources().getColor(R.color.tab_label_color_unselected);

			textView.setTextColor(color);

			textView.setTextScaleX(0.7f);
		}
	}

	/**
	 * Extra values 1 and 2 open the dialpad (index 2) and 3 opens messages (index 1); a missing
	 * extra reads as 0 and, like any other value, opens contacts.
	 */
	private int tabIndexFromIntent(final Intent intent)
	{
		switch (intent.getIntExtra(
				"CALLED_FROM_NOTIFICATION_BAR_STATE",
				0)
		)
		{
		case 1:
		case 2:
			return 2;
		case 3:
			return 1;
		}

		return 0;
	}

	@Override
	public void onDestroy()
	{
		LogFacade.debug("TabsActivity.onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		LogFacade.info("DialerTabsActivity: back pressed");
		// While the popup is open, back only closes it and leaves the activity in place.
		if (popupWindow != null && popupShown)
			popupWindow.dismiss();
		else
			super.onBackPressed();
	}

	private void restoreActiveCalls()
	{
		try
		{
			// A fresh restorer is synced on each call, and any exception from the SIP manager is
			// logged rather than thrown out of onResume.
			VippieApplication.getSipManager().getSipController()
					.syncListener(new ActiveCallsRestorer());
		} catch (Exception e)
		{
			LogFacade.warning("DialerTabsActivity restoreCallingActivity error: "
					+ e);
		}
	}

	private class ActiveCallsRestorer extends SipCallsStateHolder
	{
		@Override
		protected void onFirstCalls(final SipCall[] calls,
				final SipCall remoteRingingCall)
		{
			// super runs before the empty check, so the base handling happens on every sync,
			// including one with no calls.
			super.onFirstCalls(calls, remoteRingingCall);
			if (calls.length <= 0)
				return;
			LogFacade.debug("DialerTabsActivity detected active calls: "
					+ remoteRingingCall);
			openCallScreen(calls, remoteRingingCall);
		}
	}

	private void openCallScreen(final SipCall[] calls,
			final SipCall remoteRingingCall)
	{
		// The call screen intent comes from SipCallsManager alone; the calls passed in are not
		// used to build it.
		Intent callIntent = SipCallsManager.getCallScreenIntent();
		startActivity(callIntent);
	}

	// http hello version check
	private void checkHelloVersion()
	{

		// Runs on a plain background thread because the HTTP request blocks; dialogs are shown
		// only through handler messages.
		Runnable helloRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// call http hello
				final String helloResponseVersion = requestHelloResponse();
				// get current version
				String currentAppVersion = VippieApplication.getAppVersion();
				LogFacade.debug("DialerTabsActivity: response from Hello: "
						+ helloResponseVersion + " version is: "
						+ currentAppVersion);

				if (helloResponseVersion != null)
				{
					// A response of 3 characters or fewer is treated as carrying no version data,
					// and helloChecked stays unset, so the next onCreate repeats the check.
					if (helloResponseVersion.length() <= 3)
					{
						// short response: just register with SIP proxy
						VippieApplication.register();
						return;
					}
					try
					{

						// create json object
						JSONObject jsonHelloResponse = new JSONObject(
								helloResponseVersion);
						String newVersionAvaliable = jsonHelloResponse
								.getString("mv");
						String currentVersion = jsonHelloResponse
								.getString("cv");
						String updateUrl = jsonHelloResponse.getString("rn");

						// Versions are compared as dotted components: being older than mv triggers
						// the obligatory path, and being older than cv triggers the optional one.
						String[] appVersionNumbers = currentAppVersion
								.split("\\.");
						String[] newVersionNumbers = newVersionAvaliable
								.split("\\.");
						String[] currentVersionNumbers = currentVersion
								.split("\\.");

						// Marked here and in the catch, so once a body longer than 3 characters
						// arrives, later onCreate calls skip the check.
						VippieApplication.setHelloChecked(true);

						// Example: app 2.5.1 against mv 2.6.0 differs at component 1 (5 < 6), so
						// message 0 is sent and the method returns without registering. App 2.7.0
						// against mv 2.6.0 and cv 2.8 sends message 1 and then registers.
						if (isVersionOlder(appVersionNumbers, newVersionNumbers))
						{
							// obligatory update
							handler.sendMessage(handler.obtainMessage(0,
									updateUrl));
							return;
						} else if (isVersionOlder(appVersionNumbers,
								currentVersionNumbers))
						{
							// optional update
							handler.sendMessage(handler.obtainMessage(1,
									updateUrl));
						}
						VippieApplication.register();

					} catch (Exception e)
					{
						// Any JSON or number-parsing failure still marks the check done and
						// registers.
						LogFacade
								.warning("DialerActivity problem parsing version response, conditionaly register",
										e);
						VippieApplication.setHelloChecked(true);
						VippieApplication.register();
					}
				} else
				{
					// A failed request registers without marking the check, so the check is
					// retried on the next onCreate.
					LogFacade
							.error("DialerTabsActivity: can't do hello check repsonse is "
									+ helloResponseVersion);
					VippieApplication.register();
				}
			}
		};

		// start hello check in background
		new Thread(helloRunnable).start();
	}

	// returns true if currentVersion is lower than newVaersion
	private boolean isVersionOlder(String[] currentVersion, String newVaersion[])
	{
		// The first differing component decides, and equal versions return false; each compared
		// component must parse as an integer or the exception reaches the caller's catch.
		for (int i = 0; i < newVaersion.length; i++)
		{
			if (Integer.valueOf(currentVersion[i]) > Integer
					.valueOf(newVaersion[i]))
				return false;
			else if (Integer.valueOf(currentVersion[i]) < Integer
					.valueOf(newVaersion[i]))
				return true;
		}
		return false;
	}

	/**
	 * Created with the no-argument constructor while the activity is constructed, so it is bound
	 * to the main looper; the hello thread and MoreMenuAvatarListener post through it to touch
	 * views. what 0 is the obligatory update and 1 the optional one, with the update text in obj.
	 */
	Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			case 0:
				// show obligatory update dialog
				String urlForObligatoryUpdate = (String) msg.obj;
				showObligatoryUpdateDialog(urlForObligatoryUpdate);
				break;
			case 1:
				// show optional update dialog
				String urlForOptionalUpdate = (String) msg.obj;
				showOptionalUpdateDialog(urlForOptionalUpdate);

				break;

			default:
				break;
			}
		}

	};

	// do http call to hello
	private String requestHelloResponse()
	{

		// Posts os=and and dv=<app version> to the hello URL; any exception leaves the result
		// null, which the caller treats as a failed check.
		String response = null;

		String versionNumber = VippieApplication.getAppVersion();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		nameValuePairs.add(new BasicNameValuePair("os", "and"));
		nameValuePairs.add(new BasicNameValuePair("dv", versionNumber));

		FastPostHttp phh = new FastPostHttp();
		try
		{
			response = phh.post(nameValuePairs, helloUrl);
		} catch (Exception e)
		{
			LogFacade.warning("Error setting voicemail attachmend send email ", e);
		}
		return response;
	}

	private void showOptionalUpdateDialog(final String url)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hello_title_optional);
		builder.setMessage(getString(R.string.hello_message_optional) + "\n" + url);
		builder.setPositiveButton(getText(R.string.hello_update),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						openMarketUpdate();
					}
				});

		// Declining only closes the dialog; registration was already started by the hello thread
		// after it sent the message.
		builder.setNegativeButton(getText(R.string.hello_do_not_update),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void showObligatoryUpdateDialog(final String url)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hello_title_obligatory);
		builder.setMessage(getString(R.string.hello_message_obligatory) + "\n" + url);
		builder.setPositiveButton(getText(R.string.hello_update),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						openMarketUpdate();
					}
				});

		builder.setNegativeButton(getText(R.string.hello_exit),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						exitApplication();
					}
				});

		AlertDialog alert = builder.create();
		// Neither back nor an outside touch can close it, so the user must either update or exit.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	// open market page for update
	private void openMarketUpdate()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The store page is opened for a fixed package id, not one read from the running app.
		intent.setData(Uri.parse("market://details?id=com.jalvatra.vippie2"));
		startActivity(intent);
	}

	// exit application
	protected void exitApplication()
	{
		// Application-level shutdown runs first, then this activity finishes.
		VippieApplication.exitApp();
		finish();
	}

	// When more menu is clicked
	protected void showMorePopup(final Context mContext, View view)
	{
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflate the view from a predefined XML layout
		View layout = inflater.inflate(R.layout.more_new, null);

		// The tab's on-screen bottom edge becomes the popup's top: on a 1280-pixel-high display
		// with the tab bottom at 200, the popup is 1080 high.
		Rect rc = new Rect();
		view.getGlobalVisibleRect(rc);
		final int clickLocation = rc.bottom;
		// avatar container height minus shadow width is used as x offset
		final int customXOffset = getResources().getDimensionPixelSize(
			R.dimen.contacts_avatar_container_height)
			- getResources().getDimensionPixelSize(
					R.dimen.more_shadow_width);

		// popup covers the screen below the tab, narrowed by the x offset
		int calculatedHeight = getWindowManager().getDefaultDisplay()
				.getHeight();
		final int width = getWindowManager().getDefaultDisplay().getWidth();
		calculatedHeight -= clickLocation;
		// With a 720-pixel-wide display, a 96-pixel avatar container and a 16-pixel shadow, the
		// offset is 80 and the popup is 640 wide, anchored to the right edge.
		final int calculatedWidth = width - customXOffset;
		// Create popup window
		popupWindow = new PopupWindow(layout, calculatedWidth,
			calculatedHeight);

		// get status icon
		statusIcon = (ImageView) layout.findViewById(R.id.avatar_status_icon);
		// This listener is removed both in the dismiss listener and in onPause.
		statusHelper = new RegistrationStatusIcon(statusIcon);
		statusHelper.addListener();
		statusHelper.refresh();

		// setup on click receivers for menu buttons
		setupMoreMenuClicks(mContext, popupWindow, layout);

		loadAvatar(layout);

		// set text of name
		final String status = String.format(
				getString(R.string.profile_my_status),
				getString(R.string.app_name));

		final EditText contactStatusText = (EditText) layout
				.findViewById(R.id.contact_info_status);

		// Not focusable, so a tap reaches the click listener and opens the profile text editor
		// instead of the soft keyboard.
		contactStatusText.setFocusable(false);

		final Settings set = VippieApplication.getSettings();

		contactStatusText.setText(set.getPresenceStatus());
		contactStatusText.setHint(status);

		contactStatusText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				LogFacade.debug("DialerTabsActivity: more edit text clicked");
				editProfileStatus(contactStatusText, set);
			}
		});



		// Outside touches are not consumed and the popup takes no focus, so the tab bar stays
		// tappable while it is open and its listeners close the popup.
		popupWindow.setTouchable(true);
		popupWindow.setAnimationStyle(R.style.more_menu_animation);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(false);
		popupWindow.setClippingEnabled(false);

		LogFacade.debug("Contacts: clicked at x,y: " + clickLocation  + " , " + 0);

		// Every dismissal, whether from a tab tap, back, a menu item or a tab change, passes
		// through here; it clears the popup references and the flag and restores the highlight to
		// the current tab.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{

			@Override
			public void onDismiss()
			{

				// remove listener that is dealing with avatar
				statusHelper.removeListener();
				VippieApplication.getSipManager()
						.getAvatarManager().removeListener(avatarListener);

				popupWindow = null;
				statusIcon = null;
				popupShown = false;
				resetTabs();
			}
		});

		// Display the popup at custom position
		popupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0,
				clickLocation);
		// Set only after showAtLocation returns.
		popupShown = true;
	}

	public void editProfileStatus(EditText editText, Settings set)
	{
		MyProfileActivity.showTextEditor(editText, set, this);
	}

	/**
	 * A cached profile bitmap is shown at once as a circle; otherwise a round placeholder is shown
	 * and a download of the user's own avatar is requested.
	 */
	private void loadAvatar(View popupView)
	{

		final ImageView avatarView = (ImageView) popupView
				.findViewById(R.id.avatar_image);

		if (avatarView != null)
		{
			// show bitmap if it's not null
			Bitmap bitmap = ProfileManager.getProfileBitmap();
			if (bitmap != null)
			{
				avatarView.setImageBitmap(MyProfileActivity
						.makeCircularBitmap(bitmap));
				avatarView.setBackgroundColor(getResources().getColor(R.color.transparent));
			} else
			{
				avatarView .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.avatar_bg_circle));
				avatarView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_round));

				// Kept in the field so that onPause and the dismiss listener remove this same
				// instance.
				avatarListener = new MoreMenuAvatarListener(this, popupView);
				AvatarManager avatarMan = VippieApplication
						.getSipManager().getAvatarManager();

				avatarMan.addListener(avatarListener);

				// download own profile avatar
				avatarMan.downloadMyProfileAvatar();
			}
		}
	}

	/**
	 * Each menu item starts its screen and then dismisses the popup; exit calls exitApplication
	 * without dismissing, and the debug row is always hidden.
	 */
	private void setupMoreMenuClicks(final Context c, final PopupWindow popup,
		View layout)
	{
		LinearLayout  settingsLayout = (LinearLayout) layout
						.findViewById(R.id.more_settings_click_receiver);
		LinearLayout tellFriendLayout = (LinearLayout) layout
				.findViewById(R.id.more_tell_friends_click_receiver);
		LinearLayout myProfileLayout = (LinearLayout) layout
				.findViewById(R.id.more_my_profile_click_receiver);
		LinearLayout voiceMailLayout = (LinearLayout) layout
				.findViewById(R.id.more_voicemail_click_receiver);
		LinearLayout topUpMailLayout = (LinearLayout) layout
				.findViewById(R.id.more_top_up_click_receiver);
		RelativeLayout topUpLayout = (RelativeLayout) layout
				.findViewById(R.id.more_top_up);
		LinearLayout helpLayout = (LinearLayout) layout
				.findViewById(R.id.more_help_click_receiver);

		RelativeLayout addFriendLayout = (RelativeLayout) layout
				.findViewById(R.id.more_search);
		LinearLayout addFriendClickReceiver = (LinearLayout) layout
				.findViewById(R.id.more_search_click_receiver);
		RelativeLayout exit = (RelativeLayout) layout
				.findViewById(R.id.more_exit);

		LinearLayout exitClickReciver = (LinearLayout) layout
				.findViewById(R.id.more_exit_click_receiver);

		RelativeLayout logs = (RelativeLayout) layout
				.findViewById(R.id.more_logs);

		LinearLayout logsClickReceiver = (LinearLayout) layout
				.findViewById(R.id.more_logs_click_receiver);

		LinearLayout debugClickReceiver = (LinearLayout) layout.findViewById(R.id.more_debug_click_receiver);
		RelativeLayout debug = (RelativeLayout) layout.findViewById(R.id.more_debug);

		// set receiver for voicemail item
		voiceMailLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Context ctx = DialerTabsActivity.this
						.getApplicationContext();
				// open voicemail screen
				Intent intent = new Intent(ctx, MainVoicemailActivity.class);
				intent.putExtra("type", 0);

				DialerTabsActivity.this.startActivity(intent);
				dismissPopup(popup);
			}
		});

		settingsLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Context ctx = DialerTabsActivity.this
						.getApplicationContext();
				// create new Intent for given Activity
				Intent intent = new Intent(ctx, SettingsActivity.class);

				DialerTabsActivity.this.startActivity(intent);
				dismissPopup(popup);
			}
		});

		topUpMailLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Context ctx = DialerTabsActivity.this
						.getApplicationContext();
				Intent intent = new Intent(ctx, RechargeActivity.class);

				DialerTabsActivity.this.startActivity(intent);
				dismissPopup(popup);
			}
		});

		tellFriendLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Context ctx = DialerTabsActivity.this
						.getApplicationContext();
				Intent intent = new Intent(ctx, TellFriendActivity.class);

				DialerTabsActivity.this.startActivity(intent);
				dismissPopup(popup);
			}
		});

		myProfileLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Context ctx = DialerTabsActivity.this
						.getApplicationContext();
				Intent intent = new Intent(ctx, MyProfileActivity.class);

				DialerTabsActivity.this.startActivity(intent);

				dismissPopup(popup);
			}
		});

		helpLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Context ctx = DialerTabsActivity.this
						.getApplicationContext();
				Intent intent = new Intent(ctx, HelpActivity.class);

				DialerTabsActivity.this.startActivity(intent);

				dismissPopup(popup);
			}
		});

		addFriendClickReceiver.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Context ctx = DialerTabsActivity.this
						.getApplicationContext();
				Intent intent = new Intent(ctx, UserAddActivity.class);

				DialerTabsActivity.this.startActivity(intent);

				dismissPopup(popup);
			}
		});

		exitClickReciver.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				exitApplication();
			}
		});

		logsClickReceiver.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				DialerActivity.start(context);

				dismissPopup(popup);
			}
		});

		debug.setVisibility(View.GONE);
	}

	/**
	 * dismiss runs the popup's dismiss listener, which nulls popupWindow and clears popupShown.
	 */
	private void dismissPopup(final PopupWindow popup)
	{
		popup.update();
		popup.dismiss();
	}

	/**
	 * Puts back the more tab's unselected icon and returns the highlight to the tab that is
	 * actually current.
	 */
	private void resetTabs()
	{
		int index = tabHost.getCurrentTab();
		setMoreIconSelected(false);
		highlightTab(index);
	}

}
