package unique.packagename.sdkwrapper.contacts;

/**
 * A HashMap key in ContactsWrapper, so equals/hashCode decide removal.
 */
public interface IOnSyncContactsListener {

	public abstract void onSynchronizedContactsChanged(String phoneNumber);

	/**
	 * launched when Sip contacts Sync is initiated
	 */
	public abstract void onSipContactsSyncInited();
}
