/*
 * Screen that searches for users by free text and then lets the user add a found user as a
 * contact, call or message them, or invite someone who is not found. onCreate finds the views,
 * pairs a SearchCallbacks with a UserSearch, wires the listeners and only then calls
 * stateHandler.init, because every later step touches views found in findViews. The search button
 * lowercases the query, requires at least three characters, clears the adapter and hands the query
 * to UserSearch. Results come back through SearchCallbacks, which writes this activity's fields
 * and switches UserAddStateHandler. That handler keeps one int state and maps each value to which
 * sections are visible; the invite, create and back handlers branch on it. Saving builds a
 * ContactDetails for an AddHandler, whose result returns through onActivityResult with request
 * code 1.
 */
package unique.packagename.features.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;
import com.jalvatra.util.Uri;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactDetails;
import unique.packagename.contacts.add.AddHandler;
import unique.packagename.contacts.add.AddHandlerFactory;
import unique.packagename.features.tellfriend.TellFriendHelper;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.util.StringUtils;

public class UserAddActivity extends BaseActivity {
        
    /**
     * Package-private so SearchCallbacks can call queryServer on it; created in
     * initSearchController.
     */
    UserSearch searchController;
    
    /**
     * Lowercased text of the last accepted search; SearchCallbacks filters and queries with it, so
     * it is null until the first search passes the length check.
     */
    String searchQuery;

    SearchResultsAdapter resultsAdapter;
    
    // main view controls
    private ImageView clearButton;
    private ListView resultsList;
    private Button inviteButton;
    private Button createButton;
    EditText searchText;
    private TextView searchMessage;
    private ImageButton searchButton;
    TextView rates;
    TextView providerName;
    ImageView providerFlag;

    /**
     * Set to this in onCreate before findViews, which needs it for the adapter and the hint.
     */
    Context context;
    
    // sections
    private LinearLayout listSection;
    private ScrollView foundSection;
    private LinearLayout inviteSection;
    private LinearLayout ratesSection;
    private LinearLayout countryRow;
    private LinearLayout foundUserInfo;
    
    // fields
    EditText firstNameField;
    EditText lastNameField;
    
    /**
     * User currently shown in the found section, set by a list click or by SearchCallbacks on a
     * first hit. When it is null, the create button adds the raw search text instead.
     */
    FoundUser selectedContact;

    TextView foundCountry;
    ImageView foundFlag;
    TextView userInfoText;
    ImageView userAvatar;

    private LinearLayout freeActions;
    private LinearLayout paidActions;
    private ImageButton freeCallButton;
    private ImageButton freeVideoButton;
    private ImageButton freeSmsButton;
    private LinearLayout freeCallRow;
    private LinearLayout freeSmsRow;
    
