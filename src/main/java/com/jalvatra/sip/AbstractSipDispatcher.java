package com.jalvatra.sip;

/**
 * Base class for dispatchers that interact with stack code via SipManager.
 * 
 */
public abstract class AbstractSipDispatcher implements CodecProvider {
	
	/**
	 * Stays null until setManager() and again after clearManager().
	 */
	private ISipManager manager;

    /**
     * Stores a SipManager reference.
     * 
     * @param sipManager a SipManager object
     */
	protected void setManager(ISipManager sipManager) {
		manager = sipManager;
	}
	
	protected void clearManager() {
		manager = null;
	}
	
	/**
	 * Sets all codecs from this dispatcher, {@link AbstractSipDispatcher#dispatch(CodecEntry)}
	 * will be called one by one for every {@link CodecEntry}.
	 */
    @Override
	public void dispatchAll() {
		// Calls dispatch() once per entry, in the order getCodecs() iterates.
		for (CodecEntry codecEntry : getCodecs()) {
			dispatch(codecEntry);
		}
	}

    /**
     * Dispatches a codec entry to stack.
     * 
     * @param codecEntry a {@link CodecEntry} object
     */
    public abstract void dispatch(CodecEntry codecEntry);

	
	

}
