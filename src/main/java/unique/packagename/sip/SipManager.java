/*
 * Runs the app's SIP session as a singleton that builds its sub-managers once. On open it attaches
 * them, starts the SIP service and binds to it when the service's broadcast arrives.
 * SipServiceReceiver hands that broadcast to bindHandler, which binds through serviceConnection;
 * the connection stores the binder in the static service field and fires the open and ready
 * notifications. The open notification also registers the registration-state receiver.
 * Registration and unregistration go through that static service field. close detaches managers,
 * unregisters, unbinds, asks the service to shut down after a delay and then fires the close
 * notification.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.CodecProvider;
import com.jalvatra.sip.ConferenceController;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.MessageManager;
import com.jalvatra.sip.PresenceManager;
import com.jalvatra.sip.SipChannel;
import com.jalvatra.sip.SipController;
import com.jalvatra.sip.SipRegistration;
import com.jalvatra.sip.VideoController;
import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentHelper;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.service.ISipService;
import unique.packagename.service.SipService;

public class SipManager extends AbstractSipManager {

    protected final Context context;
    /**
     * Set by open from its argument and passed to the service on register; while false,
     * startRegistration marks the manager busy before registering.
     */
    private boolean opened;
    /**
     * Cleared by each open that finds a network connection; otherwise changed only through
     * setSuspended.
     */
    private boolean suspended;
    
    private SipCallsManager callsManager;
    private CodecSettingsManager presenceManager;
    private SipAudioManager accountsManager;
    private SipMessagesManager messagesManager;
    private SiplinkManager statsManager;
    private MwiSipManager networkManager;
    private PresenceManager stackManager;
    private SipServersManager serversManager;
    private SipContactsSynchronizationManager contactsSynchronizationManager;
    private AvatarManager featureManager;
    private AttachmentHelper attachmentManager;
    private final CallHolder callHolder = new CallHolder();
    private final EventDispatcher eventDispatcher;
    /**
     * Set when a push started the SIP session; the push dialog then exits the app on close.
     */
    private boolean startedFromPush;

    /**
     * Also assigned inside the constructor, so a SipManager built directly replaces the one
     * getInstance returned.
     */
    private static SipManager instance;
    /**
     * Binder proxy to the SIP service, set when the binding connects and cleared by
     * stopSipService; it is static so other classes reach it through getSipService, and it is null
     * while unbound.
     */
    private static ISipService service;

    /**
     * Locks on the class so concurrent first callers build only one manager, always from the
     * application context.
     */
    public static ISipManager getInstance() {
        synchronized (SipManager.class) {
            if(instance == null) {
                instance = new SipManager(VippieApplication.getContext());
            }
            return instance;
        }
    }
    
    public static ISipService getSipService() {
        return service;
    }

    public SipManager(Context context) {
        LogFacade.info("SipManager.create()");
        this.context = context;
        // Sub-managers built below (the presence manager) look the SIP manager up while it is
        // being built; without this they would build a second one, and so on without end.
        instance = this;

        // create sub managers
        callsManager = new SipCallsManager(context);
        presenceManager = new CodecSettingsManager(context);
        accountsManager = new SipAudioManager(context);
        messagesManager = new SipMessagesManager();
        eventDispatcher = new EventDispatcher(callsManager, messagesManager);
        statsManager = new SiplinkManager();
        networkManager = new MwiSipManager(context);
        stackManager = new unique.packagename.presence.PresenceManager(context);
        
        // the messages manager listens to presence events of the stack manager
        stackManager.addListener(messagesManager);
        // Added as a listener of this manager, like the contacts sync and avatar managers below,
        // so it receives this manager's notifications.
        addListener(stackManager);
        
        serversManager = new SipServersManager(context);
        contactsSynchronizationManager = SipContactsSynchronizationManager.create(context);
        addListener(contactsSynchronizationManager);
        featureManager = new AvatarManager();
        addListener(featureManager);
        attachmentManager = new AttachmentHelper(context);
    }
    
    /**
     * Without a network connection nothing happens and opened and suspended keep their values.
     * Otherwise the managers are attached before the service is started.
     */
    @Override
    public synchronized void open(boolean newOpened) {
        if (VippieApplication.isInternetAvailable()) {
            LogFacade.debug("SipManager opening...");
            this.opened = newOpened;
            this.suspended = false;
            attachManagers();
            startSipService();
        } else {
            LogFacade.debug("SipManager: opening skipped. Internet connection is not available.");
        }
    }
    
    /**
     * Forwards each action of the service's broadcasts to the manager through the static
     * bindHandler; a broadcast that arrives before startSipService has set the handler is only
     * logged.
     */
    public static class SipServiceReceiver extends BroadcastReceiver {
        public static Handler bindHandler;
        @Override
        public void onReceive(Context context, Intent intent) {
            LogFacade.debug("SipManager service broadcast received: " + intent);
            if (bindHandler != null) {
                Message message = bindHandler.obtainMessage(0, intent.getAction());
                bindHandler.sendMessage(message);
            } else {
                LogFacade.warning("SipManager: no bind handler set");
            }
        }
    }
    
    /**
     * Handles bind requests posted by the service broadcast receiver
     */
    private Handler bindHandler = new Handler() {
        // Built with the no-argument Handler constructor, so this runs on the looper of the thread
        // that created SipManager, and that thread must have a looper. An IllegalStateException
        // from bindSipService means service is already set, so instead of binding again it replays
        // the open and ready notifications for the broadcast's action.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                bindSipService();
            } catch(IllegalStateException ex) {
                LogFacade.warning("SipManager bind interrupted: " + ex);
                // service already bound
                String action = (String)msg.obj;
                onServiceBroadcast(action);
            } catch(Exception ex) {
                LogFacade.error("SipManager bind error: " + ex);
            }
        }
    };
    
    /**
     * A SERVICE_INITED action also fires the open notification, and with it the receiver
     * registration; every action fires the ready notification.
     */
    private void onServiceBroadcast(String action) {
        if("unique.packagename.SERVICE_INITED".equals(action)) {
            notifyOpen();
        }
        notifyReady();
    }

    /**
     * The proxy is stored before the open and ready notifications, so listeners reacting to them
     * can already call the service; a lost connection closes the whole manager.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogFacade.info("ISipService: Connected");
            SipManager.service = ISipService.SipServiceStub.asInterface(service);
            notifyOpen();
            notifyReady();
        }

        public void onServiceDisconnected(ComponentName name) {
            LogFacade.warning("ISipService: Disconnected");
            close();
        }
    };

    /**
     * Reads the registration code and info text from the extras and passes them to
     * handleRegistrationResult; it is registered in notifyOpen and removed in stopSipService.
     */
    private BroadcastReceiver regStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int regState = intent.getExtras().getInt("EXTRA_REGSTATE");
            String info = intent.getExtras().getString("EXTRA_REGSTATE_INFO");
            handleRegistrationResult(regState, info);
        }
    };

    /**
     * Links each sub-manager to this manager and starts the contacts sync and avatar managers; the
     * network manager is linked later, in startRegistration, after the service accepts a
     * registration.
     */
    private void attachManagers() {
        callsManager.attachSipManager(this);
        presenceManager.setManager(this);
        accountsManager.attach(this);
        messagesManager.setManager(this);
        statsManager.setSipManager(this);
        stackManager.init(this);
        contactsSynchronizationManager.open();
        featureManager.start();
    }

    /**
     * Each step has its own try, so a failure in one sub-manager is logged and the remaining ones
     * are still detached.
     */
    private void closeManagers() {
        try {
            callsManager.detachSipManager();
        } catch (Exception e) {
            LogFacade.error(e);
        }
        try {
            presenceManager.clearManager();
        } catch (Exception e) {
            LogFacade.error(e);
        }
        try {
            accountsManager.detach();
        } catch (Exception e) {
            LogFacade.error(e);
        }
        try {
            messagesManager.clearManager();
        } catch (Exception e) {
            LogFacade.error(e);
        }
        try {
            statsManager.clearSipManager();
        } catch (Exception e) {
            LogFacade.error(e);
        }
        try {
            stackManager.close();
        } catch (Exception e) {
            LogFacade.error(e);
        }
        try {
            featureManager.stop();
        } catch (Exception e) {
            LogFacade.error(e);
        }
        try {
            networkManager.onManagerCleared();
        } catch (Exception e) {
            LogFacade.error(e);
        }
        try {
            contactsSynchronizationManager.close();
        } catch (Exception e) {
            LogFacade.error(e);
        }

    }

    private void registerRegStateReceiver() {
        try {
            // From API level 33 the export flag can be passed, and RECEIVER_NOT_EXPORTED limits
            // delivery to broadcasts from this app; older levels use the call without it. Any
            // failure is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(regStateReceiver, new IntentFilter(
                        "unique.packagename.REGSTATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(regStateReceiver, new IntentFilter(
                        "unique.packagename.REGSTATE_CHANGED"));
            }
            LogFacade.debug("SipManager registered regStateReceiver");
        } catch (Exception e) {
            LogFacade.warning("SipManager regStateReceiver registration error: " + e);
        }
    }

    private void unregisterRegStateReceiver() {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, for
            // example after an open that never reached notifyOpen; that case is only logged.
            context.unregisterReceiver(regStateReceiver);
        } catch (IllegalArgumentException e) {
            LogFacade.debug("Reciver was not registered");
        } catch (Exception e) {
            LogFacade.error(e);
        }
    }
    
    /**
     * Publishes this manager's handler to the receiver before starting the service, so the
     * service's first broadcast can reach it. The intent names the service by its class name and
     * is limited to this package.
     */
    private void startSipService() {
        Class svcClass = SipService.class;
        String svcName = svcClass.getName();
        Intent sipService = new Intent(svcName).setPackage(context.getPackageName());
        // initialize bind handler
        SipServiceReceiver.bindHandler = bindHandler;
        try {
            LogFacade.debug("SipManager starting service...");
            context.startService(sipService);
        } catch (Exception e) {
            LogFacade.error(e);
        }
    }

    /**
     * Binds only while no proxy is stored; otherwise it throws IllegalStateException, which
     * bindHandler treats as already bound. BIND_AUTO_CREATE creates the service if it is not
     * running.
     */
    private synchronized void bindSipService() {
        LogFacade.info("SipManager service initialized, binding to service...");
        if (service == null) {
            Class svcClass = SipService.class;
            String svcName = svcClass.getName();
            Intent sipService = new Intent(svcName).setPackage(context.getPackageName());
            context.bindService(sipService, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            throw new IllegalStateException("SipManager already bound");
        }
    }

    /**
     * unbindService throws IllegalArgumentException when this connection is not bound, and that
     * case is only logged.
     */
    private void unbindSipService() {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            LogFacade.debug("SipManager Unbinding is not possible");
        } catch (Exception e) {
            LogFacade.error(e);
        }
    }

    /**
     * Stops listening for registration changes and drops the binding. It then broadcasts a deinit
     * intent asking the service to shut down after 1000 ms, and clears the proxy so a later
     * bindSipService binds again.
     */
    private void stopSipService() {
        unregisterRegStateReceiver();
        unbindSipService();
        int delay = 1000;
        LogFacade.debug(String.format("SipManager deinit service in %d ms", delay));
        Intent intent = SipService.createDeinitIntent(delay);
        context.sendBroadcast(intent);
        service = null;
    }

    /**
     * Sets registration state 0, the value unregister also leaves, before detaching managers. It
     * then unregisters, stops the service and only after that tells listeners the session closed;
     * an unregister failure is logged and does not stop the remaining steps.
     */
    @Override
    public void close() {
        LogFacade.debug("SipManager closing");
        setRegistrationState(0);
        closeManagers();
        try {
            unregister();
        } catch (ISipManager.SipException e) {
            LogFacade.debug("SipManager error while unregistering: " + e);
        }
        stopSipService();
        notifyClose();
        super.close();
    }

    /**
     * The busy and registered checks and the busy flag are handled under the lock, so two
     * concurrent calls cannot both proceed; the service call runs outside it. Any exception sets
     * registration state -1 and is rethrown as SipException, and the network manager is linked
     * only after the service call returns.
     */
    @Override
    public void startRegistration(SipRegistration args) throws ISipManager.SipException {
        synchronized(this) {
            if (isBusy()) {
                LogFacade.warning("SipManager - register call ignored, already registering");
                return;
            } 
            else if(isRegistered()) {
                LogFacade.warning("SipManager - register call ignored, already registered");
                return;
            } 
            if (!opened) {
                setBusy(true);
            }
        }
        try {
            LogFacade.debug("SipManager calling sip stack registration...");
            super.startRegistration(args);
            
            service.register(args.username, args.password, args.host, args.port, args.displayName,
                    args.outboundProxy, args.transport, opened);
            
            LogFacade.debug("SipManager sip stack registered");
            networkManager.onManagerSet(this);
        } catch (Exception e) {
            setRegistrationState(-1);
            throw new ISipManager.SipException(e);
        }
    }

    /**
     * Does nothing unless registered. The service call is skipped while unbound, and state 0 is
     * set whether unregistering succeeds or throws.
     */
    @Override
    public synchronized void unregister() throws ISipManager.SipException {
        if (isRegistered()) {
            LogFacade.debug("SipManager - unregistering...");
            try {
                if(service != null) {
                    service.unregister();
                }
                super.unregister();
                
                LogFacade.debug("SipManager - unregistered");
                networkManager.onManagerCleared();
            } catch (Exception e) {
                setRegistrationState(0);
                throw new ISipManager.SipException(e);
            }
            setRegistrationState(0);
        }
    }

    /**
     * These getters return the sub-managers built in the constructor; the fields are assigned only
     * there, so each getter returns the same object for the manager's lifetime.
     */
    @Override
    public SipController getSipController() {
        return callsManager;
    }

    @Override
    public CodecProvider getCodecProvider() {
        return presenceManager;
    }

    @Override
    public VideoController getVideoController() {
        return accountsManager;
    }

    @Override
    public MessageManager getMessageManager() {
        return messagesManager;
    }

    @Override
    public SiplinkManager getSiplinkManager() {
        return statsManager;
    }

    @Override
    public ConferenceController getConferenceController() {
        return networkManager;
    }

    @Override
    public PresenceManager getPresenceManager() {
        return stackManager;
    }

    @Override
    public SipServersManager getSipServersManager() {
        return serversManager;
    }

    @Override
    public SipContactsSynchronizationManager getSipContactsSynchronizationManager() {
        return contactsSynchronizationManager;
    }

    @Override
    public AvatarManager getAvatarManager() {
        return featureManager;
    }

    @Override
    public AttachmentHelper getAttachmentHelper() {
		return attachmentManager;
    }

    /**
     * Registers the registration-state receiver before the parent's open notification, so it is in
     * place before listeners are told.
     */
    @Override
    protected void notifyOpen() {
        LogFacade.debug("SipManager onOpen");
        registerRegStateReceiver();
        super.notifyOpen();
    }

    public boolean isStartedFromPush() {
        return startedFromPush;
    }

    public void setStartedFromPush(boolean startedFromPush) {
        this.startedFromPush = startedFromPush;
    }

    public CallHolder getCallHolder() {
        return callHolder;
    }

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Starts the SIP service when it is not bound yet (an incoming call can arrive before); with
     * wait true, blocks up to 5 s for the binding, so never pass true on the main thread.
     */
    public void waitForSip(boolean wait) {
        if (service == null) {
            // Reuses the current opened flag rather than changing it.
            open(opened);
        }
        // Polls every 100 ms, at most 50 times, and stops as soon as the proxy is set; with wait
        // false the loop body never runs, and an interrupt ends the wait early.
        for (int i = 0; wait && service == null && i < 50; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public boolean isOpened() {
        return opened;
    }
    
    @Override
    public boolean isSuspended() {
        return suspended;
    }

    @Override
    public void setSuspended(boolean newSuspended) {
        this.suspended = newSuspended;
    }
}
