/*
 * Lets a client drive a SIP service in another process through Binder, with one interface method
 * for each account, call, presence and audio action. A caller turns an IBinder into an ISipService
 * with asInterface. In the same process it gets the service object itself; otherwise it gets a
 * SipServiceProxy, which packs each call's arguments into a Parcel headed by the interface token
 * and sends them under a numbered transaction code. On the service side, SipServiceStub.onTransact
 * matches that code, checks the token, reads the arguments back in the same order, calls the
 * abstract method the service implements, and writes any result after a no-exception header. Proxy
 * and stub share only the descriptor string, the TRANSACTION constants and the order of fields for
 * each method, so all three must change together.
 */
package unique.packagename.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Defines an interface to the SipService.
 */
public interface ISipService extends IInterface {

    /**
     * Service-side base class. A concrete subclass implements the ISipService methods, and Binder
     * hands each incoming transaction to onTransact, which unpacks it and calls those methods. The
     * class also holds asInterface and the transaction codes that the client-side proxy uses, so
     * both ends read the same numbers from one place.
     */
    public abstract class SipServiceStub extends Binder implements ISipService {

        /** Creates a SipServiceStub. */
        public SipServiceStub() {
            // Attaching this object under the descriptor is what lets queryLocalInterface in
            // asInterface find it for callers in the same process. If this string differed from
            // the one asInterface queries, local callers would not find the stub and would get a
            // proxy that goes through parcels instead.
            attachInterface(this, "unique.packagename.service.ISipService");
        }

        /**
         * Returns the stub ISipService interface for an associated android.os.IBinder
         * object.
         */
        public static ISipService asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a proxy whose mRemote would be null and fail
            // on its first call, so callers must check the result.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object attached under this descriptor only when the
            // binder belongs to this process; for a binder from another process it returns null.
            android.os.IInterface iin = obj
                    .queryLocalInterface("unique.packagename.service.ISipService");
            // In-process case: the service object is returned as is, so calls on it are plain Java
            // method calls with no Parcel, no transaction code and no token check.
            if (iin != null && iin instanceof ISipService) {
                return (ISipService) iin;
            }
            // Cross-process case: every call on the returned proxy is marshalled and sent through
            // obj. Each call of asInterface makes a new proxy object around the same binder.
            return new SipServiceProxy(obj);
        }

        /**
         * Returns this core stub ISipService interface as an android.os.IBinder.
         */
        public IBinder asBinder() {
            // The stub extends Binder, so it returns itself; in the same process, asInterface on
            // this binder then gives back this same stub.
            return this;
        }

