/*
 * Tracks contacts' presence through a SIP resource-list (RLMI) subscription for the current user.
 * Registration results and contact-sync callbacks post delayed messages to a Handler, and those
 * messages subscribe, resubscribe or start the foreground helper. Subscription changes and NOTIFY
 * parsing run as tasks on one single-thread executor, so they execute in the order they were
 * submitted. NOTIFY bodies arrive as broadcasts and are parsed into entries. The entries are
 * merged into an in-memory cache, persisted to PresenceStorage and pushed to listeners. init must
 * run before any task can be submitted; release (through close or onClose) unsubscribes, drops the
 * executor and clears the cache.
 */
package unique.packagename.presence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.PresenceManager.PresenceListener;
import com.jalvatra.sip.PresenceManager.PresenceStatus;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.ProfileManager;
import unique.packagename.sip.SipContactsSyncListener;
import unique.packagename.sip.SipManager;

/**
 * Presence manager subscribing to the RLMI resource list of the current user
 * and handling the NOTIFY messages received for it.
 */
public class PresenceManager implements ISipManager.SipManagerListener, com.jalvatra.sip.PresenceManager, SipContactsSyncListener, PresenceSubscriber {
    /**
     * Every not {@link VippiePresence#isVippie()} status is offline.
     */
    public static final PresenceStatus OFFLINE = new VippiePresence(3);

    /**
     * Copy-on-write so listeners can be added or removed while a notify loop is iterating on the
     * executor thread; adding the same listener twice keeps one entry.
     */
    private CopyOnWriteArraySet<PresenceListener> listeners = new CopyOnWriteArraySet<PresenceListener>();
    /**
     * Latest status per contact key as delivered in NOTIFY entries; every access synchronizes on
     * this map, and getPresenceStatus looks entries up by the contact's user part.
     */
    private final HashMap<String, PresenceStatus> presences = new HashMap<String, PresenceStatus>();

    /*
     * the resource list we are synced
     */
    private PresenceInfo resourceList;

    /*
     * The version of the current resource list (RLMI)
     */
    private int version;

    /*
     * for executing SUBSCRIBE, UNSUBSCRIBE, NOTIFY tasks
     */
    private ExecutorService executor;

    private Context context;

    /**
     * Set by startSubscription and cleared by release, so release does its work only once per
     * init.
     */
    private boolean initialized;

    private final PresenceLock lock = new PresenceLock();

    /**
     * Created in the constructor; storePresence and loadPresence treat a null storage as nothing
     * stored.
     */
    private PresenceStorage storage;

    /**
     * Guarded by this object's monitor through setSubscribed and isSubscribed; SubscriptionTask
     * uses it to skip a SUBSCRIBE or UNSUBSCRIBE that would not change the state.
     */
    private boolean subscribed = false;

