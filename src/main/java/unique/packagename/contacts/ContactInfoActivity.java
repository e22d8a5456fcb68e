/*
 * Shows one contact's details screen: a swipeable list of the contact's phone numbers with
 * per-number call, SMS, video, rate-check and share actions, plus presence, avatar, invite,
 * call-log and voicemail sections. The contact is resolved from intent extras on every resume.
 * refreshAll then binds the phone adapter and view flow. The current phone, which is the view
 * flow's index into the adapter's visible phones, drives the avatar, presence and invite updates.
 * Presence, rate, call-log and avatar listeners are registered during resume and removed in
 * onPause, and several callback-driven UI updates are queued on the activity's Handler.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.callslog.CallsLogStore;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Contact.Phone;
import com.jalvatra.sip.PresenceManager;
import com.jalvatra.sip.PresenceManager.PresenceListener;
import com.jalvatra.sip.PresenceManager.PresenceStatus;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;
import com.jalvatra.util.Uri;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.callslog.CallsLogListAdapter;
import unique.packagename.callslog.EditableCallsLogAdapter;
import unique.packagename.contacts.ContactsActivity.ContactsMode;
import unique.packagename.contacts.add.AddHandler;
import unique.packagename.contacts.add.AddHandlerFactory;
import unique.packagename.features.avatar.AvatarDownloadListener;
import unique.packagename.features.balance.BalanceProvider;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.rate.CheckRate;
import unique.packagename.features.rate.CheckRate.RateInfo;
import unique.packagename.features.tellfriend.TellFriendHelper;
import unique.packagename.features.voicemail.VoicemailList;
import unique.packagename.features.voicemail.VoicemailListAdapter;
import unique.packagename.features.voicemail.OnVoicemailDeleteListener;
import unique.packagename.messages.MessagesActivity;
import unique.packagename.settings.SettingsContract;
import unique.packagename.sip.SipContactsSyncListener;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.sip.SipServersManager;
import unique.packagename.util.BitmapCallbacks;
import unique.packagename.util.ShareActionHelper;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.LinearListView;
import unique.packagename.widget.viewflow.CircleFlowIndicator;
import unique.packagename.widget.viewflow.ViewFlow;

/**
 * Serves as its own listener for call-log changes, presence changes and rate replies. Those
 * registrations happen in onResume, refreshAll and refreshContact, and the matching removals are
 * in onPause.
 */