        /**
         * Entry point for every incoming transaction. A Parcel holds no field names, so each case
         * must read the data in exactly the order the matching proxy method wrote it; one read out
         * of step shifts every later field. Each handled case returns true, and its reply carries
         * the no-exception header first and the result, if any, after it, which is the order the
         * proxy reads them back.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            // The cases cover every TRANSACTION constant plus INTERFACE_TRANSACTION; any other
            // code drops out of the switch to the default handling at the end.
            switch (code) {

                // Answers a request for the interface descriptor, as made through
                // getInterfaceDescriptor on a remote binder. The data parcel is not read here, and
                // no token check is made.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("unique.packagename.service.ISipService");
                    return true;
                }

                case TRANSACTION_register: {
                    // enforceInterface reads the token the proxy wrote first and throws
                    // SecurityException when it names a different interface, so a parcel that
                    // reuses this code number for another interface is refused before any field is
                    // read. Every case below starts with the same check.
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Eight values follow in the proxy's order: three strings, the port as an int,
                    // two more strings, then the two flags as ints.
                    String user = data.readString();
                    String domain = data.readString();
                    String pw = data.readString();
                    int port = data.readInt();
                    String proxy = data.readString();
                    String tCPmode = data.readString();
                    // Booleans travel as ints. Any non-zero value counts as true here, while the
                    // proxy only ever sends 1 or 0.
                    boolean enableAEC = 0 != data.readInt();
                    boolean secureOnly = 0 != data.readInt();
                    register(user, domain, pw, port, proxy, tCPmode,
                            enableAEC, secureOnly);
                    // A void method's reply holds only this header; the proxy's readException
                    // consumes it and reads nothing more.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregister: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // unregister takes no arguments, so the token is all the data parcel holds.
                    unregister();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getRegState: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    int result = getRegState();
                    // The header must go before the result, because the proxy calls readException
                    // first and readInt second.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_makeCall: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    String uriRegister = data.readString();
                    // The two flags are read as ints in the order hasProxy, then TCP mode,
                    // matching makeCall in the proxy.
                    boolean hasProxy = 0 != data.readInt();
                    boolean TCPmode = 0 != data.readInt();
                    // makeCall's int result is written back unchanged for the proxy to return; the
                    // stub gives it no meaning of its own.
                    int result = makeCall(uriRegister, hasProxy, TCPmode);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_makeCallToParking: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Order is string, int flag, string. The proxy calls the flag audioOnly and
                    // this side calls it cam; only its position links the two names, and the value
                    // is passed on as read.
                    String to = data.readString();
                    boolean cam = 0 != data.readInt();
                    String displayName = data.readString();
                    int result = makeCallToParking(to, cam, displayName);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_endCall: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // The call is named only by its int id. The stub does not look at the id; what
                    // an unknown id does is decided by the implementation.
                    int callID = data.readInt();
                    endCall(callID);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_acceptCall: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    int callID = data.readInt();
                    // The id comes first, then the muted flag as an int, matching acceptCall in
                    // the proxy.
                    boolean muted = 0 != data.readInt();
                    acceptCall(callID, muted);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getCallInfo: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    int callID = data.readInt();
                    // The result may be null: writeString accepts null, and the proxy's readString
                    // then returns null.
                    String result = getCallInfo(callID);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_rejectCall: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    int callID = data.readInt();
                    rejectCall(callID);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_sendInfo: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Four strings arrive in the proxy's order destination, message, mime, from.
                    // The local names sender and tag here hold the third and fourth of those.
                    String dest = data.readString();
                    String message = data.readString();
                    String sender = data.readString();
                    String tag = data.readString();
                    boolean result = sendInfo(dest, message, sender, tag);
                    reply.writeNoException();
                    // The boolean result goes back as 1 or 0, and the proxy turns any non-zero int
                    // back into true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                // Five strings are read in the same sequence sendMessage writes them. Only position
                // links each local name here to the proxy's argument.
                case TRANSACTION_sendMessage: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    String src = data.readString();
                    String dest = data.readString();
                    String uri = data.readString();
                    String displayName = data.readString();
                    String tag = data.readString();
                    // By position, uri here holds what the proxy wrote from its from argument, and
                    // tag holds what it wrote from mime.
                    boolean result = sendMessage(src, dest, uri, displayName, tag);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_dialDtmf: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Order is int, string, int: the call id, then param, then value, as dialDtmf
                    // in the proxy writes them.
                    int callID = data.readInt();
                    String param = data.readString();
                    int value = data.readInt();
                    dialDtmf(callID, param, value);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setCallHold: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    int callID = data.readInt();
                    // Hold and release share one transaction; the flag picks which, with 1 from
                    // the proxy meaning on hold.
                    boolean onHold = 0 != data.readInt();
                    setCallHold(callID, onHold);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setCallVideo: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    int callID = data.readInt();
                    // Video is switched on or off for a single call by the same id-then-flag
                    // pattern as hold and mute.
                    boolean video = 0 != data.readInt();
                    setCallVideo(callID, video);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_addToConference: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Conference membership changes one call id at a time; add and remove each
                    // carry a single int and return nothing.
                    int callID = data.readInt();
                    addToConference(callID);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_removeFromConference: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    int callID = data.readInt();
                    removeFromConference(callID);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_transferCall: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // The call id comes first, then the destination string; passing a null
                    // destination reaches the implementation as null.
                    int callId = data.readInt();
                    String destination = data.readString();
                    transferCall(callId, destination);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_transferCalls: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Two ints with only their order to tell them apart: the first read is srcId
                    // and the second dstId, matching the proxy. Swapping the writes on either side
                    // would swap the roles of the two calls with no error raised.
                    int srcId = data.readInt();
                    int dstId = data.readInt();
                    transferCalls(srcId, dstId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getLevel: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    int callID = data.readInt();
                    float result = getLevel(callID);
                    reply.writeNoException();
                    // The level travels as a float and the proxy reads it with readFloat; reading
                    // it with readInt instead would give a wrong number, not an error.
                    reply.writeFloat(result);
                    return true;
                }

                case TRANSACTION_setCallMute: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    int callId = data.readInt();
                    // Same id-then-flag layout as setCallHold; only the transaction code separates
                    // a mute from a hold.
                    boolean mute = 0 != data.readInt();
                    setCallMute(callId, mute);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getCallMuteStatus: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    int callId = data.readInt();
                    // Mute status returns as 1 or 0 after the header.
                    boolean result = getCallMuteStatus(callId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setLoudspeakerStatus: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Only a flag is sent, with no call id, so the loudspeaker setting is not tied
                    // to any call in this interface.
                    boolean enabled = 0 != data.readInt();
                    setLoudspeakerStatus(enabled);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getLoudspeakerStatus: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // No arguments beyond the token; the answer comes back as an int flag.
                    boolean result = getLoudspeakerStatus();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setRecording: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Like the loudspeaker, recording takes just an on or off flag and no call id.
                    boolean enabled = 0 != data.readInt();
                    setRecording(enabled);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setTunnelPort: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Port and address of the tunnel are set by two separate transactions, so a
                    // caller changes them one at a time.
                    int port = data.readInt();
                    setTunnelPort(port);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTunnelIp: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // The address is passed as a string; the stub does not parse or check it.
                    String ip = data.readString();
                    setTunnelIp(ip);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setCodecPriority: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Codec id as a string, then priority and encFps as two ints in that order;
                    // both are passed on as read.
                    String codecId = data.readString();
                    int priority = data.readInt();
                    int encFps = data.readInt();
                    setCodecPriority(codecId, priority, encFps);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_publishPresence: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Status int first, then the text string; the implementation's int result goes
                    // back after the header.
                    int status = data.readInt();
                    String statusText = data.readString();
                    int result = publishPresence(status, statusText);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_subscribePresence: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    String username = data.readString();
                    // The proxy writes this flag from its isDefault argument and it is read here
                    // as isEdit; position alone links the two.
                    boolean isEdit = 0 != data.readInt();
                    int result = subscribePresence(username, isEdit);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_sendPresenceSubscribeResponse: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // One URI string and an accept flag in, one int out.
                    String uri = data.readString();
                    boolean accept = 0 != data.readInt();
                    int result = sendPresenceSubscribeResponse(uri, accept);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_rlmiSubscribe: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    // Subscribe and unsubscribe each carry one URI string and answer with an int.
                    String uri = data.readString();
                    int result = rlmiSubscribe(uri);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_rlmiUnsubscribe: {
                    data.enforceInterface("unique.packagename.service.ISipService");
                    String uri = data.readString();
                    int result = rlmiUnsubscribe(uri);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

            }
            // Codes no case matched go to Binder's default handling, which returns false for a
            // code it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side ISipService that forwards every call to a binder in another process. Each
         * method follows one pattern: obtain two parcels, write the token and then the arguments,
         * transact synchronously, let readException rethrow a failure from the other side, read
         * any result, and recycle both parcels in finally.
         */
        private static class SipServiceProxy implements ISipService {
            /**
             * The binder passed to asInterface; it is assigned only in the constructor, so if the
             * service's process dies this proxy keeps the dead binder and its calls then throw
             * RemoteException.
             */
            private IBinder mRemote;

            SipServiceProxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                // Returns the remote binder, not this proxy, so asInterface on the result builds
                // an equivalent proxy around the same binder.
                return mRemote;
            }

            public void register(String user, String domain, String pw,
                    int port, String proxy, String TCPmode, boolean enableAEC,
                    boolean secureOnly) throws RemoteException {
                // Parcels come from a shared pool. The finally block returns both to it even when
                // transact or readException throws, and neither may be touched after recycle.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because enforceInterface on the stub side reads it
                    // before any argument.
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // This write order is the contract: user, domain, pw, port, proxy, TCPmode,
                    // then the two flags, exactly as the register case reads them.
                    _data.writeString(user);
                    _data.writeString(domain);
                    _data.writeString(pw);
                    _data.writeInt(port);
                    _data.writeString(proxy);
                    _data.writeString(TCPmode);
                    _data.writeInt(enableAEC ? 1 : 0);
                    _data.writeInt(secureOnly ? 1 : 0);
                    // Flags 0 make this a two-way call: transact blocks until the stub has run and
                    // filled _reply.
                    mRemote.transact(SipServiceStub.TRANSACTION_register, _data,
                            _reply, 0);
                    // Rethrows an exception recorded in the reply by the service side; when only
                    // writeNoException is there, it returns without effect.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void unregister() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Only the token is sent; the stub reads nothing more for this code.
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    mRemote.transact(SipServiceStub.TRANSACTION_unregister, _data, _reply,
                            0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public int getRegState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    int result;
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    mRemote.transact(SipServiceStub.TRANSACTION_getRegState, _data, _reply,
                            0);
                    _reply.readException();
                    // The int is read after readException and returned from inside try; finally
                    // still recycles both parcels before the caller gets the value, which has
                    // already been copied out of _reply by then.
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int makeCall(String uriRegister, boolean hasProxy,
                    boolean TCPmode) throws RemoteException {
                // Declared before try so the value read inside it can be returned after finally
                // has recycled the parcels.
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeString(uriRegister);
                    _data.writeInt(hasProxy ? 1 : 0);
                    _data.writeInt(TCPmode ? 1 : 0);
                    mRemote.transact(SipServiceStub.TRANSACTION_makeCall, _data,
                            _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public int makeCallToParking(String cid, boolean audioOnly,
                    String displayName)
                    throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // cid, the audioOnly flag and displayName go in this order, which the stub
                    // reads as to, cam and displayName.
                    _data.writeString(cid);
                    _data.writeInt(audioOnly ? 1 : 0);
                    _data.writeString(displayName);
                    mRemote.transact(SipServiceStub.TRANSACTION_makeCallToParking, _data, _reply,
                            0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public void endCall(int callID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // Just the call id follows the token; endCall, rejectCall and the conference
                    // methods all share this one-int layout.
                    _data.writeInt(callID);
                    mRemote.transact(SipServiceStub.TRANSACTION_endCall, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void acceptCall(int callID, boolean muted)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeInt(callID);
                    // The muted flag becomes 1 or 0 after the id.
                    _data.writeInt(muted ? 1 : 0);
                    mRemote.transact(SipServiceStub.TRANSACTION_acceptCall, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public String getCallInfo(int callID) throws RemoteException {
                String result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeInt(callID);
                    mRemote.transact(SipServiceStub.TRANSACTION_getCallInfo, _data,
                            _reply, 0);
                    _reply.readException();
                    // May return null when the service sent a null string.
                    result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public void rejectCall(int callID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeInt(callID);
                    mRemote.transact(SipServiceStub.TRANSACTION_rejectCall, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public boolean sendInfo(String destination, String message,
                    String mime,
                    String from) throws RemoteException {
                boolean result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // destination, message, mime and from are written in this order; the stub
                    // reads the last two as sender and tag.
                    _data.writeString(destination);
                    _data.writeString(message);
                    _data.writeString(mime);
                    _data.writeString(from);
                    mRemote.transact(SipServiceStub.TRANSACTION_sendInfo, _data,
                            _reply, 0);
                    _reply.readException();
                    // Any non-zero int from the reply means true.
                    result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            /**
             * Writes five strings in a fixed order. Any change to this order needs the same change
             * in the sendMessage case of onTransact.
             */
            public boolean sendMessage(String fullpathsrc, String destination,
                    String from,
                    String displayName, String mime) throws RemoteException {
                boolean result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeString(fullpathsrc);
                    _data.writeString(destination);
                    _data.writeString(from);
                    _data.writeString(displayName);
                    _data.writeString(mime);
                    mRemote.transact(SipServiceStub.TRANSACTION_sendMessage, _data, _reply,
                            0);
                    _reply.readException();
                    // The stub writes 1 or 0 for its boolean result, so this comparison maps it
                    // back.
                    result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public void dialDtmf(int callID, String param, int value)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // Call id, param string, then value int, which is the order of the three reads
                    // in the dialDtmf case.
                    _data.writeInt(callID);
                    _data.writeString(param);
                    _data.writeInt(value);
                    mRemote.transact(SipServiceStub.TRANSACTION_dialDtmf, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void setCallHold(int callID, boolean onHold)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeInt(callID);
                    // true goes out as 1, which the stub reads back as true via its non-zero test.
                    _data.writeInt(onHold ? 1 : 0);
                    mRemote.transact(SipServiceStub.TRANSACTION_setCallHold, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void setCallVideo(int callID, boolean video)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeInt(callID);
                    _data.writeInt(video ? 1 : 0);
                    mRemote.transact(SipServiceStub.TRANSACTION_setCallVideo, _data, _reply,
                            0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void addToConference(int callID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // One int after the token, the layout removeFromConference also uses; only the
                    // code tells them apart.
                    _data.writeInt(callID);
                    mRemote.transact(SipServiceStub.TRANSACTION_addToConference, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void removeFromConference(int callID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeInt(callID);
                    mRemote.transact(SipServiceStub.TRANSACTION_removeFromConference, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void transferCall(int callId, String destination)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // The id is written before the destination string, as the transferCall case
                    // reads them.
                    _data.writeInt(callId);
                    _data.writeString(destination);
                    mRemote.transact(SipServiceStub.TRANSACTION_transferCall, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void transferCalls(int srcId, int dstId)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // srcId must go first and dstId second; the stub gives them their roles only
                    // by this order.
                    _data.writeInt(srcId);
                    _data.writeInt(dstId);
                    mRemote.transact(SipServiceStub.TRANSACTION_transferCalls, _data, _reply,
                            0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public float getLevel(int callID) throws RemoteException {
                float result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeInt(callID);
                    mRemote.transact(SipServiceStub.TRANSACTION_getLevel, _data, _reply,
                            0);
                    _reply.readException();
                    // readFloat matches the stub's writeFloat; the level is passed through without
                    // scaling.
                    result = _reply.readFloat();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public void setCallMute(int callId, boolean mute)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeInt(callId);
                    // Same layout as setCallHold and setCallVideo: id, then flag as 1 or 0.
                    _data.writeInt(mute ? 1 : 0);
                    mRemote.transact(SipServiceStub.TRANSACTION_setCallMute, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public boolean getCallMuteStatus(int callId) throws RemoteException {
                boolean result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeInt(callId);
                    mRemote.transact(SipServiceStub.TRANSACTION_getCallMuteStatus, _data, _reply,
                            0);
                    _reply.readException();
                    // The mute state comes back as an int after the header and is turned into a
                    // boolean here.
                    result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public void setLoudspeakerStatus(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // The only argument is the flag; there is no call id to send.
                    _data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(SipServiceStub.TRANSACTION_setLoudspeakerStatus, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public boolean getLoudspeakerStatus() throws RemoteException {
                boolean result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    mRemote.transact(SipServiceStub.TRANSACTION_getLoudspeakerStatus, _data,
                            _reply, 0);
                    _reply.readException();
                    // Non-zero from the stub means the loudspeaker is on.
                    result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public void setRecording(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // Written as 1 or 0, the same as every other flag in this proxy.
                    _data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(SipServiceStub.TRANSACTION_setRecording, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void setTunnelPort(int port) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // The port is sent as a plain int; the stub does no range check before passing
                    // it on.
                    _data.writeInt(port);
                    mRemote.transact(SipServiceStub.TRANSACTION_setTunnelPort, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void setTunnelIp(String ip) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // A null ip is written as a null string and reaches the implementation as
                    // null.
                    _data.writeString(ip);
                    mRemote.transact(SipServiceStub.TRANSACTION_setTunnelIp, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void setCodecPriority(String id, int priority, int encFps)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // The codec id string goes first, then priority, then encFps; swapping the two
                    // ints would swap their meaning with no error.
                    _data.writeString(id);
                    _data.writeInt(priority);
                    _data.writeInt(encFps);
                    mRemote.transact(SipServiceStub.TRANSACTION_setCodecPriority, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            /**
             * The int sent first and the string second match the stub's two reads in the
             * publishPresence case.
             */
            public int publishPresence(int status, String statusText)
                    throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeInt(status);
                    _data.writeString(statusText);
                    mRemote.transact(SipServiceStub.TRANSACTION_publishPresence, _data,
                            _reply, 0);
                    _reply.readException();
                    // The int the implementation returned, read only after readException has
                    // cleared the header.
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public int subscribePresence(String uri, boolean isDefault)
                    throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeString(uri);
                    // isDefault is written as 1 or 0 and read on the stub side under the name
                    // isEdit.
                    _data.writeInt(isDefault ? 1 : 0);
                    mRemote.transact(SipServiceStub.TRANSACTION_subscribePresence, _data,
                            _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public int sendPresenceSubscribeResponse(String uri, boolean accept)
                    throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    _data.writeString(uri);
                    _data.writeInt(accept ? 1 : 0);
                    // uri first, then the accept flag, the same string-then-int layout as
                    // subscribePresence, but under its own code.
                    mRemote.transact(SipServiceStub.TRANSACTION_sendPresenceSubscribeResponse, _data, _reply,
                            0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public int rlmiSubscribe(String uri)
                    throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // One URI string, then a synchronous call whose int answer is read back after
                    // the header.
                    _data.writeString(uri);
                    mRemote.transact(SipServiceStub.TRANSACTION_rlmiSubscribe, _data, _reply,
                            0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public int rlmiUnsubscribe(String uri)
                    throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("unique.packagename.service.ISipService");
                    // Mirrors rlmiSubscribe with its own code; the two differ only in the constant
                    // passed to transact.
                    _data.writeString(uri);
                    mRemote.transact(SipServiceStub.TRANSACTION_rlmiUnsubscribe, _data,
                            _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }
        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus a fixed offset, and both the proxy and
         * onTransact use these constants. A client built with a different numbering would land in
         * the wrong case and misread its parcel. For example, offset 3 sent by a client that meant
         * getRegState would be unpacked as makeCall.
         */
        static final int TRANSACTION_register = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_unregister = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Offset 3 gives code 4 when FIRST_CALL_TRANSACTION is 1; offset 2 between unregister and
         * makeCall belongs to getRegState, declared below.
         */
        static final int TRANSACTION_makeCall = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_makeCallToParking = (IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_endCall = (IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_acceptCall = (IBinder.FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACTION_getCallInfo = (IBinder.FIRST_CALL_TRANSACTION + 7);

        static final int TRANSACTION_rejectCall = (IBinder.FIRST_CALL_TRANSACTION + 8);

        static final int TRANSACTION_sendInfo = (IBinder.FIRST_CALL_TRANSACTION + 9);

        static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION + 10);

        static final int TRANSACTION_dialDtmf = (IBinder.FIRST_CALL_TRANSACTION + 11);

        static final int TRANSACTION_setCallHold = (IBinder.FIRST_CALL_TRANSACTION + 12);

        static final int TRANSACTION_setCallVideo = (IBinder.FIRST_CALL_TRANSACTION + 13);

        static final int TRANSACTION_addToConference = (IBinder.FIRST_CALL_TRANSACTION + 14);

        static final int TRANSACTION_removeFromConference = (IBinder.FIRST_CALL_TRANSACTION + 15);

        static final int TRANSACTION_transferCall = (IBinder.FIRST_CALL_TRANSACTION + 16);

        static final int TRANSACTION_transferCalls = (IBinder.FIRST_CALL_TRANSACTION + 17);

        /**
         * getLevel's code is FIRST_CALL_TRANSACTION + 18, which is 19 with FIRST_CALL_TRANSACTION
         * at 1; a client sending 19 gets its int read as the call id and a float back.
         */
        static final int TRANSACTION_getLevel = (IBinder.FIRST_CALL_TRANSACTION + 18);

        static final int TRANSACTION_setCallMute = (IBinder.FIRST_CALL_TRANSACTION + 19);

        static final int TRANSACTION_getCallMuteStatus = (IBinder.FIRST_CALL_TRANSACTION + 20);

        static final int TRANSACTION_setLoudspeakerStatus = (IBinder.FIRST_CALL_TRANSACTION + 21);

        static final int TRANSACTION_getLoudspeakerStatus = (IBinder.FIRST_CALL_TRANSACTION + 22);

        static final int TRANSACTION_setRecording = (IBinder.FIRST_CALL_TRANSACTION + 23);

        static final int TRANSACTION_setTunnelPort = (IBinder.FIRST_CALL_TRANSACTION + 24);

        static final int TRANSACTION_setTunnelIp = (IBinder.FIRST_CALL_TRANSACTION + 25);

        static final int TRANSACTION_setCodecPriority = (IBinder.FIRST_CALL_TRANSACTION + 26);

        static final int TRANSACTION_publishPresence = (IBinder.FIRST_CALL_TRANSACTION + 27);

        static final int TRANSACTION_subscribePresence = (IBinder.FIRST_CALL_TRANSACTION + 28);

        static final int TRANSACTION_sendPresenceSubscribeResponse = (IBinder.FIRST_CALL_TRANSACTION + 29);

        static final int TRANSACTION_rlmiSubscribe = (IBinder.FIRST_CALL_TRANSACTION + 30);

        /**
         * Offset 31 is the highest in use, so with FIRST_CALL_TRANSACTION at 1 the codes run from
         * 1 to 32; any new offset must keep its code within IBinder.LAST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_rlmiUnsubscribe = (IBinder.FIRST_CALL_TRANSACTION + 31);

        /**
         * getRegState holds offset 2 even though it is declared last. The numbers, not the order of
         * declaration, form the contract between proxy and stub, so offsets 0 to 31 are each used
         * exactly once. A new transaction needs an offset no other constant uses, and an existing
         * offset cannot change unless both sides are rebuilt together.
         */
        static final int TRANSACTION_getRegState = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    /**
     * Registers the SIP account.
     */
    void register(String user, String domain, String pw, int port,
            String proxy, String tCPmode, boolean enableAEC, boolean secureOnly)
            throws RemoteException;

    /** Unregisters the SIP account. */
    void unregister() throws RemoteException;

    /** Returns the registration state. */
    int getRegState() throws RemoteException;

    /** Makes a call. */
    int makeCall(String uriRegister, boolean hasProxy, boolean TCPmode)
            throws RemoteException;

    /** Makes a call to parking. */
    int makeCallToParking(String cid, boolean audioOnly, String displayName)
            throws RemoteException;

    /** Ends a call. */
    void endCall(int callID) throws RemoteException;

    /** Accepts a call. */
    void acceptCall(int callID, boolean muted) throws RemoteException;

    /** Returns the call info. */
    String getCallInfo(int callID) throws RemoteException;

    /** Rejects a call. */
    void rejectCall(int callID) throws RemoteException;

    /** Sends an INFO request. */
    boolean sendInfo(String destination, String message, String mime, String from)
            throws RemoteException;

    /** Sends a message. */
    boolean sendMessage(String fullpathsrc, String destination, String from, String displayName,
            String mime)
            throws RemoteException;

    /** Dials DTMF digits on a call. */
    void dialDtmf(int callID, String param, int value)
            throws RemoteException;

    /** Puts a call on hold or takes it off hold. */
    void setCallHold(int callID, boolean onHold) throws RemoteException;

    /** Turns video on or off for a call. */
    void setCallVideo(int callID, boolean video) throws RemoteException;

    /** Adds a call to the conference. */
    void addToConference(int callID) throws RemoteException;

    /** Removes a call from the conference. */
    void removeFromConference(int callID) throws RemoteException;

    /** Transfers a call to a URI. */
    public void transferCall(int callId, String destination)
            throws RemoteException;

    /** Joins two calls (attended transfer). */
    void transferCalls(int srcId, int dstId) throws RemoteException;

    /** Returns the level for a call. */
    public float getLevel(int callID) throws RemoteException;

    /** Mutes or unmutes the microphone of a call. */
    public void setCallMute(int callId, boolean mute) throws RemoteException;

    /** Returns whether the microphone of a call is muted. */
    public boolean getCallMuteStatus(int callId) throws RemoteException;

    /** Turns the loudspeaker on or off. */
    public void setLoudspeakerStatus(boolean enabled) throws RemoteException;

    /** Returns whether the loudspeaker is on. */
    public boolean getLoudspeakerStatus() throws RemoteException;

    /** Enables or disables recording. */
    public void setRecording(boolean enable) throws RemoteException;

    /** Sets the tunnel port. */
    public void setTunnelPort(int port) throws RemoteException;

    /** Sets the tunnel IP address. */
    public void setTunnelIp(String ip) throws RemoteException;

    /** Sets the priority for a codec. */
    void setCodecPriority(String id, int priority, int encFps) throws RemoteException;

    /** Publishes the own presence status. */
    int publishPresence(int status, String statusText) throws RemoteException;

    /** Subscribes to the presence of a contact. */
    int subscribePresence(String uri, boolean isDefault) throws RemoteException;

    /** Answers a presence subscription request. */
    int sendPresenceSubscribeResponse(String uri, boolean accept) throws RemoteException;

    /** Subscribes to a presence list (RLMI). */
    int rlmiSubscribe(String buddyUri) throws RemoteException;

    /** Unsubscribes from a presence list (RLMI). */
    int rlmiUnsubscribe(String uri) throws RemoteException;
}
