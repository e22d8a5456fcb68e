package unique.packagename.sip;

/**
 * 
 * Listener interface for getting notifications about Sip Contact Synchronizer.
 * 
 * 
 */
public interface SipContactsSyncListener {
	/**
	 * Called with the synchronized contacts as one string.
	 */
	public void onSynchronizedContactsChanged(final String contacts);

	public void onSipContactsSyncInited();
}