public class ContactInfoActivity extends BaseActivity implements OnTouchListener, CallsLogStore.CallLogListener,
        PresenceListener, CheckRate.RateListener, SipContactsSyncListener {

    private static final int[] panelButtonIds = { R.id.btn_left, R.id.btn_right };

    /**
     * Bit mask of visible panels, read from the "panels" extra. The default Integer.MAX_VALUE has
     * every non-sign bit set, so with no extra every mapped panel is shown.
     */
    private int panels = Integer.MAX_VALUE;

    private Context context;
    private Contact contact;

    private ImageView avatarImage;

    FrameLayout avatarSection;

    /**
     * Whether the avatar container currently has doubled dimensions; each avatar tap flips it.
     */
    boolean avatarEnlarged = false;

    private ImageView avatarStatusIcon;
    private TextView titleLabel;

    private CircleFlowIndicator flowIndicator;
    private ViewFlow viewFlow;

    private PhoneNumberAdapter phoneAdapter;

    private LinearListView incomingList;
    private LinearListView outgoingList;

    private CallsLogListAdapter incomingAdapter;
    private CallsLogListAdapter outgoingAdapter;

    private LinearListView voicemailList;

    private ImageButton editButton;
    private ImageButton addButton;
    private ImageButton showButton;

    /**
     * Reset to false by each refreshContact. handleBack finishes directly only when this is true
     * while the flow is hidden.
     */
    private boolean contactResolved;
    /**
     * True once the phone view flow has been hidden; showFlow clears it, and handleBack uses it to
     * choose between finishing and reshowing the flow.
     */
    private boolean viewFlowHidden;

    private ImageButton inviteButton;
    private TextView inviteText;

    private LinearLayout actionsRow;
    private LinearLayout inviteSection;
    private LinearLayout presenceSection;

    private TextView statusText;

    /**
     * Set from the call-log extras in initViews. The login keys both call-log queries and the
     * quick actions, and its "int" prefix picks the int-style buttons over the free ones.
     */
    private boolean showCallLog;
    /**
     * Ids of the call-log entries to show; filterEntriesByIds keeps only entries whose id appears
     * here.
     */
    private long[] callLogIds;
    private String callLogLogin;
    private String callLogDisplayName;

    private boolean showVoicemail;
    private boolean hasVoicemails;

    /**
     * A null array hides its section; loadCallLogs and onCallLogChanged assign these after
     * filtering by callLogIds.
     */
    private CallsLogEntry[] incomingEntries;
    private CallsLogEntry[] outgoingEntries;

    private LinearLayout callLogSection;
    private LinearLayout incomingSection;
    private LinearLayout outgoingSection;

    /**
     * Set by showAddContactDialog; onActivityResult passes it the result of request code 4.
     */
    private AddHandler contactsDialog;

    /**
     * Stores the panel mask under the key that readPanelsExtra reads. Callers OR the bit values
     * listed in applyPanelVisibility, for example 2 | 8 = 10, which keeps the invite and outgoing
     * sections and hides the other mapped ones.
     */
    public static void putPanels(Intent dest, int panels) {
        dest.putExtra("panels", panels);
    }

    /**
     * A missing extra falls back to Integer.MAX_VALUE, so every panel stays visible.
     */
    private void readPanelsExtra(Intent source) {
        panels = source.getIntExtra("panels", Integer.MAX_VALUE);
    }

    /**
     * Assigned in refreshContact and may be null when the feature manager has none, which is why
     * onPause checks it before removing the listener.
     */
    private CheckRate checkrateHandler;

    /**
     * Starts as NORMAL and is replaced in onCreate from the launching intent; the mode checks
     * below and the phone adapter read it.
     */
    protected ContactsActivity.ContactsMode mode = ContactsActivity.ContactsMode.NORMAL;

    /**
     * requestWindowFeature must come before setContentView, and setContentView must come before
     * initViews, whose findViewById calls need the inflated layout. The panel mask is read before
     * applyPanelVisibility uses it, and contact loading waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayoutId());
        mode = ContactsMode.fromIntent(getIntent());

        context = this;

        initViews();
        readPanelsExtra(getIntent());
        applyPanelVisibility();
    }

    /**
     * Subclasses can override this to inflate another layout, but it must still contain the ids
     * that initViews looks up.
     */
    protected int getLayoutId() {
        return R.layout.contact_info;
    }

    /**
     * True only for PICK_PHONE_NUMBER_FOR_TRANSFER. In this mode the adapter's call listeners
     * return a transfer URI to the caller instead of placing a call.
     */
    public boolean isTransferMode() {
        if (mode == ContactsMode.PICK_PHONE_NUMBER_FOR_TRANSFER)
            return true;
        else
            return false;
    }

    /**
     * Share mode is not a pick mode, so setupActionButtons still runs. Rows whose number
     * isVippieNumber accepts show only the share action in this mode.
     */
    public boolean isShareMode() {
        if (mode == ContactsMode.PICK_PHONE_NUMBER_FOR_SHARE)
            return true;
        else
            return false;
    }

    /**
     * Covers the transfer and add pick modes but not share. In these modes setupActionButtons does
     * nothing and each phone row hides its optional rows.
     */
    public boolean isPickMode() {
        if (mode == ContactsMode.PICK_PHONE_NUMBER_FOR_TRANSFER || mode == ContactsMode.PICK_PHONE_NUMBER_FOR_ADD)
            return true;
        else
            return false;
    }

    /**
     * The order matters. refreshContact resolves the contact, and refreshAll builds the adapter
     * and assigns callLogManager; only after both can loadCallLogs use them. Any exception while
     * registering or loading is logged and closes the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshContact();
        refreshAll();
        registerAvatarListener();

        try {
            VippieApplication.getSipManager().getPresenceManager().addListener(this);
            if (showCallLog) {
                loadCallLogs();
                callLogSection.setVisibility(View.VISIBLE);
            } else {
                callLogSection.setVisibility(View.GONE);
            }
            if (showVoicemail) {
                loadVoicemail();
            }
            
        } catch (Exception e) {
            LogFacade.error("Contact info activity: problem loading sth", e);
            finish();
        }
    }

    /**
     * Undoes each registration made during resume. The call-log listener is removed only when
     * showCallLog is set, which matches initCallLogManager. Rate flags are reset so rows show the
     * check switcher again next time.
     */
    @Override
    protected void onPause() {
        if (checkrateHandler != null) {
            checkrateHandler.removeListener(this);
        }

        if (avatarListener != null) {
            VippieApplication.getSipManager().getAvatarManager().removeListener(avatarListener);
        }
        VippieApplication.getSipManager().getPresenceManager().removeListener(this);

        if (phoneAdapter != null) {
            phoneAdapter.resetRateFlags();
        }

        if (showCallLog) {
            callLogManager.removeListener(this);
        }

        super.onPause();
    }

    /**
     * Cancelling avatarCallback makes later onBitmapLoaded calls return early, so no bitmap is
     * posted to the handler once the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        unregisterAvatarListener();
        avatarCallback.cancel();
        super.onDestroy();
    }

    /**
     * Request 0 with OK reloads the user's own contact, request 4 hands the result to the
     * add-contact handler, and request 3 from openContactEditor just refreshes. Any OK result then
     * re-resolves and rebinds the screen. A non-OK result for request 0 closes the screen, and
     * other non-OK results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
            		contact = VippieApplication.getContactsManager().getOwnContact();
                	break;
                case 4:
                    if (contactsDialog != null) {
                        contactsDialog.handleResult(ContactInfoActivity.this, resultCode, data);
                    }
                    break;
            }
            
            refreshContact();
            refreshAll();
            
        } else if (requestCode == 0) {
            finish();
        }
    }

    /**
     * The call key is consumed and does nothing; back goes through handleBack instead of the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only contacts with a real id (not -1) can be edited. If no activity can handle the editor
     * intent, a toast is shown instead of letting the exception escape.
     */
    private void openContactEditor() {
        if (contact != null && contact.getId() != -1L) {
            Intent intent = VippieApplication.getContactsManager().createContactIntent(contact);
            try {
                startActivityForResult(intent, 3);
            } catch (Exception e) {
                Toast.makeText(ContactInfoActivity.this, getString(R.string.no_activity), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens a new instance of this screen for the contact's id without the call-log extras, so
     * that screen shows the contact's phone list.
     */
    protected void openContactInfo(Contact contact) {
        Intent intent = new Intent(this, ContactInfoActivity.class);
        intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
        startActivity(intent);
    }

    /**
     * Reads the call-log and voicemail extras and caches view references. The call-log login,
     * display name and ids are read only when the call-log flag is set, and they stay null
     * otherwise.
     */
    private void initViews() {

        // call log
        showCallLog = getIntent().getBooleanExtra("extra_show_call_log", false);
        if (showCallLog) {
            callLogIds = getIntent().getLongArrayExtra("extra_call_log_ids");

            callLogLogin = getIntent().getStringExtra("extra_call_log_login");
            callLogDisplayName = getIntent().getStringExtra("extra_call_log_displayname");
        }

        // voicemail
        showVoicemail = getIntent().getBooleanExtra("extra_show_voicemail", false);

        avatarImage = (ImageView) findViewById(R.id.avatar_image);
        avatarSection = (FrameLayout) findViewById(R.id.contact_info_avatar_section);
        avatarStatusIcon = (ImageView) findViewById(R.id.avatar_status_icon);

        titleLabel = (TextView) findViewById(R.id.title_label);

        flowIndicator = (CircleFlowIndicator) findViewById(R.id.contact_viewflowindic);
        viewFlow = (ViewFlow) findViewById(R.id.contact_numbers_list);
        inviteButton = (ImageButton) findViewById(R.id.contact_info_invite_btn);
        inviteText = (TextView) findViewById(R.id.contact_info_invite_text);
        inviteSection = (LinearLayout) findViewById(R.id.contact_info_invite_section);

        actionsRow = (LinearLayout) findViewById(R.id.actions_row);

        // The invite text resource is formatted with the app name as its argument.
        String inviteMessage = String.format(getString(R.string.contact_invite_to_vippie), getString(R.string.app_name));
        inviteText.setText(inviteMessage);

        // presence
        presenceSection = (LinearLayout) findViewById(R.id.contact_info_presence_text_section);
        statusText = (TextView) findViewById(R.id.contact_info_status);

        // call log
        incomingList = (LinearListView) findViewById(R.id.contact_callog_incoming);
        outgoingList = (LinearListView) findViewById(R.id.contact_callog_outgoing);

        // voicemail
        voicemailList = (LinearListView) findViewById(R.id.contact_voicemail);

        // call log area
        callLogSection = (LinearLayout) findViewById(R.id.contacts_call_log_section);
        incomingSection = (LinearLayout) findViewById(R.id.contacts_call_log_section_incoming);
        outgoingSection = (LinearLayout) findViewById(R.id.contacts_call_log_section_outgoing);

        editButton = (ImageButton) findViewById(R.id.contact_edit);
        editCallLogButton = (ImageButton) findViewById(R.id.edit_calllog);
        addButton = (ImageButton) findViewById(R.id.contact_add);
        showButton = (ImageButton) findViewById(R.id.contact_show);

    }

    /**
     * Each row pairs a bit of panels with a section id, and a section is visible when its bit is
     * set. With panels = 6 (2 | 4), the invite and incoming sections show, while the outgoing,
     * native-number, voicemail and bottom-bar sections are gone. Ids missing from the inflated
     * layout are skipped.
     */
    private void applyPanelVisibility() {
        LogFacade.verbose("ContactInfoActivity setting panels visibility: " + panels);
        final int[][] panelSections = { { 2, R.id.contact_info_invite_section }, { 4, R.id.contacts_call_log_section_incoming },
                { 8, R.id.contacts_call_log_section_outgoing }, { 32, R.id.panel_native_numbers }, { 64, R.id.panel_voicemail },
                { 256, R.id.panel_bottom_bar }};

        for (int i = 0; i < panelSections.length; i++) {
            View section = findViewById(panelSections[i][1]);
            if (section != null)
                section.setVisibility(((panels & panelSections[i][0]) != 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when any bit of which is set in panels; the adapter uses hasPanel(128) to decide on the
     * free SMS button.
     */
    public boolean hasPanel(int which) {
        if ((panels & which) != 0)
            return true;
        else
            return false;
    }

    /**
     * Resolves the contact from the intent id, then from the call-log display name. If neither
     * gives a non-negative id, it builds a Contact from EXTRA_NOT_A_CONTACT_NUMBER, using the
     * number for both constructor arguments. If none of these is available, the method returns
     * early, leaving contact as it was and skipping button setup and the rate listener.
     */
    private void refreshContact() {
        contactResolved = false;

        long contactId = resolveContactId();

        if (isValidId(contactId)) {
            contact = VippieApplication.getContactsManager().getContactById(contactId, true);
        }

        if (contact == null || contact.getId() < 0) {

            String numberNotAContact = getIntent().getStringExtra("EXTRA_NOT_A_CONTACT_NUMBER");
            if (numberNotAContact == null)
                return;

            contact = new Contact(numberNotAContact, numberNotAContact);
        }

        // A contact without phones closes the screen. finish only schedules the close, so the
        // steps below still run.
        if (contact.getPhonesCount() == 0)
            finish();

        setupActionButtons();

        // The rate listener is added on each refresh and removed in onPause.
        checkrateHandler = VippieApplication.getFeatureManager().getCheckRate();
        if (checkrateHandler != null) {
            checkrateHandler.addListener(this);
        } else {
            LogFacade.error("Dialpad: problem obtaining checkrateHandler");
        }
    }

    private long getContactIdExtra() {
        return getIntent().getLongExtra("EXTRA_CONTACT_ID", -1L);
    }

    /**
     * Looks the contact up by the call-log display name extra, using an empty string when the
     * extra is absent; the id of the returned contact decides validity.
     */
    private long getCallLogContactId() {
        String number = getIntent().getStringExtra("extra_call_log_displayname");
        if (number == null)
            number = "";
        return VippieApplication.getContactsManager().getContactByNumber(number, true).getId();
    }

    /**
     * Ids below zero, such as the -1 default of getContactIdExtra, mean there is no stored
     * contact.
     */
    private boolean isValidId(long contactId) {
        return (contactId >= 0);
    }

    private boolean hasContactId() {
        return isValidId(resolveContactId());
    }

    /**
     * The intent id takes priority; the call-log lookup is tried only when that id is negative.
     */
    private long resolveContactId() {
        long contactId;
        contactId = getContactIdExtra();
        if (contactId < 0) {
            contactId = getCallLogContactId();
        }
        return contactId;
    }

    /**
     * A stored contact gets either a show button or an edit button. The show button appears in
     * call-log mode and opens the full contact screen; otherwise the edit button appears. An
     * unknown number gets only the add button. Pick modes return before any of this, including
     * binding the call-log edit toggle.
     */
    private void setupActionButtons() {

        // no options in pick mode
        if (isPickMode()) return;

        if (hasContactId()) {

            addButton.setVisibility(View.GONE);

            if (showCallLog) {
                editButton.setVisibility(View.GONE);
                showButton.setVisibility(View.VISIBLE);
                showButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        openContactInfo(contact);
                    }
                });

            } else {

                showButton.setVisibility(View.GONE);

                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        openContactEditor();
                    }
                });
            }

        } else {

            editButton.setVisibility(View.GONE);
            showButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);

            addButton.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    showAddContactDialog(contact.getDisplayName());
                }
            });
        }

        // edit call log
        editCallLogButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                refreshCallLogLists();

            }
        });

    }

    /**
     * Names that isAlphaAddress accepts are stored as TYPE_VIPPIE_ID phones and all others as
     * TYPE_MOBILE. The handler is started with request code 4, which onActivityResult routes back
     * to it. A null name does nothing.
     */
    private void showAddContactDialog(String name) {
        if (name != null) {
            ContactDetails details = new ContactDetails();
            ContactDetails.addPhone(details, name, SipContactsSynchronizationManager.isAlphaAddress(name) ? Phone.TYPE_VIPPIE_ID : Phone.TYPE_MOBILE);
            contactsDialog = AddHandlerFactory.create(details);
            contactsDialog.showOptions(ContactInfoActivity.this, 4);
        }
    }

    /**
     * After each swipe, the avatar, invite and presence views follow the newly current phone. Rate
     * flags are reset so the new row starts at the check switcher.
     */
    private void setupViewFlowListener() {

        viewFlow.setOnViewSwitchListener(new ViewFlow.OnViewSwitchListener() {
            @Override
            public void onSwitched(View view, int position) {
                loadAvatar();
                refreshContactViews();
                if (phoneAdapter != null)
                    phoneAdapter.resetRateFlags();
            }
        });
    }

    private void sendInvitation(String phoneNumber) {
        TellFriendHelper tellFriend = new TellFriendHelper(this);
        tellFriend.inviteByNumber(phoneNumber);
    }

    /**
     * Shows the invite section only for a callable current phone whose prepared number
     * isVippieNumber rejects. A call-log login accepted by isGsmLogin counts as synchronized and
     * keeps it hidden. With no current phone, isCallable is false and the section hides.
     */
    private void updateInviteVisibility() {
    	SipContactsSynchronizationManager sipContactsManager = 
    			VippieApplication.getSipManager().getSipContactsSynchronizationManager();
    	
        boolean isCallable = (getCurrentPhone() != null) ? getCurrentPhone().isCallablePhone() : false;
        boolean isSynchronized = sipContactsManager.isVippieNumber(SipContactsSynchronizationManager.prepareNumber(getCurrentNumber()));
        if (isGsmLogin(sipContactsManager)) isSynchronized = true;
        setInviteVisible(!isSynchronized && isCallable);
    }

    /**
     * True when a call-log login exists and lacks the "int" prefix: "abc" gives true, while
     * "int123" or a null login gives false.
     */
    private boolean isGsmLogin(SipContactsSynchronizationManager sipContactsManager) {
    	if (callLogLogin != null && !callLogLogin.startsWith("int")) return true;
		return false;
	}

	/**
	 * The listener is attached to both the button and the whole section each time the section is
	 * shown, so tapping either one invites the number that is current at tap time.
	 */
	private void setInviteVisible(boolean visible) {
        if (visible) {
            inviteSection.setVisibility(View.VISIBLE);
            View.OnClickListener inviteClickListener = createInviteClickListener();
            inviteButton.setOnClickListener(inviteClickListener);
            inviteSection.setOnClickListener(inviteClickListener);
        } else {
            inviteSection.setVisibility(View.GONE);
        }
    }

    private OnClickListener createInviteClickListener() {
        return new OnClickListener() {

            public void onClick(View v) {
                inviteCurrentNumber();
            }
        };
    }

    private void inviteCurrentNumber() {
        sendInvitation(getCurrentNumber());
    }

    /**
     * Handler message codes. They only need to differ from each other, and MSG_REFRESH_ADAPTER is
     * declared further down.
     */
    private static final int MSG_UPDATE_STATUS = 6;

    /**
     * Queues updatePresenceStatus on the handler's thread instead of calling it directly.
     */
    private void postUpdateStatus() {
        handler.sendEmptyMessage(MSG_UPDATE_STATUS);
    }

    /**
     * Hiding keeps statusText and the presence section in the layout (INVISIBLE) but removes the
     * avatar status icon (GONE).
     */
    private void setPresenceVisible(boolean visible) {
        if (visible) {
            statusText.setVisibility(View.VISIBLE);
            avatarStatusIcon.setVisibility(View.VISIBLE);
            presenceSection.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.INVISIBLE);
            avatarStatusIcon.setVisibility(View.GONE);
            presenceSection.setVisibility(View.INVISIBLE);
        }
    }

    private void updatePresenceStatus() {
        updateSipPresenceStatus(SipContactsSynchronizationManager.prepareNumber(getCurrentNumber()));
    }

    private String getCurrentNumber() {
        // "" wherever getCurrentPhone gives null.
        Phone phone = getCurrentPhone();
        return phone != null ? phone.getUri().getUriString() : "";
    }

    /**
     * Indexes the adapter's visible phones, which leave out SIP URI entries. For the phones [sip,
     * mobile, home], index 1 gives home, which matches what the view flow shows. Before the
     * adapter exists, the contact's full list is used. With no view flow the result is null.
     */
    private Phone getCurrentPhone() {
        if (viewFlow != null) {
            int index = viewFlow.getmCurrentAdapterIndex();
            List<Phone> phones = (phoneAdapter != null) ? phoneAdapter.getVisiblePhones() : contact.getPhones();
            // An index past the shown phones gives null; callers check for it.
            if (index < phones.size())
                return phones.get(index);
            else
                return null;
        } else
            return null;
    }

    /**
     * For a number the sync manager knows, builds a SIP URI from the mapped login and that login's
     * server, then shows the presence note. Any other number hides the presence views, and a null
     * address changes nothing.
     */
    private void updateSipPresenceStatus(String address) {
        if (address != null) {
            PresenceManager presenceManager = VippieApplication.getSipManager().getPresenceManager();
            SipContactsSynchronizationManager sipContactsManager = 
            		VippieApplication.getSipManager().getSipContactsSynchronizationManager();

            if (sipContactsManager.isVippieNumber(address)) {
                setPresenceVisible(true);

                String vippieLogin = sipContactsManager.getVippieNumber(address);
                SipUri sipUri = SipUri.create(vippieLogin, SipServersManager.getServerForNumber(vippieLogin), "", "");
                // If create yields null, the presence views are shown but the note text is left
                // unchanged.
                if (sipUri != null) {
                    PresenceManager.PresenceStatus status = presenceManager.getPresenceStatus(sipUri);
                    setStatusText(status.getNote());
                }
            } else {
                setPresenceVisible(false);
            }
        }
    }

    @Override
    public void onSipContactsSyncInited() {
    }

    /**
     * A null or "?" note leaves the previous text in place.
     */
    private void setStatusText(String note) {
        if (note != null && !note.equals("?"))
            statusText.setText(note);
    }

    private void refreshPresence() {
        refreshSipPresence(SipContactsSynchronizationManager.prepareNumber(getCurrentNumber()));
    }

    private static final int MSG_UPDATE_STATUS_ICON = 4;
    private static final int MSG_UPDATE_STATUS_TEXT = 5;

    /**
     * Does the same lookup as updateSipPresenceStatus, but sends the icon resource and status code
     * to the handler as arg1 of separate messages, so the icon is set on the handler's thread.
     */
    private void refreshSipPresence(String address) {
        if (address != null) {
            PresenceManager presenceManager = VippieApplication.getSipManager().getPresenceManager();
            SipContactsSynchronizationManager sipContactsManager = 
            		VippieApplication.getSipManager().getSipContactsSynchronizationManager();

            if (sipContactsManager.isVippieNumber(address)) {
                setPresenceVisible(true);
                LogFacade.verbose("ContactInfoActivity: setSipPresence of " + address);

                String vippieLogin = sipContactsManager.getVippieNumber(address);
                SipUri sipUri = SipUri.create(vippieLogin, SipServersManager.getServerForNumber(vippieLogin), "", "");
                if (sipUri != null) {
                    PresenceStatus status = presenceManager.getPresenceStatus(sipUri);
                    LogFacade.debug("ContactInfoActivity: sipuri: " + sipUri.toString() + "presence status: " + status.getStatus());
                    int presenceLevel = status.getStatusIcon();
                    int statusReplice = status.getStatus();

                    Message msg = handler.obtainMessage(MSG_UPDATE_STATUS_ICON, presenceLevel, 0);
                    handler.sendMessage(msg);

                    Message msg2 = handler.obtainMessage(MSG_UPDATE_STATUS_TEXT, statusReplice, 0);
                    handler.sendMessage(msg2);

                }
            } else {
                setPresenceVisible(false);
            }
        }
    }

    /**
     * Queues a notifyDataSetChanged of the phone adapter on the handler.
     */
    private void postRefreshAdapter() {
        handler.sendEmptyMessage(MSG_REFRESH_ADAPTER);
    }

    private void showFlow() {
        viewFlow.setVisibility(View.VISIBLE);
        viewFlowHidden = false;
    }

    /**
     * Section 0 is incoming and 1 is outgoing; any other value does nothing.
     */
    private void setCallLogSectionVisible(int section, boolean visible) {
        switch (section) {
            case 0:
                if (visible) {
                    incomingSection.setVisibility(View.VISIBLE);
                    break;
                }
                incomingSection.setVisibility(View.GONE);
                break;
            case 1:
                if (visible) {
                    outgoingSection.setVisibility(View.VISIBLE);
                    break;
                }
                outgoingSection.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Any non-null array shows the section, even an empty one; null hides it.
     */
    private void updateIncomingSectionVisibility() {
        if (incomingEntries != null) {
            setCallLogSectionVisible(0, true);
        } else {
            setCallLogSectionVisible(0, false);
        }
    }

    private void updateOutgoingSectionVisibility() {
        if (outgoingEntries != null) {
            setCallLogSectionVisible(1, true);
        } else {
            setCallLogSectionVisible(1, false);
        }
    }

    private void setVoicemailVisible(boolean visible) {
        if (visible) {
            voicemailList.setVisibility(View.VISIBLE);
        } else {
            voicemailList.setVisibility(View.GONE);
        }
    }

    /**
     * Driven by hasVoicemails, which loadVoicemail sets.
     */
    private void updateVoicemailVisibility() {
        if (hasVoicemails) {
            setVoicemailVisible(true);
        } else {
            setVoicemailVisible(false);
        }
    }

    /**
     * Binds one entry to its remove button. The deletion goes straight to the store, and this
     * method does not rebuild the lists itself.
     */
    private OnClickListener createRemoveEntryListener(final CallsLogEntry entry, final CallsLogStore store) {
        return new OnClickListener() {
            public void onClick(View v) {
                LogFacade.debug("ContactInfoActivity: on btn remove Entry");
                store.deleteEntry(entry);
            }
        };
    }

    /**
     * Incoming entries are looked up by display name and outgoing entries by number prefix, both
     * using callLogLogin, and each array is narrowed to callLogIds. An array that filters down to
     * nothing becomes null and its section hides. callLogManager must already be set by
     * refreshAll.
     */
    private void loadCallLogs() {
        if (contact != null) {
            LogFacade.debug("ContactInfoActivity: loading callLog");
            editCallLogButton.setVisibility(View.VISIBLE);

            // The anonymous subclass supplies a remove listener for each entry.
            // refreshCallLogLists relies on this adapter being an EditableCallsLogAdapter when it
            // casts.
            incomingAdapter = new EditableCallsLogAdapter(this) {
                @Override
                public OnClickListener getRemoveClickListener(CallsLogEntry entry) {
                    return createRemoveEntryListener(entry, callLogManager);
                }
            };

            VippieApplication.getSipManager().getSipContactsSynchronizationManager();
            String login = callLogLogin;
            LogFacade.debug("Contact info get logs for: " + login);

            incomingEntries = callLogManager.getCallsByDisplayName(login);
            if (incomingEntries != null) {
                incomingEntries = filterEntriesByIds(incomingEntries);
                incomingAdapter.setEntries(incomingEntries);
                incomingList.setAdapter(incomingAdapter);
            }

            outgoingAdapter = new EditableCallsLogAdapter(this) {
                @Override
                public OnClickListener getRemoveClickListener(CallsLogEntry entry) {
                    return createRemoveEntryListener(entry, callLogManager);
                }
            };

            outgoingEntries = callLogManager.getCallsByNumberPrefix(login);
            LogFacade.debug("ContactInfoActivity: fetch outgoing mCallLog for: " + login);
            if (outgoingEntries != null) {
                outgoingEntries = filterEntriesByIds(outgoingEntries);
                outgoingAdapter.setEntries(outgoingEntries);
                outgoingList.setAdapter(outgoingAdapter);
            }
        }
        updateIncomingSectionVisibility();
        updateOutgoingSectionVisibility();
    }

    // keeps only the entries whose ids were passed in the intent; null when none match
    private CallsLogEntry[] filterEntriesByIds(CallsLogEntry[] entries) {
        // Matches are gathered in a scratch array sized by callLogIds.length and then copied into
        // a result of exact size. For entries with ids 5, 7, 9 and callLogIds {7, 9, 11}, count
        // becomes 2 and the result holds entries 7 and 9.
        CallsLogEntry[] matching = new CallsLogEntry[callLogIds.length];
        int count = 0;
        if (entries.length > 0) {
            for (int i = 0; i < entries.length; i++) {
                if (isInCallLogIds(entries[i].getId())) {
                    matching[count] = entries[i];
                    count++;
                }
            }
            if (count > 0) {
                CallsLogEntry[] result = new CallsLogEntry[count];
                for (int i = 0; i < count; i++) {
                    result[i] = matching[i];
                }
                return result;
            }
            return null;
        }
        return null;
    }

    /**
     * Linear scan comparing the unboxed id against each requested id; it runs once per entry in
     * filterEntriesByIds.
     */
    private boolean isInCallLogIds(Long id) {
        for (int i = 0; i < callLogIds.length; i++) {
            if (callLogIds[i] == id.longValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the contact's phones to one login with queryVippieNumber and lists voicemails by that
     * login. hasVoicemails is true only for a non-null, non-empty list, and the adapter is set
     * either way.
     */
    private void loadVoicemail() {
        if (contact != null) {
            LogFacade.debug("ContactInfoActivity: loading Voicemail");
            String login = VippieApplication.getSipManager().getSipContactsSynchronizationManager()
                    .queryVippieNumber(contact.getPhones());
            ArrayList voicemails = new ArrayList();
            voicemails = VoicemailList.findVoicemailsByName(login);
            hasVoicemails = voicemails != null && !voicemails.isEmpty();
            voicemailList.setAdapter(new VoicemailListAdapter(this, R.layout.voicemail_list_row, voicemails,
                    new OnVoicemailDeleteListener() {
                        @Override
                        public void onDelete(String number) {
                        }
                    }));
        }
        updateVoicemailVisibility();
    }

    /**
     * Rebinds everything for the current contact. setupPhoneAdapter runs before loadAvatar and
     * refreshContactViews because both read getCurrentPhone, which indexes the adapter's visible
     * phones. A null contact skips all of it.
     */
    private void refreshAll() {
        if (contact != null) {
            titleLabel.setText(contact.getDisplayName());
            setupQuickActions(showCallLog);
            setupPhoneAdapter(showCallLog);
            loadAvatar();
            refreshContactViews();
            initCallLogManager(showCallLog);
            setupViewFlowListener();
        }
    }

    private CallsLogStore callLogManager;
    private ImageButton editCallLogButton;

    /**
     * Always fetches the shared store, but adds the listener only in call-log mode, matching the
     * removal in onPause.
     */
    private void initCallLogManager(boolean showCallLog) {
        callLogManager = VippieApplication.getCallsLogStore();

        if (showCallLog) {
            callLogManager.addListener(this);
        }
    }

    /**
     * Shows the action row only in call-log mode when both the login and display name are present.
     * Logins starting with "int" get the int SMS and call buttons; other logins get the free SMS,
     * call and video buttons.
     */
    private void setupQuickActions(boolean showCallLog) {
        if (showCallLog && callLogLogin != null && callLogDisplayName != null) {
            actionsRow.setVisibility(View.VISIBLE);

            if (!callLogLogin.startsWith("int")) {
                ImageButton smsButton = (ImageButton) findViewById(R.id.freesms);
                ImageButton callButton = (ImageButton) findViewById(R.id.freecall);
                ImageButton videoButton = (ImageButton) findViewById(R.id.freevid);

                bindFreeActions(smsButton, callButton, videoButton, callLogLogin, callLogDisplayName);

            } else {

                ImageButton smsButton = (ImageButton) findViewById(R.id.int_sms);
                ImageButton callButton = (ImageButton) findViewById(R.id.int_call);

                bindIntActions(smsButton, callButton, callLogLogin, callLogDisplayName);
            }
        } else {
            actionsRow.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless both the login and display name are non-empty. Otherwise each button
     * builds a SIP URI from them on tap; the call button passes 1 and the video button passes 2 to
     * makeCall.
     */
    private void bindFreeActions(ImageButton smsButton, ImageButton callButton, ImageButton videoButton, final String login,
            final String displayName) {
        if (StringUtils.isEmpty(login) || StringUtils.isEmpty(displayName))
            return;

        smsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                SipUri sipUri = SipUri.create(login, "", displayName, "");
                VippieApplication.sendMessageWithLogin(context, sipUri);
            }
        });
        smsButton.setVisibility(View.VISIBLE);

        callButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                VippieApplication.makeCall(context, SipUri.create(login, "", displayName, ""), 1);
            }
        });
        callButton.setVisibility(View.VISIBLE);

        videoButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                VippieApplication.makeCall(context, SipUri.create(login, "", displayName, ""), 2);
            }
        });

        videoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only the login must be non-empty here; the display name may be empty. Calls go through
     * makeGsmCall.
     */
    private void bindIntActions(ImageButton smsButton, ImageButton callButton, final String login, final String displayName) {
        if (StringUtils.isEmpty(login))
            return;

        smsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                SipUri sipUri = SipUri.create(login, "", displayName, "");
                VippieApplication.sendMessageWithLogin(context, sipUri);
            }
        });
        smsButton.setVisibility(View.VISIBLE);

        callButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                SipUri sipUri = SipUri.create(login, "", displayName, "");
                VippieApplication.makeGsmCall(context, sipUri);
            }
        });
        callButton.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter is built in both modes so getCurrentPhone can read its visible phones. It is
     * attached to the view flow only outside call-log mode; in call-log mode the flow and its
     * indicator are hidden.
     */
    private void setupPhoneAdapter(boolean showCallLog) {
        phoneAdapter = new PhoneNumberAdapter(this, contact.getPhones());
        if (!showCallLog) {
            LogFacade.error("ContactInfoActivity: contact has " + contact.getPhones().size());
            viewFlow.setAdapter(phoneAdapter);
            viewFlow.setFlowIndicator(flowIndicator);
        } else {
            viewFlow.setVisibility(View.GONE);
            flowIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * refreshPresence updates the status icon and updatePresenceStatus updates the note text, both
     * for the current phone.
     */
    private void refreshContactViews() {
        updateInviteVisibility();
        refreshPresence();
        updatePresenceStatus();
    }

    /**
     * One shared instance receives loaded bitmaps, keeps the latest in bitmap and posts itself to
     * the handler. There, run makes the bitmap circular and installs it with the tap-to-enlarge
     * listener. After cancel, loaded bitmaps are dropped, and null bitmaps are ignored in every
     * case.
     */
    private class AvatarCallback implements Runnable, BitmapCallbacks.OnBitmapLoadedListener<Phone> {
        private Bitmap bitmap;
        private boolean cancelled;

        @Override
        public void onBitmapLoaded(Phone phone, Bitmap b) {
            if (cancelled) return;

            if (b != null) {
                bitmap = b;
                handler.post(AvatarCallback.this);
            }
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            bitmap = MyProfileActivity.makeCircularBitmap(bitmap);
            avatarImage.setImageBitmap(bitmap);
            avatarImage.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
            avatarImage.setOnClickListener(createAvatarClickListener());
            LogFacade.error("Bitmap exist in callback");
        }
    };

    private final AvatarCallback avatarCallback = new AvatarCallback();

    /**
     * Reloads the avatar only when the downloaded login equals the login mapped from the current
     * phone, using a manager built from the context for that mapping. With no current phone or no
     * mapped login, nothing happens.
     */
    private void onAvatarDownloaded(String address) {
        SipContactsSynchronizationManager sipContactsManager = SipContactsSynchronizationManager.create(context);
        Phone currentPhone = getCurrentPhone();
        String currentVippieLogin = null;
        if (currentPhone != null)
            currentVippieLogin = sipContactsManager.getVippieNumber(currentPhone.getUri().getUriString());

        if (currentVippieLogin != null && address.equals(currentVippieLogin)) {
            LogFacade.debug("ContactInfoActivity: new avatar is matching, loading for login: " + address);
            loadAvatar();
        }
    }

    /**
     * Created by the default constructor during activity construction, so its messages and posted
     * runnables run on the main thread's looper. It handles the status, icon and adapter-refresh
     * codes declared in this class.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_STATUS:
                    updatePresenceStatus();
                    break;

                case MSG_UPDATE_STATUS_ICON:
                    // arg1 carries the drawable resource id that PresenceStatus.getStatusIcon
                    // returned in refreshSipPresence.
                    avatarStatusIcon.setImageResource(msg.arg1);
                    break;

                case MSG_REFRESH_ADAPTER:
                    phoneAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Asks the contacts manager for the current phone's photo, passing avatarCallback so later
     * bitmaps can arrive, and applies the returned cached bitmap, if any, in a runnable posted to
     * the handler. Without a current phone nothing changes.
     */
    private void loadAvatar() {
        Phone phone = getCurrentPhone();

        if (phone != null) {
            LogFacade.verbose("ContactInfoActivity load avatar for phone: " + phone.getUri());

            final Bitmap cachedBitmap = VippieApplication.getContactsManager().loadPhonePhoto(phone, avatarCallback);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Without a cached bitmap, once any drawable is set this runnable leaves it
                    // alone. Newer bitmaps arrive through avatarCallback, which sets the image
                    // unconditionally.
                    if (cachedBitmap == null && avatarImage.getDrawable() != null) return;

                    if (cachedBitmap != null) {
                        final Bitmap circularBitmap = MyProfileActivity.makeCircularBitmap(cachedBitmap);
                        avatarImage.setImageBitmap(circularBitmap);
                        avatarImage.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
                        avatarImage.setOnClickListener(createAvatarClickListener());
                        LogFacade.error("Bitmap exist in runnable");
                    } else {
                        avatarImage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.avatar_bg_circle));
                        avatarImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_round));
                        LogFacade.error("Bitmap NOT exist in runnable");
                    }
                }
            });
        }
    }

    /**
     * Each tap posts a toggle that doubles the avatar container's width and height, and the next
     * tap resets them to the dimension resources. For example, 80 by 80 becomes 160 by 160 and
     * then goes back to the resource values. setLayoutParams is called so the new size takes
     * effect.
     */
    private OnClickListener createAvatarClickListener() {
        return new OnClickListener() {
            public void onClick(View v) {
                if (avatarSection == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        toggleAvatarSize();
                    }

                    private void toggleAvatarSize() {
                        ViewGroup.LayoutParams params = avatarSection.getLayoutParams();
                        if (!avatarEnlarged) {
                            params.height *= 2;
                            params.width *= 2;
                        } else {
                            params.height = getResources().getDimensionPixelSize(R.dimen.contact_info_avatar_container_height);
                            params.width = getResources().getDimensionPixelSize(R.dimen.contact_info_avatar_container_width);
                        }
                        avatarEnlarged = !avatarEnlarged;
                        avatarSection.setLayoutParams(params);
                    }
                });
            }
        };
    }

    private AvatarDownloadListener avatarListener;

    /**
     * A fresh listener replaces the field on every resume, and onPause and onDestroy remove
     * whichever one is stored. Only the new-avatar event triggers work.
     */
    private void registerAvatarListener() {
        avatarListener = new AvatarDownloadListener() {
            @Override
            public void onNewAvatarDownloaded(String login) {
                LogFacade.debug("ContactInfoActivity: new avatar downlaoded " + login);
                onAvatarDownloaded(login);
            }

            @Override
            public void onNewAvatarThumbnailDownloaded(String username) {
            }

            @Override
            public void onMyProfileAvatarDownloaded() {
            }
        };
        VippieApplication.getSipManager().getAvatarManager().addListener(avatarListener);
    }

    private void unregisterAvatarListener() {
        VippieApplication.getSipManager().getAvatarManager().removeListener(avatarListener);
    }

    /**
     * Back finishes the screen unless the flow is hidden and the contact is unresolved; in that
     * case the flow is shown again instead.
     */
    private void handleBack() {
        if (viewFlowHidden) {
            if (contactResolved) {
                finish();
            } else {
                showFlow();
            }
        } else {
            finish();
        }
    }

    private static final int MSG_REFRESH_ADAPTER = 7;

    @Override
    public void onSynchronizedContactsChanged(String numbers) {
    }

    /**
     * Replies with an empty rate string are ignored. Other replies are stored in the adapter, and
     * the list is rebound on the handler, where rows whose flag was set by a tap show the price.
     */
    @Override
    public void onRateInfo(RateInfo rate) {
        LogFacade.debug("ContactInfoActivity: rate onChechrate");
        if (!"".equals(rate.rate)) {
            phoneAdapter.addRate(rate);
            refreshAdapterAsync();
        }
    }

    /**
     * A presence change refreshes the icon at once and queues the note and row updates on the
     * handler.
     */
    @Override
    public void onPresenceChanged(SipUri uri, int status, String note) {
        refreshPresence();
        postUpdateStatus();
        postRefreshAdapter();
    }

    @Override
    public void onPresenceCleared() {
    }

    @Override
    public void onNoteChanged(SipUri uri, String note) {
    }

    /**
     * Backs the view flow with one row per non-SIP-URI phone, listing numbers that isVippieNumber
     * accepts first. Each row is bound with call, SMS, video, rate-check and share actions
     * according to the activity's mode and panel mask. Rate replies are kept in rates keyed by
     * prepared number, and two adapter-wide flags decide whether rows show a price or the check
     * switcher.
     */
    private static class PhoneNumberAdapter extends BaseAdapter {
        private static final int MSG_REFRESH_UI = 1;

        /**
         * The context must be the ContactInfoActivity itself, because it is cast to read the
         * transfer, pick and panel settings once; later mode or panel changes are not seen. The
         * given list is sorted in place.
         */
        public PhoneNumberAdapter(Context context, List<Phone> phones) {
            this.phones = phones;

            sortPhones(phones);

            this.inflater = LayoutInflater.from(context);
            this.checkRate = VippieApplication.getFeatureManager().getCheckRate();

            this.context = context;

            activity = (ContactInfoActivity) this.context;
            transferMode = activity.isTransferMode();
            pickMode = activity.isPickMode();
            freeSmsVisible = activity.hasPanel(128);
            balanceProvider = VippieApplication.getFeatureManager().getBalanceProvider();
        }

        /**
         * Clearing both flags sends every row back to the check switcher on its next bind, even
         * when a rate is already stored.
         */
        public void resetRateFlags() {
            callRateLoaded = false;
            smsRateLoaded = false;
        }

        /**
         * Collections.sort is stable, so phones the comparator ties keep their relative order.
         * With v marking accepted numbers, [home, mobile(v), work, sip(v)] becomes [mobile, sip,
         * home, work].
         */
        private void sortPhones(List<Phone> phones) {
            Collections.sort(phones, new VippieFirstComparator());
        }

        /**
         * Copies the list and removes TYPE_SIP_URI phones; the i-- keeps the scan from skipping
         * the element that shifts into the removed slot. For example, [sip, mobile, sip, home]
         * gives [mobile, home]. A new list is built on every call, including each getCount and
         * getItem.
         */
        public List<Phone> getVisiblePhones() {
            List<Phone> visiblePhones = new ArrayList<Phone>();
            visiblePhones.addAll(phones);
            for (int i = 0; i < visiblePhones.size(); i++) {
                if (visiblePhones.get(i).getType() == Phone.TYPE_SIP_URI) {
                    visiblePhones.remove(i);
                    i--;
                }
            }
            return visiblePhones;
        }

        @Override
        public int getCount() {
            return getVisiblePhones().size();
        }

        @Override
        public Object getItem(int position) {
            return getVisiblePhones().get(position);
        }

        /**
         * Ids are positions, so they change whenever the visible list changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the ViewHolder stored in the tag of a recycled row, and rebinds the row fully
         * either way. Pick mode hides the optional rows after binding so the bind does not show
         * them again.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Phone phone = (Phone) getItem(position);

            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_info_number_row_new, null);
                convertView.setFocusable(true);

                holder = new ViewHolder();

                findViews(convertView, holder);

                bindPhone(holder, phone, convertView);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
                bindPhone(holder, phone, convertView);
            }

            if (pickMode)
                hideOptionalRows(holder);

            return convertView;
        }

        private void findViews(View row, ViewHolder holder) {
            holder.typeText = (TextView) row.findViewById(R.id.contacts_info_numbers_type);
            holder.numberText = (TextView) row.findViewById(R.id.contacts_info_numbers_number);

            holder.freeCallButton = (ImageButton) row.findViewById(R.id.vippie_freecall);
            holder.freeVidButton = (ImageButton) row.findViewById(R.id.vippie_freevid);
            holder.freeSmsButton = (ImageButton) row.findViewById(R.id.vippie_freesms);
            holder.platformIcon = (ImageView) row.findViewById(R.id.contact_info_platform);

            holder.shareImage = (ImageView) row.findViewById(R.id.vippie_share_image);
            holder.shareRow = (LinearLayout) row.findViewById(R.id.vippie_share_row);

            holder.freeCallRow = (LinearLayout) row.findViewById(R.id.vippie_freecall_row);
            holder.freeSmsRow = (LinearLayout) row.findViewById(R.id.vippie_freesms_row);

            holder.callCheckSwitcher = (ViewSwitcher) row.findViewById(R.id.call_checkrate_check);
            holder.smsCheckSwitcher = (ViewSwitcher) row.findViewById(R.id.sms_checkrate_check);
            holder.callRateText = (TextView) row.findViewById(R.id.call_rate);
            holder.smsRateText = (TextView) row.findViewById(R.id.sms_rate);

            holder.intCallButton = (ImageButton) row.findViewById(R.id.contact_int_call);
            holder.intCallRow = (LinearLayout) row.findViewById(R.id.contact_int_call_row);

            holder.intSmsButton = (ImageButton) row.findViewById(R.id.contact_int_sms);
            holder.intSmsRow = (LinearLayout) row.findViewById(R.id.contact_int_sms_row);

            holder.addFavButton = (ImageButton) row.findViewById(R.id.contact_add_to_fav);
            holder.addFavRow = (LinearLayout) row.findViewById(R.id.contact_add_to_fav_row);
        }

        /**
         * Numbers that isVippieNumber accepts get the share action in share mode and the free
         * actions otherwise, while all other numbers get no free or share rows. Every row gets
         * int-call, int-SMS, rate and number-text binding, and the int rows show only for callable
         * phones.
         */
        private void bindPhone(ViewHolder holder, final Phone phone, View phoneView) {
            SipContactsSynchronizationManager sipContactsManager = VippieApplication.getSipManager()
                    .getSipContactsSynchronizationManager();

            final String address = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());

            if (sipContactsManager.isVippieNumber(address)) {

                if (activity.isShareMode()) {
                    bindShareAction(holder, phoneView, address);
                } else {
                    setViewVisible(false, holder.shareRow);

                    bindVippie(holder, phone, phoneView, sipContactsManager, address);
                }
            } else {
                bindNonVippie(holder, phone, phoneView);
                setViewVisible(false, holder.shareRow);
            }

            bindRow(holder, phone);
            bindCallable(holder, phone);

        }

        /**
         * The MSG_REFRESH_UI message is handled only after the current bind returns. That way
         * refreshRowVisibility's share-only layout overrides the visibilities that bindRow and
         * bindCallable set later in the same pass.
         */
        private void bindShareAction(ViewHolder holder, View convertView, final String number) {
            Message msg = uiHandler.obtainMessage(MSG_REFRESH_UI, holder);
            uiHandler.sendMessage(msg);

            holder.shareImage.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    shareNumber(number);
                }
            });
        }

        /**
         * Forwards the chosen number and its mapped login to the messages screen in share mode,
         * copying the share payload from this screen's intent, then closes this screen.
         */
        public void shareNumber(String number) {
            Intent forwardIntent = new Intent(activity, MessagesActivity.class);

            String vippieNumber = SipContactsSynchronizationManager.create(context).getVippieNumber(number);

            MessagesActivity.putAddressExtra(forwardIntent, number);
            MessagesActivity.putLoginExtra(forwardIntent, vippieNumber);
            ContactsActivity.putMode(ContactsMode.PICK_PHONE_NUMBER_FOR_SHARE, forwardIntent);

            ShareActionHelper.copyShareIntent(activity.getIntent(), forwardIntent);

            activity.startActivity(forwardIntent);
            activity.finish();
        }

        /**
         * Binds listeners and rate views before the number text; bindCallable decides whether the
         * int rows are visible.
         */
        public void bindRow(ViewHolder holder, final Phone phone) {
            bindIntCallButtons(holder, phone);
            bindIntSmsButtons(holder, phone);

            bindCheckRate(holder, phone);

            holder.numberText.setText(phone.getUri().getUriString());
        }

        /**
         * Free rows hide for numbers outside the synchronized set, and no presence lookup is made
         * for them.
         */
        private void bindNonVippie(ViewHolder holder, Phone phone, View convertView) {
            holder.typeText.setText(getTypeLabel(phone.getType()));
            updatePresence(false, holder, phone);
            setFreeRowsVisible(holder, false);
            convertView.setVisibility(View.VISIBLE);
        }

        private void bindVippie(ViewHolder holder, final Phone phone, View convertView,
                SipContactsSynchronizationManager sipContactsManager, String address) {
            holder.typeText.setText(getTypeLabel(phone.getType()));

            if (sipContactsManager.isBlackBerry(address))
                holder.freeVidButton.setEnabled(false);
            else
                holder.freeVidButton.setEnabled(true);

            setFreeRowsVisible(holder, true);

            bindFreeButtons(holder, phone);

            updatePresence(true, holder, phone);

            convertView.setVisibility(View.VISIBLE);
        }

        private void bindCallable(final ViewHolder holder, final Phone phone) {
            setIntRowsVisible(holder, phone.isCallablePhone());
        }

        private void bindCheckRate(final ViewHolder holder, final Phone phone) {
            String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
            bindCallRate(holder, number);
            bindSmsRate(holder, number);
        }

        private boolean callRateLoaded = false;
        private boolean smsRateLoaded = false;

        /**
         * Shows "$" plus the stored rate once a tap has set callRateLoaded and rates holds a reply
         * for this number; otherwise it shows the switcher on child 0. A tap flips the switcher to
         * child 1, sets the flag and requests the rate for "int" plus the number. The flag is
         * shared by all rows, so after one tap every row with a stored rate shows its price.
         */
        private void bindCallRate(final ViewHolder holder, final String login) {
            if (callRateLoaded && rates.containsKey(login)) {
                holder.callCheckSwitcher.setDisplayedChild(0);
                holder.callCheckSwitcher.setVisibility(View.GONE);
                holder.callCheckSwitcher.invalidate();

                holder.callRateText.setText("$" + rates.get(login).rate);
                holder.callRateText.setVisibility(View.VISIBLE);
                holder.callRateText.invalidate();

            } else {
                holder.callCheckSwitcher.setDisplayedChild(0);
                holder.callCheckSwitcher.setVisibility(View.VISIBLE);
                holder.callRateText.setVisibility(View.GONE);

                holder.callCheckSwitcher.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        LogFacade.debug("Checkrate clicked");

                        holder.callCheckSwitcher.setDisplayedChild(1);
                        callRateLoaded = true;
                        sendRateRequest("int" + login);
                    }
                });
            }
        }

        /**
         * Mirrors bindCallRate using smsRate and sends the same "int" request; the stored RateInfo
         * carries both the call rate and smsRate.
         */
        private void bindSmsRate(final ViewHolder holder, final String login) {
            if (smsRateLoaded && rates.containsKey(login)) {
                holder.smsCheckSwitcher.setDisplayedChild(0);
                holder.smsCheckSwitcher.setVisibility(View.GONE);
                holder.smsCheckSwitcher.invalidate();

                holder.smsRateText.setText("$" + rates.get(login).smsRate);
                holder.smsRateText.setVisibility(View.VISIBLE);
                holder.smsRateText.invalidate();

            } else {
                holder.smsCheckSwitcher.setDisplayedChild(0);
                holder.smsCheckSwitcher.setVisibility(View.VISIBLE);
                holder.smsRateText.setVisibility(View.GONE);
                holder.smsCheckSwitcher.invalidate();

                holder.smsCheckSwitcher.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        LogFacade.debug("Checkrate clicked");

                        holder.smsCheckSwitcher.setDisplayedChild(1);
                        smsRateLoaded = true;
                        sendRateRequest("int" + login);
                    }
                });
            }
        }

        /**
         * Null or empty destinations are ignored. Each request carries the account login and
         * password from settings, and any exception is logged rather than thrown.
         */
        protected final void sendRateRequest(String to) {
            if (to == null || to.length() == 0) {
                return;
            }

            try {
                SettingsContract settings = VippieApplication.getSettings();
                checkRate.checkRate(settings.getLogin(), settings.getPassword(), to);
            } catch (Exception e) {
                LogFacade.error(e);
            }
            LogFacade.debug("Checkrae message sent");
        }

        /**
         * The rate switchers belong to the int rows, so non-callable phones lose the rate check as
         * well.
         */
        private void setIntRowsVisible(ViewHolder holder, boolean visible) {
            setViewVisible(visible, holder.intCallRow);
            setViewVisible(visible, holder.intSmsRow);
            setViewVisible(visible, holder.intCallButton);
            setViewVisible(visible, holder.intSmsButton);
            setViewVisible(visible, holder.callCheckSwitcher);
            setViewVisible(visible, holder.smsCheckSwitcher);
        }

        /**
         * Hands the URI back to the caller under the "uri" extra with RESULT_OK and closes the
         * screen; the transfer-mode listeners use it.
         */
        private void returnUri(Uri uri) {
            LogFacade.verbose(String.format("Returning uri: %s", uri));

            Intent intent = new Intent();
            intent.putExtra("uri", uri);
            activity.setResult(RESULT_OK, intent);
            activity.finish();
        }

        /**
         * The URI is first turned into a VoIP URI and then into a transfer URI before it is
         * returned.
         */
        protected void transferToVoip(SipUri uri) {
            uri = VippieApplication.toTransferUri(VippieApplication.toVoipUri(uri));
        	LogFacade.debug("ContactInfoActivity: transfer to voip: " + uri.toString());

            returnUri(uri);
        }

        private void setFreeRowsVisible(ViewHolder holder, boolean visible) {
            setViewVisible(visible, holder.freeSmsRow);
            setViewVisible(visible, holder.freeCallRow);
            setViewVisible(visible, holder.freeSmsButton);
            setViewVisible(visible, holder.freeCallButton);
            setViewVisible(visible, holder.freeVidButton);
        }

        /**
         * Hides the free SMS, int SMS and favourites rows; used in pick mode and in the share
         * layout.
         */
        protected void hideOptionalRows(ViewHolder holder) {
            setViewVisible(false, holder.freeSmsRow);
            setViewVisible(false, holder.intSmsRow);
            setViewVisible(false, holder.addFavRow);
        }

        /**
         * Share layout: only the share row and image remain, and all free, int and optional rows
         * are hidden.
         */
        public void refreshRowVisibility(ViewHolder holder) {
            setViewVisible(true, holder.shareRow);
            setViewVisible(true, holder.shareImage);
            hideOptionalRows(holder);
            setFreeRowsVisible(holder, false);
            setIntRowsVisible(holder, false);
            setFreeRowsVisible(holder, false);
        }

        /**
         * Null views, such as ids that a row layout lacks, are skipped.
         */
        private void setViewVisible(boolean visible, View v) {
            if (v != null) {
                if (visible) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Runs after setFreeRowsVisible(true), so panel bit 128, read in the constructor, has the
         * last word on the free SMS button. Each row and its button share a listener. In transfer
         * mode, the call and video buttons return a VoIP transfer URI instead of calling.
         */
        private void bindFreeButtons(ViewHolder holder, final Phone phone) {
            holder.freeSmsButton.setVisibility(freeSmsVisible ? View.VISIBLE : View.GONE);
            View.OnClickListener callListener = createCallListener(phone);
            holder.freeCallButton.setOnClickListener(callListener);
            holder.freeCallRow.setOnClickListener(callListener);

            holder.freeVidButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    String address = phone.getUri().getUriString();
                    String vippieLogin = SipContactsSynchronizationManager.prepareNumber(address);
                    SipUri sipUri = SipUri.create(vippieLogin, "", address, "");
                    if (transferMode) {
                        transferToVoip(sipUri);
                    } else {
                        LogFacade.debug("Call video na :" + vippieLogin);
                        VippieApplication.makeCall(context, sipUri, 2);
                    }

                }
            });

            View.OnClickListener smsListener = createSmsListener(phone);
            holder.freeSmsButton.setOnClickListener(smsListener);
            holder.freeSmsRow.setOnClickListener(smsListener);
        }

        /**
         * Passes 2 to handleNumber with a URI built from the prepared number and the raw address;
         * this listener has no transfer branch.
         */
        private OnClickListener createSmsListener(final Phone phone) {
            return new OnClickListener() {

                public void onClick(View v) {
                	String address = phone.getUri().getUriString();
                    String vippieLogin = SipContactsSynchronizationManager.prepareNumber(address);

                    LogFacade.debug("Sms na :" + vippieLogin);

                    VippieApplication.handleNumber(context, SipUri.create(vippieLogin, "", address, ""), 2);
                }
            };
        }

        /**
         * Passes 1 to makeCall; transfer mode returns the URI instead.
         */
        private OnClickListener createCallListener(final Phone phone) {
            return new OnClickListener() {
                public void onClick(View v) {
                    String address = phone.getUri().getUriString();
                    String vippieLogin = SipContactsSynchronizationManager.prepareNumber(address);
                    SipUri sipUri = SipUri.create(vippieLogin, "", address, "");
                    if (transferMode) {
                        transferToVoip(sipUri);
                    } else {
                        VippieApplication.makeCall(context, SipUri.create(vippieLogin, "", address, ""), 1);
                    }
                }
            };
        }

        private void bindIntCallButtons(ViewHolder holder, Phone phone) {
            View.OnClickListener listener = createIntCallListener(phone);
            holder.intCallButton.setOnClickListener(listener);
            holder.intCallRow.setOnClickListener(listener);
        }

        private void bindIntSmsButtons(ViewHolder holder, Phone phone) {
            View.OnClickListener listener = createIntSmsListener(phone);
            holder.intSmsButton.setOnClickListener(listener);
            holder.intSmsRow.setOnClickListener(listener);
        }

        /**
         * Int SMS and int calls address "int" plus the prepared number, and the raw address stays
         * in the URI as well.
         */
        private OnClickListener createIntSmsListener(final Phone phone) {
            return new OnClickListener() {
                public void onClick(View v) {
                    String address = phone.getUri().getUriString();
                    String gsmNumber = SipContactsSynchronizationManager.prepareNumber(address);
                    SipUri sipUri = SipUri.create("int" + gsmNumber, "", address, "");

                    VippieApplication.sendMessageWithLogin(context, sipUri);
                }
            };
        }

        /**
         * In transfer mode the int URI becomes a transfer URI and goes back to the caller;
         * otherwise a GSM call is placed.
         */
        private OnClickListener createIntCallListener(final Phone phone) {
            return new OnClickListener() {

                public void onClick(View v) {
                    String address = phone.getUri().getUriString();
                    String gsmNumber = SipContactsSynchronizationManager.prepareNumber(address);
                    SipUri sipUri = SipUri.create("int" + gsmNumber, "", address, "");

                    if (transferMode) {
                        sipUri = VippieApplication.toTransferUri(sipUri);
                        LogFacade.debug("ContactInfoActivity: transfer to gsm: " + sipUri.toString());

                        returnUri(sipUri);
                    } else
                        VippieApplication.makeGsmCall(context, sipUri);
                }
            };
        }

        /**
         * Type codes 1 to 5 map to the sip, home, mobile, work and xmpp labels; any other code
         * gets the "other" label.
         */
        private int getTypeLabel(int type) {
            switch (type) {
                case 1:
                    return R.string.phone_type_sip_uri;
                case 2:
                    return R.string.phone_type_home;
                case 3:
                    return R.string.phone_type_mobile;
                case 4:
                    return R.string.phone_type_work;
                case 5:
                    return R.string.phone_type_xmpp;
                default:
                    return R.string.phone_type_other;
            }
        }

        /**
         * Looks up the presence status of the row's mapped login and logs it; setVisible false
         * skips the lookup.
         */
        private void updatePresence(boolean setVisible, ViewHolder holder, Phone phone) {
            if (setVisible) {
                PresenceManager presenceManager = VippieApplication.getSipManager().getPresenceManager();
                SipContactsSynchronizationManager sipContactsManager = 
                		VippieApplication.getSipManager().getSipContactsSynchronizationManager();

                String address = phone.getUri().getUriString();

                if (address != null) {
                	
                    String vippieLogin = sipContactsManager.getVippieNumber(SipContactsSynchronizationManager.prepareNumber(address));

                    SipUri sipUri = SipUri.create(vippieLogin, SipServersManager.getServerForNumber(vippieLogin), "", "");
                    if (sipUri != null) {
                        PresenceStatus status = presenceManager.getPresenceStatus(sipUri);
                        status.getStatusIcon();
                        LogFacade.debug("ContactInfoActivity: sipuri: " + sipUri.toString() + "presence status: " + status.getStatus());

                    }
                }
            }
        }

        /**
         * replaceFirst drops the first "int" in the destination so the key matches the prepared
         * number that bindCallRate looks up; a destination of "int123" is stored under "123". Null
         * replies are ignored, and a later reply for the same number replaces the earlier one.
         */
        public void addRate(RateInfo rate) {
            if (rate == null) {
                return;
            }
            String number = rate.destination.replaceFirst("int", "");
            rates.put(number, rate);
        }

        /**
         * Caches a row's views in its tag so recycled rows skip the findViewById calls.
         */
        private class ViewHolder {
            TextView typeText;
            TextView numberText;
            ImageView platformIcon;
            LinearLayout freeCallRow;
            LinearLayout freeSmsRow;
            LinearLayout shareRow;
            ImageView shareImage;
            ImageButton freeCallButton;
            ImageButton freeVidButton;
            ImageButton freeSmsButton;
            ImageButton intCallButton;
            LinearLayout intCallRow;
            ViewSwitcher callCheckSwitcher;
            ViewSwitcher smsCheckSwitcher;
            TextView callRateText;
            TextView smsRateText;
            ImageButton intSmsButton;
            LinearLayout intSmsRow;
            ImageButton addFavButton;
            LinearLayout addFavRow;
        }

        /**
         * Switches a row to the share layout when MSG_REFRESH_UI arrives with the row's holder in
         * obj.
         */
        protected Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REFRESH_UI:
                        refreshRowVisibility((ViewHolder) msg.obj);
                        break;
                }
            }
        };

        private List<Phone> phones;
        private LayoutInflater inflater;
        private CheckRate checkRate;
        private BalanceProvider balanceProvider;
        /**
         * Keyed by the prepared number without the "int" prefix; addRate fills it and the rate
         * binders read it.
         */
        public HashMap<String, RateInfo> rates = new HashMap<String, RateInfo>();

        private Context context;
        private ContactInfoActivity activity;
        private boolean transferMode = false;
        private boolean pickMode = false;
        private boolean freeSmsVisible = true;

        private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

        /**
         * Orders numbers that isVippieNumber accepts before the rest and ties all other pairs, so
         * under the stable sort only that split changes the order.
         */
        private static class VippieFirstComparator implements Comparator<Phone> {

            @Override
            public int compare(Phone phone1, Phone phone2) {
                String number1 = SipContactsSynchronizationManager.prepareNumber(phone1.getUri().getUriString());
                String number2 = SipContactsSynchronizationManager.prepareNumber(phone2.getUri().getUriString());

                if (VippieApplication.getSipManager().getSipContactsSynchronizationManager().isVippieNumber(number1)) {
                    return VippieApplication.getSipManager().getSipContactsSynchronizationManager().isVippieNumber(number2) ? 0 : -1;
                } else if (VippieApplication.getSipManager().getSipContactsSynchronizationManager().isVippieNumber(number2)) {
                    return 1;
                } else {
                    return 0;
                }
            }

        }
    }

    /**
     * Sets the title label's background colour; it is protected so subclasses can call it.
     */
    protected void setTitleBackgroundColor(int color) {
        titleLabel.setBackgroundColor(color);

    }

    /**
     * Returning false leaves touches for other handlers.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Feeds every touch event to the view flow's intercept logic before normal dispatch. Its
     * return value is ignored, so dispatch continues either way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        viewFlow.onInterceptTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Posts a notifyDataSetChanged to the handler, so rows rebind on its thread after the rate has
     * been stored.
     */
    private void refreshAdapterAsync() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    phoneAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Re-queries both lists with callLogLogin and filters only non-empty arrays, so an empty array
     * is kept as is while a fully filtered-out one becomes null. The adapters receive the new
     * entries first, and when both arrays end up null the screen closes.
     */
    @Override
    public void onCallLogChanged() {
        LogFacade.debug("ContactInfoActivity: callog Changed!");

        incomingEntries = callLogManager.getCallsByDisplayName(callLogLogin);
        if (incomingEntries != null) {
            LogFacade.debug("ContactInfoActivity: setup incomingEntries");
            if (incomingEntries.length > 0) {
                incomingEntries = filterEntriesByIds(incomingEntries);
            }
        }

        incomingAdapter.setEntries(incomingEntries);

        outgoingEntries = callLogManager.getCallsByNumberPrefix(callLogLogin);
        if (outgoingEntries != null) {
            LogFacade.debug("ContactInfoActivity: setup outgoingEntries");
            if (outgoingEntries.length > 0) {
                outgoingEntries = filterEntriesByIds(outgoingEntries);
            }
        }

        outgoingAdapter.setEntries(outgoingEntries);

        if (incomingEntries == null && outgoingEntries == null) {
            finish();
        }

        notifyListsChanged();
    }

    /**
     * Both adapters must already exist from loadCallLogs.
     */
    private void notifyListsChanged() {
        incomingAdapter.notifyDataSetChanged();
        outgoingAdapter.notifyDataSetChanged();
    }

    /**
     * Flips both lists between normal and edit mode when the edit call-log button is tapped. The
     * casts hold because loadCallLogs creates both adapters as EditableCallsLogAdapter subclasses.
     */
    private void refreshCallLogLists() {
        ((EditableCallsLogAdapter) incomingAdapter).toggleEditMode();
        ((EditableCallsLogAdapter) outgoingAdapter).toggleEditMode();
        notifyListsChanged();
    }

}
