/*
 * Records contacts' presence in the private preferences file "RlmiPresenceStorage".
 * putStoredPresence writes the status int under the user key and commits synchronously.
 * getStoredPresence only checks whether that key exists: if it does, it returns a new status-3
 * object, and otherwise the manager's OFFLINE instance.
 */
package unique.packagename.presence;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvatra.sip.PresenceManager.PresenceStatus;

import unique.packagename.VippieApplication;

public class PresenceStorage {
    private SharedPreferences preferences;

    public PresenceStorage(Context context) {
        this.preferences = context.getSharedPreferences("RlmiPresenceStorage", Context.MODE_PRIVATE);
    }

    public synchronized PresenceStatus getStoredPresence(String user) {
        PresenceStatus unknown = VippieApplication.getSipManager().getPresenceManager().getDefaultPresence();
        if (preferences == null)
            return unknown;

        if (preferences.contains(user)) {
            return new VippiePresence(3);
        }

        return unknown;
    }

    public synchronized void putStoredPresence(String user, PresenceStatus status) {
        if (preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(user, status.getStatus());
        editor.commit();
    }
}
