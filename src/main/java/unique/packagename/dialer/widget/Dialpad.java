/*
 * Lays out a 15-button dialpad that types into a number field and, once the number is long enough,
 * checks whether it belongs to a known user or else asks for a call rate, showing the result on a
 * second text line. Each key release goes through onButtonUp, which notifies the listener and
 * posts a delayed what=4 message on the view's Handler. That message runs searchNumber, which goes
 * to the VippieChecker whose callbacks compare their number with the current dialpad number before
 * touching the view. Non-user numbers lead to a CheckRate request whose answer arrives in
 * onRateInfo. The lookup cache, the checkrate line and the Handler are shared by all these steps.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.buttons.BackspaceButton;
import unique.packagename.dialer.widget.buttons.CharacterCycleButton;
import unique.packagename.features.balance.BalanceProvider;
import unique.packagename.features.rate.CheckRate;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.LastSearchUser;
import unique.packagename.features.search.UserSearchListener;
import unique.packagename.features.search.VippieChecker;
import unique.packagename.settings.SettingsContract;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.ButtonGroupLayout;
import unique.packagename.widget.Button;

/**
 * Dialpad widget, a cluster of dialpad buttons. Dialpad displays numbers, Latin letters and some
 * additional characters. It manages its own vibrations, sounds and Vippie check asks.
 *
 */
public class Dialpad extends ButtonGroupLayout implements CheckRate.RateListener {

    /**
     * The order is significant: index i here selects row i of characterTable and digitTable, and
     * the last entry must stay the backspace button, which setCharacters skips and initViews looks
     * up by the last index.
     */
    private static final int[]    buttonIds         = { R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2, R.id.dialpad_btn_3, R.id.dialpad_btn_4, R.id.dialpad_btn_5, R.id.dialpad_btn_6, R.id.dialpad_btn_7,
                                                                 R.id.dialpad_btn_8, R.id.dialpad_btn_9, R.id.dialpad_btn_ast, R.id.dialpad_btn_hash, R.id.dialpad_btn_balance, R.id.dialpad_btn_dialer_call, R.id.dialpad_btn_bckspace };
    /**
     * One row per entry of buttonIds, in the same order; the balance, call and backspace slots
     * hold a single empty string, so those buttons get no characters to enter.
     */
    private static final String[][]    characterTable    = { { "0", "+", "-" }, { "1" }, { "2", "a", "b", "c" }, { "3", "d", "e", "f" },
                                                                 { "4", "g", "h", "i" }, { "5", "j", "k", "l" }, { "6", "m", "n", "o" },
                                                                 { "7", "p", "q", "r", "s" }, { "8", "t", "u", "v" }, { "9", "w", "x", "y", "z" },
                                                                 { "*", "@" }, { "#", "_", ".", "," }, 
                                                                 { "" }, { "" },
                                                                 { "" } };

    /**
     * Used instead of characterTable when setOnlyDigits(true); only the 0 key keeps a second
     * character, "+".
     */
    private static final String[][]    digitTable        = { { "0", "+" }, { "1" }, { "2" }, { "3" }, { "4" }, { "5" }, { "6" }, { "7" }, { "8" }, { "9" }, { "*" }, { "#" }, { "" }, { "" }, { "" } };

    /**
     * Caches lookup results per number (user found, non-user) plus the in-progress flag; replaced
     * wholesale by unbindButtons.
     */
    LastSearchUser lookup;

    /**
     * When true, the digit table is in use and long-pressing 1 no longer requests voicemail.
     */
    private boolean onlyDigits;

    private TextView                          numberView;
    /**
     * Second text line showing either the free-call string, a "$rate suffix" text or nothing; its
     * text is also read back by searchNumber and getCallMode.
     */
    private TextView                          checkrateView;
    /**
     * Null when the feature is unavailable or after unregisterCheckrate, which turns off rate
     * lookups through canCheckRate and sendCheckrate.
     */
    private CheckRate                         checkrateHandler;
    private SoundPool                         soundPool;
    DialpadListener                           listener;
    /**
     * Subclasses clear this to stop all lookups; canCheckRate then fails and the checkrate line is
     * hidden on each key release.
     */
    protected boolean checkrateEnabled = true;
    protected boolean dialEnabled = true;
    private BalanceProvider     balanceInfo;
    private LinearLayout numberLineView;
    protected LinearLayout bottomLineView;
    protected Button hideButton;

