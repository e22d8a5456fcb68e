/*
 * Callback with no arguments, run when the calls log store reports a change.
 */
package unique.packagename.sdkwrapper.callslog;

public interface IOnCallLogChangedListener {

	public abstract void onCallLogChanged();

}
