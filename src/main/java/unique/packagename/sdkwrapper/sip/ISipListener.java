package unique.packagename.sdkwrapper.sip;

/**
 * SipWrapper calls this with the SIP manager's code, extended state and reason passed through
 * unchanged.
 */
public interface ISipListener {
	/**
	 * Listen to the event when the status of the registration is changed
	 * 
	 * @param regState
	 *            registration state
	 * @param regStateEx
	 *            extended registration state
	 * @param regStateInfo
	 *            The status text
	 */
	public abstract void onRegistrationResult(int regState, int regStateEx, String regStateInfo);
	
}
