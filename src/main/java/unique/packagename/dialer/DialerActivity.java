/*
 * Runs the dialpad screen. Typing on the Dialpad widget shows or hides the add-contact and clear
 * icons. The call key or call button sends the dialed number either straight to callNumber or
 * through a SearchingDialog that offers an invite, a free audio or video call, or a normal call.
 * Updates from the balance provider and the dialpad, and SIP unregistration, reach the views as
 * numbered messages to one Handler built with the activity, so they run on its UI thread; the
 * status-bar refresh is posted to that Handler too. onResume registers the presence listener and
 * restores dialpad vibration and key tones from settings. onPause removes listeners and silences
 * the dialpad, and onDestroy cancels the avatar callback and detaches the balance listener. A
 * ContactActions implementation builds contact context menus and opens the details, edit, chat and
 * check-rate screens.
 */
package unique.packagename.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Intents.Insert;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ConferenceController;
import com.jalvatra.sip.PresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactActions;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactRow;
import unique.packagename.contacts.PhoneContactRow;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.dialer.widget.StatusBar;
import unique.packagename.features.balance.BalanceInfo;
import unique.packagename.features.balance.BalanceProvider;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.rate.CheckRate;
import unique.packagename.features.recharge.RechargeActivity;
import unique.packagename.features.tellfriend.TellFriendHelper;
import unique.packagename.service.xmpp.ContactProvider;
import unique.packagename.service.xmpp.EmptyChatListener;
import unique.packagename.util.BitmapCallbacks;
import unique.packagename.util.DeviceInfo;
import unique.packagename.util.LogCollector;
import unique.packagename.util.StringUtils;

public class DialerActivity extends BaseDialerActivity implements DialogInterface.OnDismissListener {
	
	private Animation fadeIn;
	private Animation fadeOut;
	private ImageView clearNumberIcon;
	private ImageView addContactIcon;
	
	private Button balanceButton;
	
	private StatusBar statusBar;
	private Dialpad dialpad;
	private AlertDialog dialog;
	private final ContactMenuListener contactListener = new ContactMenuListener();
	private final XmppMessageReceiver xmppReceiver = new XmppMessageReceiver();
	private BalanceProvider balance;

	private final ContactBitmapCallback bitmapCallback=new ContactBitmapCallback();
		
	private boolean sipReady;
	private final PresenceManager.PresenceListener sipListener2 = new SipStateListener();
	/**
	 * Remembers a non-forced refresh request made while sipReady was false; read and written only
	 * inside the synchronized setRefreshPending.
	 */
	private boolean refreshPending;

	private final XmppListener xmppListener = new XmppListener();
	private AlertDialog menuDialog;
	private DialerActivity.DialpadListener dialpadListener = new DialerActivity.DialpadListener();
	/**
	 * Holds the activity itself so anonymous listeners and the call dialog can pass it as a
	 * Context.
	 */
	private DialerActivity self;
	/**
	 * Wall-clock time in ms when callNumber2 started a search in the dialog; postMessage measures
	 * its 2500 ms hold from this value.
	 */
	private long callStartTime;
	/**
	 * Built in onCreate before any view lookup; its callbacks read the dialpad only when the user
	 * picks an option.
	 */
	private SearchingDialog callDialog;	
	
	private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

