/*
 * Exposes the app's stored settings through SettingsContract as one lazily created, process-wide
 * instance backed by a SettingsManager store named "vippie_settings". Most getters read a single
 * key and fall back to a fixed default when the Setting is null or the read throws. Video size,
 * bit rate, frame rate, encryption type and a few flags are computed or fixed rather than read.
 * Setters write through the store's setString or setBoolean and call save only when that write
 * reports success. The stored settings version is checked and upgraded on first creation, and
 * reload swaps in a fresh store over the same file.
 */
package unique.packagename.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import unique.packagename.VippieApplication;
import unique.packagename.service.xmpp.XmppAccount;
import unique.packagename.util.DeviceInfo;

public class SettingsManagerImpl implements SettingsContract {

    /**
     * Target version for ensureSettingsVersion; saveVersionCode always writes this value, and
     * getVersionCode returns it when the stored code cannot be read.
     */
    private static final int CURRENT_SETTINGS_VERSION_CODE = 2;
    /**
     * Guarded by the class lock in getInstance and clearInstance; null means the next getInstance
     * builds a new object.
     */
    private static SettingsManagerImpl instance = null;
    /**
     * Not final because reload replaces it; every getter and setter goes through whichever store
     * is current.
     */
    private SettingsManager store;
    /**
     * The application context from getInstance; used for the default ringtone lookups and when
     * reload reopens the store.
     */
    private Context context;

    /**
     * getEncryptionType returns the ordinal of a value here, so reordering or inserting constants
     * changes the number callers receive.
     */
    public enum EncryptionType {
        /**
         * SRTP_OPTIONAL, at ordinal 1, is the only constant this class reads.
         */
        ENC_NONE, SRTP_OPTIONAL, SRTP_REQUIRED, ZRTP,
    }

    private SettingsManagerImpl(Context context) {
        this.context = context;
        // Same file name as reload, so both open one settings file.
        store = new SettingsManager(context, "vippie_settings");
    }

    public static SettingsManagerImpl getInstance() {
        // Creation and the version upgrade both run inside this lock, so no caller gets the
        // instance before ensureSettingsVersion has finished.
        synchronized (SettingsManagerImpl.class) {
            if (instance == null) {
                instance = new SettingsManagerImpl(VippieApplication.getAppContext());
                instance.ensureSettingsVersion();
            }
            return instance;
        }
    }

    /**
     * The next getInstance opens a new store and repeats the version check; code still holding the
     * old object keeps using its store.
     */
    public static void clearInstance() {
        synchronized (SettingsManagerImpl.class) {
            instance = null;
        }
    }

