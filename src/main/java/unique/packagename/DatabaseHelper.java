/*
 * Owns the app's SQLite file "data" at schema version 13 as one static connection, opened by open
 * and released by closeDatabase. Fresh installs get all seven tables from createTables; onUpgrade
 * either runs stepwise changes in one transaction or, for versions below 10 or a failed step,
 * drops and recreates every table, losing their rows. getDatabase returns null until open has
 * succeeded.
 */
package unique.packagename;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvatra.util.LogFacade;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Column names of xmpp_contacts, in the order its CREATE statements declare them.
     */
    public static final String[] XMPP_CONTACT_COLUMNS = new String[]{"id", "jid", "name", "last_presence_status"};

	private static SQLiteDatabase database;
	
	private DatabaseHelper(Context context) {
		// Raising this version sends existing databases through onUpgrade with their stored
		// version as oldVersion.
		super(context, "data", null, 13);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogFacade.info(String.format("VippieDatabase - onUpgrade: %d -> %d", oldVersion, newVersion));
		boolean recreate = false;
		if(oldVersion < 10){
			recreate = true;
		}else{
			// If any step throws, setTransactionSuccessful is skipped, so endTransaction rolls all
			// steps back before the tables are recreated.
			try{
				db.beginTransaction();
				applyUpgrades(db, oldVersion, newVersion);
				db.setTransactionSuccessful();
				LogFacade.info("VippieDatabase - onUpgrade successful!");
			}catch(Exception e){
				LogFacade.error("VippieDatabase - Error while upgrading database - recreate needed");
				recreate = true;
			}finally{
				if(db.inTransaction()){
					db.endTransaction();
				}
			}
		}
		if(recreate){
			recreateTables(db);
		}
	}
	
	/**
	 * dropTables must come first, because several CREATE TABLE statements lack IF NOT EXISTS and
	 * would fail on existing tables.
	 */
	private static void recreateTables(SQLiteDatabase database){
		LogFacade.debug("VippieDatabase - recreating database");
		dropTables(database);
		createTables(database);
	}
	
	private void applyUpgrades(SQLiteDatabase database, int oldVersion, int newVersion){
		LogFacade.debug("VippieDatabase - applying database upgrades");
		// A step runs when the old version is at or below its threshold and the new one is above
		// it; the third also needs an old version above 10, as the first already adds login.
		// For 11 -> 13, the second and third blocks run, in order.
		if(oldVersion <= 10 && newVersion > 10){
			LogFacade.verbose("Recreating messages table");
			// The old messages rows are lost here; e.g. 10 -> 13 runs this block and the second,
			// then skips the third.
			database.execSQL("DROP TABLE IF EXISTS messages");
			database.execSQL("CREATE TABLE messages (id integer primary key autoincrement, address text not null, body text, status text, date date text, folder text, att_type text, delivery_conf_id text, login text not null);");
		}
		if(oldVersion <= 11 && newVersion > 11){
			LogFacade.verbose("Creating xmpp messages table");
			database.execSQL("CREATE TABLE IF NOT EXISTS xmpp_messages (id integer primary key autoincrement, address text not null, body text, status text, date date text, folder text, att_type text);");
			LogFacade.verbose("Creating xmpp contacts table");
			database.execSQL("CREATE TABLE IF NOT EXISTS xmpp_contacts (id integer primary key autoincrement, jid text unique not null, name text, last_presence_status text);");
		}
		if(oldVersion > 10 && oldVersion <= 12 && newVersion > 12){
			LogFacade.verbose("Altering messages table");
			database.execSQL("ALTER TABLE messages ADD COLUMN login text not null default ''");
		}
		
	}
	
	/**
	 * Only the first successful call builds the connection; on failure the error is logged and the
	 * field stays null, so a later call retries.
	 */
	public static void open(Context context){
		if(database == null){
			try{
				database = (new DatabaseHelper(context)).getWritableDatabase();
			}catch(Exception e){
				e.printStackTrace();
				LogFacade.error("Error getting writable database");
			}
		}
	}
	
	public static SQLiteDatabase getDatabase(){
		return database;
	}
	
	/**
	 * Does nothing until open has succeeded; otherwise empties every table by dropping and
	 * recreating it.
	 */
	public static void recreateDatabase() {
		if(database != null){
			recreateTables(database);
		}
	}
	
	/**
	 * Nulling the field lets a later open build a new connection.
	 */
	public static void closeDatabase(){
		if(database != null){
			database.close();
			database = null;
		}
	}

	private static void createTables(SQLiteDatabase database){
		database.execSQL("CREATE TABLE contacts (key text not null, sip_number text, sip_login text);");
		database.execSQL("CREATE TABLE calllog (id integer primary key autoincrement, number text not null, type integer, duration integer, display_name text not null, date text);");
		database.execSQL("CREATE TABLE messages (id integer primary key autoincrement, address text not null, body text, status text, date date text, folder text, att_type text, delivery_conf_id text, login text not null);");
		database.execSQL("CREATE TABLE IF NOT EXISTS xmpp_messages (id integer primary key autoincrement, address text not null, body text, status text, date date text, folder text, att_type text);");
		database.execSQL("CREATE TABLE IF NOT EXISTS xmpp_contacts (id integer primary key autoincrement, jid text unique not null, name text, last_presence_status text);");
		
		database.execSQL("CREATE TABLE vippie_numbers (id integer primary key autoincrement, phone_number text not null, vippie_number text not null, vippie_mark integer, vippie_id integer, vippie_os text);");
		database.execSQL("CREATE TABLE vippie_avatars (id integer primary key autoincrement, vippie_login text not null, avatar_last_change text not null, avatar_thumbnail_fialename text, avatar_filename text, downloaded text);");
	}
	
	private static void dropTables(SQLiteDatabase database){
		database.execSQL("DROP TABLE IF EXISTS contacts");
		database.execSQL("DROP TABLE IF EXISTS calllog");
		database.execSQL("DROP TABLE IF EXISTS messages");
		database.execSQL("DROP TABLE IF EXISTS xmpp_messages");
		database.execSQL("DROP TABLE IF EXISTS xmpp_contacts");
		
		database.execSQL("DROP TABLE IF EXISTS vippie_numbers");
		database.execSQL("DROP TABLE IF EXISTS vippie_avatars");
	}
	
}