	/**
	 * Message codes: 5 puts the String in obj on the balance button, 7 and 9 show and hide the two
	 * number icons, 8 applies the string resource id in arg1 to the status bar, 10 asks the
	 * balance provider for a REFRESH check. Any other code is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5: {
				SpannableString balanceText = formatBalance((String) msg.obj);
				balanceButton.setText(balanceText, TextView.BufferType.SPANNABLE);
				break;
			}
			case 7:
				addContactIcon.setVisibility(View.VISIBLE);
				clearNumberIcon.setVisibility(View.VISIBLE);
				break;
			case 8:
				// The status bar may not be looked up yet when this message is handled, so a null
				// one is skipped.
				if (statusBar!=null) {
					statusBar.setRegisterStateText(msg.arg1);
					statusBar.setStatusIcon(msg.arg1);
				}
				break;
			case 9:
				addContactIcon.setVisibility(View.INVISIBLE);
				clearNumberIcon.setVisibility(View.INVISIBLE);
				break;
			case 10: {
				// Reads the provider from the application on each message rather than the balance
				// field, so it does not depend on onCreate having set it or onDestroy having
				// cleared it.
				BalanceProvider provider=VippieApplication.getFeatures().getBalanceProvider();
				if (provider!=null)
					provider.check(BalanceProvider.BalanceTrigger.REFRESH);
				break;
			}
			default:
				break;
			}
		}

		// Builds the balance button text from the display density. At 120 dpi or below it is just
		// the value. Above that the label, a colon and a line break go before the value, and the
		// label plus colon are coloured. At exactly 160 dpi they are also shrunk to 70%. Example:
		// a 7-character label at 160 dpi gets both spans on characters 0 to 7, the colon included
		// and the line break left out.
		private SpannableString formatBalance(String balanceValue) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			String label = getString(R.string.msg_account_state);
			SpannableString text = new SpannableString(balanceValue);
			// above ldpi the balance gets a coloured label line
			if (metrics.densityDpi > 120) {
				text = new SpannableString(label + ":\n" + balanceValue);
				text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.vippie_violet_light)), 0, label.length() + 1, 0);
				if (metrics.densityDpi == 160)
					text.setSpan(new RelativeSizeSpan(0.7F), 0, label.length() + 1, 0);
			}
			return text;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before initCallDialog, which hands self to the SearchingDialog and its callbacks.
		self = this;
		
		fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	
		initCallDialog();
		
		statusBar = (StatusBar)findViewById(R.id.dialpad_status_bar);
		dialpad = (Dialpad)findViewById(R.id.dialer_dialpad);
		dialpad.setListener(dialpadListener);
		dialpad.setVisibility(View.VISIBLE);
		dialpad.setOnlyDigits(true);					
		
		addContactIcon = (ImageView)findViewById(R.id.add_contact_icon);
		clearNumberIcon = (ImageView)findViewById(R.id.clear_number_icon);
		
		balanceButton = (Button)findViewById(R.id.dialpad_btn_balance);
		
		balanceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openRecharge();
			}
		});
		
		addContactIcon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Uses whatever is on the dialpad when tapped; the icon is shown only while the
				// number is non-empty.
				insertContact(getDialedNumber());
			}
		});
		
		clearNumberIcon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialpad.clear();
			}
		});
		
		
		// If the SIP manager already reports registration at creation, the registered state is
		// applied now.
		if (getSipManager().isRegistered())
			onSipRegistered();
		
		balance=VippieApplication.getFeatures().getBalanceProvider();
		// Seeds the button from the provider's cached balance, if there is one, then relies on
		// balanceListener for later changes.
		if (balance!=null) {
			balance.addListener(balanceListener);
			BalanceInfo balanceInfo=balance.getBalance();
			if (balanceInfo!=null)
				handler.sendMessage(handler.obtainMessage(5, balanceInfo.balanceText));
		}					
		
		// Queued rather than run directly, so the REFRESH check happens after onCreate has
		// returned.
		handler.sendEmptyMessage(10);
	}
	

	/**
	 * Receives Dialpad widget events and forwards rate and search results to callDialog.
	 */
	private class DialpadListener implements Dialpad.DialpadListener {
		@Override
		public void onHideRequested() {
		}

		@Override
		public void onNumberChanged(String number, int length) {			
			// Icon visibility goes through the handler (7 shows them, 9 hides them), so callers on
			// any thread end up updating views on the UI thread.
			if (number.length()>0) 
				handler.sendEmptyMessage(7);				
			else 
				handler.sendEmptyMessage(9);
		}

		@Override
		public void onVoicemailRequested() {
			onDialpadEmpty();
		}

		@Override
		public void onButtonClicked(int id) {
			// Only the call button id is acted on; all other button ids are ignored here.
			if (id==R.id.dialpad_btn_dialer_call){
				callFromDialpad();
			} 
		}

		@Override
		public void onRateReceived(CheckRate.RateInfo rate) {
			// Builds the message for a number that is not an app user, with the rate as "$" plus
			// the rate plus the suffix string. It is sent to the dialog as code 2, subject to
			// postMessage's hold.
			if (callDialog!=null) {
				String message = getString(R.string.dialer_msg_number_non_vippie,
						new Object [] { getString(R.string.app_name),
						"$" + rate.rate + getString(R.string.dialpad_rate_suffix)
						});			
				Message msg = new Message();		
				msg.what = 2;
				msg.obj = message;	
				postMessage(msg);			
			}
		}

