/*
 * Provides contacts from the platform contacts provider, combined with a local "contacts" table
 * that maps contact keys to SIP login and number. Subclasses supply the provider URI, id/key
 * mapping and the first cache fill; this class then adds SIP URIs from the local table. A content
 * observer invalidates the cache and notifies listeners whenever provider data changes. Number
 * lookups try the local SIP table, then the subclass, then the cached number map, and fall back to
 * a new ContactDetails holding the number.
 */
package unique.packagename.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsProvider;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.DatabaseHelper;
import unique.packagename.VippieApplication;
import unique.packagename.util.BitmapCallbacks;
import unique.packagename.util.DeviceInfo;
import unique.packagename.util.StringUtils;

public abstract class ContactsRepository
  implements ContactsProvider
{
  /**
   * On any provider change, drops the cache so the next read reloads, then tells listeners.
   */
  private class ContactsObserver extends ContentObserver
  {
    public ContactsObserver(Handler handler)
    {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange)
    {
      super.onChange(selfChange);
      LogFacade.info("ContactsContentObserver.onChange()");
      ContactsRepository.this.invalidateCache();
      ContactsRepository.this.notifyContactsChanged();
    }
  }

  /**
   * Shared snapshot of loaded contacts; loaded marks whether the maps and array are current.
   */
  protected static class ContactsCache
  {
    public boolean loaded;
    public Contact[] contacts;
    public Map<Long, Contact> byId;
    public Map<String, Contact> byKey;
    public Map<String, String> keyByNumber;
  }

  /**
   * Column order matters: fillContact reads key, login and number by index 0, 1 and 2.
   */
  private static final String[] contactColumns = { "key", "sip_login", "sip_number" };

  private static ContactsRepository instance = null;
  /**
   * Copy-on-write set, so listeners may be added or removed while notifyContactsChanged iterates.
   */
  private CopyOnWriteArraySet<ContactsProvider.ContactsListener> listeners = new CopyOnWriteArraySet();
  private ContactsObserver observer;
  private SQLiteDatabase database;
  private ContactsCache cache = new ContactsCache();

  protected ContentResolver resolver;

  @Override
  public void addListener(ContactsProvider.ContactsListener listener)
  {
    this.listeners.add(listener);
  }

  @Override
  public void removeListener(ContactsProvider.ContactsListener listener)
  {
    this.listeners.remove(listener);
  }

  /**
   * SDK level 5 or above gets NewContactsRepository, older ones OldContactsRepository; the lock
   * makes creation happen once.
   */
  public static ContactsRepository getInstance()
  {
    synchronized (ContactsRepository.class) {
      if (instance == null) {
        if (DeviceInfo.getSdkVersion() >= 5)
          instance = new NewContactsRepository();
        else {
          instance = new OldContactsRepository();
        }
      }
    }
    return instance;
  }

  /**
   * Does work only while the singleton field is still null, which holds when the constructor calls
   * it; once getInstance stores the instance, later calls do nothing.
   */
  public void registerObserver()
  {
    if (instance == null) {
      this.resolver = VippieApplication.getAppContentResolver();
      this.observer = new ContactsObserver(null);
      this.resolver.registerContentObserver(getContentUri(), true, this.observer);
      this.database = DatabaseHelper.getDatabase();
      invalidateCache();
    }
  }

  protected ContactsRepository() {
    registerObserver();
  }

  protected abstract Uri getContentUri();

  public abstract long getMyContactId();

  protected abstract String keyForId(long id);

  protected abstract long lookupContactId(String key);

  protected abstract String findKeyBySip(String number);

  protected abstract void fillCache(ContactsCache newCache);

  protected abstract Contact fetchContact(long id, Contact result);

  @Override
  public abstract Bitmap loadContactPhoto(Contact contact, BitmapCallbacks.OnBitmapLoadedListener<Contact> callback);

  @Override
  public abstract Bitmap loadPhonePhoto(Contact.Phone phone, BitmapCallbacks.OnBitmapLoadedListener<Contact.Phone> callback);

  public Intent getViewIntent(Contact contact)
  {
    Uri uri = ContentUris.withAppendedId(getContentUri(), contact.getId());
    return new Intent("android.intent.action.VIEW", uri);
  }

  @Override
  public Intent createContactIntent(Contact contact)
  {
    Uri uri = ContentUris.withAppendedId(getContentUri(), contact.getId());
    return new Intent("android.intent.action.EDIT", uri);
  }

  @Override
  public Intent createAddContactIntent()
  {
    return new Intent("android.intent.action.INSERT", getContentUri());
  }

  @Override
  public Intent createPickContactIntent()
  {
    return new Intent("android.intent.action.PICK", getContentUri());
  }

  @Override
  public Contact getOwnContact()
  {
    return getContactById(getMyContactId(), true);
  }

  /**
   * Synchronized and guarded by loaded, so concurrent callers fill the cache once; fillCache must
   * set byId before loadAllContacts reads it.
   */
  public synchronized void loadCache()
  {
    if (!this.cache.loaded) {
      LogFacade.info("ContactsRepository: Caching contacts...");
      long start = System.currentTimeMillis();
      fillCache(this.cache);
      loadAllContacts(this.cache);
      this.cache.loaded = true;
      LogFacade.info("ContactsRepository: Caching contacts took: " + (System.currentTimeMillis() - start) + "ms");
    }
  }

  /**
   * Clears loaded and the id and key maps and leaves an empty array, so getAllContacts returns no
   * contacts only if reloading yields none.
   */
  public synchronized void invalidateCache()
  {
    this.cache.loaded = false;
    this.cache.byId = null;
    this.cache.byKey = null;
    this.cache.contacts = new Contact[0];
  }

  @Override
  public Contact[] getAllContacts() {
    loadCache();
    return this.cache.contacts;
  }

  /**
   * The cache is used only when asked and loaded; on a miss, a non-negative id with a known key is
   * fetched by the subclass and then given its SIP URI from the local table.
   */
  @Override
  public Contact getContactById(long id, boolean useCache) {
    Contact contact = null;
    Map<Long, Contact> byId = this.cache.byId;
    if ((useCache) && (this.cache.loaded) && (byId != null))
      contact = byId.get(Long.valueOf(id));
    if ((contact == null) && (id >= 0L)) {
      String key = keyForId(id);
      if (key != null)
        contact = loadContact(key, id, fetchContact(id, null));
    }
    return contact;
  }

  /**
   * Never returns null: an unknown number yields a new ContactDetails carrying that number, typed
   * 1 after the subclass lookup or 6 after the cached number map.
   */
  @Override
  public Contact getContactByNumber(String number, boolean useCache) {
    int phoneType = -1;
    String key = null;

    key = queryKeyBySip(number);
    if (key == null) {
      try {
        key = findKeyBySip(number);
        phoneType = 1;
        if (key == null) {
          key = lookupKeyByNumber(number);
          phoneType = 6;
        }
      } catch (Exception e) {
        LogFacade.error(e);
      }
    }
    ContactDetails contact;
    if (key != null) {
      // Assumes contacts from getContactById are ContactDetails instances.
      contact = (ContactDetails)getContactById(lookupContactId(key), useCache);
    } else {
      contact = null;
    }

    if (contact == null) {
      contact = new ContactDetails();

      if (!StringUtils.isEmpty(number)) {
    	  ContactDetails.addPhone(contact, number, phoneType);
      }
    }

    return contact;
  }

  private String lookupKeyByNumber(String number)
  {
    String result = null;
    if (this.cache.keyByNumber != null)
      result = this.cache.keyByNumber.get(number);
    return result;
  }

  private String queryKeyBySip(String sip) {
    // Matches the login, the number, or the number stored with a leading "+"; only the first
    // matching key is used.
    Cursor c = this.database.query(true, "contacts", new String[] { "key" }, "sip_login LIKE ? OR sip_number LIKE ? OR sip_number LIKE ?", new String[] { sip, sip, "+" + sip }, null, null, null, null);
    String key = null;
    if (c.moveToFirst()) {
      key = c.getString(0);
    }

    c.close();
    return key;
  }

  private Contact loadContact(String key, long id, Contact contact) {
    Cursor c = this.database.query(true, "contacts", contactColumns, "key LIKE ?", new String[] { key }, null, null, null, null);
    // With no matching row the contact is returned unchanged; a negative id is first resolved from
    // the key.
    if (c.moveToFirst()) {
      if (id < 0L) {
        id = lookupContactId(key);
      }
      contact = fillContact(c, key, id, contact);
    }
    c.close();
    return contact;
  }

  /**
   * Walks every local row; rows whose contact is not in byId get no SIP URI, and rows whose key
   * maps to no id are deleted.
   */
  private void loadAllContacts(ContactsCache caches) {
    Cursor c = this.database.query(true, "contacts", contactColumns, null, null, null, null, null, null);
    while (c.moveToNext()) {
      String key = c.getString(0);
      long id = resolveContactId(key, caches);
      Contact contact = caches.byId.get(Long.valueOf(id));
      fillContact(c, key, id, contact);
    }

    c.close();
  }

  /**
   * Prefers the id of the cached contact for the key and asks the subclass only when that gives
   * nothing.
   */
  private long resolveContactId(String key, ContactsCache caches) {
    long id = -1L;
    Contact contact;
    if (caches.byKey != null) {
      contact = caches.byKey.get(key);
      if (contact != null) {
        id = contact.getId();
      }
    }
    if (id < 0L)
      id = lookupContactId(key);
    return id;
  }

  /**
   * The SIP number wins over the login unless it is null or empty, e.g. login "alice", number ""
   * gives the URI parsed from "alice".
   */
  private Contact fillContact(Cursor c, String key, long id, Contact contact) {
    if (id >= 0L) {
      if (contact != null) {
        String sip = c.getString(1);
        String sipw = c.getString(2);

        if (isBlank(sipw)) {
          sipw = sip;
        }
        contact.setSipUri(SipUri.parseSipUri(sipw));
      }
    } else
      // the stored key no longer maps to a contact
      deleteContact(key);

    return contact;
  }

  private void deleteContact(String key) {
    this.database.delete("contacts", "key LIKE ?", new String[] { key });
  }

  /**
   * Null or zero length counts as blank; whitespace such as " " does not.
   */
  protected static boolean isBlank(String value)
  {
    boolean result = true;
    if (value != null) {
      result = value.length() == 0;
    }
    return result;
  }

  protected void notifyContactsChanged()
  {
    for (ContactsProvider.ContactsListener listener : this.listeners)
      listener.onContacsChanged();
  }
}