    @Override
    public String getPassword() {
        if (!"".equals("")) {
            return "";
        }
        try {
            return store.get("settings_key_password").getValue();
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public String getServer() {
        if (!"".equals("")) {
            return "";
        }
        try {
            return store.get("settings_key_password").getValue();
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public String getDisplayName() {
        // Any exception, including a null Setting being dereferenced, is swallowed and ""
        // returned; the other try-based getters follow this shape with their own defaults.
        try {
            return store.get("settings_key_display_name").getValue();
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public String getUsername() {
        try {
            return store.get("settings_key_sip_server").getValue();
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public int getPort() {
        try {
            // Falls back to 5060 when the key is missing or cannot be read as an int.
            return store.get("settings_key_sip_port").getIntValue();
        } catch (Exception e) {
        }
        return 5060;
    }

    private void ensureSettingsVersion() {
        // Runs only from getInstance. A stored code below 2 calls upgradeSettings(code, 2); a code
        // of 2 or more leaves the settings untouched.
        int versionCode = getVersionCode();
        if (versionCode < CURRENT_SETTINGS_VERSION_CODE) {
            upgradeSettings(versionCode, CURRENT_SETTINGS_VERSION_CODE);
        }
    }

    private void upgradeSettings(int from, int to) {
        LogFacade.debug(String.format("SettingsManagerImpl settings version update from %d to %d ", from, to));
        // Each step runs when the range from..to crosses it. For from 1 and to 2 only this branch
        // runs, clearing the push registration id, and saveVersionCode then records 2.
        if (from <= 1 && to > 1) {
            LogFacade.debug("SettingsManagerImpl settings version update 1->2: clearing push registration id");
            store.get("settings_key_push_reg_id").setValue("");
        }
        if (from <= 2 && to > 2) {
            LogFacade.debug("SettingsManagerImpl settings version update 2->3");
        }
        saveVersionCode();
    }

    public int getVersionCode() {
        try {
            // A read failure returns 2, so ensureSettingsVersion treats unreadable version data as
            // current and runs no upgrade.
            return store.get("settings_key_version_code").getIntValue();
        } catch (final Exception e) {
        }
        return CURRENT_SETTINGS_VERSION_CODE;
    }

    private void saveVersionCode() {
        try {
            // Writes the constant, not the to argument of upgradeSettings. Errors are logged and
            // swallowed so instance creation still completes.
            SettingsManager.Setting version = store.get("settings_key_version_code");
            version.setValue(CURRENT_SETTINGS_VERSION_CODE);
        } catch (Exception e) {
            LogFacade.error("Error on setting Settings Version", e);
        }
    }

    @Override
    public String getPresenceStatus() {
        try {
            // The value is stored URL-encoded by setPresenceStatus and decoded here. For example, "a+b"
            // read back becomes "a b". A decoding or read failure yields "".
            return URLDecoder.decode(store.get("settings_key_sip_presence_status").getValue(), "UTF-8");
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public void setPresenceStatus(String status) {
        try {
            // For example "a b" is stored as "a+b", which getPresenceStatus decodes back to "a b".
            status = URLEncoder.encode(status, "UTF-8");
            // setString reports whether the value was taken, and the store is saved only in that
            // case; the other setters below repeat this write-then-save step.
            if (store.setString("settings_key_sip_presence_status", status)) {
                store.save();
                LogFacade.verbose("Stored sip-presence");
            } else {
                LogFacade.warning("Couldn't store sip-presence");
            }
        } catch (UnsupportedEncodingException e) {
            LogFacade.error("SettingsManagerImpl: error encoding presence " + status, e);
        }
    }

    @Override
    public boolean isIpv6() {
        int publicMethod = 2;
        try {
            publicMethod = store.get("settings_key_sip_presence_publish_method").getIntValue();
        } catch (Exception e) {
            LogFacade.warning(e);
        }
        return (publicMethod == 2) ? true : false;
    }

    @Override
    public String getAuthUsername() {
        try {
            return store.get("settings_key_auth_user_name").getValue();
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public String getOutboundProxy() {
        try {
            return store.get("settings_key_outbound_proxy").getValue();
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public String getLogSenderEmail() {
        // Only a missing Setting falls back to "". An exception from getValue is not caught here,
        // unlike the try-based getters.
        SettingsManager.Setting setting = store.get("settings_key_log_sender_email");
        if (setting != null) {
            return setting.getValue();
        }
        return "";
    }

    @Override
    public void setLogSenderEmail(String value) {
        // No encoding here, unlike setPresenceStatus, so the address is stored exactly as given.
        if (store.setString("settings_key_log_sender_email", value)) {
            store.save();
            LogFacade.verbose(String.format("LogSenderEmail changed to: %s", value));
        } else {
            LogFacade.warning("Couldn't save LogSenderEmail value in settings");
        }
    }

    @Override
    public int getStunMode() {
        try {
            // An unreadable key yields mode 1.
            return store.get("settings_key_stun_mode").getIntValue();
        } catch (Exception e) {
        }
        return 1;
    }

    @Override
    public String getCodecs() {
        return "";
    }

    @Override
    public boolean isEncryptionEnabled() {
        return true;
    }

    @Override
    public boolean isTurnEnabled() {
        try {
            return store.get("settings_key_enabled_turn").getBooleanValue();
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public String getTurnServer() {
        try {
            return store.get("settings_key_turn_server").getValue();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getCountryCode() {
        try {
            return store.get("settings_key_country_code").getValue();
        } catch (Exception e) {
            return "VoipTurn";
        }
    }

    @Override
    public String getTurnUsername() {
        try {
            return store.get("settings_key_turn_username").getValue();
        } catch (Exception e) {
            return "test";
        }
    }

    @Override
    public String getTurnPassword() {
        try {
            return store.get("settings_key_turn_password").getValue();
        } catch (Exception e) {
            return "1234";
        }
    }

    @Override
    public boolean isContactRewriteAllowed() {
        try {
            return store.get("settings_key_allow_contact_rewrite").getBooleanValue();
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public int getDefaultCall() {
        try {
            return store.get("settings_key_default_call").getIntValue();
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public int getDefaultCamera() {
        boolean frontCamera = true;
        try {
            // Stays true when the key cannot be read.
            frontCamera = store.get("settings_key_video_front_camera").getBooleanValue();
        } catch (Exception e) {
        }
        // Front maps to 2 and back to 1, so an unreadable key gives 2.
        return frontCamera ? 2 : 1;
    }

    @Override
    public boolean isVideoTabletFix() {
        try {
            return store.get("settings_key_video_tablet_fix").getBooleanValue();
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean isVideoPreviewFlipFix() {
        try {
            return store.get("settings_key_video_preview_horizontal_flip_fix").getBooleanValue();
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public int getVideoBitRate() {
        // CIF mode gives 192000, paired with 352x288 from getVideoSize and 10 fps from
        // getVideoFrameRate. Otherwise 512000 goes with 176x144 at 15 fps.
        if (VippieApplication.useCifVideo()) {
            return 192000;
        }
        return 512000;
    }

    @Override
    public Settings.IntPair getVideoSize() {
        int width = 0;
        int height = 0;
        // videoSize is 2, or 3 in CIF mode. Case 2 yields 176x144 and case 3 yields 352x288; a
        // code matching no case would leave 0x0.
        int videoSize = 2;
        if (VippieApplication.useCifVideo()) {
            videoSize = 3;
        }
        switch (videoSize) {
            case 1:
                width = 117;
                height = 96;
                break;
            case 2:
                width = 176;
                height = 144;
                break;
            case 3:
                width = 352;
                height = 288;
                break;
            case 4:
                width = 320;
                height = 240;
                break;
            case 5:
                width = 640;
                height = 480;
                break;
            case 6:
                width = 1280;
                height = 720;
                break;
        }
        return new Settings.IntPair(width, height);
    }

    @Override
    public int getVideoFrameRate() {
        if (VippieApplication.useCifVideo()) {
            return 10;
        }
        return 15;
    }

    @Override
    public Uri getCallRingtoneUri() {
        String value;
        try {
            value = store.get("settings_key_ringtone").getValue();
        } catch (Exception e) {
            // When the key cannot be read, the store's default ringtone for this context is used.
            // Either way an empty string becomes a null Uri through parseUri.
            value = SettingsManager.getDefaultRingtone(context);
        }

        return parseUri(value);
    }

    @Override
    public Uri getSmsRingtoneUri() {
        String value;
        try {
            value = store.get("settings_sms_key_ringtone").getValue();
        } catch (Exception e) {
            // Same fallback as the call ringtone, using the store's default SMS ringtone.
            value = SettingsManager.getDefaultSmsRingtone(context);
        }

        return parseUri(value);
    }

    @Override
    public boolean isKeyTonesEnabled() {
        try {
            // Key tones count as on when unreadable, as do vibration, call log sync and service
            // auto start below.
            return store.get("settings_key_keytones").getBooleanValue();
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean isVibrationEnabled() {
        try {
            return store.get("settings_key_vibration").getBooleanValue();
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean isBluetoothEnabled() {
        try {
            return store.get("settings_key_bluetooth").getBooleanValue();
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public int getSrtpMode() {
        try {
            return store.get("settings_key_call_security_mode").getIntValue();
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public int getEncryptionType() {
        // Always 1, whatever getSrtpMode reads from the settings.
        return EncryptionType.SRTP_OPTIONAL.ordinal();
    }

    @Override
    public int getMessageFormat() {
        try {
            return store.get("settings_key_message_type").getIntValue();
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public boolean isSystemCallLogSyncEnabled() {
        try {
            return store.get("settings_key_native_calllog").getBooleanValue();
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean isServiceAutoStart() {
        try {
            return store.get("settings_key_service_auto_start").getBooleanValue();
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public int getDtmfMode() {
        try {
            return store.get("settings_key_dtmf_mode").getIntValue();
        } catch (Exception e) {
        }
        return 0;
    }

    private Uri parseUri(String uriString) {
        // An empty string means no ringtone was chosen and maps to null rather than an empty Uri.
        return uriString.equals("") ? null : Uri.parse(uriString);
    }

    @Override
    public SettingsManager getSettingsManager() {
        // Hands out the live store. Writes made through it are seen by this object until reload
        // replaces the field.
        return store;
    }

    @Override
    public XmppAccount getXmppAccount() {
        SettingsManager p = store;
        // No try/catch here: a failure reading any XMPP key reaches the caller instead of a
        // default.
        String server = p.get("settings_key_xmpp_server").getValue();
        int port = p.get("settings_key_xmpp_port").getIntValue();
        // The host passed to XmppAccount is fixed, not read from settings.
        String host = "vippie";
        String service = p.get("settings_key_xmpp_service").getValue();
        String username = p.get("settings_key_xmpp_user_name").getValue();

        String password = p.get("settings_key_xmpp_password").getValue();
        boolean registerOnStartup = p.get("settings_key_xmpp_register_on_startup").getBooleanValue();

        int presence = p.get("settings_key_xmpp_presence").getIntValue();
        String status = p.get("settings_key_xmpp_presence_status").getValue();
        return new XmppAccount(server, port, host, service, username, password, registerOnStartup, presence,
                status);
    }

    @Override
    public boolean wasRegistered() {
        // A missing Setting gives false; exceptions from getBooleanValue are not caught.
        SettingsManager.Setting setting = store.get("settings_key_was_registered");
        if (setting != null) {
            return setting.getBooleanValue();
        }
        return false;
    }

    @Override
    public void setWasRegistered(boolean value) {
        if (store.setBoolean("settings_key_was_registered", value)) {
            store.save();
            LogFacade.verbose(String.format("wasRegistered changed to: %b", value));
        } else {
            LogFacade.warning("Couldn't save wasRegistered value in settings");
        }
    }

    public String getCallthruNumber() {
        // Nothing guards this read, so any failure reaching the setting propagates to the caller.
        return store.get("settings_key_callthru_number").getValue();
    }

    public boolean isCallthruSupported() {
        return false;
    }

    @Override
    public File getCacheFile(Context context) {
        // Passing true makes getVippieDirectory use the app cache directory. If no writable base
        // exists the parent is null, and java.io.File then treats "vippie.zid" as a relative path
        // on its own.
        return new File(getSubDirectory(context, "zrtp", true), "vippie.zid");
    }

    private static File getSubDirectory(Context context, String folder, boolean unconditionally) {
        // Returns null when no writable base directory exists; the mkdirs result is ignored.
        File value = null;
        File vippie = getVippieDirectory(context, unconditionally);
        if (vippie != null) {
            value = new File(vippie.getAbsoluteFile() + File.separator + folder);
            value.mkdirs();
        }
        return value;
    }

    private static File getVippieDirectory(Context c, boolean unconditionally) {
        // External storage is kept only when it is writable and unconditionally is false;
        // otherwise the app cache directory is used.
        File value = Environment.getExternalStorageDirectory();
        if (!value.canWrite() || unconditionally) {
            value = c.getCacheDir();
        }
        // If the chosen base cannot be written, null is returned and no "Vippie" folder is
        // created.
        if (value.canWrite()) {
            value = new File(value.getAbsolutePath() + File.separator + "Vippie");
            if (!value.exists()) {
                value.mkdirs();
                LogFacade.debug("SettingManagerImpl Create directory " + value.getAbsolutePath());
            }
        } else {
            value = null;
        }
        return value;
    }

    @Override
    public boolean isAccountActive() {
        try {
            // Unreadable values fall back to the store's shared DEFAULT_FALSE constant rather than
            // a literal.
            return store.get("settings_key_registered").getBooleanValue();
        } catch (Exception e) {
        }
        return SettingsManager.DEFAULT_FALSE;
    }

    @Override
    public String getUserAgent() {
        try {
            return store.get("settings_key_country_code").getValue();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean isFirstAvatarCheck() {
        try {
            return store.get("first_avatar_check").getBooleanValue();
        } catch (Exception e) {
        }
        return SettingsManager.DEFAULT_TRUE;
    }

    @Override
    public String getAvatarLastChange() {
        // A missing Setting yields "", so callers see no previous change rather than null.
        SettingsManager.Setting setting = store.get("my_profile_alc");
        if (setting != null) {
            return setting.getValue();
        } else {
            return "";
        }
    }

    @Override
    public void setAvatarLastChange(String value) {
        if (store.setString("my_profile_alc", value)) {
            store.save();
            LogFacade.verbose("Stored myprofile-alc");
        } else {
            LogFacade.warning("Couldn't store myprofile-alc");
        }
    }

    @Override
    public void setVoicemailEmail(String value) {
        if (store.setString("settings_voicemail_attachment_email", value)) {
            store.save();
            LogFacade.verbose("Stored voicemail send email");
        } else {
            LogFacade.warning("Couldn't store voicemail send email");
        }
    }

    @Override
    public String getVoicemailEmail() {
        SettingsManager.Setting setting = store.get("settings_voicemail_attachment_email");
        if (setting != null) {
            return setting.getValue();
        } else {
            return "";
        }
    }

    @Override
    public Boolean getPushNotificationsEnabled() {
        SettingsManager.Setting setting = store.get("settings_key_push_notifications");
        if (setting != null) {
            // push requires API level 8 or higher
            return setting.getBooleanValue() && DeviceInfo.getSdkVersion() >= 8;
        } else {
            return false;
        }
    }

    @Override
    public Boolean getPopUpNotificationsEnabled() {
        SettingsManager.Setting setting = store.get("settings_key_pop_up_notifications");
        if (setting != null) {
            return setting.getBooleanValue();
        } else {
            return false;
        }
    }

    @Override
    public boolean isAvatarFirstCheckDone() {
        SettingsManager.Setting setting = store.get("my_profile_av_first_check");
        if (setting != null) {
            return setting.getBooleanValue();
        } else {
            return false;
        }
    }

    @Override
    public String getRegistrationUsername() {
        SettingsManager.Setting setting = store.get("settings_key_registration_username");
        if (setting != null) {
            return setting.getValue();
        } else {
            return "";
        }
    }

    @Override
    public boolean isDefaultCallRingtone() {
        SettingsManager.Setting setting = store.get("settings_use_vippie_ringtone");
        if (setting != null) {
            return setting.getBooleanValue();
        } else {
            return false;
        }
    }

    @Override
    public boolean isDefaultSmsRingtone() {
        SettingsManager.Setting setting = store.get("settings_use_vippie_sms_ring");
        if (setting != null) {
            return setting.getBooleanValue();
        } else {
            return false;
        }
    }

    @Override
    public boolean useDefaultServerForOwnNumber() {
        SettingsManager.Setting setting = store.get("settings_disable_auto_server");
        if (setting != null) {
            return setting.getBooleanValue();
        } else {
            return false;
        }
    }

    @Override
    public boolean useDefaultServerForOtherNumbers() {
        SettingsManager.Setting setting = store.get("settings_force_custom_server");
        if (setting != null) {
            return setting.getBooleanValue();
        } else {
            return false;
        }
    }

    @Override
    public boolean wasIntroShown() {
        SettingsManager.Setting setting = store.get("was_intro");
        if (setting != null) {
            return setting.getBooleanValue();
        } else {
            return false;
        }
    }

    @Override
    public void setVoicemailEnabled(boolean value) {
        if (store.setBoolean("settings_voicemail_enabled", value)) {
            store.save();
            LogFacade.verbose("Saved voicemail enabled");
        } else {
            LogFacade.warning("Couldn't save voicemail enabled");
        }
    }

    @Override
    public boolean isVoicemailEnabled() {
        // Unlike the neighbouring flags, a missing Setting counts as enabled.
        SettingsManager.Setting setting = store.get("settings_voicemail_enabled");
        if (setting != null) {
            return setting.getBooleanValue();
        } else {
            return true;
        }
    }

    @Override
    public String getResellerDialerName() {
        SettingsManager.Setting setting = store.get("reseller_dialer_name");
        if (setting != null) {
            return setting.getValue();
        } else {
            // Falls back to "vippie" when no Setting exists.
            return "vippie";
        }
    }

    @Override
    public boolean isCallThruEnabled() {
        // No null check or catch: failures reading "activated" reach the caller.
        return store.get("activated").getBooleanValue();
    }

    @Override
    public String getLogin() {
        try {
            return store.get("settings_key_user_name").getValue();
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public String getSipServer() {
        try {
            return store.get("settings_key_sip_server").getValue();
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public String getTurnRealm() {
        try {
            return store.get("settings_key_turn_realm").getValue();
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public int getTransportMode() {
        try {
            return store.get("settings_key_transport").getIntValue();
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public String getCustomStunServer() {
        try {
            return store.get("settings_key_stun_server").getValue();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * No setting holds a default STUN server: the SIP server's host stands for it.
     */
    @Override
    public String getDefaultStunServer() {
        String server = getSipServer();
        // Cuts at the first colon: "abc:5060" gives "abc", a value without a colon is returned
        // whole, and an unreadable SIP server gives "".
        int port = server.indexOf(':');
        return port < 0 ? server : server.substring(0, port);
    }

    @Override
    public boolean isIceEnabled() {
        try {
            return store.get("settings_key_enabled_ice").getBooleanValue();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads the settings file again, for values written by another copy of the store.
     */
    @Override
    public void reload() {
        // The old store object is dropped; anyone still holding it from getSettingsManager keeps
        // using that old object.
        store = new SettingsManager(context, "vippie_settings");
    }

    /**
     * No setting chooses the stream: the ringtone plays on the ring stream.
     */
    public boolean isVoiceStreamRingtone() {
        return false;
    }

    /**
     * The device id is hashed with nothing appended.
     */
    public String getDeviceIdSuffix() {
        return "";
    }

    /**
     * No setting turns call waiting off: a second call can always come in.
     */
    @Override
    public boolean isCallWaiting() {
        return true;
    }

}
