/*
 * Stand-in hook for the far end of the native PJSIP engine stand-in (stubs/native/pjsip.c): what a
 * remote peer or the SIP server would send, and what the app sent it (MESSAGEs, transfers, DTMF digits). Each
 * request makes the engine deliver it through PJSIPWrapper's callbacks on the engine's own thread.
 * The natives live in the engine (libstandin_pjsip.so behind libpjsip.so), so they work once
 * NativeLibrariesLoader has loaded it. Requests need a registered account (else -1).
 */
package standin.engine;

public class RemotePeer {

    private RemotePeer() {
    }

    /**
     * Incoming INVITE from "from" (e.g. "\"123\" &lt;sip:123@host&gt;"). Returns the new call id, or -1.
     */
    public static native int call(String from, boolean video);

    /**
     * The peer ends call callId with a SIP status: 200 (BYE), 487 (CANCEL), 486 or 603 (rejected).
     * Returns 0, or -1 for an unknown call.
     */
    public static native int hangup(int callId, int status);

    /**
     * Final status the peer gives the next outgoing calls: 200 answers them (the default), any
     * other status ends them with that status.
     */
    public static native void setAnswer(int status);

    /** The DTMF digits call callId has sent the peer so far, or null for an unknown or ended call. */
    public static native String dtmf(int callId);

    /** Incoming MESSAGE. */
    public static native int message(String from, String contentType, String body);

    /**
     * The MESSAGEs and transfers the app sent, oldest first: "MESSAGE &lt;to&gt;\n&lt;body&gt;\n" and
     * "REFER &lt;target&gt;\n" each.
     */
    public static native String sent();

    /** Incoming INFO: the raw request text, headers and body. */
    public static native int info(String raw);

    /** NOTIFY message-summary body for the account. */
    public static native int mwi(String body);

    /** Presence NOTIFY of one buddy. */
    public static native int presence(String from, int status, String note);

    /** RLMI NOTIFY of the subscribed list: the raw request text. */
    public static native int rlmiNotify(String contentType, String body);
}
