/*
 * Base for in-call screens: it subscribes an inner listener to the SIP call controller, passes
 * each controller event to an overridable protected hook, and keeps a main-thread snapshot of the
 * current calls and the active one. onCreate prepares the screen-wake helper and the proximity
 * controller. The first window focus runs onFirstFocus, onFocusAvailable and then
 * initCallingState, which registers the listener, asks the controller to sync it and fetches the
 * video controller used by the volume keys. The first onCalls snapshot goes through onFirstCalls,
 * which handles a pending transfer and closes the screen when no call remains; later snapshots
 * only reach onCallsChanged. The static fields are shared by every instance and are reset in
 * onDestroy.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;

import com.jalvatra.sip.Conference;
import com.jalvatra.sip.SipCall;
import com.jalvatra.sip.SipController;
import com.jalvatra.sip.SipUri;
import com.jalvatra.sip.VideoController;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.BaseActivity;
import unique.packagename.DialerTabsActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.BalanceProvider;
import unique.packagename.util.ScreenWakeHelper;

public abstract class BaseCallingActivity extends BaseActivity
{
    /**
     * Each callback hands off to the protected method of the same name. Only onCalls re-posts its
     * work to mainHandler; the other hooks run on whichever thread invokes the listener.
     */
    private SipController.SipControllerListener      callsListener = new SipController.SipControllerListener()
    {
        @Override
        public void onOutgoingCall(final SipCall call)
        {
            BaseCallingActivity.this.onOutgoingCall(call);
        }

        @Override
        public void onIncomingCall(final SipCall call)
        {
            BaseCallingActivity.this.onIncomingCall(call);
        }

        @Override
        public void onCallRinging(final SipCall call)
        {
            BaseCallingActivity.this.onCallRinging(call);
        }

        @Override
        public void onCallConfirmed(final SipCall call)
        {
            BaseCallingActivity.this.onCallConfirmed(call);
        }

        @Override
        public void onCallEnded(final SipCall call)
        {
            BaseCallingActivity.this.onCallEnded(call);
        }

        @Override
        public void onCallDTMF(final SipCall call,final String digits)
        {
            BaseCallingActivity.this.onCallDTMF(call, digits);
        }

        @Override
        public void onCallVideoMediaStateChanged(final SipCall call, int videoMediaState)
        {
            BaseCallingActivity.this.onCallVideoMediaStateChanged(call, videoMediaState);
        }

        @Override
        public void onCallRemoteVideoOffer(final SipCall call)
        {
            BaseCallingActivity.this.onCallRemoteVideoOffer(call);
        }

        @Override
        public void onActiveCallChanged(final SipCall call)
        {
            BaseCallingActivity.this.onActiveCallChanged(call);
        }

        @Override
        public void onCallTransfer(final SipCall call, final SipUri destination)
        {
            BaseCallingActivity.this.onCallTransfer(call, destination);
        }

        @Override
        public void onCallTransfer(final SipCall callA, final SipCall callB)
        {
            BaseCallingActivity.this.onCallTransfer(callA, callB);
        }

        @Override
        public void onConferenceStart(final Conference conference)
        {
            BaseCallingActivity.this.onConferenceStart(conference);
        }

        @Override
        public void onConferenceEnd(final Conference conference)
        {
            BaseCallingActivity.this.onConferenceEnd(conference);
        }

        @Override
        public void onCalls(SipCall[] calls, SipCall active)
        {
            BaseCallingActivity.this.onCalls(calls, active);
        }
    };
    
    /**
     * Call waiting for a transfer target. parseTransferIntent consumes it when an
     * ACTION_GET_NUMBER intent arrives, and onDestroy clears it; being static, it is shared by all
     * instances.
     */
    protected static SipCall                        callToTransfer;
    
    /**
     * True between onCreate and onDestroy; other code reads it through isCreated().
     */
    private static boolean                          created = false;
    private static boolean                          paused = true;
    
    /**
     * Null until requestCalls runs on first focus, and null again after onDestroy, so
     * getCallManager can return null.
     */
    private SipController                           callManager;
    /**
     * Fetched on first focus by initVolumeController and used by the volume-key handlers.
     */
    private VideoController                         volumeController;
    private PowerManager.WakeLock                   wakeLock;
    private ProximitySensorController               screenLock;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Holds the last snapshot from onCalls. It is replaced as a whole and only touched on the main
     * thread.
     */
    private List<SipCall> calls = new ArrayList<SipCall>();
    private SipCall activeCall = null;
    
    /**
     * Set in requestCalls; the first snapshot after that clears it and is routed to onFirstCalls.
     */
    private boolean                                 awaitingInitialCalls;
    /**
     * Makes the focus-driven setup in onWindowFocusChanged run only once per instance.
     */
    private boolean firstFocus;
    /**
     * Keyguard state recorded once at creation, for subclasses to read.
     */
    protected boolean startedInScreenLock;
    protected ScreenWakeHelper helper;

    /*************************************************************************
     * Activity lifecycle
     *************************************************************************/
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        LogFacade.verbose("Calling.onCreate()");
        
        // Set before super.onCreate, so isCreated() is already true while the base class
        // initialises.
        created = true;
        super.onCreate(savedInstanceState);
        
        helper = new ScreenWakeHelper(this);
        startedInScreenLock = helper.isKeyguardLocked();

        ScreenWakeHelper.keepScreenOn(this);
        firstFocus = true;
        LogFacade.verbose("BaseCallingActivity mStartedInScreenLock: " + startedInScreenLock);
        
        createScreenLock();
    }   
    
    protected void initCallingState()
    {
        requestCalls();
        initVolumeController();
    }
    
    @Override
    public void onWindowFocusChanged(final boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Setup waits for the first focus gain rather than running in onCreate. The subclass hooks
        // run before the call listener is registered, so they are ready before any snapshot
        // arrives.
        if (hasFocus && firstFocus)
        {
            firstFocus = false;
            onFirstFocus();
            onFocusAvailable();
            initCallingState();
        }
    }
    
    protected void onFirstFocus()
    {
        
    }
    
    protected void onFocusAvailable()
    {
        
    }
    
    public void createScreenLock()
    {
        
            screenLock = new ProximitySensorController(this);
    }
    
    protected void keepScreenOn()
    {
        screenLock.setActive(true);
    }
    
    /**
     * Called from onPause, which deactivates proximity handling whenever the screen leaves the
     * foreground.
     */
    protected void allowScreenOff()
    {
        
            screenLock.setActive(false);
    }
    
    /**
     * The listener is added before syncListener, and awaitingInitialCalls is set before the sync,
     * so the first snapshot that follows is treated as the initial one. If the sync throws, the
     * activity finishes, and the listener stays registered until onDestroy removes it.
     */
    protected void requestCalls()
    {
        callManager = VippieApplication.getSipManager().getSipController();
        callManager.addListener(callsListener);
        
        awaitingInitialCalls = true;
        
        try
        {
            callManager.syncListener(callsListener);
        }
        catch (final SipController.SipControllerException e)
        {
            LogFacade.warning("BaseCallingActivity requestCalls error: " + e);
            finish();
        }
    }
    
    private void initVolumeController()
    {
        volumeController = VippieApplication.getSipManager().getVideoController();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onResume()
    {
        paused = false;
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        allowScreenOff();
        paused = true;
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    /**
     * Order of teardown: release the wake lock, detach the listener, drop references and the
     * static transfer state, request a balance refresh, run super, then decide whether to exit the
     * app.
     */
    @Override
    protected void onDestroy()
    {
        LogFacade.verbose("Calling.onDestroy()");
        
        releaseWakeLock();
        
        // callManager is still null if the window never gained focus, so the listener was never
        // added.
        if(callManager!=null)
        	callManager.removeListener(callsListener);
        
        callsListener = null;
        callManager = null;
        volumeController = null;
        callToTransfer = null;
        created = false;
        
        refreshBalance();
        super.onDestroy();

        // Reports the size of the last snapshot held at destroy time.
        LogFacade.error("BaseCallingActivity calls count: " + getCallCount());
        exitAppIfNeeded();
    }
    
    /**
     * Exits the app only when all three hold: the SIP manager was started from a push, the app is
     * not otherwise running, and the SIP manager is not suspended.
     */
    private void exitAppIfNeeded()
    {
    	boolean isAppRunning = VippieApplication.isAppRunning();
    	boolean startedFromPush = VippieApplication.getSipManager().isStartedFromPush();
    	boolean sipFlag = VippieApplication.getSipManager().isSuspended();
    	LogFacade.debug(String.format("CallingActivity: isAppRunning:%b startedFromPush:%b",isAppRunning, startedFromPush));
    	if(startedFromPush && !isAppRunning && !sipFlag)
    	{
    		VippieApplication.exitApp();
    	}
    }
    
    /**
     * Exceptions are caught and logged so that a balance failure cannot interrupt onDestroy.
     */
    private void refreshBalance()
    {
        try
        {
            final BalanceProvider balanceProvider = VippieApplication.getFeatures().getBalanceProvider();    
            if (balanceProvider != null)
                balanceProvider.check(BalanceProvider.BalanceTrigger.REFRESH);
        }
        catch (final Exception e)
        {
            LogFacade.error("BaseCallingActivity error refresh balance: " + e);
        }
    }
    
    @Override
    protected void onNewIntent(final Intent intent)
    {
        LogFacade.verbose("Calling.onNewIntent()");
        
        parseTransferIntent(intent);
        super.onNewIntent(intent);
    }
    
    /**
     * Acts only on ACTION_GET_NUMBER intents. A non-null NUMBER is parsed, normalised and passed
     * to transferCall together with callToTransfer. callToTransfer is cleared in either case, so
     * an intent without a number cancels the pending transfer.
     */
    private void parseTransferIntent(Intent intent)
    {
        if (intent.getAction() != null && intent.getAction().equals("ACTION_GET_NUMBER"))
        {
            // the number carried by the intent is the transfer target for callToTransfer
            String number = intent.getStringExtra("NUMBER");
            LogFacade.verbose("Calling.onNewIntent() Transfering Call to number: " + number);
            if (number != null)
            {
                final SipUri sipUri = VippieApplication.normalizeUri(SipUri.parseSipUri(number));
                transferCall(callToTransfer, sipUri);
            }
            callToTransfer = null;
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // With no calls in the snapshot the screen closes. Otherwise the whole task moves to the
        // background and the call screen stays alive.
        if (getCallCount() <= 0)
            finish();
        else
            moveTaskToBack(true);
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // With an active call whose direction value is 1, or a video call, the volume keys use the
        // in-call volume methods. In every other case, including when there is no active call,
        // they use the ordinary volume methods.
        SipCall currentCall = getActiveCall();
        if (currentCall != null && (currentCall.getDirection() == 1 || currentCall.isVideoCall())) 
        {
            return handleVolumeKeysActive(keyCode, event);
        }
        
        return handleVolumeKeys(keyCode, event);
    }

    private boolean handleVolumeKeysActive(int keyCode, final KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                volumeController.volumeUpInCall();
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                volumeController.volumeDownInCall();
                return true;
            }
            default:
                return handleOtherKeys(keyCode, event);
        }
    }
    
    private boolean handleVolumeKeys(int keyCode, final KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                volumeController.volumeUp();
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                volumeController.volumeDown();
                return true;
            }
            default:
                return handleOtherKeys(keyCode, event);
        }
    }

    /**
     * The menu key is consumed here; every other key goes to the default handling.
     */
    private boolean handleOtherKeys(int keyCode, final KeyEvent event)
    {
        if (isMenuKey(keyCode))
            return true;
        
        return super.onKeyDown(keyCode, event);
    }
    
    protected boolean isMenuKey(final int keyCode)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        
        return false;
    }
    
    /*************************************************************************
     * Helpers
     *************************************************************************/
    
    protected final SipController getCallManager()
    {
        return callManager;
    }
    
    protected final int getCallCount()
    {
        return calls.size();
    }
    
    /**
     * Counts entries of the last snapshot that are confirmed (answered). getCallCount counts every
     * entry.
     */
    protected final int getActiveCallCount()
    {
        int activeCalls = 0;
        for (SipCall call : calls)
        {
            if (call.isConfirmed())
                activeCalls++;
        }
        return activeCalls;
    }
    
    protected final VideoController getVolumeController()
    {
        return volumeController;
    }
    
    protected final SipCall getActiveCall()
    {
        return activeCall;
    }
    
    /**
     * Controller errors are logged and not passed on, so the caller cannot tell whether the
     * transfer started. callManager must already be set by requestCalls.
     */
    protected final void transferCall(final SipCall source, final SipUri destination)
    {
        LogFacade.info("Calling.transferCall: " + source + " to " + destination);
        try
        {
            callManager.transferCall(source, destination);
        }
        catch (final SipController.SipControllerException e)
        {
            LogFacade.info(e.getMessage(), e);
        }
    }

    Handler restoreHandler = new Handler();
    /**
     * Posts the work instead of running it inline. When the SIP manager was started from a push,
     * the app is prepared for a restore before DialerTabsActivity is launched with ACTION_RESTORE
     * in a new task.
     */
    protected final void restoreDialer()
    {
    	restoreHandler.post(new Runnable()
    	{

			@Override
			public void run() {
				if(VippieApplication.getSipManager().isStartedFromPush())
					VippieApplication.prepareRestore();
				final Intent intent = new Intent(BaseCallingActivity.this, DialerTabsActivity.class)
		            .setAction("ACTION_RESTORE")
		            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	BaseCallingActivity.this.startActivity(intent);
			}
    		
    	});
    	
        
    }
    
    /*************************************************************************
     * SipCallsManagerListener
     *************************************************************************/
    
    protected void onOutgoingCall(final SipCall call)
    {
        LogFacade.info("SipCallsManagerListener.onOutgoingCall: " + call);
    }
    
    protected void onIncomingCall(final SipCall call)
    {
        LogFacade.info("SipCallsManagerListener.onIncomingCall: " + call);
    }
    
    protected void onCallRinging(final SipCall call)
    {
        LogFacade.info("SipCallsManagerListener.onCallRinging: " + call);
    }
    
    protected void onCallConfirmed(final SipCall call)
    {
        LogFacade.info("SipCallsManagerListener.onCallConfirmed: " + call);
    }
    
    protected void onCallEnded(final SipCall call)
    {
        LogFacade.info("SipCallsManagerListener.onCallEnded: " + call);
    }
    
    protected void onCallVideoMediaStateChanged(final SipCall call, int videoMediaState)
    {
        LogFacade.info("SipCallsManagerListener.onCallVideoMediaStateChanged: " + call + " videoMediaState=" + videoMediaState);
    }
    
    protected void onCallDTMF(final SipCall call, final String digits)
    {
        LogFacade.info("SipCallsManagerListener.onCallDTMF: " + call + " digits=" + digits);
    }
    
    protected void onCallRemoteVideoOffer(final SipCall call)
    {
        LogFacade.info("SipCallsManagerListener.onCallRemoteVideoOffer: " + call);
    }
    
    protected void onActiveCallChanged(final SipCall call)
    {
        LogFacade.verbose("SipCallsManagerListener.onActiveCallChanged: " + call);
    }
    
    protected void onCallTransfer(final SipCall callSource, final SipUri destination)
    {
        LogFacade.verbose("SipCallsManagerListener.onCallTransfer: " + callSource + " to " + destination);
    }
    
    protected void onCallTransfer(final SipCall callSource, final SipCall callDestination)
    {
        LogFacade.verbose("SipCallsManagerListener.onCallTransfer: " + callSource + " and " + callDestination);
    }
    
    protected void onConferenceStart(final Conference conference)
    {
        LogFacade.verbose("SipCallsManagerListener.onConferenceStart: " + conference);
    }

    protected void onConferenceEnd(Conference conference)
	{
    	LogFacade.verbose("SipCallsManagerListener.onConferenceEnd: " + conference);
	}
    
    /**
     * The runnable copies the array into the list and updates activeCall before calling any hook,
     * so getCallCount, getActiveCallCount and getActiveCall already reflect the new snapshot
     * inside onFirstCalls and onCallsChanged.
     */
    protected void onCalls(final SipCall[] calls, final SipCall active)
    {
        mainHandler.post(new Runnable()
        {    
            @Override
            public void run()
            {
                LogFacade.verbose(String.format("SipCallsManagerListener.onCalls: %s active:%s", Arrays.toString(calls), active));
                
                BaseCallingActivity.this.calls.clear();
                for (SipCall call : calls)
                    BaseCallingActivity.this.calls.add(call);
                
                activeCall = active;
                
                // Only the first snapshot after requestCalls takes this branch. Every snapshot,
                // the first included, then reaches onCallsChanged.
                if (awaitingInitialCalls)
                {
                    awaitingInitialCalls = false;
                    onFirstCalls(calls, active);
                }
                
                onCallsChanged(calls, active);
            }
        });
    }
    
    /**
     * The launching intent is checked for a transfer target before the count is tested. For
     * example, if the activity opens from a push and the first snapshot is empty, it finishes and
     * then restoreDialer brings the dialer back.
     */
    protected void onFirstCalls(final SipCall[] calls, final SipCall active)
    {
        parseTransferIntent(getIntent());
        if (getCallCount() == 0)
        {
            finish();
            if(VippieApplication.getSipManager().isStartedFromPush())
            {
            	LogFacade.error("Skurwialy restore zaraz poleci");
            	restoreDialer();
            }
            return;
        }
    }
    
    /**
     * Empty hook called for every snapshot after the list and active call are updated.
     */
    protected void onCallsChanged(final SipCall[] calls, final SipCall active)
    {
    }
    
    /*************************************************************************
     * Static helpers
     *************************************************************************/
    
    public static final boolean isCreated()
    {
        return created;
    }
    
    /*************************************************************************
     * UI controls
     *************************************************************************/
    
    public final void nop(final View ignored)
    {
        
    }
    
    /**
     * Does nothing while a lock is already held, so repeated calls never stack locks. Failures are
     * logged and not passed on.
     */
    protected void acquireWakeLock()
    {
        if (wakeLock == null)
        {
            LogFacade.debug("Calling: acquiring WakeLock");
            try
            {
                wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(0x1A, "Vippie");
                wakeLock.acquire();
                LogFacade.info("Calling: acquired WakeLock");
            }
            catch (final Exception e)
            {
                LogFacade.info("Calling: error acquiring WakeLock: ", e);
            }
        }
    }
    
    /**
     * The field is reset even if release throws, so the next acquireWakeLock creates a fresh lock.
     */
    protected void releaseWakeLock()
    {
        if (wakeLock != null)
        {
            LogFacade.debug("Calling: Releasing WakeLock");
            try
            {
                wakeLock.release();
                LogFacade.info("Calling: Released WakeLock");
            }
            catch (final Exception e)
            {
                LogFacade.info("Calling: error releasing WakeLock: ", e);
            }
            wakeLock = null;
        }
    }
}
