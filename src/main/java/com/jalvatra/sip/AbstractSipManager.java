package com.jalvatra.sip;

import com.jalvatra.util.LogFacade;

import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;

/**
 * Base class for SIP code wrappers. Stores SIP registration data and dispatches registration event.
 *
 * @see ISipManager
 */
public abstract class AbstractSipManager implements ISipManager {

    private boolean registered;
    private boolean busy;
    
    private SipRegistration registration;
    /**
     * The copy-on-write set lets listeners add or remove themselves during a notification loop
     * without breaking it. A listener added twice is stored once.
     */
    private CopyOnWriteArraySet<SipManagerListener> listeners = new CopyOnWriteArraySet<SipManagerListener>();
	private int lastStatus;

    protected AbstractSipManager() {
    }


    @Override
    public void addListener(SipManagerListener listener) {
        // A null listener is ignored, never stored.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(SipManagerListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.jalvatra.sip.ISipManager#setMuted(boolean)
	 */
    @Override
	public void setMuted(boolean isMuted) {
	}


    @Override
    public void close() {
    }

    /* (non-Javadoc)
	 * @see com.jalvatra.sip.ISipManager#isRegistered()
	 */
    @Override
    public synchronized boolean isRegistered() {
        return registered;
    }

    /**
     * Sets "is registered" flag.
     *
     * @param registered a flag specifying application registration state
     */
    protected synchronized void setRegistered(boolean registered) {
        this.registered = registered;
    }

    @Override
    public synchronized boolean isBusy() {
        return busy;
    }

    /**
     * Sets "is busy" flag.
     *
     * @param busy a flag specifying application busy state
     */
    protected synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    @Override
    public void startRegistration(SipRegistration registration) throws SipException {
        this.registration = registration;
        // After a new registration starts, the first result reports a previous status of 0.
        this.lastStatus = 0;
        
        for(SipManagerListener listener : listeners) {

        	listener.onRegistrationStarted(this);
        }
    }
    
	@Override
	public void unregister() throws SipException {
		// Only the stored registration is dropped; the busy and registered flags and the listeners
		// stay as they are.
		registration = null;
	}
	
	@Override
	public SipRegistration getRegistration() {
		return registration;
	}

    /**
     * Registration event notifier. Sets busy and registered flags. Triggers {@link SipManagerListener#onRegistrationResult(ISipManager, int, int, String)}.
     *
     * @param statusCode numeric SIP status code
     */
    protected void handleRegistrationResult(int statusCode, String errorText) {

    	LogFacade.debug(String.format("SipManager - onRegistrationResult: %d |Extra info: %s", statusCode, errorText));

    	// Both flags change under one lock, so readers never see one updated without the other.
    	// Only 200 counts as registered; any other code clears the flag.
    	synchronized (this) {
    		setBusy(false);
     	    setRegistered(statusCode == 200);
		}
    	
    	// The was-registered flag is set only on success; a failed result leaves it unchanged.
    	if (registered) {
    		VippieApplication.getSettings().setWasRegistered(true);
    	}

        // Listeners receive the previous status before lastStatus is overwritten. Moving the
        // assignment above this loop would make them receive the current code twice.
        for(SipManagerListener listener : listeners) {
           listener.onRegistrationResult(this, statusCode, lastStatus, errorText);
         }

		lastStatus = statusCode;
    }
    
    protected void setRegistrationState(int statusCode) {
        handleRegistrationResult(statusCode, null);
    }
    
    /**
     * Notifies listeners that manager is Open. Triggers
     * {@link SipManagerListener#onOpen(ISipManager)} for each listener.
     */
    protected void notifyOpen() {
        for (SipManagerListener listener : listeners) {
            listener.onOpen(this);
        }
    }

    /**
     * Notifies listeners that manager is Ready. Triggers
     * {@link SipManagerListener#onReady(ISipManager)} for each listener.
     */
    protected void notifyReady() {
        for (SipManagerListener listener : listeners) {
            listener.onReady(this);
        }
    }

    /**
     * Notifies listeners that manager is Closed. Triggers
     * {@link SipManagerListener#onClose(ISipManager)} for each listener.
     */
    protected void notifyClose() {
        for (SipManagerListener listener : listeners) {
            listener.onClose(this);
        }
    }
    

}
