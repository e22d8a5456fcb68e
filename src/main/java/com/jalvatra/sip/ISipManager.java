/*
 * Facade over the SIP stack: open, close and suspend it, start or drop registration, and reach the
 * sub-managers for calls, codecs, video, siplink commands, messages, conferences, presence,
 * servers, contacts synchronization, avatars and attachments. Lifecycle and registration progress
 * reach observers through SipManagerListener, and SipException wraps the cause of a failure in
 * startRegistration or unregister.
 */
package com.jalvatra.sip;

import unique.packagename.features.attachment.AttachmentHelper;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.sip.SipServersManager;

public interface ISipManager {

    void addListener(SipManagerListener l);
    void removeListener(SipManagerListener l);
    void setMuted(boolean b);
    void open(boolean b);
    void close();
    void startRegistration(SipRegistration registration) throws SipException;
    void unregister() throws SipException;
    boolean isRegistered();
    boolean isBusy();
    public SipRegistration getRegistration();
    SipController getSipController();
    CodecProvider getCodecProvider();
    VideoController getVideoController();
    public SiplinkManager getSiplinkManager();
    MessageManager getMessageManager();
    public ConferenceController getConferenceController();
    public PresenceManager getPresenceManager();
    public SipServersManager getSipServersManager();
    public SipContactsSynchronizationManager getSipContactsSynchronizationManager();
    public AvatarManager getAvatarManager();
    public AttachmentHelper getAttachmentHelper();
    public boolean isOpened();
    void setSuspended(boolean b);
	public boolean isSuspended();

    /**
     * Carries only a cause; there is no constructor that takes a message alone.
     */
    public static class SipException extends Exception {
        public SipException(Throwable e) {
            super(e);
        }
    }
    /**
     * Registered and removed through addListener and removeListener above.
     */
    public interface SipManagerListener {
        public void onOpen(ISipManager sipManager);
        public void onReady(ISipManager sipManager);
        public void onClose(ISipManager sipManager);
        public void onRegistrationStarted(ISipManager sipManager);
        public void onRegistrationResult(ISipManager sipManager, int statusCode, int timeToExpire, String message);
    }
}
