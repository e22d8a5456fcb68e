/*
 * Popup form of ContactsActivity with a title, a back button and a built-in dialpad offered only
 * in the two phone-number pick modes. The dialpad call button either places a call (add mode) or
 * returns the typed number as a resolved SipUri in the "uri" result extra (transfer mode), then
 * the popup finishes. Choosing a contact opens ContactInfoActivity with the current mode and a
 * panel value, and this popup finishes so only the info screen remains.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.dialer.widget.DialpadContacts;
import unique.packagename.features.rate.CheckRate;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.util.ShareActionHelper;
import unique.packagename.util.StringUtils;

public class ContactsActivityPopup extends ContactsActivity {
	
	public final void nop(@SuppressWarnings("unused") View v ) {	
	}
		
	private boolean dialpadVisible = false;
	private DialpadContacts dialpad;
	private ImageView dialpadButton;
	private ImageView backButton;
	private TextView  titleLabel;
	private Handler handler = new Handler();
	
	public static void putTitleExtra( String title, Intent intent )
	{
		intent.putExtra("title", title);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before any content view is set, so this runs ahead of
		// the superclass setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		super.setupViews();
		
		titleLabel = (TextView) findViewById(R.id.title_label);
		
		backButton = (ImageView) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		// The optional title comes from putTitleExtra; when it is absent or empty the layout's own
		// title text stays.
		final String title = getIntent().getStringExtra("title");
		if( !StringUtils.isEmpty( title ) )
		{
			titleLabel.setText(title);			
		}
		
		dialpad = (DialpadContacts) findViewById(R.id.popup_dialpad);
		dialpad.setContactsMode();
		dialpad.setListener( createDialpadListener() );
		
		dialpadButton = (ImageView) findViewById(R.id.dialpad_btn);
		updateDialpadButton();
		
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press, not auto-repeats, triggers back handling, and returning true
		// reports every key as handled, so no key reaches the default handling.
		if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
		{
			onBackPressed();
		}
		
		return true;
	}

	private void updateDialpadButton() {

		// Add and transfer modes show the dialpad button, both wired to toggle the dialpad; every
		// other mode hides it.
		switch( mode )
		{
		case PICK_PHONE_NUMBER_FOR_ADD:
			dialpadButton.setVisibility(View.VISIBLE);
			dialpadButton.setOnClickListener( new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					toggleDialpad();
				}
			});
			break;
			
		case PICK_PHONE_NUMBER_FOR_TRANSFER:
			dialpadButton.setVisibility(View.VISIBLE);
			dialpadButton.setOnClickListener( new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					toggleDialpad();
				}
			});
			break;
		default:
			dialpadButton.setVisibility(View.GONE);
			break;
		}
		
	}
	
	private Dialpad.DialpadListener createDialpadListener() {
		
		// Only the call button has an effect in this popup; every other dialpad callback is an
		// empty stub.
		return new Dialpad.DialpadListener() {
			
			@Override
			public void onVoicemailRequested() {}
			
			@Override
			public void onSearchResult(boolean arg0) {}
			
			@Override
			public void onRateReceived(CheckRate.RateInfo arg0) {}
			
			@Override
			public void onNumberChanged( @SuppressWarnings("unused") String number, @SuppressWarnings("unused") int ignored ) {
			}
			
			@Override
			public void onHideRequested() {}

			@Override
			public void onButtonClicked(int btnId) {

				if( btnId == R.id.dialpad_btn_dialer_call )
				{				
					onDialCallPressed();
				}
			}
		};
		
	}
	
	private void onDialCallPressed() {
		
		// Add mode dials the typed number, transfer mode hands it back to the caller and other
		// modes do nothing; in every case the popup closes afterwards.
		switch( mode )
		{
		case PICK_PHONE_NUMBER_FOR_ADD:
			dialCurrentNumber();
			break;
		case PICK_PHONE_NUMBER_FOR_TRANSFER:
			returnNumber( dialpad.getNumber() );
			break;
		default:
			break;
		}
				
		finish();
	}

	private void toggleDialpad()
	{
		dialpadVisible = !dialpadVisible;
		
		setDialpadVisible( dialpadVisible );
	}
	
	private void setDialpadVisible( boolean visible )
	{
		if( visible )
		{
			showDialpad();
		}
		else
		{
			hideDialpad();			
		}
	}
	
	public void showDialpad() 
	{
		// The dialpad appears 200 ms after the keyboard is asked to hide rather than at once,
		// letting the keyboard close before the pad takes its place.
		hideKeyboard();
		
		handler.postDelayed( new Runnable() {
			
			@Override
			public void run() {
				revealDialpad();
			}
		}, 200);	
	}

	public void revealDialpad() 
	{
		dialpad.setVisibility( View.VISIBLE );
		
		// Vibration and key tones follow the user's settings each time the pad is shown;
		// hideDialpad switches both off so a hidden pad gives no feedback.
		Settings settings = VippieApplication.getSettings();
		dialpad.setVibration(settings.isVibrationEnabled());
		dialpad.setSounds(settings.isKeyTonesEnabled());
	}
	
	public void hideDialpad() 
	{
		dialpad.setVibration(false);
		dialpad.setSounds(false);
		dialpad.setVisibility( View.GONE );
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.contacts_popup;
	}

	@Override
	protected void showContactInfoForResult(Contact contact) {
		
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());		
		mode.putInIntent(intent);
		addContactInfoFlags( intent );
		ShareActionHelper.copyShareIntent(getIntent(), intent);
		startActivityForResult(intent, 0);
		finish();
	}
	
	@Override
	protected void showContactInfo(Contact contact) {
		
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());		
		mode.putInIntent(intent);
		addContactInfoFlags( intent );
		
		// MIN_VALUE marks an absent request code. Any stored request_code makes the info activity
		// forward its result to whoever started this popup, which is needed because this popup
		// finishes right away.
		if( getIntent().getIntExtra("request_code", Integer.MIN_VALUE) > Integer.MIN_VALUE )
		{
			intent.addFlags( Intent.FLAG_ACTIVITY_FORWARD_RESULT );
		}
		
		startActivity(intent);
		finish();
	}
	
	/**
	 * The panel value depends on mode: 16 for transfer and 48 for every other mode, stored through
	 * ContactInfoActivity.putPanels.
	 */
	private void addContactInfoFlags( Intent intent ) {
		switch( mode )
		{
		case PICK_PHONE_NUMBER_FOR_TRANSFER:
			ContactInfoActivity.putPanels(intent, 16 );
			break;
		default:
			ContactInfoActivity.putPanels(intent, 48);
			break;
		}
	}
	
	private void dialCurrentNumber() {
		
		// Nothing is dialled when there is no dialpad or its number is empty.
		if (dialpad != null) {
			String dialNumber = dialpad.getNumber();
			
			if (!StringUtils.isEmpty(dialNumber)) {
				placeCall(dialNumber);
			}
		}
	}
	
	protected final void placeCall(String number) {
		// The normalised number prefixed with "int" and the raw typed number both go into the
		// SipUri; returnNumber builds the same URI.
		String preparedNumber = SipContactsSynchronizationManager.prepareNumber(number);
		
		VippieApplication.makeGsmCall(this,
				SipUri.create("int" + preparedNumber, "", number, ""));
	}
	
	private void returnNumber(String number) {
		
		String preparedNumber = SipContactsSynchronizationManager.prepareNumber(number);
		
		// The URI is passed through resolveUri before being returned under "uri", the key
		// ContactInputPanel.applyPickedNumber reads.
		SipUri uri = VippieApplication.resolveUri( SipUri.create("int" + preparedNumber, "", number, "") );

		LogFacade.verbose(String.format( "Returning uri: %s", uri ) );				
		Intent intent = new Intent();				
		intent.putExtra( "uri", uri );				
		setResult(Activity.RESULT_OK, intent );		
		finish();		
	}

}
