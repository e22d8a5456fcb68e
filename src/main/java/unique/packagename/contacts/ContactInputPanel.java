/*
 * Wires a number field and a pick button found in an activity. The button starts ContactsActivity
 * in phone-number pick mode with request code 10001. The hosting activity must forward
 * onActivityResult to handleActivityResult, which writes the returned "uri" extra into the field.
 * The field formats text as a phone number while typing, and an optional type mask is sent to the
 * picker.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.content.Intent;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.jalvatra.util.LogFacade;
import com.jalvatra.util.Uri;

import unique.packagename.R;

public class ContactInputPanel implements View.OnClickListener {

	private Activity activity;
	private View panel;
	private ImageButton pickButton;
	private EditText numberInput;
	/**
	 * Type mask sent to the picker; the default Integer.MAX_VALUE has every low bit set, and 0
	 * means the extra is not sent at all.
	 */
	private int numberTypesFilter = Integer.MAX_VALUE; 

	public ContactInputPanel(Activity parentActivity) 
	{
		this( parentActivity, R.id.contact_input_panel );
	}
	
	public ContactInputPanel(Activity parentActivity, int panelId ) 
	{
		activity = parentActivity;
		panel = activity.findViewById(panelId);
		
		if (panel == null) 
		{
			// Fails at construction when the layout lacks the panel, which setVisible depends on;
			// the input and button are looked up on the whole activity, not inside the panel.
			throw new IllegalArgumentException("Panel view with specified id not defined!");
		}
				
		numberInput = (EditText) activity.findViewById(R.id.edt_recipient_number);
		numberInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		pickButton = (ImageButton) activity.findViewById(R.id.btn_pick_contact);
		pickButton.setOnClickListener(this);
	}
	
	public void setNumberHint(int stringResId)
	{
		numberInput.setHint(stringResId);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch( requestCode )
		{
		// Must match the code used in openContactPicker; any other code, or a cancelled pick,
		// returns false so the caller can handle it.
		case 10001:
			if ( resultCode == Activity.RESULT_OK ) 
			{
				applyPickedNumber( data );
				return true;
			}
			break;
		}
		
		return false;
	}

	public EditText getNumberInput() 
	{
		return numberInput;
	}
	
	public void setVisible( boolean visible )
	{
		panel.setVisibility( visible ? View.VISIBLE : View.GONE );
	}
	
	private void applyPickedNumber( Intent data ) 
	{
		Uri uri = (Uri) data.getParcelableExtra("uri");
		if (uri != null) {
			numberInput.setText( uri.getUriString() );
		} else {
			LogFacade.warning("No uri in activity result!");
		}
	}

	public void onClick(View view) 
	{ 
		if( view == pickButton )
		{
			openContactPicker();
		}
	}
	
	private void openContactPicker() 
	{
		Intent intent = new Intent( activity, ContactsActivity.class );
		ContactsActivity.setMode( ContactsActivity.ContactsMode.PICK_PHONE_NUMBER, intent);
		
		if( numberTypesFilter != 0 )
		{			
			intent.putExtra( "contact_number_types_filter", numberTypesFilter );
		}
		
		activity.startActivityForResult( intent, 10001 );
	}

	public void setNumberTypesFilter( int typesMixValue )
	{
		numberTypesFilter = typesMixValue;
	}
	
	
	
}
