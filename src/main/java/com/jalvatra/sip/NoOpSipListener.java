package com.jalvatra.sip;

/**
 * Every SipControllerListener callback is an empty method. Subclasses override only the events
 * they need, and every other event is ignored.
 */
public class NoOpSipListener implements SipController.SipControllerListener {

    @Override
    public void onCallCreated(SipCall call) {
    }

    @Override
    public void onCallStarted(SipCall call) {
    }

    @Override
    public void onCallConfirmed(SipCall call) {
    }

    @Override
    public void onCallEnded(SipCall call) {
    }

    @Override
    public void onCallFailed(SipCall call) {
    }

    @Override
    public void onCallError(SipCall call, String error) {
    }

    @Override
    public void onCallStatus(SipCall call, int statusCode) {
    }

    @Override
    public void onCallHeld(SipCall call) {
    }

    @Override
    public void onCallResumed(SipCall call) {
    }

    @Override
    public void onCallReferred(SipCall call, SipUri destination) {
    }

    @Override
    public void onCallReplaced(SipCall call, SipCall replacement) {
    }

    @Override
    public void onConferenceCreated(Conference conference) {
    }

    @Override
    public void onConferenceEnded(Conference conference) {
    }

    @Override
    public void onCallsMerged(SipCall[] call, SipCall conference) {
    }

}
