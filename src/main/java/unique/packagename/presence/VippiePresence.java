/*
 * A PresenceStatus subclass whose isVippie compares object identity with the manager's default
 * presence. Only the shared OFFLINE instance reports false; any other instance, including a new
 * VippiePresence(3), reports true.
 */
package unique.packagename.presence;

import com.jalvatra.sip.PresenceManager.PresenceStatus;

import unique.packagename.VippieApplication;

public class VippiePresence extends PresenceStatus {
    public VippiePresence(int status) {
        setStatus(status);
    }

    public VippiePresence(int status, String note, String statusNote) {
        setStatus(status);
        setNote(note);
        setStatusNote(statusNote);
    }

    @Override
    public int getStatusIcon() {
        return super.getStatusIcon();
    }

    public boolean isVippie() {
        return VippieApplication.getSipManager().getPresenceManager().getDefaultPresence() != this;
    }

    @Override
    public String toString() {
        return String.format("isVippie:%b %s", isVippie(), super.toString());
    }
}
