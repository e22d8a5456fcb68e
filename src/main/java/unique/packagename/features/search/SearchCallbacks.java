/*
 * Receives search outcomes through UserSearchView and turns them into screen changes on a
 * UserAddActivity by reading and writing its package-private fields (uiHandler, stateHandler,
 * resultsAdapter, selectedContact, searchQuery). Email, phone and username lookups share one
 * pattern: the first hit becomes selectedContact and is shown through showUser. An empty phone
 * lookup falls back to a NumberLookupTask posted to uiHandler, and an empty username lookup sends
 * the query to queryServer. Free-text results are filtered locally against searchQuery before they
 * reach the list adapter, and the list and state updates for them run in a Runnable posted to
 * uiHandler.
 */
package unique.packagename.features.search;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Toast;

import com.jalvatra.util.LogFacade;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import unique.packagename.features.search.UserAddActivity.UserAddStateHandler;
import unique.packagename.util.StringUtils;

class SearchCallbacks implements UserSearchView {

    final UserAddActivity activity;

    SearchCallbacks(UserAddActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void showQueryResults(final ArrayList<FoundUser> users) {
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // filter to display only results which relevant to query
                ArrayList<FoundUser> filteredUsers = filterResults(users);
                // When nothing survives the filter, the adapter is left as it was and only the
                // state switches to the no-match layout.
                if (filteredUsers.size() < 1) {
                    activity.stateHandler.setState(UserAddStateHandler.STATE_NO_MATCH_AT_ALL);
                    return;
                }
                activity.resultsAdapter.setUsers(filteredUsers);
                activity.resultsAdapter.notifyDataSetChanged();
                activity.stateHandler.setState(UserAddStateHandler.STATE_NOT_FOUND_ON_LIST);
            }
            
            private ArrayList<FoundUser> filterResults(ArrayList<FoundUser> toFilter) {
                ArrayList<FoundUser> filteredUsers = new ArrayList<FoundUser>(toFilter.size());
                for (FoundUser foundUser : toFilter) {
                    if (!matches(foundUser)) {
                        continue;
                    }
                    filteredUsers.add(foundUser);
                }
                return filteredUsers;
            }

            // A blank username rejects the user whatever the names hold; otherwise searchQuery
            // must occur, ignoring case, in the username, first name or last name. For example,
            // query "ann" with username "bob" and first name "Joanna" matches on the first name.
            // commons-lang3 containsIgnoreCase returns false for a null name.
            private boolean matches(FoundUser foundUser) {
                if (StringUtils.isBlank(foundUser.getUsername())) {
                    return false;
                }
                if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(foundUser.getUsername(), activity.searchQuery)) {
                    return true;
                }
                if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(foundUser.getFirstName(), activity.searchQuery)) {
                    return true;
                }
                if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(foundUser.getLastName(), activity.searchQuery)) {
                    return true;
                }
                return false;
            }
        });
        
    }

    @Override
    public void showNoResults() {
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.context, "Error occured", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void refreshView() {
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.resultsAdapter.notifyDataSetChanged();
                loadAvatar();
            }
        });
    }

    @Override
    public void showEmailResults(ArrayList<FoundUser> users) {
        // Only the first hit is used; any further results are ignored.
        if (users.size() > 0) {
            activity.selectedContact = users.get(0);
            showUser(activity.selectedContact);
            return;
        }
        // No hit: the invite-by-email layout is queued on uiHandler rather than set at once.
        activity.stateHandler.setStateLater(UserAddStateHandler.STATE_NOT_FOUND_ON_INVITE_BY_EMAIL);
    }

    @Override
    public void showPhoneResults(ArrayList<FoundUser> users) {
        if (users.size() > 0) {
            activity.selectedContact = users.get(0);
            showUser(activity.selectedContact);
            return;
        }
        activity.stateHandler.setStateLater(UserAddStateHandler.STATE_NOT_FOUND_INVITE_BY_CALL);
        // The raw search-field text, not the lowercased searchQuery, is what the number lookup
        // receives.
        String search = activity.searchText.getText().toString();
        postSearchQuery(search);
    }

    /**
     * Display results after search for user with specified username
     */
    @Override
    public void showUsernameResults(ArrayList<FoundUser> users) {
        if (users.size() > 0) {
            activity.selectedContact = users.get(0);
            showUser(activity.selectedContact);
            return;
        }
        // No user with that username, so the same query is sent to the server as a general search.
        activity.searchController.queryServer(activity.searchQuery, "q");
    }
    
    @Override
    public void showUser(final FoundUser foundUser) {
        activity.uiHandler.post(new Runnable() {

            @Override
            public void run() {
                // A null user leaves fields and state untouched.
                if (foundUser == null) {
                    return;
                }
                activity.firstNameField.setText(foundUser.getFirstName());
                activity.lastNameField.setText(foundUser.getLastName());
                activity.foundCountry.setText(foundUser.getCountry()+", "+foundUser.getCity());
                activity.userInfoText.setText(buildDetailsText(foundUser));
                activity.stateHandler.setState(UserAddStateHandler.STATE_FOUND);
                loadAvatar();
                setupActions();
                try {
                    if (!StringUtils.isEmpty(foundUser.getCountry())) {
                        // The asset path comes from the lowercased country, so "PL" gives
                        // "flags/pl.png"; a missing asset raises IOException and the flag is
                        // hidden below.
                        Bitmap countryFlag = loadFlagBitmap(String.format("flags/%s.png", foundUser.getCountry().toLowerCase()));
                        activity.foundFlag.setImageBitmap(countryFlag);
                        activity.foundFlag.setVisibility(View.VISIBLE);
                    } else {
                        activity.foundFlag.setVisibility(View.GONE);
                    }
                } catch (IOException e) {
                    // do not show flag
                    LogFacade.error("UserAddActivity sth went wrong with flag", e);
                    activity.foundFlag.setVisibility(View.GONE);
                }
            }
            
            private void setupActions() {
                String username;
                // A phone number wins over the username and gets a "+" prefix: phone "48123" gives
                // "+48123". The user id becomes the first argument of setupFreeActions.
                if (!StringUtils.isEmpty(foundUser.getPhoneNumber())) {
                    username = "+"+foundUser.getPhoneNumber();
                } else {
                    username = foundUser.getUsername();
                }
                activity.setupFreeActions(String.valueOf(foundUser.getId()), username);
            }

            private String buildDetailsText(final FoundUser foundUser) {
                StringBuilder text = new StringBuilder();
                String email = foundUser.getEmail();
                // The second detail line is the username, even though the variable is named phone;
                // the email comes first, followed by a newline.
                String phone = foundUser.getUsername();
                if (!StringUtils.isEmpty(email)) {
                    text.append(email+"\n");
                }
                if (!StringUtils.isEmpty(phone)) {
                    text.append(phone);
                }
                return text.toString();
            }
        });
    }
    
    /**
     * Uses activity.selectedContact, not the user passed to showUser, so the avatar follows
     * whichever user was last stored there.
     */
    private void loadAvatar() {
        LogFacade.debug("xxx User loadAvatar");
        if (activity.selectedContact != null) {
            activity.selectedContact.loadAvatar(activity.context, activity.userAvatar);
        }
    }
    
    /**
     * Reads an image from the app's assets. The stream is closed in finally, and any exception
     * from close is swallowed, including the one raised when open failed and sbuf is still null.
     */
    Bitmap loadFlagBitmap(String filename) throws IOException {
        final AssetManager assetManager = activity.context.getAssets();
        InputStream sbuf = null;
        try {
            sbuf = assetManager.open(filename);
            final Bitmap bitmap = BitmapFactory.decodeStream(sbuf);
            return bitmap;
        } finally {
            try { sbuf.close(); } catch (Exception ioe) {}
        }
      }
    
    private void postSearchQuery(String number) {
        // The lookup task runs later on uiHandler, after anything already queued there.
        activity.uiHandler.post(new NumberLookupTask(this, number));
    }
        
}