		@Override
		public void onSearchResult(boolean found) {
			// A found result becomes code 1 for the dialog, but only while the dialog is showing.
			if (found && callDialog!=null && callDialog.isShowing()) {				
				Message msg = new Message();		
				msg.what = 1;				
				postMessage(msg);
			}						
		}
		
	    /**
	     * Keeps the dialog's searching phase on screen for at least 2500 ms from callStartTime. A
	     * result 900 ms after the call is delayed 1600 ms; one after 3000 ms gives -500, clamped
	     * to 0. If the dialog is not showing, the message is dropped.
	     */
	    private void postMessage(Message msg) {
	    	if (callDialog!=null && callDialog.isShowing()){
	    		long delaySinceCall = System.currentTimeMillis() - callStartTime;
	    		long delay = 2500 - delaySinceCall;
	    		callDialog.getHandler().sendMessageDelayed(msg, delay<=0?0:delay);
	    	}
	    }
		
	}
	
	private class XmppMessageReceiver extends EmptyChatListener{}

	
	/**
	 * A forced request (true), or any request once sipReady is set, clears the pending flag and
	 * sends code 4 at once; otherwise the request is only remembered. Synchronized on the
	 * activity, the same monitor onDismiss uses.
	 */
	private synchronized void setRefreshPending(boolean refreshPending) {
		if (refreshPending || sipReady) {
			this.refreshPending = false;
			handler.sendEmptyMessage(4);
		}
		else
			this.refreshPending = true;
	}

	
	private String getDialedNumber() {
		return dialpad.getNumber();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The listener is registered before the state is read, so a change between the two still
		// reaches sipListener2.
		registerSipListener();
		refreshRegisterState();

		Settings settings = VippieApplication.getSettings();
		// Re-read on every resume because onPause turns vibration and sounds off.
		dialpad.setVibration(settings.isVibrationEnabled());
		dialpad.setSounds(settings.isKeyTonesEnabled());
		
		updateFromSipState();
		notifyOnRegistration();
		
		// true forces the refresh message whatever sipReady holds.
		setRefreshPending(true);
	}
	
	private void registerSipListener() {
		VippieApplication.getSipManager().getPresenceManager().addListener(sipListener2);
	}
	
	private void updateFromSipState() {
		int count = VippieApplication.getSipManager().getPresenceManager().getPendingCount();
		// A pending count of zero or less is not passed on.
		if (count > 0)
			handleCount(count);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterListeners();
		
		// Silences and resets the dialpad while the screen is not in front; onResume restores the
		// settings.
		dialpad.setVibration(false);
		dialpad.setSounds(false);
		dialpad.resetButtons();		
	}
	
	private void unregisterListeners() {
		VippieApplication.getSipManager().getPresenceManager().removeListener(sipListener2);
		VippieApplication.getXmppManager().removeChatListener(xmppReceiver);
	}
	
	private void handleCount(int count) {			
	}

	
	private class XmppListener implements ContactProvider.ContactObserver {
	}
	
	/**
	 * Presence changes and clears ask for a non-forced refresh, so they only go through when
	 * sipReady is set; note changes are ignored.
	 */
	private class SipStateListener implements PresenceManager.PresenceListener {
	    @Override
		public void onPresenceCleared() {
			setRefreshPending(false);
		}

		@Override
		public void onNoteChanged(SipUri uri, String extension) {
		}

		@Override
		public void onPresenceChanged(SipUri uri, int activeCount, String extension) {
			setRefreshPending(false);
		}
	}
	