    /** Dialpad constructor to use when creating view from code.
     * 
     * @param context
     *            the Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public Dialpad(Context context) {
        super(context);
        initViews();
    }

 
    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Called from both constructors after super, so the findViewById lookups only succeed if the
     * superclass constructor has already put the layout from getLayoutId in place. The handler
     * field initializer has run by then, as field initializers run before the constructor body.
     */
    private void initViews() {
        lookup = new LastSearchUser();
        onlyDigits = false;
        numberView = (TextView) findViewById(R.id.dialpad_number);
        CharacterCycleButton.setVippieLikeFont(numberView);
        checkrateView = (TextView) findViewById(R.id.dialpad_checkrate);
        checkrateHandler = VippieApplication.getFeatures().getCheckRate();
        balanceInfo      = VippieApplication.getFeatures().getBalanceProvider();
        if (checkrateHandler != null) {
            checkrateHandler.addListener(this);
        } else {
            LogFacade.error("Dialpad: problem obtaining checkrateHandler");
        }
        numberLineView =  (LinearLayout) findViewById(R.id.dialpad_number_line_view);
        bottomLineView = (LinearLayout) findViewById(R.id.dialpad_bottom_line_view);
        hideButton = (Button) findViewById(R.id.hide_dialpad_button);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onHideRequested();
                }
            }
        });
        // Every button except the last is cast to CharacterCycleButton here, so the balance and
        // call buttons in the layout must be of that type too.
        setCharacters(characterTable);
        ((BackspaceButton)findButton(buttonIds[buttonIds.length-1])).setTextView(numberView);
        
        // Each callback that changes the view posts to handler, so those changes run on the thread
        // that built the view whatever thread the checker calls back on.
        searchSession=new VippieChecker(new UserSearchListener() {
            @Override
            public void onUserFound(final FoundUser user) {
                lookup.rememberUser(user);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        
                        // A result is shown only if it still matches the current number; an answer
                        // for an earlier number typed before further keys were pressed is dropped.
                        if (getPreparedDialpadNumber().equals(user.getPhoneNumber())) {
                            if(listener!=null){
                                listener.onSearchResult(true);
                            }
                            Resources resources = getResources();
                            String freeCall = resources.getString(R.string.phone_type_free);
                            setTextToDialpad(freeCall);
                        } else{
                            LogFacade.debug("Dialpad: Old chec vippie user, blocked");
                        }
                    }
                });
            }
            @Override
            public void onSearchStarted() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the checkrate line while a check runs, so an earlier free or rate
                        // text is not shown for the new number.
                        setTextToDialpad("");
                    }
                });
                
            }
            @Override
            public void onSearchFinished() {
                // Runs directly, not through handler, so the flag read by isLookupDone may change
                // from the checker's thread.
                lookup.setSearchInProgress(false);
            }
            @Override
            public void onNonVippieNumber(final String numberr) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The regex keeps only digits and dots, so "+48 12-3" becomes "48123"
                        // before being compared with the prepared dialpad number; on a match the
                        // number is cached as non-user and a rate request is sent.
                        if (getPreparedDialpadNumber().equals(numberr.replaceAll("[^\\d.]", ""))) {
                            setTextToDialpad("");
                            lookup.rememberNonVippieNumber(numberr);
                            sendCheckrate(numberr);
                        } else { 
                            LogFacade.debug("Dialpad: Old check vippie user, blocked");
                        }
                    }
                });
            }
        });
    }

    /**
     * Makes the line visible as well as setting text, so even an empty string leaves it shown.
     */
    final void setTextToDialpad(String text) {
        checkrateView.setVisibility(View.VISIBLE);
        checkrateView.setText(text);
    }
    /**
     * Switches the layout to a reduced mode: the hide button appears while the number row and the
     * bottom row are removed from layout.
     */
    public void showHideDialpadButton() {
        hideButton.setVisibility(View.VISIBLE);
        numberLineView.setVisibility(View.GONE);
        bottomLineView.setVisibility(View.GONE);
    }

    private void setCharacters(String[][] table) {
        int[] buttons = buttonIds;
        // Stops one short of the end so the backspace button, which has no row to cycle, is
        // skipped; it gets the number view separately in initViews.
        for (int i = 0; i < buttons.length-1; i++) {
            CharacterCycleButton button = (CharacterCycleButton) findButton(buttons[i]);
            button.setTextView(numberView);
            button.setCharacters(table[i]);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialer_dialpad;
    }

    @Override
    protected int[] getButtonsIds() {
        return buttonIds;
    }

    @Override
    protected void onButtonUp(Button button) {
        super.onButtonUp(button);
        // Only character keys reset the line and mark a search as started; pressing call or
        // balance leaves the current rate text in place.
        if(button.getId() != R.id.dialpad_btn_dialer_call && button.getId() != R.id.dialpad_btn_balance){
            checkrateView.setText("");
            lookup.setSearchInProgress(true);
        }
        boolean isBackspace = button.getId() == R.id.dialpad_btn_bckspace;
        if (listener != null) {
            // source: 1 for backspace, 0 for any other dialpad button
            listener.onNumberChanged(getNumber(), isBackspace ? 1 : 0);
        }

        // Acts as a debounce: each qualifying release drops the pending what=4 message and queues
        // a new one, so typing five digits quickly yields one lookup 2000 ms after the last key,
        // or at once if the call button was the one released.
        if (canCheckRate()) {
            handler.removeMessages(4);
            // A number already cached as a known user shows the free-call text at once with no new
            // lookup.
            if(isKnownUser(getNumber())){
                setTextToDialpad(getResources().getString(R.string.phone_type_free));
            } else {
                // The queued payload is the prepared number with the "int" prefix, and that
                // prefixed string is what searchNumber and the lookup cache receive.
                String message=SipContactsSynchronizationManager.prepareNumber(getNumber());
                String prepared="int"+message;
                if (prepared == null || prepared.length() == 0)
                    return;
                Message msg= handler.obtainMessage(4, prepared);
                if(button.getId()!=R.id.dialpad_btn_dialer_call){
                    handler.sendMessageDelayed(msg,2000);
                }else{
                    handler.sendMessage(msg);
                }
                LogFacade.debug("Checkrate message sent to handler");
            }
        }else{
            checkrateView.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onButtonClicked(button.getId());
        }
    }

    private boolean isKnownUser(String number){
        // getSipFor answers with one of two marker strings for numbers not found or not users; any
        // other value counts as a known user.
        if(!lookup.getSipFor(number).equals("sip_not_found") && !lookup.getSipFor(number).equals("non_vippie_user")){
            return true;
        }
        return false;
    }

    private boolean canCheckRate() {
        // The 5-character limit applies to the prepared number, so a prepared length of 4 hides
        // the rate line and 5 or more allows a lookup.
        return checkrateEnabled && checkrateHandler != null && SipContactsSynchronizationManager.prepareNumber(getNumber()).length() >= 5;
    }

    @Override
    protected boolean onButtonLongPress(Button button) {
        boolean handled = super.onButtonLongPress(button);
        // Runs the superclass handling first and only overrides its result when long-pressing 1
        // triggers voicemail.
        switch (button.getId()) {
        case R.id.dialpad_btn_1:
            if (!onlyDigits && listener != null) {
                listener.onVoicemailRequested();
                handled = true;
            }
            break;
        default:
            break;
        }
        return handled;
    }

    private void loadSounds() {
        if (soundPool == null) {
            Context context = getContext();
            // Up to 12 concurrent streams on the ring stream; one clip is loaded per key for the
            // ten digits, * and #, and its id is stored on that button.
            soundPool = new SoundPool(12, AudioManager.STREAM_RING, 0);
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_0)).setSoundIndex(soundPool.load(context, R.raw.btn_0, 1));
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_1)).setSoundIndex(soundPool.load(context, R.raw.btn_1, 1));
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_2)).setSoundIndex(soundPool.load(context, R.raw.btn_2, 1));
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_3)).setSoundIndex(soundPool.load(context, R.raw.btn_3, 1));
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_4)).setSoundIndex(soundPool.load(context, R.raw.btn_4, 1));
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_5)).setSoundIndex(soundPool.load(context, R.raw.btn_5, 1));
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_6)).setSoundIndex(soundPool.load(context, R.raw.btn_6, 1));
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_7)).setSoundIndex(soundPool.load(context, R.raw.btn_7, 1));
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_8)).setSoundIndex(soundPool.load(context, R.raw.btn_8, 1));
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_9)).setSoundIndex(soundPool.load(context, R.raw.btn_9, 1));
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_ast)).setSoundIndex(soundPool.load(context, R.raw.btn_ast, 1));
            ((CharacterCycleButton) findButton(R.id.dialpad_btn_hash)).setSoundIndex(soundPool.load(context, R.raw.btn_hash, 1));
            // Hands the pool to every button except backspace, including call and balance, which
            // have no clip loaded here.
            attachSoundPool();
        }
    }

    protected void attachSoundPool() {
        for (int buttonId : buttonIds) {
            // Backspace is excluded because it is not cast to CharacterCycleButton anywhere in
            // this class.
            if (buttonId != R.id.dialpad_btn_bckspace) {
                CharacterCycleButton button = (CharacterCycleButton) findButton(buttonId);
                button.setSoundPool(soundPool);
            }
        }
    }

    protected void detachSoundPool() {
        for (int buttonId : buttonIds) {
            if (buttonId != R.id.dialpad_btn_bckspace) {
                CharacterCycleButton button = (CharacterCycleButton) findButton(buttonId);
                button.setSoundPool(null);
            }
        }
    }

    private void releaseSounds() {
        if (soundPool != null) {
            // Buttons are detached before release so none keeps a reference to a released pool.
            detachSoundPool();
            soundPool.release();
            soundPool = null;
        }
    }

    public void setOnlyDigits(boolean onlyDigits) {
        this.onlyDigits = onlyDigits;
        // Swapping tables reassigns characters on all buttons but does not change the number
        // already typed.
        setCharacters(onlyDigits ? digitTable : characterTable);
    }

    public void setVibration(boolean enable) {
        if (enable) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // The vibrator is set through a static setter, so the setting applies to
            // CharacterCycleButton at class level rather than to this dialpad alone.
            CharacterCycleButton.setVibrator(vibrator);
        } else {
            CharacterCycleButton.setVibrator(null);
        }
    }

    public void setSounds(boolean playSounds) {
        if (playSounds) {
            loadSounds();
        } else {
            releaseSounds();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the listener and the CheckRate registration stops late callbacks from reaching
        // a detached view; nothing re-registers on a later attach, so rate checks stay off
        // afterwards.
        listener = null;
        unregisterCheckrate();
    }

    public void unregisterCheckrate() {
        if (checkrateHandler != null) {
            checkrateHandler.removeListener(this);
            checkrateHandler = null;
        }
    }

    public void setListener(DialpadListener listener) {
        this.listener = listener;
    }

    public void setNumber(String number) {
        numberView.setText(number);
        if (listener != null) {
            // Source 2 marks a number set from code, as opposed to 0 and 1 sent from key releases.
            listener.onNumberChanged(number, 2);
        }
    }

    public String getNumber() {
        return numberView.getText().toString();
    }

    public String getPreparedDialpadNumber() {
        String number = getNumber();
        return SipContactsSynchronizationManager.prepareNumber(number);
    }

    public void clear() {
        // Removes a queued lookup first so a stale number is not searched after the field is
        // emptied.
        handler.removeMessages(4);
        setNumber("");
        checkrateView.setVisibility(View.GONE);
    }

    ///*********CHECKRATE HANDLER****************/
    Handler handler = new Handler() {

        @Override
        public void  handleMessage(Message msg) {
            // Only what=4 is handled; it carries the prefixed number queued by onButtonUp.
            switch (msg.what) {

            case 4:
                searchNumber((String)msg.obj);
                
                break;
            default:
                break;
            }
        }

    };


    private VippieChecker searchSession;


    protected final void searchNumber(String number) {
        if (number == null || 0 == number.length())
            return;
        // A check runs when the number has no cached result, or when the checkrate text parses as
        // a number per StringUtils; otherwise the cached result stands and nothing is sent.
        if (!lookup.hasResultFor(number) ||
            StringUtils.isNumber(checkrateView.getText().toString())) {
        	searchSession.checkNumber(number);
            return;
        }

    }


    private void sendCheckrate(String numberr) {
        try {
            SettingsContract settingsManager = VippieApplication.getSettings();
            // Uses the stored login and password from the settings; exceptions, such as from
            // settings access, are logged and swallowed so the dialpad keeps working.
            if (checkrateHandler!=null)
                checkrateHandler.checkRate(settingsManager.getLogin(), settingsManager.getPassword(), numberr);
            LogFacade.debug("Dialpad Checkrate message sent");
        } catch (Exception e) {
            LogFacade.error(e);
        }
    }

    
    // ///////CHECKRATE CALLBACK

    @Override
    public void onRateInfo(CheckRate.RateInfo rateInfo) {
        // Drops rates for a prefix that no longer matches the current number, using the same
        // digit-and-dot stripping as onNonVippieNumber.
        if(getPreparedDialpadNumber().equals(rateInfo.prefix.replaceAll("[^\\d.]", ""))){
            // An empty rate leaves the line unchanged but the listener is still told about the
            // matching result below.
            if (!"".equals(rateInfo.rate)) {
                String text;
                // Repeats the 5-character rule of canCheckRate, so a number shortened since the
                // request gets no rate text; with rate "0.02" the line reads "$0.02" followed by
                // the suffix string.
                if(SipContactsSynchronizationManager.prepareNumber(getNumber()).length() >= 5){
                    text = String.format("%s %s", "$" + rateInfo.rate, getResources().getString(R.string.dialpad_rate_suffix));
                    checkrateView.setText(text);
                    checkrateView.setVisibility(View.VISIBLE);
                }
            }
            if(listener!=null){
                listener.onRateReceived(rateInfo);
            }
        }else{
            LogFacade.debug("Dialpad: Old checkrate, blocked");
        }
    }
  
    public String getContactType(String number){
        return lookup.getSipFor(number);
    }
    
    public String getCallMode(){
        // Returns whatever the checkrate line shows: the free-call text, the rate text, or an
        // empty string.
        return checkrateView.getText().toString();
    }
    
  
    public boolean isLookupDone(){
        // Returns the lookup's in-progress flag, set on each character key release and cleared in
        // onSearchFinished.
        return lookup.isSearchInProgress();
    }
    public void unbindButtons() {
    	 // Replaces the cache, discarding every remembered user and non-user number, so later key
    	 // releases trigger fresh lookups.
    	 lookup=new LastSearchUser();
    }
    public interface DialpadListener {

        public void onButtonClicked(int button);

        /**
         * Source is 0 for a normal key, 1 for backspace and 2 when setNumber is called.
         */
        public void onNumberChanged(String number, int source);

        /** User asked for a voicemail, long pressed 1 button. */
        public void onVoicemailRequested();

        /** Notifies that rate info for the current number was received. */
		public void onRateReceived(final CheckRate.RateInfo rateInfo);
        
        /** Notifies that a search was performed and has found a result. */
        public void onSearchResult(boolean hasFoudUser);

		public void onHideRequested();
    }
}
