/*
 * Callback with no arguments, forwarded by ContactsWrapper when the contacts repository reports a
 * change.
 */
package unique.packagename.sdkwrapper.contacts;

public interface IOnContactsChangeListener {

	public abstract void onContacsChanged();

}
