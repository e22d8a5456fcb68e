/*
 * Compound view that inflates the contacts list layout and wraps a HeaderListView backed by a
 * ContactsAdapter for phone and XMPP rows. Callers push rows, filter text and modes through
 * setters that delegate to the adapter. setFilter also updates an invite/add button shown only
 * when nothing matches. Tapping a row hands it to that row's actions object, and tapping the
 * invite button opens either the tell-a-friend screen or the system show-or-create contact screen.
 * Detaching from the window drops the listeners and releases the adapter.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.applidium.headerlistview.HeaderListView;
import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.tellfriend.TellFriendActivity;

public class ContactsList extends LinearLayout {
	
	private TextView messageView;
	private TextView inviteView;
	private HeaderListView listView;
	private ContactsAdapter adapter;
	private Context context;
	
	public ContactsList(Context context) {
		super(context);
		init(context);
	}

	public ContactsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {

		LogFacade.verbose("ContactsView.init()");

		this.context = context;
		LayoutInflater.from(context).inflate(
				R.layout.contacts_list, this);

		messageView = (TextView) findViewById(R.id.contacts_message);

		inviteView = (TextView) findViewById(R.id.contacts_invite);

		listView = (HeaderListView) findViewById(R.id.contacts_list_contacts);
		
		inviteView.setOnClickListener( new OnClickListener() {			
			@Override
			public void onClick(View v) {
				inviteOrCreate( adapter.getFilterPattern() );
			}
		});
		

		adapter = new ContactsAdapter(VippieApplication.getAppContext());

		adapter.registerType(PhoneContactRow.class);
		adapter.registerType(XmppContactRow.class);

		listView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				// Any exception while handling the click, including a row that is not a
				// ContactRow, is logged instead of propagated, so one bad row cannot crash the
				// list.
				try {
					ContactRow contact = (ContactRow) adapter.getItem(position);
					contact.getActions().onContactSelected(contact);
				} catch (Exception ex) {
					LogFacade.error("Error handling click event on contactlist item", ex);
				}
			}
		});

		listView.setAdapter(adapter);

	}
	
	/**
	 * Shows the contact with the given number or creates a new one.
	 * @param name Number to be used.
	 */
	public void showOrCreateContact( String name )
	{
		// The text goes into a tel: URI as-is, and FORCE_CREATE asks the contacts app to create a
		// contact without first asking the user when none matches. If no activity can take the
		// intent, startActivity throws and a short toast is shown instead.
		Intent intent = new Intent( "com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:"+ name ) );			
		intent.putExtra( "com.android.contacts.action.FORCE_CREATE", true );
		
		try 
		{
			getContext().startActivity( intent );			
		} 
		catch (Exception e) 
		{		
			Toast.makeText( getContext(), getContext().getString( R.string.no_activity ), Toast.LENGTH_SHORT).show();			
		}			
	}
	
	public void inviteOrCreate( String name )
	{		
		// An active adapter filter with zero rows leads to the tell-a-friend screen; any other
		// state, including an empty list with no filter, goes to show-or-create with the given
		// text.
		if( adapter.isFilterActive() && adapter.getCount() == 0 )
		{
			startTellFriend();
		}
		else
		{
			showOrCreateContact(name);			
		}
	}

	private void startTellFriend() 
	{		
		Intent intent = new Intent( context, TellFriendActivity.class );				
		context.startActivity( intent );
	}

	public void setContacts(ContactRow[] contactRows) {
		if (adapter != null) {
			adapter.setContacts(contactRows);
		}
	}
	
	/**
	 * Passes the listener to the adapter's forEachContact once, at call time; this view stores
	 * nothing for rows added later.
	 */
	public void setItemFilter( ContactSelectListener filterListener ) 
	{
		if (adapter != null) {
			adapter.forEachContact(filterListener);
		}
	}

	public void setOnScrollListener( AbsListView.OnScrollListener listener ) {
		listView.getListView().setOnScrollListener(listener);
	}
	
	public void setFilter( String filter ) 
	{
		if (adapter != null) 
		{
			adapter.setFilterPattern(filter);
			
			// Example: if setFilter("zz") leaves zero rows, the invite button appears, and its
			// text depends on whether the adapter reports its filter as active.
			if( adapter.getCount() == 0 )
			{
				inviteView.setVisibility(View.VISIBLE);
			}
			else
			{
				inviteView.setVisibility(View.GONE);
			}
			
			setAddContactBtnText( adapter.isFilterActive());		
		}
	}

	protected void setAddContactBtnText( boolean vippieFilterEnabled ) 
	{
		if( vippieFilterEnabled )
		{
			// The invite text is a format string filled in with the app name.
			inviteView.setText( String.format( context.getString( R.string.contact_invite_to_vippie ), context.getString( R.string.app_name ) ) );			
		}
		else
		{
			inviteView.setText( R.string.menu_add_contact );			
		}
	}
	
	public void setMessage(String message) 
	{
		// A null message hides the view; any other text, even an empty string, shows it.
		if (message == null) 
		{
			messageView.setVisibility( View.GONE );			
		}
		else
		{
			messageView.setVisibility( View.VISIBLE );			
		}

		messageView.setText(message);
	}
	
	public void setMessage(int resId) 
	{
		if ( resId == 0 ) 
		{
			messageView.setVisibility( View.GONE );			
		} 
		else 
		{
			messageView.setVisibility( View.VISIBLE );			
		}
		
		messageView.setText(resId);		
	}

	public ListAdapter getListAdapter() 
	{
		return adapter;		
	}

	public ListView getList() 
	{
		return listView.getListView();		
	}

	public void notifyDataChanged() 
	{
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}		

	public void setNumberTypesFilter(int typesMixValue) 
	{
		adapter.setLayoutMode( typesMixValue );		
	}
	
	public static interface ContactSelectListener 
	{
		boolean onContactClick( ContactRow contact );		
	}

	public void setVippieFilter(boolean showOnlyVippies) 
	{
		if (adapter != null) 
		{
			adapter.setFilterMode(showOnlyVippies);
		}
	}
	
	/**
	 * Clears listeners and releases the adapter, and nothing re-initialises on reattach.
	 * Afterwards the null-checked setters become no-ops, but setNumberTypesFilter and
	 * reloadContacts use the adapter directly, so they must not be called after detach.
	 */
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		inviteView.setOnClickListener( null );		
		listView.getListView().setOnItemClickListener( null );
		listView.getListView().setOnScrollListener( null );		
		listView = null;		
		adapter.release();
		adapter = null;
	}

	public void reloadContacts() 
	{
		adapter.enableActionMode();
	}
	
}
