/*
 * Implements every SipControllerListener callback as an empty method, so a subclass can override
 * only the events it cares about. The callbacks cover outgoing, incoming, confirmed, ringing and
 * ended calls, DTMF, video state and offers, active-call changes, transfers and conference start
 * and end. Nothing is stored and no callback has any effect.
 */
package com.jalvatra.sip;

public class NoOpSipListener implements SipController.SipControllerListener {

    @Override
    public void onOutgoingCall(SipCall call) {
    }

    @Override
    public void onIncomingCall(SipCall call) {
    }

    @Override
    public void onCallConfirmed(SipCall call) {
    }

    @Override
    public void onCallEnded(SipCall call) {
    }

    @Override
    public void onCallRinging(SipCall call) {
    }

    @Override
    public void onCallDTMF(SipCall call, String error) {
    }

    @Override
    public void onCallVideoMediaStateChanged(SipCall call, int statusCode) {
    }

    @Override
    public void onCallRemoteVideoOffer(SipCall call) {
    }

    @Override
    public void onActiveCallChanged(SipCall call) {
    }

    @Override
    public void onCallTransfer(SipCall call, SipUri destination) {
    }

    /**
     * This overload receives the replacing call rather than a destination URI.
     */
    @Override
    public void onCallTransfer(SipCall call, SipCall replacement) {
    }

    @Override
    public void onConferenceStart(Conference conference) {
    }

    @Override
    public void onConferenceEnd(Conference conference) {
    }

    @Override
    public void onCalls(SipCall[] call, SipCall conference) {
    }

}
