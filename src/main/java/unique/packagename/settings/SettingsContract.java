/*
 * Declares the settings operations the rest of the app depends on, extending the library Settings
 * interface with ringtone URIs, Bluetooth, ICE, STUN, TURN and transport options, the XMPP
 * account, a registration flag, a cache file, the reseller dialer name, call-through, a
 * SettingsManager accessor and reload.
 */
package unique.packagename.settings;

import android.content.Context;
import android.net.Uri;

import com.jalvatra.settings.Settings;

import java.io.File;

import unique.packagename.service.xmpp.XmppAccount;

public interface SettingsContract extends Settings {

    Uri getSmsRingtoneUri();

    Uri getCallRingtoneUri();

    boolean isDefaultCallRingtone();

    boolean isBluetoothEnabled();

    SettingsManager getSettingsManager();

    XmppAccount getXmppAccount();

    boolean wasRegistered();

    void setWasRegistered(boolean b);

    File getCacheFile(Context context);

    String getResellerDialerName();

    boolean isCallThruEnabled();

    String getTurnRealm();

    int getTransportMode();

    String getCustomStunServer();

    String getDefaultStunServer();

    boolean isIceEnabled();

    void reload();
}
