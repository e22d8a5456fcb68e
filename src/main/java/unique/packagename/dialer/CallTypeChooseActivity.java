/*
 * Two-entry chooser, VoIP or call-thru, opened by callNumber when call-thru is supported. It reads
 * the number from EXTRA_NUMBER, strips "sip:", and shows a title with either a fixed label or the
 * contact's display name. The screen finishes whenever it stops, so it never stays in the back
 * stack.
 */
package unique.packagename.dialer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.TrackedListActivity;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class CallTypeChooseActivity extends TrackedListActivity
{
    private String number;
    
    private TextView titleView;
    
    /*************************************************************************
     * Activity lifecycle
     *************************************************************************/

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        number = getIntent().getStringExtra("EXTRA_NUMBER");
        // With no number there is nothing to offer, so the screen closes before any layout is set.
        if (number == null)
        {
            finish();
            return;
        }
        // replace removes every occurrence of "sip:", not just a leading one.
        number = number.replace("sip:", "");
        
        setContentView(R.layout.native_callmode_dialog);
        titleView = (TextView)findViewById(R.id.dialog_title);
        
        final Contact contact = VippieApplication.getContactsManager().getContactByNumber(number, false);
        
        // The two listed numbers get fixed titles; the contact lookup result is used only for
        // other numbers.
        if(number.equals("181"))
        	titleView.setText("CSR");
        else if(number.equals("123"))
        	titleView.setText("Top up");
        else
        	titleView.setText(VippieApplication.getDisplayName(contact, number));
        setListAdapter(createAdapter());
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        finish();
    }
    
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        // Positions follow the item order in createAdapter: 0 is VoIP, 1 is call-thru.
        switch (position)
        {
            case 0:
                callVoip();
                break;
            case 1:
                callThru();
                break;
            default:
                break;
        }
    }
    
    private void callVoip()
    {
        final SipUri sipUri = SipUri.parseSipUri(number);
        VippieApplication.setVoipChosen(true);
        VippieApplication.handleNumber(this, sipUri, 1);
        sipUri.recycle();
    }
    
    private void callThru()
    {
        number = number.replace("sip:", "");
        final String callthru = SettingsManagerImpl.getInstance().getCallthruNumber(); 
        LogFacade.debug("Callthrunumber: " + callthru);
        if (callthru != null && !callthru.equals(""))
        {
            VippieApplication.rememberCallthruNumber(callthru);
            // Dials the access number, then the destination, joined by a comma; for example,
            // callthru "100" and number "200" give "100,200".
            VippieApplication.dialNative(String.format("%s,%s", callthru, number));
        }
        else
        {
            // With no call-thru number configured, the user only sees a toast and no call is
            // placed.
            final Context context = getApplicationContext();
            Toast.makeText(context, context.getString(R.string.error_configure_call_thru), Toast.LENGTH_LONG).show();
        }
    }

    private ListAdapter createAdapter()
    {
        final String[] items = new String[] {getString(R.string.call_voip), getString(R.string.call_thru)};
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
    }
}
