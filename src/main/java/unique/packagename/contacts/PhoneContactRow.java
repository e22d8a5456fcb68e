package unique.packagename.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.PresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;
import com.jalvatra.util.Uri;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.sip.SipServersManager;
import unique.packagename.ui.DisplayUtils;
import unique.packagename.util.StringUtils;

/**
 * Single row in the contact list connected to one device contact. Holds filter info and current
 * phone for the contact.
 * 
 */
public class PhoneContactRow extends ContactRow {
    /**
     * Cleared by hideAvatar. When false, the actions icon keeps its place in the layout but is not
     * drawn.
     */
    private boolean visible = true;

    /**
     * Contact name filter.
     */
    private String filter;

    /**
     * Contained @{link Contact} info.
     */
    private Contact contact;

    /**
     * Checks matching ranges for the current filter.
     */
    public final List<MatchRange> matchRanges = new LinkedList<MatchRange>();

    /**
     * Listener for clicking contacts.
     */
    private ContactActions listener;

    /**
     * Creates new contact row.
     * 
     * @param contact
     *            Contained @{link Contact} info.
     */
    public PhoneContactRow(Contact contact, ContactActions actions) {
        this.contact = contact;
        this.listener = actions;
    }

    /**
     * Match range for a filter in the contact name. Seen in different color.
     */
    private class MatchRange {
        int start, end;

        public MatchRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    @Override
    public View getView(Context context, LayoutInflater inflater, View rowView, int position) {
        // Loads the highlight color before updateName uses it.
        ContactResources.init(context);
        ViewHolder holder;
        // Rows are recycled, so the holder travels in the view tag and findViewById runs only once
        // per inflated row. Every step below must reset each view, or a recycled row keeps the
        // previous contact's state.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.contacts_list_row, null);
            holder = new ViewHolder();
            holder.avatarImage = (ImageView) rowView.findViewById(R.id.avatar_image);
            holder.statusIcon = (ImageView) rowView.findViewById(R.id.avatar_status_icon);
            holder.nameView = (TextView) rowView.findViewById(R.id.contacts_row_name);
            holder.numberView = (TextView) rowView.findViewById(R.id.contacts_row_number);
            holder.imIcon = (ImageView) rowView.findViewById(R.id.contacts_row_im_icon);
            holder.presenceView = (TextView) rowView.findViewById(R.id.contacts_row_presence);
            holder.actionsIcon = (ImageView) rowView.findViewById(R.id.contacts_actions);
            holder.actionsLayout = (FrameLayout) rowView.findViewById(R.id.contacts_actions_clicable);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Built once and shared, so that updateRow and updateStatus agree on whether the contact
        // has a SIP user.
        SipUri uri = getSipUri(position);

        updateName(context, holder.nameView);
        updateRow(context, holder.numberView, position, holder.actionsIcon, holder.actionsLayout,
                holder.avatarImage, uri);
        hasAvatar(holder.imIcon);
        updateStatus(holder.statusIcon, holder.presenceView, uri);

        return rowView;
    }

    /**
     * The local number is the first uri for the position, or empty when none matches. The remote
     * number is the synchronized SIP number, or empty.
     */
    private SipUri getSipUri(int position) {
        String localNumber = "";
        if (PhoneLabels.countMatching(contact, position) > 0) {
            Uri localUri = PhoneLabels.findFirstUri(contact, position);
            if (localUri != null)
                localNumber = localUri.getUriString();
        }
        String remoteNumber = VippieApplication.getSipManager().getSipContactsSynchronizationManager()
                .findVippieNumber(contact.getPhones(), true);
        if (remoteNumber == null)
            remoteNumber = "";

        // An empty remote number still gives a uri. Its empty user is what turns off actions and
        // status for the row.
        return SipUri.create(remoteNumber, SipServersManager.getServerForNumber(remoteNumber),
                localNumber, "");
    }

