/*
 * Popup form of ContactInfoActivity with its own layout and title colour, plus close and back
 * buttons. In share mode the back button is hidden and close jumps to DialerTabsActivity.
 * Otherwise close just finishes, and back reopens the contacts popup with the current mode.
 */
package unique.packagename.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import unique.packagename.DialerTabsActivity;
import unique.packagename.R;

public class ContactInfoActivityPopup extends ContactInfoActivity 
{
	private ImageView closeButton;
	private ImageView backButton;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTitleBackgroundColor(getResources().getColor(R.color.contact_info_popup_top_bar_bg));

		closeButton = (ImageView) findViewById(R.id.close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( isShareMode() )
				{
					openContactEditor();
				}
				else
				{
					finish();			
				}
			}
		});

		backButton = (ImageView) findViewById(R.id.back_btn);
		if( isShareMode() )
		{
			backButton.setVisibility(View.GONE);			
		}
		else
		{
			backButton.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					onBackPressed();
					// Reopens the contacts list popup with request code 0 and the same mode, then
					// finishes so this screen does not remain on the stack.
					Intent intent = new Intent( getActivityContext(), ContactsActivityPopup.class);
					ContactsActivity.putRequestCode(intent, 0);		
					mode.putInIntent(intent);
					startActivityForResult(intent, 0);
					finish();			
				}
	 		});
		}
 	}

	public void openContactEditor() 
	{
		Intent intent = new Intent( this, DialerTabsActivity.class );
		// CLEAR_TOP closes any activities above an already running DialerTabsActivity instead of
		// stacking a new copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
 	}

 	@Override
	protected int getLayoutId() 
 	{
		return R.layout.contact_info_popup;
	}	
}
