/*
 * Base for dialer screens. It listens to the SIP manager for the whole life of the activity and to
 * the conference controller only while resumed, and passes their events to empty protected hooks
 * for subclasses. The intent action sets a get-number mode; in that mode, choosing a number or
 * contact sends it back to NewCallingActivity instead of starting a call. callNumber sends a
 * number to the native dialer, to a direct call or to CallTypeChooseActivity, depending on the
 * native-number filter and the call-thru setting.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ConferenceController;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipContactsSynchronizationManager;

public class BaseDialerActivity extends BaseActivity
{    
    /**
     * onReady is ignored. The registration status is turned into the registered and unregistered
     * hooks by onRegistrationResult.
     */
    private ISipManager.SipManagerListener       sipListener = new ISipManager.SipManagerListener()
                                                                    {
                                                                        @Override
                                                                        public void onOpen(final ISipManager sipManager)
                                                                        {
                                                                            BaseDialerActivity.this.onSipOpen();
                                                                        }
                                                                        
                                                                        @Override
                                                                        public void onReady(final ISipManager sipManger)
                                                                        {
                                                                            
                                                                        }
                                                                        
                                                                        @Override
                                                                        public void onClose(final ISipManager sipManager)
                                                                        {
                                                                            BaseDialerActivity.this.onSipClose();
                                                                        }
                                                                        
                                                                        @Override
                                                                        public void onRegistrationStarted(final ISipManager sipManager)
                                                                        {
                                                                            BaseDialerActivity.this.onSipRegistrationStarted();
                                                                        }
                                                                        
                                                                        @Override
                                                                        public void onRegistrationResult(final ISipManager sipManager, final int status, int lastStatus, final String regstateInfo)
                                                                        {
                                                                            BaseDialerActivity.this.onRegistrationResult(status, lastStatus, regstateInfo);
                                                                        }
                                                                    };
    
    /**
     * Added in onResume and removed in onPause, so the conference hooks fire only while the screen
     * is in the foreground.
     */
    private ConferenceController.ConferenceListener      callListener = new ConferenceController.ConferenceListener()
                                                                    {
                                                                        
                                                                        @Override
                                                                        public void onStateChanged(int status, int reason)
                                                                        {
                                                                            BaseDialerActivity.this.onConferenceStatus(status, reason);
                                                                        }
                                                                        
                                                                        @Override
                                                                        public void onConferenceReady(ConferenceController call)
                                                                        {
                                                                            BaseDialerActivity.this.onConferenceUpdate(call);                                                                
                                                                        }
                                                                        
                                                                        @Override
                                                                        public void onConferenceEnded()
                                                                        {
                                                                            BaseDialerActivity.this.onConferenceDone();
                                                                        }
                                                                    };
    
    private ISipManager                          sipManager;
    
    /**
     * Set by handleIntent and cleared by returnNumber once a number has been sent back.
     */
    private boolean                              getNumberMode;
    
    /*************************************************************************
     * Activity lifecycle
     *************************************************************************/
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer);
        
        // Fetched once here; the listener added now is removed in onDestroy.
        sipManager = VippieApplication.getSipManager();
        sipManager.addListener(sipListener);
        
        handleIntent(getIntent());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        sipManager.getConferenceController().addListener(callListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        sipManager.getConferenceController().removeListener(callListener);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        sipManager.removeListener(sipListener);
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        if (isMenuKey(keyCode))
            return true;
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * onKeyDown swallows the menu press, so the options menu opens only when the key is released.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                openOptionsMenu();
                return true; 
        }
        return super.onKeyUp(keyCode, event);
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

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
    
    /**
     * Only intents that carry an action change the mode; an intent without an action keeps the
     * previous mode. For example, ACTION_GET_NUMBER sets it true, and any other action sets it
     * false.
     */
    protected void handleIntent(final Intent intent)
    {
        if (intent.getAction() != null)
        {   
            getNumberMode = false;
            if (intent.getAction().equals("ACTION_GET_NUMBER"))
            {
                LogFacade.info("Dialer.onNewIntent: GetNumberMode = true");
                getNumberMode = true;
            }
        }
    }
    
    /*************************************************************************
     * Helpers
     *************************************************************************/
    
    protected final ISipManager getSipManager()
    {
        return sipManager;
    }
    
    protected final boolean isSipRegistered()
    {
        return sipManager.isRegistered();
    }
    
    protected final boolean isSipOpen()
    {
        return sipManager.isOpened();
    }
    
    /**
     * The checks run in a fixed order. A number matching the native filter always goes to the
     * native dialer, even in get-number mode. Without call-thru support, get-number mode returns
     * the number; otherwise the number is prepared and a call is placed. With call-thru support,
     * the chooser opens, including in get-number mode.
     */
    protected final void callNumber(final String number)
    {
        if(NativeNumberFilter.isNativeNumber(number))
        {
            VippieApplication.dialNative(number);
            return;
        }


        LogFacade.debug("Call thru state: " + SettingsManagerImpl.getInstance().isCallthruSupported());
        if (!SettingsManagerImpl.getInstance().isCallthruSupported())
        {
            if (getNumberMode)
                returnNumber(number);
            else
            {
                String phoneNumber = number;
                if (SipUri.isPhoneNumber(number))
                    phoneNumber = ""+number;
                
                phoneNumber = SipContactsSynchronizationManager.prepareNumber(phoneNumber);
                VippieApplication.makeGsmCall(this, SipUri.create("int"+phoneNumber, "", number, ""));
            }
        }
        else
        {
            final Intent intent = new Intent(this, CallTypeChooseActivity.class);
            intent.putExtra("EXTRA_NUMBER", number);
            startActivity(intent);
        }
    }
    
    /**
     * In get-number mode the URI string of the contact's current phone is sent back; otherwise the
     * contact is opened.
     */
    protected final void callContact(final Contact contact)
    {
        if (!getNumberMode)
            VippieApplication.openContact(this, contact, 1);
        else
            returnNumber(contact.getCurrentPhone().getUri().getUriString());
    }
    
    /**
     * Opens the contact with mode value 2, whereas callContact uses 1.
     */
    protected final void chatContact(final Contact contact)
    {
        VippieApplication.openContact(this, contact, 2);
    }
    
    /*************************************************************************
     * SipManagerListener
     *************************************************************************/
    
    protected void onSipOpen()
    {
        
    }
    
    protected void onSipClose()
    {
        
    }
    
    protected void onSipRegistrationStarted()
    {
        
    }
    
    /**
     * Status 200 means registered; any other status, unregistered.
     */
    protected void onRegistrationResult(final int code, int lastCode, final String reason)
    {
        if (code == 200)
            onSipRegistered();
        else
            onSipUnregistered();
    }
    
    protected void onSipRegistered()
    {
        
    }
    
    protected void onSipUnregistered()
    {
        
    }
    
    /**
     * Call hooks for subclasses; no call events reach this base class.
     */
    protected void onCallStateChanged(int callId, int state, String statusText)
    {
        
    }
    
    protected void onCallMediaChanged(int role, int callId)
    {
        
    }
    
    /*************************************************************************
     * ConferenceListener
     *************************************************************************/
    
    protected void onConferenceStatus(final int status, final int reason)
    {
        
    }
    
    protected void onConferenceUpdate(final ConferenceController calls)
    {
        
    }
    
    protected void onConferenceDone()
    {
        
    }
    
    /*************************************************************************
     * UI controlls
     *************************************************************************/

    private void returnNumber(String prefix)
    {
        LogFacade.info("DialerActivity: returnNumber: " + prefix);
        getNumberMode = false;
        final Intent result = new Intent(this, NewCallingActivity.class);
        result.setAction("ACTION_GET_NUMBER");
        if (prefix != null && prefix.length() > 0)
            result.putExtra("NUMBER", prefix);
        result.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(result);
    }

    public void nop(final View ignored)
    {
        
    }
}