    private ImageButton intCallButton;
    private LinearLayout intCallRow;
    private ImageButton intSmsButton;
    private LinearLayout intSmsRow;
    private RelativeLayout addSection;
    private TextView addEmptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViews, which builds the adapter and the hint from context.
        context = this;
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );
        setContentView(R.layout.add_activity);
        // Order matters: each following step dereferences views found here, and init must run last
        // so the first layout is applied to views that exist.
        findViews();
        initSearchController();
        setupClickListeners();
        setupEditorListener();
        setupClearButton();
        stateHandler.init();
    }

    private void setupClearButton() {
        // Starts hidden; the watcher below shows it once the field holds text and hides it again
        // when the field is emptied.
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                searchText.setText("");
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    if (clearButton.getVisibility() != View.VISIBLE) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setupEditorListener() {
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send, done and search actions all act like a tap on the search
                // button; returning true consumes the event, and other actions fall through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND || 
                        actionId == EditorInfo.IME_ACTION_DONE || 
                        actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                        return true;
                    }
                return false;
            }
        });
    }
    
    private void setupClickListeners() {
        searchButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                searchQuery = searchText.getText().toString();
                searchQuery = searchQuery.toLowerCase();
                // Fewer than three characters shows a hint toast and stops: "ab" is rejected and
                // "abc" searches.
                if (StringUtils.isEmpty(searchQuery) || searchQuery.length() < 3) {
                    Toast.makeText(context, R.string.add_min_char, Toast.LENGTH_LONG).show();
                    return;
                }
                searchText.clearFocus();
                hideKeyboard();
                // Old results are cleared before the new search so a slow reply cannot show stale
                // rows.
                resultsAdapter.clearUsers();
                searchController.search(searchQuery);
            }
        });
        
        inviteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogFacade.debug("Invite Section pressed");
                TellFriendHelper tellFriendHelper = new TellFriendHelper((Activity) context);
                // Inviting only does something in the two not-found states; it uses the trimmed
                // search text as the email or number, and any other state is a no-op.
                switch (stateHandler.getState()) {
                case UserAddStateHandler.STATE_NOT_FOUND_ON_INVITE_BY_EMAIL:
                    tellFriendHelper.inviteByEmail(searchText.getText().toString().trim());
                    break;
                case UserAddStateHandler.STATE_NOT_FOUND_INVITE_BY_CALL:
                    tellFriendHelper.inviteByNumber(searchText.getText().toString().trim());
                    break;
                default:
                    break;
                }
            }
        });
        
        createButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Passes when a name is filled in, or in the invite-by-call state even with empty
                // names.
                if (!isValid()) {
                    Toast.makeText(context, R.string.add_empty_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                // With no selected user, the search text itself is saved as a mobile number.
                if (selectedContact == null) {
                    String name = searchText.getText().toString();
                    if (!StringUtils.isEmpty(name)) {
                        addContactByName(name);
                    }
                    return;
                }
                // Saves the edited names together with the selected user's phone and username.
                saveContact(firstNameField.getText().toString(), lastNameField.getText().toString(),
                            selectedContact.getPhoneNumber(), selectedContact.getUsername());
            }

            protected boolean isValid() {
                return hasName(firstNameField.getText().toString(), lastNameField.getText().toString()) || 
                        isInviteMode() ;
            }

            protected boolean isInviteMode() {
                return stateHandler.getState() == UserAddStateHandler.STATE_NOT_FOUND_INVITE_BY_CALL;
            }
            
        });

        resultsList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The selected user is stored and STATE_FOUND is queued; showUser then posts its
                // own Runnable, which fills the fields and sets STATE_FOUND again.
                FoundUser item = (FoundUser) resultsAdapter.getItem(arg2);
                selectedContact = item;
                stateHandler.setStateLater(UserAddStateHandler.STATE_FOUND);
                searchController.selectUser(item);
                searchListener.showUser(item);
            }
        });
    }

    /**
     * Last AddHandler created, kept so onActivityResult can pass the result back to it.
     */
    private AddHandler pendingTask;

    private void saveContact(String firstName, String lastName, String phoneNumber, String username) {
        ContactDetails contact = buildContact(firstName, lastName, phoneNumber, username);
        pendingTask = AddHandlerFactory.create(contact);
        // Request code 1 is what onActivityResult routes to pendingTask.
        pendingTask.showOptions(this, 1);
    }

    /**
     * Empty phone or username entries are skipped. For example ("John", "Smith", "4812", "john")
     * gives display name "John Smith", mobile "+4812" and id entry "john".
     */
    private ContactDetails buildContact(String firstName, String lastName, String phoneNumber, String username) {
        ContactDetails contact = new ContactDetails();
        String name = joinName(firstName, lastName);
        contact.setDisplayName(name);
        if (!StringUtils.isEmpty(phoneNumber)) {
            ContactDetails.addPhone(contact,"+"+phoneNumber, Contact.Phone.TYPE_MOBILE);
        }
        if (!StringUtils.isEmpty(username)) {
            ContactDetails.addPhone(contact,username, Contact.Phone.TYPE_VIPPIE_ID);
        }
        return contact;
    }

    /**
     * The text is stored as a mobile number as typed, with no "+" added, and the contact gets no
     * display name.
     */
    private void addContactByName(String name) {
        ContactDetails contact = new ContactDetails();
        if (!StringUtils.isEmpty(name)) {
            ContactDetails.addPhone(contact, name, Contact.Phone.TYPE_MOBILE);
        }
        pendingTask = AddHandlerFactory.create(contact);
        pendingTask.showOptions(this, 1);
    }
    

    
    /**
     * An empty first name yields the last name alone, which may itself be empty or null; otherwise
     * both are joined by a space, so ("Ann", "") gives "Ann ".
     */
    private String joinName(String firstName, String lastName) {
        String name;
        if (StringUtils.isEmpty(firstName)) {
            name = lastName;
        } else {
            name = firstName + " " + lastName;
        }
        return name;
    }

    /**
     * Because of the joining space, a first name alone is enough: ("Ann", "") is non-empty.
     */
    protected boolean hasName(String firstName, String lastName) {
        return !StringUtils.isEmpty(joinName(firstName, lastName));
    }

    private void initSearchController() {
        // searchListener must exist before UserSearch is built, since it is passed in here.
        searchListener = new SearchCallbacks(this);
        searchController = new UserSearch(searchListener);
        
    }
    
    private void findViews() {
        // search bar
        searchText = (EditText) findViewById(R.id.search_text);
        clearButton = (ImageView) findViewById(R.id.search_text_clear);
        searchMessage = (TextView) findViewById(R.id.search_msg);
        rates = (TextView) findViewById(R.id.rates);
        providerName = (TextView) findViewById(R.id.provider_name);
        providerFlag = (ImageView) findViewById(R.id.provider_flag);
        resultsList = (ListView) findViewById(R.id.search_results_list);
        searchButton = (ImageButton) findViewById(R.id.search_btn);
        inviteButton = (Button) findViewById(R.id.invite_btn);
        // The invite label is a format string filled with the app name.
        inviteButton.setText(String.format(getString(R.string.add_invite), getString(R.string.app_name)));
        createButton = (Button) findViewById(R.id.create);
        
        // list view 
        resultsAdapter = new SearchResultsAdapter(context, 1);
        // The ListView shows this empty view by itself whenever the adapter holds no rows.
        resultsList.setEmptyView(findViewById(R.id.search_empty_view));
        resultsList.setAdapter(resultsAdapter);
        
        //sections
        listSection = (LinearLayout) findViewById(R.id.list_section);
        foundSection = (ScrollView) findViewById(R.id.found_section2);
        inviteSection = (LinearLayout) findViewById(R.id.invite_section);
        ratesSection = (LinearLayout) findViewById(R.id.rates_section);
        countryRow = (LinearLayout) findViewById(R.id.country_row);
        foundUserInfo = (LinearLayout) findViewById(R.id.found_user_info);
        
        firstNameField = (EditText) findViewById(R.id.first_name_val);
        lastNameField = (EditText) findViewById(R.id.last_name_val);

        foundCountry = (TextView) findViewById(R.id.found_country);
        foundFlag = (ImageView) findViewById(R.id.found_flag);
        userInfoText = (TextView) findViewById(R.id.user_info_tv);
        userAvatar = (ImageView) findViewById(R.id.user_avatar);
        
        searchText.setHint(String.format(context.getString(R.string.add_hint), context.getString(R.string.app_name)));
        freeActions = (LinearLayout) findViewById(R.id.add_user_free_actions);
        paidActions = (LinearLayout) findViewById(R.id.add_user_paid_actions);
        // free call actions
        freeCallButton = (ImageButton) findViewById(R.id.vippie_freecall);
        freeVideoButton = (ImageButton) findViewById(R.id.vippie_freevid);
        freeSmsButton = (ImageButton) findViewById(R.id.vippie_freesms);

        freeCallRow = (LinearLayout) findViewById(R.id.vippie_freecall_row);
        freeSmsRow = (LinearLayout) findViewById(R.id.vippie_freesms_row);
        // paid actions
        intCallButton = (ImageButton) findViewById(R.id.contact_int_call);
        intCallRow = (LinearLayout) findViewById(R.id.contact_int_call_row);
        intSmsButton = (ImageButton) findViewById(R.id.contact_int_sms);
        intSmsRow = (LinearLayout) findViewById(R.id.contact_int_sms_row);
        
        addSection = (RelativeLayout) findViewById(R.id.add_section);
        addEmptyText = (TextView) findViewById(R.id.add_empty_text);
        addEmptyText.setText(getString(R.string.add_find, getString(R.string.app_name)));
    }
    
    private UserSearchView searchListener;
    
    /**
     * Built at field initialisation, before onCreate, but it touches views, so no layout is
     * applied until init runs.
     */
    UserAddStateHandler stateHandler = new UserAddStateHandler();
    
    /**
     * Inner class that owns the screen state. Each setState value sets the visibility of the
     * sections and the message text, so the layout always follows the last value set.
     */
    class UserAddStateHandler {
        
        public static final int STATE_NONE = 1;
        public static final int STATE_FOUND = 2;
        public static final int STATE_NOT_FOUND_ON_INVITE_BY_EMAIL = 3;
        public static final int STATE_NOT_FOUND_ON_LIST = 4;
        public static final int STATE_NOT_FOUND_INVITE_BY_CALL = 5;
        public static final int STATE_NO_MATCH_AT_ALL = 6;
        private int state = STATE_NONE;

        private UserAddStateHandler() {}

        /**
         * The default branch does not touch ratesSection, foundUserInfo or addSection, so after
         * STATE_NONE those keep whatever visibility they had before.
         */
        public void setState(int state2) {
            state = state2;
            switch (state) {
            case STATE_FOUND:
                foundSection.setVisibility(View.VISIBLE);
                inviteSection.setVisibility(View.GONE);
                listSection.setVisibility(View.GONE);
                ratesSection.setVisibility(View.GONE);
                searchMessage.setText(getString(R.string.add_found_free));
                foundUserInfo.setVisibility(View.VISIBLE);
                freeActions.setVisibility(View.VISIBLE);
                paidActions.setVisibility(View.GONE);
                addSection.setVisibility(View.VISIBLE);
                break;
            // Only this state makes the rates section and the paid actions visible; both are
            // hidden by every other case except the default, which leaves rates as it was.
            case STATE_NOT_FOUND_INVITE_BY_CALL:
                foundSection.setVisibility(View.VISIBLE);
                inviteSection.setVisibility(View.VISIBLE);
                ratesSection.setVisibility(View.VISIBLE);
                foundUserInfo.setVisibility(View.GONE);
                listSection.setVisibility(View.GONE);
                searchMessage.setText(String.format(getString(R.string.add_not_found_invite_number), getString(R.string.app_name)));
                freeActions.setVisibility(View.GONE);
                paidActions.setVisibility(View.VISIBLE);
                addSection.setVisibility(View.VISIBLE);
                break;
            // Same visibilities as STATE_NOT_FOUND_ON_LIST; only the message text differs.
            case STATE_NO_MATCH_AT_ALL:
                LogFacade.debug("setting layout for not found vippie id");
                foundSection.setVisibility(View.VISIBLE);
                inviteSection.setVisibility(View.GONE);
                listSection.setVisibility(View.VISIBLE);
                ratesSection.setVisibility(View.GONE);
                searchMessage.setText(getString(R.string.add_no_match_at_all));
                foundUserInfo.setVisibility(View.GONE);
                freeActions.setVisibility(View.GONE);
                paidActions.setVisibility(View.GONE);
                addSection.setVisibility(View.GONE);
                break;
            case STATE_NOT_FOUND_ON_INVITE_BY_EMAIL:
                foundSection.setVisibility(View.VISIBLE);
                inviteSection.setVisibility(View.VISIBLE);
                listSection.setVisibility(View.GONE);
                ratesSection.setVisibility(View.GONE);
                searchMessage.setText(String.format(getString(R.string.add_not_found_invite_email), getString(R.string.app_name)));
                foundUserInfo.setVisibility(View.GONE);
                freeActions.setVisibility(View.GONE);
                paidActions.setVisibility(View.GONE);
                addSection.setVisibility(View.GONE);
                break;
            case STATE_NOT_FOUND_ON_LIST:
                LogFacade.debug("setting layout for not found vippie id");
                foundSection.setVisibility(View.VISIBLE);
                inviteSection.setVisibility(View.GONE);
                listSection.setVisibility(View.VISIBLE);
                ratesSection.setVisibility(View.GONE);
                searchMessage.setText(getString(R.string.add_no_match));
                foundUserInfo.setVisibility(View.GONE);
                freeActions.setVisibility(View.GONE);
                paidActions.setVisibility(View.GONE);
                addSection.setVisibility(View.GONE);
                break;
            // STATE_NONE and any unknown state
            default:
                foundSection.setVisibility(View.GONE);
                inviteSection.setVisibility(View.GONE);
                listSection.setVisibility(View.VISIBLE);
                searchMessage.setText("");
                freeActions.setVisibility(View.GONE);
                paidActions.setVisibility(View.GONE);
                break;
            }
        }

        public int getState() {
            return state;
        }

        /**
         * Applies the STATE_NONE layout once. If the state has already moved on, it only logs a
         * warning and leaves the layout alone.
         */
        public void init() {
            if (state != STATE_NONE) {
                LogFacade.warning("UserAddActivity UserAddStateHandler: already inited, state "+state);
                return;
            }
            setState(state);
        }
        
        /**
         * Runs setState after anything already queued on uiHandler; until then, getState still
         * returns the old value.
         */
        public void setStateLater(final int state) {
            uiHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    setState(state);
                }
            });
        }
    }

    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * activity, and posted Runnables run there.
     */
    Handler uiHandler = new Handler() {};

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

        
    @Override
    public void onBackPressed() {
        // Back from the found view returns to the result list instead of closing the screen.
        if (stateHandler.getState() == UserAddStateHandler.STATE_FOUND) {
            stateHandler.setStateLater(UserAddStateHandler.STATE_NOT_FOUND_ON_LIST);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results stop here, so pendingTask never sees a cancellation.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case 1:
            // Code 1 is the request code saveContact and addContactByName pass to showOptions.
            if (pendingTask != null) {
                pendingTask.handleResult(this, resultCode, data);
            }
            return;
        default:
            break;
        }
    }
    
    /**
     *  setup free call/vid/sms 
     */
    final void setupFreeActions(final String user, final String host) {
        
        // The same call and message listeners serve both the button and its row, so a tap on
        // either acts the same. The video listener builds the same SipUri as the call listener and
        // differs only in the final argument.
        OnClickListener callListener = createCallListener(user, host);
        freeCallButton.setOnClickListener(callListener);
        freeCallRow.setOnClickListener(callListener);
        freeVideoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogFacade.debug("Call video na :" + user + " " + host);
                VippieApplication.makeCall(context, com.jalvatra.sip.SipUri.create(user, "", host, ""), 2);
            }
        });

        OnClickListener smsListener = createSmsListener(user, host);
        freeSmsButton.setOnClickListener(smsListener);
        freeSmsRow.setOnClickListener(smsListener);
    }
    
    /**
     * Messages go through handleNumber with the same user/host SipUri as the calls.
     */
    private OnClickListener createSmsListener(final String user, final String host) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                LogFacade.debug("Sms na :" + user + " " + host);
                VippieApplication.handleNumber(context, SipUri.create(user, "", host, ""), 2);
            }
        };
    }
    
    private OnClickListener createCallListener(final String user, final String host) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                LogFacade.debug("Call na :" + user + " " + host);
                VippieApplication.makeCall(context, com.jalvatra.sip.SipUri.create(user, "", host, ""), 1);
            }
        };
    }
    

    void setupNumberCall(final Contact.Phone phone) {
        // The number's button and row share one listener.
        OnClickListener listener = createNumberCallListener(phone);
        intCallButton.setOnClickListener(listener);
        intCallRow.setOnClickListener(listener);
    }
    
    final void setupNumberSms(final Contact.Phone phone) {
        OnClickListener messageListener = createMessageListener(phone);
        intSmsButton.setOnClickListener(messageListener);
        intSmsRow.setOnClickListener(messageListener);
    }

    private OnClickListener createMessageListener(final Contact.Phone phone) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // The full URI string feeds prepareNumber and is also passed as the third SipUri
                // argument; the user part becomes "int" plus the prepared number.
                String user1 = phone.getUri().getUriString();
                String number = SipContactsSynchronizationManager.prepareNumber(user1);
                // create SIP id from number
                SipUri to = SipUri.create("int"+number, "", user1, "");
                VippieApplication.sendMessageWithLogin(context, to);
            }
        };
    }

    private OnClickListener createNumberCallListener(final Contact.Phone phone) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the message listener, this one takes only the URI's user part and keeps
                // its host and params in the SipUri.
                Uri uri = phone.getUri();
                String user1 = uri.getUser();
                // prepare number dialed by GSM
                String number = SipContactsSynchronizationManager.prepareNumber(user1);
                // create SIP id from number
                SipUri to = SipUri.create("int"+number, uri.getHost(), number, uri.getParams());
                // launch call
                VippieApplication.makeGsmCall(context, to);
            }
        };
    }
}
