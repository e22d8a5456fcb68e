/*
 * Connection listener that keeps the SQLite database and shared preferences handed to it by
 * XmppService, which registers it with the XMPP manager.
 */
package unique.packagename.service.xmpp.core;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import unique.packagename.service.xmpp.ConnectionListener;

public class XmppStorage implements ConnectionListener {
	private SQLiteDatabase database;
	private SharedPreferences preferences;
	
	public XmppStorage(SQLiteDatabase database,SharedPreferences preferences) {
		super();		
		
		this.database = database;
		this.preferences = preferences;
	}
}
