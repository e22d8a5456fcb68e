/*
 * Shows the SIP registration state as a drawable on an ImageView. Listener callbacks post their
 * work to a Handler. On that handler's thread, refresh() asks the manager and picks the green
 * drawable when registered and gray otherwise. addListener() and removeListener() attach and
 * detach the same listener object.
 */
package unique.packagename.dialer;

import android.os.Handler;
import android.widget.ImageView;

import com.jalvatra.sip.ISipManager;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class RegistrationStatusIcon {

    private ImageView icon;
    private ISipManager sipManager;
    private Handler handler;

    /**
     * Callbacks do nothing while icon is null, and onOpen and onReady are ignored. onClose shows
     * the not-registered state without asking the manager.
     */
    ISipManager.SipManagerListener registrationListener = new ISipManager.SipManagerListener() {
        @Override
        public void onOpen(ISipManager sipManager) {
        }

        @Override
        public void onRegistrationResult(ISipManager sipManager, int status,
                int lastStatus, String regStateInfo) {
            if (icon != null) {
                postRefresh();
            }
        }

        @Override
        public void onClose(ISipManager sipManager) {
            if (icon != null) {
                postNotRegistered();
            }
        }

        @Override
        public void onReady(ISipManager sipManger) {
        }

        @Override
        public void onRegistrationStarted(ISipManager sipManager) {
            if (icon != null) {
                postRefresh();
            }
        }

    };

    public RegistrationStatusIcon(ImageView aImageReg) {
        // A Handler built with no arguments binds to the constructing thread's Looper, so posted
        // refreshes run on that thread, and that thread must have a Looper.
        this.handler = new Handler();
        this.sipManager = VippieApplication.getSipManager();
        this.icon = aImageReg;
    }

    private void postNotRegistered() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                setStatusIcon(R.string.account_not_registered);
            }
        });
    }

    private void postRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Registration is checked before busy, so a manager that reports both shows the registered
     * icon.
     */
    public void refresh() {
        if (isRegistered()) {
            setStatusIcon(R.string.account_registered);
        } else if (isRegistering()) {
            setStatusIcon(R.string.account_trying_register);
        } else {
            setStatusIcon(R.string.account_not_registered);
        }
    }

    /**
     * Keys on the three string resource ids shown; any other id leaves the icon unchanged.
     * Not-registered and trying-to-register share the gray drawable.
     */
    public void setStatusIcon(int aState) {
        if (aState == R.string.account_registered) {
            icon.setImageResource(R.drawable.ic_status_green);
        } else if (aState == R.string.account_not_registered) {
            icon.setImageResource(R.drawable.ic_status_gray);
        } else if (aState == R.string.account_trying_register) {
            icon.setImageResource(R.drawable.ic_status_gray);
        }
    }

    protected final boolean isRegistered() {
        return sipManager.isRegistered();
    }

    protected final boolean isRegistering() {
        return sipManager.isBusy();
    }

    /**
     * Registers the same listener instance that removeListener() later removes, so the two calls
     * match.
     */
    public void addListener() {
        sipManager.addListener(registrationListener);
    }

    public void removeListener() {
        sipManager.removeListener(registrationListener);
    }
}
