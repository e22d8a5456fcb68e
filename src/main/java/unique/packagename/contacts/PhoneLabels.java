/*
 * Turns a contact's phones into parallel arrays of callable URIs and display labels, and offers
 * static helpers that count or pick callable phones under the same rule. A phone qualifies only
 * when bit 0 of the type mask is set and its type is one of callableTypes, so buildLabels,
 * countMatching and findFirstUri agree on what counts. buildLabels must run before getUris or
 * getLabels return anything other than null.
 */
package unique.packagename.contacts;

import android.content.Context;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.LogFacade;
import com.jalvatra.util.Uri;

import java.util.ArrayList;

import unique.packagename.R;

public class PhoneLabels {

	private Uri[] uris;
	private String[] labels;
	
	private final static int callableTypes[] = { 
		Contact.Phone.TYPE_SIP_URI, 
		Contact.Phone.TYPE_HOME, 
		Contact.Phone.TYPE_MOBILE, 
		Contact.Phone.TYPE_WORK,
		Contact.Phone.TYPE_OTHER,
		Contact.Phone.TYPE_VIPPIE_ID 
	};
	
	private static final int[] xmppTypes = { Contact.Phone.TYPE_XMPP };
	
	public Uri[] getUris() {
		return uris;
	}

	public String[] getLabels() {
		return labels;
	}
	
	/**
	 * Example: mask 3 with a TYPE_HOME phone qualifies, while mask 2 rejects every phone, because
	 * only bit 0 is tested.
	 */
	private static boolean isCallableType(int numberTypesFilter, int type)
	{
		boolean sip = (numberTypesFilter & 1) != 0;
		return sip && containsValue(callableTypes, type);		
	}

	private static boolean containsValue(int[] array, int value) {
		for( int i : array )
		{
			if( i == value )
			{
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public void buildLabels(Context context, Contact contact, int numberTypesFilter) {
		
		ArrayList<String> labelsList = new ArrayList<String>(10);
		ArrayList<Uri> urisList = new ArrayList<Uri>(10);
		
		for (Contact.Phone phone : contact.getPhones()) 
		{
			if( isCallableType(numberTypesFilter, phone.getType()) ) 
			{
				String label = context.getResources().getString(getPhoneTypeLabelRes(phone.getType()));
				Uri u = phone.getUri();
				urisList.add(u);	
				// An entry whose label text is exactly "SIP:" is shown as a fixed free-call label
				// without its address; any other shows the label, a space and the URI. Both lists
				// grow together, so uris[i] always matches labels[i].
				if( label.equals("SIP:") )
				{
					labelsList.add("Call for free" );				
				}
				else
				{
					labelsList.add( label+" "+u.getUriString() );
				}
				LogFacade.debug("Dodany label: " + label );
			}
		}

		uris = new Uri[urisList.size()];
 		urisList.toArray(uris);
		labels = new String[labelsList.size()];
		labelsList.toArray(labels);
	}

	public static int getPhoneTypeLabelRes(int type) {
		
		switch( type )
		{
		case Contact.Phone.TYPE_SIP_URI:
			return R.string.phone_type_sip_uri;
			
		case Contact.Phone.TYPE_HOME:
			return R.string.phone_type_home;
			
		case Contact.Phone.TYPE_WORK:
			return R.string.phone_type_work;
			
		case Contact.Phone.TYPE_MOBILE:
			return R.string.phone_type_mobile;
			
		case Contact.Phone.TYPE_XMPP:
			return R.string.phone_type_xmpp;
			
		// TYPE_OTHER, TYPE_VIPPIE_ID and any unlisted type fall back to the "other" label.
		default:
			return R.string.phone_type_other;
		}
		
	}

	public static int countMatching(Contact contact, int numberTypesFilter) 
	{
		int total = 0;
		for (Contact.Phone phone : contact.getPhones()) 
		{
			if( isCallableType(numberTypesFilter, phone.getType()) )
			{
				total++;
			}
		}
		return total;
	}

	public static Uri findFirstUri(Contact contact, int numberTypesFilter) {
		
		for (Contact.Phone phone : contact.getPhones())
		{
			int type = phone.getType();
			
			if( isCallableType(numberTypesFilter, type) ) 
			{
				// Qualifying TYPE_SIP_URI phones are skipped here, so null can come back even when
				// countMatching is nonzero.
				if( type != Contact.Phone.TYPE_SIP_URI )
				{
					return phone.getUri();
				}
			}
		}
		
		return null;
	}
	
	
	
}