    /**
     * Updates view visibility for action buttons
     */
    private void updateVisibility(ImageView actionsIcon) {
        // INVISIBLE rather than GONE, so a hidden icon still takes up its space in the row.
        if (this.visible) {
            actionsIcon.setVisibility(View.VISIBLE);
        } else {
            actionsIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A photo is used only for a selectable contact that returns a bitmap. Otherwise the resource
     * id from getContactPosition is shown.
     */
    private void loadAvatar(ImageView imageView) {
        boolean loaded = false;
        if (listener.isContactSelectable(contact)) {
            Bitmap bitmap = listener.getContactPhoto(contact);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                loaded = true;
            }
        }
        if (!loaded)
            imageView.setImageResource(listener.getContactPosition(contact));
    }

    /**
     * Updates status and presence info.
     * 
     * @param statusIcon
     *            Status icon view.
     * @param presenceView
     *            Presence message view.
     * @param uri
     *            Row contact uri.
     */
    private void updateStatus(ImageView statusIcon, TextView presenceView, SipUri uri) {
        boolean hasStatus = false;
        boolean hasPresenceMsg = false;
        // Status and presence are set only for a SIP user. Both visibilities are reset below on
        // every call because views are recycled.
        if (!StringUtils.isEmpty(uri.getUser())) {
            PresenceManager.PresenceStatus presence = VippieApplication.getSipManager().getPresenceManager()
                    .getPresenceStatus(uri);

            // Set status icon
            statusIcon.setImageResource(presence.getStatusIcon());
            hasStatus = true;

            // Set presence message.
            String presenceMsg = presence.getNote();
            // A note of "?" counts as no message, the same as a blank note.
            if (!StringUtils.isBlank(presenceMsg) && !presenceMsg.equals("?")) {
                presenceView.setText(presenceMsg);
                hasPresenceMsg = true;
            }
        }
        statusIcon.setVisibility(hasStatus ? View.VISIBLE : View.GONE);
        presenceView.setVisibility(hasPresenceMsg ? View.VISIBLE : View.GONE);
    }

    /**
     * View holder for contact row.
     * 
     */
    private static class ViewHolder {
        public ImageView avatarImage;
        public ImageView statusIcon;
        public TextView nameView;
        public TextView numberView;
        public ImageView imIcon;
        public TextView presenceView;
        public ImageView actionsIcon;
        public FrameLayout actionsLayout;
    }

    /**
     * Updates name displayed in row.
     * 
     * @param context
     *            Current context.
     * @param nameView
     *            Contact name view.
     */
    private void updateName(Context context, TextView nameView) {
        String name = VippieApplication.getDisplayName(contact,
                context.getResources().getString(R.string.contact_name_default));
        SpannableString spannable = new SpannableString(name);
        // Spans come from the last filter call. Phone-number matches add no ranges, so those rows
        // show no highlight.
        if (filter != null && matchRanges != null) {
            for (MatchRange range : matchRanges) {
                BackgroundColorSpan colorSpan = new BackgroundColorSpan(ContactResources.selectedColor);
                spannable.setSpan(colorSpan, range.start, range.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        nameView.setText(spannable);
    }

    /**
     * Updates action buttons and avatar image.
     * 
     * @param context
     *            Current context.
     * @param position
     *            Position for the current contact phone number.
     */
    private void updateRow(Context context, TextView numberView, int position, ImageView actionsIcon,
            FrameLayout actionsLayout, ImageView imageView, SipUri uri) {
        // Actions exist only for contacts with a SIP user. Otherwise the listeners are cleared, so
        // a recycled row cannot open the popup for an earlier contact.
        if (!StringUtils.isEmpty(uri.getUser())) {

            updateVisibility(actionsIcon);

            setClickListeners(context, actionsIcon, actionsLayout, uri);

            // The registry id is compared with the literal text "null", not with a null reference.
            if (!"null".equals(VippieApplication.getSipManager().getAvatarManager()
                    .getAvatarPath(uri.getUser()))) {

                Bitmap contactAvatarBitmap = null;
                if (contactAvatarBitmap != null)
                    imageView.setImageBitmap(contactAvatarBitmap);
                else
                    loadAvatar(imageView);

            } else {
                loadAvatar(imageView);
            }
        } else {
            clearClickListeners(actionsIcon, actionsLayout);
            actionsIcon.setVisibility(View.GONE);
            loadAvatar(imageView);
        }
    }

    /**
     * Set on click listeners for client info view.
     * 
     * @param context
     *            Current context.
     * @param actionsIcon
     *            The image viewer for actions.
     */
    private void setClickListeners(final Context context, final ImageView actionsIcon,
            final FrameLayout actionsLayout, final SipUri uri) {
        actionsIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showActionsPopup(context, actionsIcon, uri);
            }
        });

        // The larger frame forwards its clicks to the icon, so both areas share one handler.
        actionsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionsIcon.performClick();
            }
        });
    }

    /**
     * Clear on click listeners for client info view.
     * 
     * @param actionsIcon
     *            Image viewer for actions.
     * @param actionsLayout
     *            Clickable layout for the actions image.
     */
    private void clearClickListeners(ImageView actionsIcon, FrameLayout actionsLayout) {
        actionsIcon.setOnClickListener(null);
        actionsLayout.setOnClickListener(null);
    }

    /**
     * Shows the free call actions popup.
     * 
     * @param context
     *            Current context.
     * @param actionsIcon
     *            The image that triggers actions popup.
     * @param sipUri
     *            For the current client
     */
    protected void showActionsPopup(Context context, ImageView actionsIcon, final SipUri sipUri) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupContent = inflater.inflate(R.layout.contact_actions, null);

        // Display the popup.
        final PopupWindow popup = new PopupWindow(popupContent, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        setActionListeners(context, popup, popupContent, sipUri);
        popup.setFocusable(true);
        popup.setTouchable(true);
        popup.setAnimationStyle(R.style.contacts_actions_animation);
        // PopupWindow needs a background drawable for outside touches to dismiss it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);
        popup.setFocusable(false);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside touches close the popup. Returning false lets the event continue.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popup.dismiss();
                    return false;
                }
                return false;
            }
        });

        // The popup is placed from the icon's center in screen coordinates. For example, a center
        // of (600, 900) with offsets of 136 and 134 px puts the popup's top-left corner at (464,
        // 766).
        Rect r = new Rect();
        actionsIcon.getGlobalVisibleRect(r);
        // aim to the middle of the object
        int x = r.centerX();
        int y = r.centerY();
        LogFacade.debug("Contacts: clicked at x,y: " + x + " , " + y);

        popup.showAtLocation(actionsIcon, Gravity.NO_GRAVITY, x - DisplayUtils.dpToPixels(context, 68), y
                - DisplayUtils.dpToPixels(context, 67));
    }

    /**
     * Sets listeners for the free call actions popup.
     * 
     * @param context
     *            Current context.
     * @param popup
     *            Popup window.
     * @param popupContent
     *            Popup content view.
     * @param sipUri
     *            For which the action are triggered.
     */
    private void setActionListeners(final Context context, final PopupWindow popup,
            final View popupContent, final SipUri sipUri) {
        ImageView callButton = (ImageView) popupContent.findViewById(R.id.contact_actions_call);
        ImageView videoButton = (ImageView) popupContent.findViewById(R.id.contact_actions_video);
        ImageView smsButton = (ImageView) popupContent.findViewById(R.id.contact_actions_sms);
        ImageView cancelButton = (ImageView) popupContent.findViewById(R.id.contact_actions_cancel);

        // Every button dismisses the popup first. Each handler keeps the uri of the row that
        // opened the popup.
        callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogFacade.debug("Contacts: free call clicked");
                popup.dismiss();
                VippieApplication.makeCall(context, sipUri, 1);
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogFacade.debug("Contacts: free vid clicked");
                popup.dismiss();
                VippieApplication.makeCall(context, sipUri, 2);
            }
        });

        smsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogFacade.debug("Contacts: free sms clicked");
                popup.dismiss();
                VippieApplication.sendMessageWithLogin(context, sipUri);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogFacade.debug("Contacts: free actions popup dismissed");
                popup.dismiss();
            }
        });
    }

    /**
     * IM icon handling; currently always reports that IM is off.
     */
    private boolean hasAvatar(ImageView iconView) {
        boolean imIsOn = false;
        return imIsOn;
    }

    @Override
    public String getName() {
        return contact.getDisplayName();
    }

    @Override
    public boolean filter(String filter, int mode) {
        // A filter of only whitespace counts as no filter. Then the ranges are cleared and only
        // the mode decides.
        if (filter != null && filter.trim().equals("")) {
            filter = null;
        }
        this.filter = filter;
        return applyFilter(filter, mode);
    }

    /**
     * Check if row matches filter given.
     * 
     * @param filter
     *            Name or phone number.
     * @param mode
     *            Contacts mode.
     * @return True if matched, false otherwise.
     */
    private boolean applyFilter(String filter, int mode) {
        // Order: mode first, then name words, then keypad letters, then phone prefixes. A phone
        // match also changes the contact's current phone.
        boolean matched = false;

        // Filter based on mode.
        matched = filterByMode(mode);

        // Filter based on name.
        matchRanges.clear();
        if (!StringUtils.isEmpty(filter) && matched) {
            String lowerCaseFilter = filter.toLowerCase();
            matched = matchWords(lowerCaseFilter);

            if (!matched) {
                matched = matchPhone(lowerCaseFilter);
            }
        }
        return matched;
    }

    /**
     * Check if row matches mode given.
     * 
     * @param mode
     *            Contacts mode.
     * @return True if matched, false otherwise.
     */
    private boolean filterByMode(int mode) {
        boolean matched = false;
        // Any mode other than 1 matches every contact.
        switch (mode) {
            case 0:
                matched = true;
                break;

            // only contacts with a SIP number
            case 1:
                matched = hasSipNumber();
                break;

            default:
                matched = true;
        }
        return matched;
    }

    /**
     * Checks if any of the contact phones is synchronized as a SIP number.
     * 
     * @return True if a SIP number was found.
     */
    private boolean hasSipNumber() {
        boolean hasMobile = false;
        String sipNum = VippieApplication.getSipManager().getSipContactsSynchronizationManager()
                .findVippieNumber(contact.getPhones(), true);
        if (sipNum != null)
            hasMobile = true;

        return hasMobile;
    }

    /**
     * Check if any of the words matches.
     * 
     * @param filter
     *            String to test.
     */
    private boolean matchWords(String filter) {
        boolean matched = false;

        // Repeated or leading spaces give empty tokens. An empty token matches the start of every
        // word and adds zero-width ranges. Because the filter is not blank, there is always at
        // least one token.
        String[] tokens = filter.split(" ");

        matchRanges.clear();
        // The filter is already lower-cased, so the comparison ignores case.
        String name = getName().toLowerCase();
        if (name != null) {
            matched = matchAllWords(tokens, name);
            if (!matched) {
                matched = matchLetters(tokens, name);
            }
        }
        return matched;
    }

    /**
     * Checks if all words match given filter tokens.
     * 
     * @param tokens
     *            Filter words.
     * @param name
     *            Contact name.
     * @return True if matched, false otherwise.
     */
    private boolean matchAllWords(String[] tokens, String name) {
        boolean matched = false;
        int tokenStart = 0;

        // Offsets assume exactly one space between words. For example, in "anna maria lee" word 2
        // starts at 4+1+5+1 = 11.
        String[] words = name.split(" ");
        for (int i = 0; i < words.length; i++) {
            tokenStart = wordOffset(words, i);
            if (matchWordStart(tokens, words[i], tokenStart)) {
                matched = true;
            }
        }

        // Each word/token prefix pair adds a range, so one token that prefixes two words counts
        // twice. For example, "an le" against "anna maria lee" gives ranges 0-2 and 11-13. Every
        // token must prefix at least one word, so it matches.
        for (String token : tokens) {
            boolean tokenFound = false;
            for (String word : words) {
                if (word.startsWith(token)) {
                    tokenFound = true;
                }
            }
            if (!tokenFound) {
                matched = false;
            }
        }

        if (!matched) {
            matchRanges.clear();
        }

        return matched;
    }

    /**
     * Gets the contact name word start offset.
     * 
     * @param words
     *            All words in the contact name.
     * @param wordIndex
     *            Target word index.
     * @return Index where the word starts in the name string.
     */
    private int wordOffset(String[] words, int wordIndex) {
        int tokenStart = 0;
        for (int i = 0; i < wordIndex; i++) {
            tokenStart += words[i].length();
            tokenStart += " ".length();
        }
        return tokenStart;
    }

    /**
     * Checks the word against given tokens. Returns true if the current word starts with any token.
     * 
     * @param tokens
     *            Word tokens.
     * @param name
     *            Word of the contact name.
     * @param tokenStart
     *            Start index of the word in the contact name.
     * @return True if word starts with token, false otherwise.
     */
    private boolean matchWordStart(String[] tokens, String name, int tokenStart) {
        boolean matched = false;
        for (int j = 0; j < tokens.length; j++) {
            // An index of 0 means the token is a prefix of the word.
            int nameStart = name.indexOf(tokens[j]);
            if (nameStart == 0) {
                int tokenEnd = nameStart + tokens[j].length();
                MatchRange m = new MatchRange(nameStart + tokenStart, tokenEnd + tokenStart);
                matchRanges.add(m);
                matched = true;
            }
        }
        return matched;
    }

    /**
     * Checks the word letters against given tokens. Returns true if the current word starts with
     * any token.
     * 
     * @param tokens
     *            Word tokens to test.
     * @param name
     *            Contact name.
     * @return True if word starts with token, false otherwise.
     */
    private boolean matchLetters(String[] tokens, String name) {
        // Keypad search. Tokens are used left to right, and each one must prefix a later word than
        // the one before. For example, "56 53" on "john lee" matches "jo" (0-2), then "le" (5-7),
        // and then returns true.
        boolean matched = false;
        int start = 0;
        int end = 0;

        char[] nameLetters = name.toCharArray();
        int length = nameLetters.length;
        Iterator<String> it = Arrays.asList(tokens).iterator();
        String token = it.next();

        // Move over the whole name.
        while (start < length) {
            // Find start index of the word
            while (start < length && isSeparator(nameLetters[start])) {
                start++;
            }
            // Here start is at a word's first character, or at the end of the name.
            end = start;

            // Find end index of the word
            while (end < length && !isSeparator(nameLetters[end])) {
                end++;
            }

            // Ranges added before a failed match stay in the list. Only matchWords and applyFilter
            // clear it.
            if (matchDigits(nameLetters, start, end, token.toLowerCase().toCharArray())) {
                matchRanges.add(new MatchRange(start, start + token.length()));
                if (it.hasNext()) {
                    token = it.next();
                } else {
                    matched = true;
                }
            }
            // end is at a separator or at the name's length, so the loop above skips to the next
            // word.
            start = end;
        }
        return matched;
    }

    /**
     * Check if contact uri starts with filter number passed and mark ranges in the contact name
     * string.
     * 
     * @param filter
     *            String to test.
     * @return True if the contact uri starts with input, false otherwise.
     */
    private boolean matchPhone(String filter) {
        // The first phone, in getPhones order, whose uri starts with the filter becomes the
        // contact's current phone.
        boolean matched = false;
        int phoneIndex = 0;
        for (Contact.Phone phone : contact.getPhones()) {
            String original = phone.getUri().getUriString();
            if (startsWithNumber(original, filter)) {
                matched = true;
                contact.setCurrentPhone(phoneIndex);
                break;
            }
            phoneIndex++;
        }
        return matched;
    }

    /**
     * Checks if the uri starts with the given input number string, with or without a leading '+'.
     * 
     * @param uri
     *            Current contact uri.
     * @param filter
     *            String to test.
     * @return True if uri starts with string, false otherwise.
     */
    private boolean startsWithNumber(String uri, String filter) {
        boolean matched = false;
        // For example, filter "4812" matches both "48123" and "+48123".
        if (uri.startsWith(filter) || uri.startsWith("+" + filter)) {
            matched = true;
        }
        return matched;
    }

    /**
     * Tests char array agains the match string
     * 
     * @param phone
     *            Contact phone uri.
     * @param startAt
     *            Start index.
     * @param stopAt
     *            Stop index.
     * @param digits
     *            Test digits.
     * @return True if start of phone matches the number string.
     */
    private static boolean matchDigits(char[] phone, final int startAt, final int stopAt, char[] digits) {
        char pd, dd;

        final int lastTest = digits.length;
        // A word shorter than the token fails at once. This also keeps reads inside
        // startAt..stopAt.
        if ((stopAt - startAt) < lastTest) {
            return false;
        }

        for (int i = 0; i < lastTest; i++) {
            pd = phone[startAt + i];
            dd = digits[i];
            // Exact equality comes first, so typed letters and the digits 1 and 0 also match
            // themselves.
            if (pd == dd) {
                continue;
            }

            // Only lower-case letters are listed because callers pass a lower-cased name.
            switch (dd) {
                case '0':
                    if (pd != '+') { // Special case, '+' can be digit 0
                        return false; // only digit is a non-match
                    }
                    break;

                case '2': // ABC
                    if ((pd == 'a') || // no need to check against eariler used 'A', 'B' or 'C'
                            (pd == 'b') || (pd == 'c')) {
                        continue;
                    }
                    return false;

                case '3': // DEF
                    if ((pd == 'd') || // no need to check against earlier used 'D', 'E' or 'F'
                            (pd == 'e') || (pd == 'f')) {
                        continue;
                    }
                    return false;

                case '4': // GHI
                    if ((pd == 'g') || // no need to check against earlier used 'G', 'H' or 'I'
                            (pd == 'h') || (pd == 'i')) {
                        continue;
                    }
                    return false;

                case '5': // JKL
                    if ((pd == 'j') || // no need to check against earlier used 'J', 'K' or 'L'
                            (pd == 'k') || (pd == 'l')) {
                        continue;
                    }
                    return false;

                case '6': // MNO
                    if ((pd == 'm') || // no need to check against earlier used 'M', 'N' or 'O'
                            (pd == 'n') || (pd == 'o')) {
                        continue;
                    }
                    return false;

                case '7': // PQRS
                    if ((pd == 'p') || // no need to check against earlier used 'P', 'Q', 'R' or
                                       // 'S'
                            (pd == 'q') || (pd == 'r') || (pd == 's')) {
                        continue;
                    }
                    return false;

                case '8': // TUV
                    if ((pd == 't') || // no need to check against earlier used 'T', 'U' or 'V'
                            (pd == 'u') || (pd == 'v')) {
                        continue;
                    }
                    return false;

                case '9': // WXYZ
                    if ((pd == 'w') || // no need to check against earlier used 'W', 'X', 'Y' or
                                       // 'Z'
                            (pd == 'x') || (pd == 'y') || (pd == 'z')) {
                        continue;
                    }
                    return false;
                default: // Something else
                    return false; // Anything else is a non-match
            }
        }
        return true;
    }

    /**
     * Keypad matching splits words on space, tab and newline. matchAllWords splits on single
     * spaces only.
     */
    private static boolean isSeparator(char c) {
        switch (c) {
            case ' ':
            case '\t':
            case '\n':
                return true;
            default:
                return false;
        }
    }

    /**
     * Contact resources.
     * 
     */
    private static class ContactResources {
        /**
         * Held statically and shared by every phone row.
         */
        private static boolean initialized;
        private static int selectedColor;
        private static String sipUriLabel;
        private static String mobileLabel;
        private static String homeLabel;
        private static String workLabel;
        private static String otherLabel;

        /**
         * Loads all resources.
         * 
         * @param context
         *            Current context.
         */
        private static void init(Context context) {
            if (initialized) {
                return;
            }
            selectedColor = context.getResources().getColor(R.color.contact_list_text_sel);
            sipUriLabel = context.getString(R.string.phone_type_sip_uri_short);
            mobileLabel = context.getString(R.string.phone_type_mobile_short);
            homeLabel = context.getString(R.string.phone_type_home_short);
            workLabel = context.getString(R.string.phone_type_work_short);
            otherLabel = context.getString(R.string.phone_type_other_short);
        }
    }

    @Override
    public ContactSelectListener getActions() {
        // The same ContactActions object serves both roles, so it must implement both listener
        // types.
        return listener;
    }

    @Override
    public ContactMenuListener getCallbacks() {
        return listener;
    }

    /**
     * @return Current row contact.
     */
    public Contact getContact() {
        return contact;
    }

    /**
     * Sets the current contact.
     * 
     * @param contact
     *            New @{link Contact} info.
     */
    public void setContact(Contact contact) {
        // The ranges still describe the previous contact's name until filter is called again.
        this.contact = contact;
    }

    @Override
    public boolean hideAvatar() {
        // Only marks the actions icon invisible for the next getView; the avatar itself is left as
        // it is.
        this.visible = false;
        return false;
    }
}
