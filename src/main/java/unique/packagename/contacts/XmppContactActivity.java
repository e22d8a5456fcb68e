/*
 * Shows an XMPP contact and, depending on the request code in the intent, lets the user edit or
 * create one and returns it as a result. Code 101 edits name and JID, 102 edits the name with the
 * JID locked, and 103, also the default, shows only the name with the edit table hidden. The left
 * bottom-bar button sets RESULT_OK, adding a new contact under "contact" in modes 101 and 102, and
 * the right one just finishes. The mode is read in onCreate but applied only once the bottom bar
 * reports ready, because it sets the bar's button texts.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.service.xmpp.XmppContact;
import unique.packagename.service.xmpp.XmppUri;
import unique.packagename.widget.BottomBar;
import unique.packagename.widget.Button;

public class XmppContactActivity extends BaseActivity implements BottomBar.EventHandler {

	private TextView		nameView;
	private TableLayout editTable;
	private EditText jidEdit;
	private EditText nameEdit;
	private BottomBar  bottomBar;
	private Button     leftButton;
	private Button     rightButton;
	
	/**
	 * Holds 101, 102 or 103 as passed through putRequestCode; any other value leaves the edit
	 * table and button texts as the layouts define them.
	 */
	private int requestMode = 103;
	
	public static void putRequestCode( Intent intent, int requestCode )
	{
		intent.putExtra( "request_code", requestCode );
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
	
		super.onCreate( savedInstanceState );		
		
		setContentView( R.layout.xmpp_contact_info );
		
		nameView 			= (TextView) findViewById( R.id.contact_info_name );
		editTable        	= (TableLayout) findViewById( R.id.contact_info_edit );
		jidEdit          	= (EditText) findViewById( R.id.jid_edt );
		nameEdit         	= (EditText) findViewById( R.id.name_edt );
		bottomBar        	= (BottomBar) findViewById( R.id.contact_info_bottom_bar );
		
		// requestMode is read from the intent before the bar handler is registered, so onBarReady
		// applies the requested mode.
		loadContact();
		bottomBar.setEventHandler( this );
		
	}	
	
	private void loadContact() 
	{
		requestMode = getIntent().getIntExtra("request_code", 103 );
		
		XmppContact contact = getContactExtra();
		
		if( contact != null )
		{
			nameView.setText( contact.getName() );
		}
		
		LogFacade.verbose( String.format("Activity start in mode: %d", requestMode ) );
	}

	@Override
	public void onButtonPressed(Button button) 
	{
		final int buttonId = button.getId(); 
		
		if( buttonId == R.id.btn_left )
		{
			saveAndFinish();			
		}
		else if( buttonId == R.id.btn_right )
		{
			cancel();
		}
	}

	private void saveAndFinish() {

		Intent intent = new Intent();
		
		putContactResult( intent );
		
		setResult( Activity.RESULT_OK, intent );
		
		finish();		
	}

	private void putContactResult(Intent intent) {
		
		switch( requestMode )
		{
		// Both edit modes build a fresh XmppContact from the current field texts; mode 103 returns
		// RESULT_OK without any contact extra.
		case 101:
		case 102:
			
			XmppUri uri    = XmppUri.fromString( jidEdit.getText().toString() );
			String  name   = nameEdit.getText().toString();
			XmppContact newContact = new XmppContact( uri, name );
			
			intent.putExtra( "contact", newContact );
			
			break;
		default:
			break;
		}
		
	}

	private void cancel() {

		finish();
		
	}

	private static final int[] buttonIds = { R.id.btn_left, R.id.btn_right };

	@Override
	public int[] getButtonIds() {
		return buttonIds;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.bottom_bar_left_right;
	}

	@Override
	public void onBarReady( BottomBar bottomBar ) 
	{
		// Lookups go through the bottomBar field set in onCreate, not the parameter, and applyMode
		// needs these buttons, which is why it waits for this callback.
		leftButton   = (Button) this.bottomBar.findViewById( R.id.btn_left );
		rightButton  = (Button) this.bottomBar.findViewById( R.id.btn_right );
		
		applyMode( requestMode );
		
	}
	
	private void applyMode( int mode ) 
	{
		LogFacade.verbose( String.format( "Setting views for: %d", requestMode) );
		
		switch( mode )
		{
		case 101:
			setEditMode( true );
			jidEdit.setEnabled( true );
			break;
		case 102:
			setEditMode( true );
			jidEdit.setEnabled( false );
			break;
		case 103:
			setEditMode( false );
			break;
		}
	}

	private XmppContact getContactExtra() {
		return (XmppContact) getIntent().getParcelableExtra( "contact" );
	}

	private String getJidExtra() {
		return getIntent().getStringExtra( "jid" );
	}
	
	private void setEditMode( boolean editMode ) 
	{	
		if( editMode )
		{
			// Fields are prefilled from the contact extra when present; otherwise only the JID is
			// filled, from the "jid" extra, and the name field is left as is.
			XmppContact contact = getContactExtra();
			if( contact != null )
			{
				nameEdit.setText( contact.getName() );
				jidEdit.setText( contact.getUri().getUriString() );
			}
			else
			{
				String jid = getJidExtra();
				jidEdit.setText( jid  );
			}
			
			editTable.setVisibility( View.VISIBLE );		
		}
		else
		{
			editTable.setVisibility( View.GONE );			
		}

		// Both branches set the same OK and Cancel texts, so view-only mode also offers an OK that
		// returns RESULT_OK.
		leftButton.setText( R.string.button_ok );
		rightButton.setText( R.string.button_cancel );
		
	}
	
}
