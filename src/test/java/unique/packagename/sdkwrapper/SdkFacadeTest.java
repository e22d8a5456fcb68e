/*
 * Drives the SDK wrapper classes as an outside caller would. It logs in with a password, reads the
 * stored account through the settings and profile wrappers, registers over SIP, and then uses the
 * calls log and the messages repository. Every listener given to a wrapper is a proxy from
 * recorder, which adds each callback as a string to the shared events queue. next drains that
 * queue, calling idle between polls, so assertions see callbacks in arrival order. The steps form
 * one ordered sequence: the login must end before settings are read, and the SIP server must be
 * set before register and start.
 */
package unique.packagename.sdkwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvatra.sip.SipUri;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.api.ProviderApi;
import standin.engine.RemotePeer;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfile;
import unique.packagename.sdkwrapper.callslog.CallsLogWrapper;
import unique.packagename.sdkwrapper.callslog.IOnCallLogChangedListener;
import unique.packagename.sdkwrapper.messages.IMessagesRepositoryListener;
import unique.packagename.sdkwrapper.messages.MessagesWrapper;
import unique.packagename.sdkwrapper.profile.ProfileWrapper;
import unique.packagename.sdkwrapper.registration.RegistrationWrapper;
import unique.packagename.sdkwrapper.registration.id.IRegistrationStateProvider;
import unique.packagename.sdkwrapper.settings.SettingsWrapper;
import unique.packagename.sdkwrapper.sip.ISipListener;
import unique.packagename.sdkwrapper.sip.SipWrapper;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipTestSupport;

/** Job 38: a caller of the SDK facade signs in, registers and uses the account through it. */
public class SdkFacadeTest extends SipTestSupport {

    /**
     * The Robolectric application, passed to the registration wrapper.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Unbounded queue that every recorder proxy writes to. next consumes from it, and the final
     * loop of the test sees only what next left behind.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @Before
    public void freshApp() {
        // Stops the shadow application from calling onServiceDisconnected when a service is
        // unbound.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Clears the settings singleton so this test starts from a freshly loaded one.
        SettingsManagerImpl.clearInstance();
    }

    /** A caller's callback object that writes down each call it gets as "name[args]". */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Implements only the given interface, so every call on the returned object reaches
        // invoke.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                // Object methods such as toString, equals and hashCode run on the handler itself,
                // so comparing or printing the proxy records nothing.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                // onRegistrationResult(200, ...) is recorded as "onRegistrationResult[200, ...]".
                // A call with no arguments, such as onEnd, has null args and is recorded as its
                // bare name.
                events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            }
        });
    }

    /** The next recorded call whose name starts with the prefix, skipping the others. */
    private String next(String prefix) throws Exception {
        // Up to 60 rounds, and each poll waits up to 50 ms, so with no match the wait lasts at
        // least about 3 s. Events that do not match the prefix are dropped and cannot be matched
        // by a later call.
        for (int i = 0; i < 60; i++) {
            idle();
            for (String event; (event = events.poll(50, TimeUnit.MILLISECONDS)) != null; ) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
        }
        // A value that fails any assertEquals against an expected event, instead of blocking.
        return "nothing";
    }

    @Test
    public void aFacadeCallerSignsInRegistersAndUsesTheAccount() throws Exception {
        // The account on the provider API; its login and password are what the login callback must
        // report.
        ProviderApi.Account account = api.addAccount("48221230038", "dave", "secret1");
        // One recorder for each of the two IRegistrationStateProvider interfaces; both write into
        // the same events queue.
        RegistrationWrapper registration = new RegistrationWrapper(context, recorder(IRegistrationStateProvider.class),
                recorder(unique.packagename.sdkwrapper.registration.number.IRegistrationStateProvider.class));
        registration.loginWithPassword("dave", "secret1", "48");
        // The callback carries the login and password from the server, the country code passed in,
        // and the user name.
        assertEquals("onAccount[" + account.login + ", " + account.password + ", 48, dave]", next("onAccount"));
        // next skips any other callbacks that arrive between onAccount and onEnd.
        assertEquals("onEnd", next("onEnd")); // the login has stored the account by now
        SettingsWrapper settings = new SettingsWrapper();
        assertTrue(settings.isRegistered());
        assertEquals("48", settings.getCoutryCode());
        assertEquals("dave", settings.getDisplayName());

        // Sets the SIP server in the settings store before the SIP wrapper is created and asked to
        // register.
        VippieApplication.getSettings().getSettingsManager().get("settings_key_sip_server").set("sip.example");
        SipWrapper sip = new SipWrapper();
        sip.registerListener(recorder(ISipListener.class));
        sip.register();
        start();
        // Only the 200 code is checked; the rest of the arguments are left open.
        assertTrue(next("onRegistrationResult").startsWith("onRegistrationResult[200, "));

        UserProfile profile = new ProfileWrapper().getProfile();
        assertEquals("48221230038", profile.getPhoneNumber());
        assertEquals("dave", profile.getUsername());
        // The registration number, like the profile's phone number, equals the account login.
        assertEquals("48221230038", settings.getRegistrationNumber());

        CallsLogWrapper callsLog = new CallsLogWrapper();
        // Emptying the log first means the later empty fetch reflects only this test's entry.
        callsLog.remove();
        callsLog.registerListener(recorder(IOnCallLogChangedListener.class));
        // The 42 passed here comes back as the duration of the fetched entry.
        callsLog.add(SipUri.create("48221230099", "sip.example", "48221230099", ""), 2, 42, new Date());
        // This callback has no arguments, so the recorded string is just its name.
        assertEquals("onCallLogChanged", next("onCallLog"));
        assertEquals(42, callsLog.fetch("48221230099")[0].getDuration());
        callsLog.remove("48221230099");
        assertEquals(0, callsLog.fetch().length);

        final MessagesWrapper messages = new MessagesWrapper();
        IMessagesRepositoryListener listener = recorder(IMessagesRepositoryListener.class);
        messages.registerListener(listener);
        // The peer is a display name plus a SIP URI; its number is the key that fetch uses later.
        String peer = "\"48221230099\" <sip:48221230099@sip.example>";
        assertEquals(0, RemotePeer.message(peer, "text/plain", "~[ID:601]Hello"));
        // The listener is told once, with argument 0.
        assertEquals("onMessageRepositoryChanged[0]", next("onMessage"));
        // After this, the second message must still be stored but must produce no onMessage event.
        messages.unregisterListener(listener);
        assertEquals(0, RemotePeer.message(peer, "text/plain", "~[ID:602]Still there?"));
        // Polls until both messages are in the repository under that number.
        assertTrue("stored", waitFor(new Condition() {
            public boolean holds() {
                return messages.fetch("48221230099").size() == 2;
            }
        }));
        // next already removed the first notification and nothing after it consumed events, so any
        // onMessage still queued would come from the unregistered listener.
        for (String event : events) {
            assertFalse(event, event.startsWith("onMessage"));
        }
    }
}