	/**
	 * Posted to the handler so the status bar is touched on the UI thread whatever thread calls
	 * this. States are checked in order: registered, then open (trying to register), then neither.
	 * The last two also clear the account text. The same string id selects both the text and the
	 * icon.
	 */
	protected final void refreshRegisterState() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (statusBar!=null) {					
					if (isSipRegistered()) {
						statusBar.setRegisterStateText(R.string.account_registered);
						statusBar.setStatusIcon(R.string.account_registered);
					} else if (isSipOpen()) {
						statusBar.setAccountStateText(null);
						statusBar.setRegisterStateText(R.string.account_trying_register);
						statusBar.setStatusIcon(R.string.account_trying_register);
					} else {
						statusBar.setAccountStateText(null);
						statusBar.setRegisterStateText(R.string.account_not_registered);
						statusBar.setStatusIcon(R.string.account_not_registered);
					}
				}
			}
		});
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Compared once without the lock, then again under the activity lock, so only the dialog
		// that is still current is cleared.
		if (dialog == menuDialog) {
			synchronized (this) {
				if (menuDialog == dialog)
					menuDialog = null;
			}
		}
	}
	

	@Override
	protected void onDestroy() {
		
		// Cancelled first, so avatar loads that finish during or after teardown no longer trigger
		// refresh requests.
		bitmapCallback.cancel();
		if (balance!=null) {
			// Detaching and dropping the provider stops balance updates from posting to this
			// activity; notifyOnRegistration then does nothing.
			balance.removeListener(balanceListener);
			balance=null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}
	
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back always returns false without calling super.
		case KeyEvent.KEYCODE_BACK: {
			boolean result = true;
			if (result)
				return false;
			break;
		}
		case KeyEvent.KEYCODE_CALL: {
			// The call key places a call only while the dialpad is visible, but is consumed either
			// way.
			if (isDialpadVisible())
				callFromDialpad();
			return true;
		}
		}
		return super.onKeyUp(keyCode, event);
	}

	private void callFromDialpad() {

		LogFacade.debug("DialerActivity: callFromDialpad: getSipForNumber: " + dialpad.getContactType(getDialedNumber()));

        // Calls only for a non-empty dialed number.
        if (dialpad != null) {
            String number = getDialedNumber();
            if (!StringUtils.isEmpty(number)) {
                callNumber2(number);
            }
        }
	}
	
	 /**
	  * Chooses a path from the dialpad's contact type for the number. Registered, lookup done and
	  * "sip_not_found": start timing and send code 0 to the dialog. Otherwise "sip_not_found" or
	  * "non_vippie_user": call normally. Any other type: send code 1 and show the dialog with the
	  * free-call options. Example: unregistered with "sip_not_found" calls normally. equals is
	  * called on the returned type, so it must not be null.
	  */
	 private void callNumber2(String number) {
		 	   	       
	        if (VippieApplication.getSipManager().isRegistered() && dialpad.isLookupDone() && dialpad.getContactType(number).equals("sip_not_found")){
	        	// postMessage delays later search results relative to this time.
	        	callStartTime = System.currentTimeMillis();
	        	callDialog.getHandler().sendEmptyMessage(0);
	        	
	        } else if (dialpad.getContactType(number).equals("sip_not_found") || dialpad.getContactType(number).equals("non_vippie_user")){	        	
	        	callNumber(number);   	
	        } else {
	        	LogFacade.debug("DialerActivity: smake free call to : " + dialpad.getContactType(number));	        	
	        	callDialog.getHandler().sendEmptyMessage(1);
	        	callDialog.show();
	        
	        }
	 }

    
    private void initCallDialog() {    	
    	callDialog = new SearchingDialog(self, new SearchingDialog.CallModeListener() {
			
			@Override
			public void onInvite() {
				new TellFriendHelper(self).inviteByNumber(getDialedNumber());
				
			}
			
			@Override
			public void onFreeAudioCall() {
        		// Builds the SIP target from the contact type and the number, with empty strings
        		// in the other two slots. makeCall gets 1 here and 2 in the video path. The
        		// dialpad buttons are unbound once the call is launched.
        		SipUri contact=SipUri.create(dialpad.getContactType(getDialedNumber()),"",getDialedNumber(), "");			            		
        		VippieApplication.makeCall(self, contact, 1);
        		dialpad.unbindButtons();
			}  
			
			@Override
			public void onAudioCall() {
				callNumber(getDialedNumber());
			}
			
			@Override
			public void onFreeVideoCall() {
				SipUri contact=SipUri.create(dialpad.getContactType(getDialedNumber()),"",getDialedNumber(), "");			            		
        		VippieApplication.makeCall(self, contact, 2);
        		dialpad.unbindButtons();
			}  				
		});
    }

	@Override
	protected boolean isMenuKey(int keyCode) {
		switch (keyCode) {
		// The call key counts as a menu key in addition to whatever the base class accepts.
		case KeyEvent.KEYCODE_CALL:
			return true;
		}
		return super.isMenuKey(keyCode);
	}

	/**
	 * Avatar loads for contact rows end here. After cancel() every later load is ignored; a
	 * non-null avatar asks for a non-forced refresh.
	 */
	private class ContactBitmapCallback implements BitmapCallbacks.OnBitmapLoadedListener<Contact> {
		
		private boolean cancelled;

		@Override
		public void onBitmapLoaded(Contact contact, Bitmap avatar) {
			if (cancelled)
				return;

			if (avatar!=null)
				setRefreshPending(false);		
		}
		
		public void cancel() {
			cancelled = true;
		}
	}
			
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dialer, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.dialer_menu_collect_logs);
		// The log-collection item is made visible every time the menu is prepared.
		item.setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.dialer_menu_quit:
			exitApp();
			return true;		
		case R.id.dialer_menu_collect_logs:
			start(self);					
			return true;
		// A raw item id of 10 opens a browser view intent.
		case 10:
			openBrowser();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	private void openBrowser(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(""));
        startActivity(intent);
	}
	
	/**
	 * Static so any Context can start log collection.
	 */
	public static void start(Context context) {
		LogCollector.start(context);
	}
	
	@Override
	protected void onSipOpen() {
		super.onSipOpen();
	}
	
	@Override
	protected void onSipUnregistered() {
		super.onSipUnregistered();
		// arg1 carries the string resource id; code 8 uses it for both the status text and the
		// icon.
		Message message=handler.obtainMessage(8, R.string.account_not_registered,0);
		handler.sendMessage(message);
	}
	
	@Override
	protected void onSipRegistered() {
		super.onSipRegistered();
		// Re-derives the whole status from the SIP manager rather than assuming the registered
		// state.
		refreshRegisterState();
	}
	
	@Override
	protected void onCallStateChanged(int callId, int state, String statusText) {
		super.onCallStateChanged(callId, state, statusText);
		refreshRegisterState();
	}
	
	@Override
	protected void onCallMediaChanged(int role, int callId) {
		super.onCallMediaChanged(role, callId);
	}
	
	@Override
	protected void onConferenceUpdate(ConferenceController conference) {
		super.onConferenceUpdate(conference);
	}

	
	@Override
	protected void onSipClose() {
		super.onSipClose();
		// The dialog field may be null; it is cancelled only if set.
		if (dialog!=null)
			dialog.cancel();
	}
	
	private final BalanceProvider.BalanceListener balanceListener=new BalanceProvider.BalanceListener() {
		
		@Override
		public void onBonusesChanged(CopyOnWriteArrayList<BonusItem> bonuses) {
			for (BonusItem bonusItem:bonuses){
			}		
		}		
		@Override
		public void onBalanceChanged(BalanceInfo balanceInfo) {
			// Sent as code 5 so the button text changes on the UI thread.
			handler.sendMessage(handler.obtainMessage(5, balanceInfo.balanceText));
		}
	};
	
	private void notifyOnRegistration() {
		// Does nothing once onDestroy has cleared the provider or when none exists.
		if (balance!=null)
			balance.check(BalanceProvider.BalanceTrigger.ON_REGISTRATION, "");
	}
	
    protected void onDialpadEmpty() {
  	  
    }
    
    public boolean isDialpadVisible() {
    	// Only VISIBLE counts; INVISIBLE and GONE both give false.
    	if(dialpad.getVisibility() == View.VISIBLE) {
    		return true;
    	}
    	return false;
    }
    

    protected void exitApp() {
    	// Asks the application to exit, then closes this activity.
    	VippieApplication.exitApp();
        finish();
    }
    
    protected void returnNumber(String number) {
        Intent intent = new Intent(this, CheckrateActivity.class);
        // A null or zero-length number opens the check-rate screen with no prefix extra.
        if(number!=null && number.length()>0)
        	intent.putExtra("EXTRA_PREFIX", number);
        startActivity(intent);
    }
    
    /**
     * Serves contact rows, assuming each row is a PhoneContactRow. Menu ids 1 to 6 added in
     * onCreateContactMenu are handled in onContactMenuItemSelected.
     */
    private class ContactMenuListener implements ContactActions {


    	@Override
    	public void onCreateContactMenu(ContactRow row, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    		PhoneContactRow phoneContact=(PhoneContactRow) row;
    		Contact contact=phoneContact.getContact();
    		menu.setHeaderTitle(VippieApplication.getDisplayName(contact, getString(R.string.contact_name_default)));

    		// Contacts with an id of zero or below get only "add contact"; positive ids get
    		// details and edit.
    		if (contact.getId()<=0)
    			menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_add_contact);
    		else {
    			menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_details);    		
    			menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_edit);
    		}
    		
    		menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_call);
    		
    		// Chat (5) and check rate (6) are added only when the DeviceInfo checks allow them.
    		if (DeviceInfo.isAlwaysSupported())
    			menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_send_msg);

    		if (DeviceInfo.isAlwaysEnabled())
    			menu.add(Menu.NONE, 6, Menu.NONE, R.string.menu_checkrate);
    	}
    	@Override
    	public boolean onContactMenuItemSelected(ContactRow row, int position, MenuItem menuItem) {
    		PhoneContactRow phoneContact=(PhoneContactRow) row;
    		Contact contact=phoneContact.getContact();
    		switch (menuItem.getItemId())         { 	    
    		case 1: {
    			openContactInfo(contact);
    			return true;
    		}    	
    		case 2: {
    			// Prefills the insert screen with the URI string of the contact's current phone.
    			insertContact(contact.getCurrentPhone().getUri().getUriString());
    			return true;
    		}
    		case 3: {
    			editContact(contact);
    			return true;
    		}
    		case 4: {
    			callContact(contact);
    			return true;
    		}
    		case 5: {
    			chatContact(contact);
    			return true;
    		}
    		case 6: {
    			returnNumber(contact.getCurrentPhone().getUri().getUriString());
    			return true;
    		}
    		}
    		
    		// Ids outside 1 to 6 fall through to the activity's own menu handling.
    		return DialerActivity.super.onMenuItemSelected(position, menuItem);
    	}

    	public int getDefaultIcon() {
    		return R.drawable.ic_contact_round;
    	}
    	
    	@Override
    	public Bitmap getContactPhoto(Contact contact) {
    		return VippieApplication.getContactsProvider().loadContactPhoto(contact, bitmapCallback);    		
    	}

    	
    	@Override
    	public int getContactPosition(Contact contact) {
    		return getDefaultIcon();
    	}

    	@Override
    	public boolean isContactSelectable(Contact contact) {
    		// Call-log contacts with entry types 0, 1 or 2 cannot be selected; other types, and
    		// contacts with any other tag, can.
    		if (contact.getTag() instanceof CallsLogEntry) {
    			CallsLogEntry recent=(CallsLogEntry) contact.getTag();
    			switch (recent.getType()) {
    			case 0:
    			case 1:
    			case 2:
    				return false;
    			}
    		}
    		return true;
    	}

    	@Override
    	public void onContactSelected(ContactRow row) {
    		PhoneContactRow phoneContact=(PhoneContactRow) row;
    		Contact contact=phoneContact.getContact();    		
			// Selecting a row calls that contact directly.
			callContact(contact);
    	}
    	    	
    }
    
    private void insertContact(String phoneNumber) {
		Intent insertContact = new Intent(Intent.ACTION_INSERT);
		// Opens the system insert-contact screen with the phone prefilled; nothing is saved unless
		// the user confirms there.
		insertContact.setType("vnd.android.cursor.dir/contact");
		insertContact.putExtra(Insert.PHONE, phoneNumber);
		startActivity(insertContact);
    	
    }
    
    private void editContact(Contact contact) {
        Intent editIntent = new Intent(this, ContactInfoActivity.class);
        editIntent.setAction(Intent.ACTION_EDIT);
        // The same extra as openContactInfo; only the ACTION_EDIT action sets the two intents
        // apart.
        editIntent.putExtra("EXTRA_CONTACT_ID", contact.getId());
        startActivity(editIntent);
    }

    private void openContactInfo(Contact contact)
    {
        Intent contactInfoIntent = new Intent(this, ContactInfoActivity.class);
        contactInfoIntent.putExtra("EXTRA_CONTACT_ID", contact.getId());
        startActivity(contactInfoIntent);
    }
    
    private void openRecharge(){
    	startActivity(new Intent(getApplicationContext(),RechargeActivity.class));
    }
	
}