    /**
     * Gates subscribeToResourceList through isForeground; it is started from the handler and
     * stopped in release.
     */
    private AppBackgroundHandler subscriptionHelper;

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs the manager, and all three message kinds run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case SUBSCRIBE_WHAT:
                // A delayed subscribe request is treated as a successful contacts upload, which
                // subscribes to the list and publishes our own presence.
                onContactsSent(200);
                break;
            case RESUBSCRIBE_WHAT:
                resubscribe();
                break;
            case HANDLE_APP_IN_FOREGROUND_WHAT:
                subscriptionHelper.start();
                break;
            }
        }
    };
    private static final int SUBSCRIBE_WHAT = 1;
    private static final int RESUBSCRIBE_WHAT = 0;
    private static final int HANDLE_APP_IN_FOREGROUND_WHAT = 2;

    /**
     * Registers for SIP manager callbacks at once; the executor and the broadcast receiver are
     * created only later, in init.
     */
    public PresenceManager(Context context) {
        this.context = context;
        VippieApplication.getSipManager().addListener(this);

        createStorage();

        subscriptionHelper = new AppBackgroundHandler(context, this);
    }

    @Override
    public void onContacsChanged() {
        LogFacade
                .debug("RlmiPresenceManager onContactsChanged from ContactsRepositoryImpl - do nothing here, wating for delete from ws");
    }

    /**
     * Executor task for one NOTIFY body; any parse or listener failure is logged and swallowed, so
     * the single worker thread goes on to later tasks.
     */
    private class NotifyTask implements Runnable {
        private String content;

        public NotifyTask(String content) {
            this.content = content;
        }

        @Override
        public void run() {
            try {
                parseNotify();
            } catch (Exception e) {
                LogFacade.warning("Error handling NOTIFY: " + e);
                LogFacade.error(e);
            }
        }

        private void parseNotify() throws ParseException {
            // parse the NOTIFY body
            MimeMessage msg = MimeMessage.parse(content);
            PresenceInfo info = PresenceInfo.parse(msg);

            int version = info.getVersion();
            // A full-state document replaces the known list and reveals deletions; a partial one
            // only merges the entries it carries.
            if (info.isFullState()) {
                applyResourceList(info, version);
            } else {
                applyPlainNotify(info, version);
            }
        }

        /**
         * Entries are applied before resourceList is swapped, so notifyDeletedContacts still
         * compares the new list with the previous full state; the first full state has nothing to
         * compare against.
         */
        private void applyResourceList(PresenceInfo info, int version) {
            PresenceManager.this.version = version;
            updatePresences(info.getEntries());
            if (resourceList != null) {
                notifyDeletedContacts(info);
            }
            resourceList = info;
        }

        /**
         * Each deleted contact is dropped from the cache, and listeners get status 3 (the OFFLINE
         * value) with an empty note; storage keeps its entry.
         */
        private void notifyDeletedContacts(PresenceInfo info) {
            Map<String, PresenceStatus> deleted = diffResourceLists(info, resourceList);
            int deletedSize = deleted.size();
            if (deletedSize > 0) {
                LogFacade.warning("RlmiPresenceManager Detected remotely deleted contacts: " + deletedSize);
                for (String deletedContact : deleted.keySet()) {
                    LogFacade.verbose("RlmiPresenceManager deleted contact: " + deletedContact);
                    synchronized (presences) {
                        presences.remove(deletedContact);
                    }

                    notifyContactPresence(SipUri.parse(deletedContact), 3, "");
                }
            }
        }

        /**
         * Returns the entries of the previous list whose keys are absent from the new one.
         * Example: old keys {a, b, c} and new keys {a, c} give {b}, mapped to b's old status.
         */
        private Map<String, PresenceStatus> diffResourceLists(PresenceInfo info, PresenceInfo retourc) {
            Map<String, PresenceStatus> deleted = new HashMap<String, PresenceStatus>();
            Map<String, PresenceStatus> entries = info.getEntries();
            for (String key : retourc.getEntries().keySet()) {
                if (!entries.containsKey(key)) {
                    deleted.put(key, retourc.getEntries().get(key));
                }
            }
            return deleted;
        }

        private void applyPlainNotify(PresenceInfo info, int version) {
            updatePresences(info.getEntries());
        }
    }

    /**
     * Runs on the executor thread. The parameter shadows the field, so the loops below read the
     * NOTIFY entries, not the cache. Newer values overwrite cached ones, each entry is written to
     * storage, and then each contact gets both a presence callback and a note callback.
     */
    private void updatePresences(Map<String, PresenceStatus> presences) {
        synchronized (this.presences) {
            this.presences.putAll(presences);
        }

        // persist presences
        for (String contact : presences.keySet()) {
            storePresence(contact, presences.get(contact));
        }

        // informing listeners about presences
        // FINDME - uruchamia sie za kazdym notify z rlmi
        for (String rawUri : presences.keySet()) {
            PresenceStatus presence = presences.get(rawUri);
            LogFacade.verbose(String.format("RlmiPresenceManager - presence changed: %s -> %s ", rawUri, presence));
            notifyContactPresence(SipUri.parse(rawUri), presence.getStatus(), presence.getNote());
            notifyContactNote(SipUri.parse(rawUri), presence.getStatusNote());
        }
    }

    private void notifyContactPresence(SipUri contact, int presence, String note) {
        for (PresenceListener listener : listeners) {
            listener.onPresenceChanged(contact, presence, note);
        }
    }

    /**
     * Called after the cache has been cleared on registration loss, so listeners drop whatever
     * they still show.
     */
    private void notifyListenersRefresh() {
        for (PresenceListener listener : listeners) {
            listener.onPresenceCleared();
        }
    }

    private void notifyContactNote(SipUri contact, String note) {
        for (PresenceListener listener : listeners) {
            listener.onNoteChanged(contact, note);
        }
    }

    /**
     * One SUBSCRIBE or UNSUBSCRIBE for the list URI, run either on the executor or directly by
     * unsubscribeNow.
     */
    private class SubscriptionTask implements Runnable {
        private String listUri;
        private boolean subscribe;

        public SubscriptionTask(String listUri, boolean subscribe) {
            this.listUri = listUri;
            this.subscribe = subscribe;
        }

        @Override
        public void run() {
            perform();
        }

        private void perform() {

            if (listUri == null)
                return;

            // the resource list uri
            String resourceListUri = this.listUri;

            if (subscribe) {
                LogFacade.verbose(String.format("RlmiSipPresenceManager - subscribing for presence list: %s", resourceListUri));

                // A request that matches the current flag is skipped, so repeated subscribe
                // requests send a single SUBSCRIBE.
                if (subscribe == isSubscribed()) {
                    LogFacade.warning("RlmiSipPresenceManager subscribe skipped - already subscribed");
                    return;
                }

                // a new subscription starts from version 0
                version = 0;

                try {
                    // SUBSCRIBE is sent only while registered; otherwise the flag stays false, and
                    // a later registration result or resubscribe has to retry.
                    if (VippieApplication.getSipManager().isRegistered()) {
                        int status = SipManager.getSipService().rlmiSubscribe(resourceListUri);
                        LogFacade.debug("RlmiPresenceManager subscribed to list status: " + status);
                        // The flag is set only when rlmiSubscribe returns without throwing; its
                        // returned status code is logged and not checked.
                        setSubscribed(subscribe);
                    } else
                        LogFacade.warning("RlmiPresenceManager presence subscribe request ignored, not registered");

                } catch (Exception e) {
                    LogFacade.warning("Error while subscribing for presence list: " + e);
                }
            } else {
                LogFacade.verbose(String.format("RlmiSipPresenceManager - unsubscribing from presence list: %s", resourceListUri));

                if (subscribe == isSubscribed()) {
                    LogFacade.warning("RlmiSipPresenceManager unsubscribe skipped - already unsubscribed");
                    return;
                }

                try {
                    // UNSUBSCRIBE is sent without a registration check, and on success the flag
                    // drops to false.
                    int status = SipManager.getSipService().rlmiUnsubscribe(resourceListUri);

                    LogFacade.debug("RlmiPresenceManager unsubscribed from list status: " + status);
                    setSubscribed(subscribe);

                } catch (Exception e) {
                    LogFacade.warning("Error while unsubscribing from presence list: " + e);
                }
            }
        }
    }

    @Override
    public void addListener(PresenceListener listener) {
        if (listener == null)
            return;
        listeners.add(listener);
    }

    @Override
    public PresenceStatus getPresenceStatus(SipUri contact) {
        // A null contact gets the shared OFFLINE instance.
        if (contact == null)
            return getDefaultPresence();

        // return the state received from the server
        synchronized (presences) {
            return getPresence(contact.getUser());
        }
    }

    /**
     * Caller must hold the presences lock. On a cache miss it falls back to storage and caches
     * only a result other than the OFFLINE instance, so contacts with nothing stored are read from
     * storage again on each call.
     */
    private PresenceStatus getPresence(String user) {
        PresenceStatus result = presences.get(user);
        if (result == null) {
            result = loadPresence(user);
            if (result != null && result != getDefaultPresence())
                presences.put(user, result);
        }

        return result;
    }

    @Override
    public void removeListener(PresenceListener listener) {
        if (listener == null)
            return;
        listeners.remove(listener);
    }

    @Override
    public void setPresence(int status, String statusNote) {
        publishPresence(status, statusNote);
    }

    /**
     * Failures are only logged; setPresence gives its caller no result.
     */
    private static void publishPresence(int status, String statusNote) {
        try {
            int result = SipManager.getSipService().publishPresence(status, statusNote);
            LogFacade.verbose(String.format("RlmiPresenceManager - presence published (%d) status: %d text: %s", result, status, statusNote));
        } catch (Exception e) {
            LogFacade.error(e);
        }
    }

    private synchronized void setSubscribed(boolean subscribed) {
        LogFacade.debug("RlmiPresenceManager set subscribed: " + subscribed);
        this.subscribed = subscribed;
    }

    private synchronized boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Idempotent: a second call keeps the existing executor.
     */
    private synchronized void createExecutor() {
        if (executor != null)
            return;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Before init or after release the executor is null or shut down, so submit throws; the
     * exception is caught and logged and the task is dropped.
     */
    private synchronized void submitTask(Runnable task) {
        try {
            executor.submit(task);
        } catch (Exception e) {
            LogFacade.error("RlmiPresenceManger - error while submitting task: " + e);
        }
    }

    /**
     * shutdown lets already queued tasks finish but refuses new ones; setting the field to null
     * lets the next init build a fresh executor.
     */
    private synchronized void shutdownExecutor() {
        if (executor == null)
            return;
        LogFacade.debug("RlmiPresenceManager closing executor");
        executor.shutdown();
        executor = null;
    }

    @Override
    public void init(ISipManager sipManager) {
        // startSubscription creates the executor and receiver before the contact-sync listener is
        // added, because that listener's callbacks lead to submitted tasks.
        startSubscription();
        VippieApplication.getSipManager().getSipContactsSynchronizationManager().addListener(this);
    }

    @Override
    public void close() {
        LogFacade.debug("RlmiPresenceManager close");
        release();
        VippieApplication.getSipManager().getSipContactsSynchronizationManager().removeListener(this);
    }

    @Override
    public int getPresenceMode() {
        return 0;
    }

    /**
     * Subscriptions still waiting on the handler: a pending SUBSCRIBE and a pending resubscribe
     * count one each.
     */
    @Override
    public int getPendingCount() {
        int count = 0;
        if (handler.hasMessages(SUBSCRIBE_WHAT)) {
            count++;
        }
        if (handler.hasMessages(RESUBSCRIBE_WHAT)) {
            count++;
        }
        return count;
    }

    @Override
    public void onOpen(ISipManager manager) {
        // Covers both plain presence broadcasts and NOTIFY bodies; a failed registration is only
        // logged.
        IntentFilter filter = new IntentFilter();
        filter.addAction("unique.packagename.SIP_PRESENCE");
        filter.addAction("unique.packagename.SIP_PRESENCE_NOTIFY");

        try {
            registerPresenceReceiver(new IntentFilter(filter));
        } catch (Exception e) {
            LogFacade.warning("Error registering presenceReceiver for presences- already registered?" + e);
        }
    }

    private void registerPresenceReceiver(IntentFilter filter) {
        // From API 33 a dynamically registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(presenceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(presenceReceiver, filter);
        }
    }

    private synchronized void createStorage() {
        if (storage != null)
            return;
        storage = new PresenceStorage(context);
    }

    private synchronized void storePresence(String user, PresenceStatus status) {
        if (storage == null)
            return;
        try {
            storage.putStoredPresence(user, status);
        } catch (Exception e) {
            LogFacade.warning("RlmiPresenceManger error while storing presence info: " + e);
        }
    }

    /**
     * Missing storage and a read failure both yield the OFFLINE instance.
     */
    private synchronized PresenceStatus loadPresence(String user) {
        if (storage == null)
            return getDefaultPresence();
        try {
            return storage.getStoredPresence(user);
        } catch (Exception e) {
            LogFacade.warning("RlmiPresenceManger error while storing presence info: " + e);
        }
        return getDefaultPresence();
    }

    @Override
    public void onReady(ISipManager manager) {
    }

    @Override
    public void onClose(ISipManager manager) {
        release();
    }

    /**
     * Registers the receiver for SIP_PRESENCE only, so NOTIFY delivery relies on the filter added
     * in onOpen. The manager then starts unsubscribed.
     */
    private synchronized void startSubscription() {
        createExecutor();

        try {
            registerPresenceReceiver(new IntentFilter("unique.packagename.SIP_PRESENCE"));
        } catch (Exception e) {
            LogFacade.warning("Error registering presenceReceiver for presences- already registered?" + e);
        }
        initialized = true;

        // start unsubscribed
        setSubscribed(false);
    }

    private synchronized void release() {
        LogFacade.debug("RlmiPresenceManager: release(), is Inited? : " + initialized);

        if (!initialized)
            return;
        initialized = false;
        version = 0;

        // unsubscribe synchronously before the executor is shut down
        String resourceListUri = getResourceListUri();
        if (subscribed)
            unsubscribeNow(resourceListUri);

        shutdownExecutor();
        try {
            context.unregisterReceiver(presenceReceiver);
        } catch (Exception e) {
            LogFacade.warning("Unregistering presence receiver");
        }
        // The cache is emptied without notifying listeners, unlike handleRegistrationLost.
        clearPresences();
        subscriptionHelper.stop();
    }

    private void clearPresences() {
        synchronized (presences) {
            presences.clear();
        }
    }

    @Override
    public void onRegistrationStarted(ISipManager manager) {
    }

    @Override
    public void onRegistrationResult(ISipManager manager, int code, int prevCode, String phrase) {
        // A repeated result with the same code is ignored. Any change resets the flag, because the
        // new registration needs a new subscription.
        if (prevCode != code) {
            setSubscribed(false);

            switch (code) {
            case 200:
                LogFacade.debug("Rlmi presence manager last status != status" + prevCode + " =! " + code
                        + " ?, but will start subscription on contactsSyncInit end");
                // Example: prevCode 401 and code 200 post SUBSCRIBE_WHAT once if contact sync has
                // finished and none is pending; if sync has not finished, onSipContactsSyncInited
                // posts it later.
                if (VippieApplication.isContactsSyncInited() && !handler.hasMessages(SUBSCRIBE_WHAT) && !isSubscribed())
                    handler.sendEmptyMessage(SUBSCRIBE_WHAT);

                break;

            default:
                // registration lost: clear cached presences and refresh listeners
                handleRegistrationLost();
            }
        }
    }

    private void handleRegistrationLost() {
        clearPresences();
        notifyListenersRefresh();
    }

    /**
     * Only code 200 acts, and the handler always passes 200.
     */
    private void onContactsSent(int code) {
        LogFacade.debug("RlmiPresenceManager contacts send response status: " + code);

        if (code == 200) {
            subscribeToResourceList();

            Settings settings = VippieApplication.getSettings();

            String statusNote = "";

            // Publishes status 2 with a note that ProfileManager builds from the avatar-change
            // time and the stored presence-status setting.
            setPresence(2, ProfileManager.formatMessage(settings.getAvatarLastChange(), settings.getPresenceStatus()));
        }
    }

    private String getResourceListUri() {
        Settings settings = VippieApplication.getSettings();
        // Example: login L and username U give "sip:L@U".
        String resourceListUri = String.format("sip:%s@%s", settings.getLogin(), settings.getUsername());
        LogFacade.debug("RlmiPresenceManager: resourceListUri: " + resourceListUri);
        return resourceListUri;
    }

    private void subscribeToList(String resourceListUri) {
        if (resourceListUri == null)
            return;

        LogFacade.debug("RlmiPresenceManager subscribing to resource list: " + resourceListUri);
        submitTask(new SubscriptionTask(resourceListUri, true));
    }

    public void subscribeToResourceList() {
        LogFacade.error("RlmiPresenceManager: subscribeToResourceList()!");

        // In the background nothing is sent; the helper is started through
        // HANDLE_APP_IN_FOREGROUND_WHAT.
        if (subscriptionHelper.isForeground())
            subscribeToList(getResourceListUri());
    }

    /**
     * Both tasks queue on the single-thread executor, so UNSUBSCRIBE finishes first and sets the
     * flag to false, which lets the following SUBSCRIBE actually be sent.
     */
    private void refreshSubscription(String resourceListUri) {
        LogFacade.debug("RlmiPresenceManager refreshing subscription: " + resourceListUri);
        submitTask(new SubscriptionTask(resourceListUri, false));
        submitTask(new SubscriptionTask(resourceListUri, true));
    }

    public void unsubscribeFromResourceList() {
        unsubscribeFromList(getResourceListUri());
    }

    private void unsubscribeFromList(String resourceListUri) {
        if (resourceListUri == null)
            return;

        LogFacade.debug("RlmiPresenceManager unsubscribing from resource list: " + resourceListUri);
        submitTask(new SubscriptionTask(resourceListUri, false));
    }

    private void unsubscribeNow(String resourceListUri) {
        LogFacade.debug("RlmiPresenceManager unsubscribing from resource list: " + resourceListUri);
        new SubscriptionTask(resourceListUri, false).run();
    }

    /**
     * onReceive runs on the main thread; NOTIFY parsing is handed off to the executor.
     */
    private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("unique.packagename.SIP_PRESENCE".equals(action)) {
                LogFacade.debug("RlmiPresenceManager: handling receivedPresence");
                handleReceivedPresence(intent);
            }

            if ("unique.packagename.SIP_PRESENCE_NOTIFY".equals(action)) {
                LogFacade.debug("RlmiPresenceManager: handling receivedNotify");
                handleReceivedNotify(intent);
            }
        }
    };

    /**
     * Only logs the received presence; the cache and listeners are not touched. A missing status
     * extra defaults to 3.
     */
    private void handleReceivedPresence(Intent intent) {
        String uri = intent.getStringExtra("EXTRA_URI");
        int status = intent.getIntExtra("EXTRA_STATUS", 3);
        String note = intent.getStringExtra("EXTRA_STATUS_INFO");

        SipUri sipUri = SipUri.parse(uri);
        LogFacade.info(String.format("SipPresenceManager - presence received uri: %s presence: %d status: %s", sipUri.getUriString(), status, note));

        sipUri.recycle();
    }

    private void handleReceivedNotify(Intent intent) {
        String content = intent.getStringExtra("EXTRA_CONTENT");
        // A NOTIFY broadcast without a body is ignored.
        if (content == null)
            return;

        submitTask(new NotifyTask(content));
    }

    @Override
    public PresenceStatus getDefaultPresence() {
        return OFFLINE;
    }

    /**
     * Debounces resubscribes: each call restarts a 5000 ms delay, so three contact changes within
     * 5 s give one resubscribe 5 s after the last. A pending subscribe makes the resubscribe
     * unnecessary.
     */
    private void scheduleResubscribe() {

        if (!handler.hasMessages(SUBSCRIBE_WHAT)) {
            LogFacade
                    .debug("RlmiPresenceManager: Removing all pending resubscribe and asigning new one with delay of 5000");
            handler.removeMessages(RESUBSCRIBE_WHAT);
            Message msg = handler.obtainMessage(RESUBSCRIBE_WHAT);

            handler.sendMessageDelayed(msg, 5000L);
        } else {
            LogFacade.debug("RlmiPresenceManager: We have pending subscribe, so do not schedule resubscribe");
        }
    }

    private void resubscribe() {
        refreshSubscription(getResourceListUri());
    }

    @Override
    public void onSynchronizedContactsChanged(String number) {
        LogFacade.debug("RlmiPresenceManager: on new vippie contact");
        scheduleResubscribe();
    }

    /**
     * Each call cancels any pending subscribe and foreground-start message and reposts both with a
     * 5000 ms delay, so repeated sync-init callbacks lead to one subscribe.
     */
    @Override
    public void onSipContactsSyncInited() {
        Message msg = handler.obtainMessage(SUBSCRIBE_WHAT);
        LogFacade
                .debug("RlmiPresenceManager: Removing all pending subscribe if any and asigning new one with delay of 5000");
        handler.removeMessages(SUBSCRIBE_WHAT);
        handler.sendMessageDelayed(msg, 5000L);

        handler.removeMessages(HANDLE_APP_IN_FOREGROUND_WHAT);
        handler.sendEmptyMessageDelayed(HANDLE_APP_IN_FOREGROUND_WHAT, 5000L);
    }
}
