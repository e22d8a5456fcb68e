/*
 * Keeps an in-memory table of typed settings, each seeded with a default, and persists it to a
 * private key=value text file. The constructor registers all defaults, then loads the file under a
 * class-wide lock; when the file is missing it imports persisted settings from the default
 * SharedPreferences and writes the file at once. Callers read and change values through get and
 * the type-checked setters, then call save to write the file, while importFrom and exportTo copy
 * persisted settings between the table and a SharedPreferences. Every value is held as a string
 * and parsed on read.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.util.DeviceInfo;

/**
 * Only load and store run under the class lock; get, the setters, resetAll, importFrom and
 * exportTo read and write the map and its values without any lock.
 */
public class SettingsManager {
    /**
     * One named setting with a type tag, a default and a current value, all kept as strings; int
     * and boolean arguments go through String.valueOf on write and are parsed back on read, so a
     * default of 5060 is held as "5060".
     */
    public static class Setting {
        /**
         * Tags checked by setString, setInt and setBoolean and used by importFrom and exportTo; a
         * tag need not match the default's Java type, e.g. settings_key_video_bps is TYPE_STRING
         * with default 192000 held as "192000".
         */
        static final int TYPE_STRING = 1;
        static final int TYPE_BOOLEAN = 2;
        static final int TYPE_INT = 3;

        Setting(String name, int type, String defaultValue) {
            init(name, type, defaultValue);
        }

        /**
         * Passing persisted false keeps the setting out of importFrom and exportTo; store still
         * writes it to the file and load still reads it back.
         */
        Setting(String name, int type, String defaultValue, boolean persisted) {
            init(name, type, defaultValue);

            this.persisted = persisted;
        }

        /**
         * A boolean default is held as "true" or "false", which getDefaultBoolean and
         * getBooleanValue parse back.
         */
        Setting(String name, int type, boolean defaultValue) {
            init(name, type, String.valueOf(defaultValue));
        }

        Setting(String name, int type, boolean defaultValue, boolean persisted) {
            init(name, type, String.valueOf(defaultValue));

            this.persisted = persisted;
        }

        Setting(String name, int type, int defaultValue) {
            init(name, type, String.valueOf(defaultValue));
        }

        Setting(String name, int type, int defaultValue, boolean persisted) {
            init(name, type, String.valueOf(defaultValue));

            this.persisted = persisted;
        }

        public int getType() {
            return this.type;
        }

        public String getName() {
            return this.name;
        }

        public String getDefaultValue() {
            return this.defaultValue;
        }

        /**
         * Boolean.parseBoolean yields true only for "true" in any letter case; null or any other
         * text gives false.
         */
        public boolean getDefaultBoolean() {
            return Boolean.parseBoolean(this.defaultValue);
        }

        /**
         * Integer.parseInt throws NumberFormatException for null or non-numeric text; importFrom
         * calls this only for TYPE_INT settings, whose defaults here are all int literals such as
         * 0, -1 or 1.
         */
        public int getDefaultInt() {
            return Integer.parseInt(this.defaultValue);
        }

        /**
         * None of the setValue overloads checks the type tag, and load calls this one directly, so
         * a file line can place any text into a TYPE_INT or TYPE_BOOLEAN setting.
         */
        public void setValue(String value) {
            this.value = value;
        }

        public void setValue(boolean value) {
            this.value = String.valueOf(value);
        }

        public void setValue(int value) {
            this.value = String.valueOf(value);
        }

        /**
         * Both set overloads delegate to setValue with no type check; there is no int variant.
         */
        public void set(String value) {
            setValue(value);
        }

        public void set(boolean value) {
            setValue(value);
        }

        /**
         * Can return null, e.g. for a ringtone setting when the system has no default ringtone.
         */
        public String getValue() {
            return this.value;
        }

        public boolean getBooleanValue() {
            return Boolean.parseBoolean(this.value);
        }

        /**
         * Throws NumberFormatException when the held text is not an integer, for instance after
         * load read "launch_counter=abc"; exportTo reaches this for every persisted TYPE_INT
         * setting.
         */
        public int getIntValue() {
            return Integer.parseInt(this.value);
        }

        public boolean isPersisted() {
            return this.persisted;
        }

        /**
         * Changes only memory; the file keeps the old value until the next store.
         */
        public void reset() {
            this.value = this.defaultValue;
        }

        /**
         * The current value starts equal to the default, so a setting absent from both the file
         * and SharedPreferences reads as its default.
         */
        private void init(String name, int type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        private String name;
        private int type;
        private String defaultValue;
        private String value;

        /**
         * True unless a constructor with a persisted argument overrides it.
         */
        private boolean persisted = true;
    }

    /**
     * Default for settings_key_transport, resolved through the library's TransportNames code
     * lookup.
     */
    public static final String DEFAULT_TRANSPORT = Settings.TransportNames.getCode("TLS");
    public static final String DEFAULT_BALANCE_URL = DeviceInfo.emptyStringB;
    /**
     * Boxed constants passed to new Setting are unboxed, which selects the boolean-default
     * constructor, as for settings_key_registered and first_avatar_check.
     */
    public static final Boolean DEFAULT_FALSE = false;
    public static final Boolean DEFAULT_TRUE = true;

    /**
     * Seeds the map with one Setting per key, stored under its own name; putting the same name
     * twice would keep only the later entry. The context is used only to look up the system
     * default ringtone and notification sound.
     */
    private static final void registerDefaults(Context ctx, Map<String, Setting> settings) {
        /* Sip parameters */
        settings.put("settings_key_user_name", new Setting("settings_key_user_name", Setting.TYPE_STRING, ""));
        settings.put("settings_key_password", new Setting("settings_key_password", Setting.TYPE_STRING, ""));
        settings.put("settings_key_msisdn", new Setting("settings_key_msisdn", Setting.TYPE_STRING, ""));
        // Settings marked false here are not copied to or from SharedPreferences but still
        // round-trip through the settings file.
        settings.put("settings_key_sip_instance", new Setting("settings_key_sip_instance", Setting.TYPE_STRING, "", false));
        settings.put("settings_key_reg_id", new Setting("settings_key_reg_id", Setting.TYPE_INT, 0, false));
        settings.put("settings_key_country_code", new Setting("settings_key_country_code", Setting.TYPE_STRING, ""));
        settings.put("settings_key_display_name", new Setting("settings_key_display_name", Setting.TYPE_STRING, ""));
        settings.put("settings_key_sip_server", new Setting("settings_key_sip_server", Setting.TYPE_STRING, ""));

        settings.put("settings_disable_auto_server", new Setting("settings_disable_auto_server", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_force_custom_server", new Setting("settings_force_custom_server", Setting.TYPE_BOOLEAN, false));
        // TYPE_STRING with an int default, so setString changes it while
        // setInt("settings_key_sip_port", 5070) returns false and leaves it as "5060".
        settings.put("settings_key_sip_port", new Setting("settings_key_sip_port", Setting.TYPE_STRING, 5060));

        settings.put("settings_key_sip_tunnel_port", new Setting("settings_key_sip_tunnel_port", Setting.TYPE_STRING, 1305));
        settings.put("settings_key_sip_tunnel_remote_port", new Setting("settings_key_sip_tunnel_remote_port", Setting.TYPE_STRING, 6060));
        settings.put("settings_key_sip_tunnel_local_id", new Setting("settings_key_sip_tunnel_local_id", Setting.TYPE_STRING, "tunnel.example"));
        settings.put("settings_key_sip_tunnel_remote_ip", new Setting("settings_key_sip_tunnel_remote_ip", Setting.TYPE_STRING, "tunnel.example"));
        settings.put("settings_key_tunnel_ids", new Setting("settings_key_tunnel_ids", Setting.TYPE_STRING, ""));
        settings.put("settings_key_tunnel_use_next", new Setting("settings_key_tunnel_use_next", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_tunnel_current", new Setting("settings_key_tunnel_current", Setting.TYPE_INT, 0));
        settings.put("settings_key_complex_connection_info", new Setting("settings_key_complex_connection_info", Setting.TYPE_STRING, ""));
        settings.put("settings_key_vsl_last_successfull_con", new Setting("settings_key_vsl_last_successfull_con", Setting.TYPE_STRING, ""));

        settings.put("settings_key_sip_presence", new Setting("settings_key_sip_presence", Setting.TYPE_STRING, 2));
        settings.put("settings_key_sip_presence_status", new Setting("settings_key_sip_presence_status", Setting.TYPE_STRING, ""));
        settings.put("settings_key_sip_presence_publish_method", new Setting("settings_key_sip_presence_publish_method", Setting.TYPE_STRING, 2));
        settings.put("settings_key_auth_user_name", new Setting("settings_key_auth_user_name", Setting.TYPE_STRING, ""));
        settings.put("settings_key_outbound_proxy", new Setting("settings_key_outbound_proxy", Setting.TYPE_STRING, ""));

        settings.put("settings_key_stun_mode", new Setting("settings_key_stun_mode", Setting.TYPE_STRING, 1));
        settings.put("settings_key_stun_server", new Setting("settings_key_stun_server", Setting.TYPE_STRING, ""));
        settings.put("settings_key_enabled_ice", new Setting("settings_key_enabled_ice", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_enabled_turn", new Setting("settings_key_enabled_turn", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_turn_server", new Setting("settings_key_turn_server", Setting.TYPE_STRING, ""));
        settings.put("settings_key_turn_realm", new Setting("settings_key_turn_realm", Setting.TYPE_STRING, "VoipTurn"));
        settings.put("settings_key_turn_username", new Setting("settings_key_turn_username", Setting.TYPE_STRING, "test"));
        settings.put("settings_key_turn_password", new Setting("settings_key_turn_password", Setting.TYPE_STRING, "1234"));

        settings.put("settings_key_allow_contact_rewrite", new Setting("settings_key_allow_contact_rewrite", Setting.TYPE_BOOLEAN, false));

        /* Xmpp parameters */
        settings.put("settings_key_xmpp_user_name", new Setting("settings_key_xmpp_user_name", Setting.TYPE_STRING, ""));
        settings.put("settings_key_xmpp_password", new Setting("settings_key_xmpp_password", Setting.TYPE_STRING, ""));
        settings.put("settings_key_xmpp_server_list", new Setting("settings_key_xmpp_server_list", Setting.TYPE_STRING, "gmail.com"));
        settings.put("settings_key_xmpp_server", new Setting("settings_key_xmpp_server", Setting.TYPE_STRING, ""));
        settings.put("settings_key_xmpp_port", new Setting("settings_key_xmpp_port", Setting.TYPE_STRING, 5222));
        settings.put("settings_key_xmpp_service", new Setting("settings_key_xmpp_service", Setting.TYPE_STRING, ""));
        settings.put("settings_key_xmpp_register_on_startup", new Setting("settings_key_xmpp_register_on_startup", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_xmpp_presence", new Setting("settings_key_xmpp_presence", Setting.TYPE_STRING, 2));
        settings.put("settings_key_xmpp_presence_status", new Setting("settings_key_xmpp_presence_status", Setting.TYPE_STRING, ""));

        /* camera settings */
        settings.put("settings_key_default_call", new Setting("settings_key_default_call", Setting.TYPE_STRING, 0));
        settings.put("settings_key_video_front_camera", new Setting("settings_key_video_front_camera", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_video_tablet_fix", new Setting("settings_key_video_tablet_fix", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_video_preview_horizontal_flip_fix", new Setting("settings_key_video_preview_horizontal_flip_fix", Setting.TYPE_BOOLEAN, false));

        /* video default parameters */
        settings.put("settings_key_video_bps", new Setting("settings_key_video_bps", Setting.TYPE_STRING, 192000));
        settings.put("settings_key_video_res", new Setting("settings_key_video_res", Setting.TYPE_STRING, 3));
        settings.put("settings_key_video_fps", new Setting("settings_key_video_fps", Setting.TYPE_STRING, 10));

        /* sound and other parameters */
        settings.put("settings_key_ringtone", new Setting("settings_key_ringtone", Setting.TYPE_STRING, getDefaultRingtone(ctx)));
        settings.put("settings_sms_key_ringtone", new Setting("settings_sms_key_ringtone", Setting.TYPE_STRING, getDefaultSmsRingtone(ctx)));
        settings.put("settings_key_keytones", new Setting("settings_key_keytones", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_vibration", new Setting("settings_key_vibration", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_bluetooth", new Setting("settings_key_bluetooth", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_ec", new Setting("settings_key_ec", Setting.TYPE_BOOLEAN, true));

        //mailbox
        settings.put("settings_key_voice", new Setting("settings_key_voice", Setting.TYPE_STRING, ""));
        settings.put("settings_voicemail_enabled", new Setting("settings_voicemail_enabled", Setting.TYPE_BOOLEAN, true));

        //transport & security
        settings.put("settings_key_transport", new Setting("settings_key_transport", Setting.TYPE_STRING, DEFAULT_TRANSPORT));
        settings.put("settings_key_call_security_mode", new Setting("settings_key_call_security_mode", Setting.TYPE_STRING, "0"));
        settings.put("settings_key_message_type", new Setting("settings_key_message_type", Setting.TYPE_STRING, 0));
        settings.put("settings_key_native_call_mode", new Setting("settings_key_native_call_mode", Setting.TYPE_STRING, 0));
        settings.put("settings_key_service_auto_start", new Setting("settings_key_service_auto_start", Setting.TYPE_BOOLEAN, true));

        //codecs
        settings.put("settings_key_G729", new Setting("settings_key_G729", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_G722_16000", new Setting("settings_key_G722_16000", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_PCMU_8000", new Setting("settings_key_PCMU_8000", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_PCMA_8000", new Setting("settings_key_PCMA_8000", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_SILK_8000", new Setting("settings_key_SILK_8000", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_SILK_12000", new Setting("settings_key_SILK_12000", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_SILK_16000", new Setting("settings_key_SILK_16000", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_SILK_24000", new Setting("settings_key_SILK_24000", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_GSM_8000", new Setting("settings_key_GSM_8000", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_AMR_8000_1", new Setting("settings_key_AMR_8000_1", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_AMR_WB_16000_1", new Setting("settings_key_AMR_WB_16000_1", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_speex_16000", new Setting("settings_key_speex_16000", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_speex_8000", new Setting("settings_key_speex_8000", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_iLBC_8000", new Setting("settings_key_iLBC_8000", Setting.TYPE_BOOLEAN, false));

        settings.put("settings_key_H264_116", new Setting("settings_key_H264_116", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_H264_117", new Setting("settings_key_H264_117", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_H263_1998_115", new Setting("settings_key_H263_1998_115", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_H263_34", new Setting("settings_key_H263_34", Setting.TYPE_BOOLEAN, false));

        //activation code
        settings.put("settings_key_activation_code", new Setting("settings_key_activation_code", Setting.TYPE_STRING, ""));
        settings.put("settings_key_sms_activation_code", new Setting("settings_key_sms_activation_code", Setting.TYPE_STRING, ""));
        settings.put("settings_key_sms_activation_code_is_read", new Setting("settings_key_sms_activation_code_is_read", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_operator_code", new Setting("settings_key_operator_code", Setting.TYPE_STRING, ""));
        settings.put("settings_key_activation_timestamp", new Setting("settings_key_activation_timestamp", Setting.TYPE_STRING, "0"));
        settings.put("settings_key_activation_prefix_url", new Setting("settings_key_activation_prefix_url", Setting.TYPE_STRING, ""));
        settings.put("settings_key_activation_prefix_url_backup", new Setting("settings_key_activation_prefix_url_backup", Setting.TYPE_STRING, ""));
        settings.put("settings_key_dtmf_mode", new Setting("settings_key_dtmf_mode", Setting.TYPE_STRING, 0));
        settings.put("settings_key_native_calllog", new Setting("settings_key_native_calllog", Setting.TYPE_BOOLEAN, true));

        settings.put("settings_key_was_registered", new Setting("settings_key_was_registered", Setting.TYPE_BOOLEAN, false, false));
        settings.put("settings_key_first_run", new Setting("settings_key_first_run", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_first_payment", new Setting("settings_key_first_payment", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_last_activated_username", new Setting("settings_key_last_activated_username", Setting.TYPE_STRING, "settings_key_last_activated_username"));

        settings.put("settings_key_advertisement_url", new Setting("settings_key_advertisement_url", Setting.TYPE_STRING, ""));
        settings.put("settings_key_balance_url", new Setting("settings_key_balance_url", Setting.TYPE_STRING, DEFAULT_BALANCE_URL));

        settings.put("settings_key_log_sender_email", new Setting("settings_key_log_sender_email", Setting.TYPE_STRING, "", false));

        settings.put("settings_key_registered", new Setting("settings_key_registered", Setting.TYPE_BOOLEAN, DEFAULT_FALSE));
        settings.put("first_avatar_check", new Setting("first_avatar_check", Setting.TYPE_BOOLEAN, DEFAULT_TRUE));

        settings.put("own_msisdn_prefix", new Setting("own_msisdn_prefix", Setting.TYPE_STRING, ""));
        settings.put("settings_key_callthru_enabled", new Setting("settings_key_callthru_enabled", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_callthru_number", new Setting("settings_key_callthru_number", Setting.TYPE_STRING, ""));
        settings.put("my_profile_alc", new Setting("my_profile_alc", Setting.TYPE_STRING, ""));
        settings.put("settings_key_auto_answer_audio", new Setting("settings_key_auto_answer_audio", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_auto_answer_video", new Setting("settings_key_auto_answer_video", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_status_bar_custom_text", new Setting("settings_key_status_bar_custom_text", Setting.TYPE_STRING, ""));
        settings.put("settings_voicemail_attachment_email", new Setting("settings_voicemail_attachment_email", Setting.TYPE_STRING, ""));
        settings.put("settings_key_facebook_token", new Setting("settings_key_facebook_token", Setting.TYPE_STRING, "", false));
        settings.put("settings_key_facebook_expires", new Setting("settings_key_facebook_expires", Setting.TYPE_INT, 0, false));
        settings.put("settings_key_was_sms_send", new Setting("settings_key_was_sms_send", Setting.TYPE_BOOLEAN, false, false));
        settings.put("settings_key_push_notifications", new Setting("settings_key_push_notifications", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_key_pop_up_notifications", new Setting("settings_key_pop_up_notifications", Setting.TYPE_BOOLEAN, true));
        settings.put("my_profile_av_first_check", new Setting("my_profile_av_first_check", Setting.TYPE_BOOLEAN, false));
        settings.put("settings_key_push_reg_id", new Setting("settings_key_push_reg_id", Setting.TYPE_STRING, ""));
        settings.put("last_contacts_verify", new Setting("last_contacts_verify", Setting.TYPE_STRING, ""));
        settings.put("settings_key_activation_code_md5", new Setting("settings_key_activation_code_md5", Setting.TYPE_STRING, ""));
        settings.put("settings_key_activation_code_mode", new Setting("settings_key_activation_code_mode", Setting.TYPE_INT, -1));
        settings.put("settings_key_registration_username", new Setting("settings_key_registration_username", Setting.TYPE_STRING, ""));
        settings.put("settings_use_vippie_ringtone", new Setting("settings_use_vippie_ringtone", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_use_vippie_sms_ring", new Setting("settings_use_vippie_sms_ring", Setting.TYPE_BOOLEAN, true));
        settings.put("settings_voicemail_attachment_email_checked", new Setting("settings_voicemail_attachment_email_checked", Setting.TYPE_BOOLEAN, false));
        settings.put("my_profile_email", new Setting("my_profile_email", Setting.TYPE_STRING, ""));
        settings.put("was_intro", new Setting("was_intro", Setting.TYPE_BOOLEAN, false));
        settings.put("launch_counter", new Setting("launch_counter", Setting.TYPE_INT, 0, false));
        settings.put("key_first_launch_date", new Setting("key_first_launch_date", Setting.TYPE_STRING, "0", false));
        settings.put("feedback_request_shown", new Setting("feedback_request_shown", Setting.TYPE_BOOLEAN, false, false));
        settings.put("settings_key_version_code", new Setting("settings_key_version_code", Setting.TYPE_INT, 1, false));
        settings.put("reseller_dialer_name", new Setting("reseller_dialer_name", Setting.TYPE_STRING, "vippie", false));
        settings.put("activated", new Setting("activated", Setting.TYPE_BOOLEAN, false, false));
    }

    /**
     * A HashMap, so iteration order in resetAll, importFrom, exportTo and store is not defined and
     * the file's line order can differ between writes.
     */
    private Map<String, Setting> settings;
    private Context context = null;
    /**
     * Name of the file opened through openFileInput and openFileOutput on the given context.
     */
    private String fileName = null;

    /**
     * Defaults are registered before load so that load can look up each line's name and any name
     * missing from the file keeps its default. Exceptions while reading the file are logged inside
     * load, so construction still completes with the values read so far.
     */
    public SettingsManager(Context ctx, String fileName) {
        this.context = ctx;
        this.fileName = fileName;
        this.settings = new HashMap<String, Setting>();
        this.registerDefaults(ctx, this.settings);
        // one lock for every copy of the store: a reload must not read the file half written
        synchronized (SettingsManager.class) {
            this.load();
        }
    }

    /**
     * Uses the same class-wide lock as the constructor's load, so a store from one instance does
     * not interleave with a load in another.
     */
    public void save() {
        synchronized (SettingsManager.class) {
            store();
        }
    }

    /**
     * Resets every setting, persisted or not, in memory only; call save to write the defaults to
     * the file.
     */
    public void resetAll() {
        Collection<Setting> items = settings.values();
        for (Setting item : items) {
            item.reset();
        }
    }

    /**
     * Returns null for a name that registerDefaults did not add.
     */
    public Setting get(String name) {
        return settings.get(name);
    }

    /**
     * Returns false and changes nothing when the name is unknown or the setting is not
     * TYPE_STRING, e.g. setString("settings_key_ec", "x") fails because that key is TYPE_BOOLEAN;
     * nothing is saved.
     */
    public boolean setString(String name, String value) {
        boolean result = false;
        Setting item = settings.get(name);
        if (null != item) {
            if (Setting.TYPE_STRING == item.getType()) {
                item.setValue(value);
                result = true;
            }
        }
        return result;
    }

    /**
     * Succeeds only for TYPE_INT settings such as launch_counter; numeric settings tagged
     * TYPE_STRING, like the ports, reject it.
     */
    public boolean setInt(String name, int value) {
        boolean result = false;
        Setting item = settings.get(name);
        if (null != item) {
            if (Setting.TYPE_INT == item.getType()) {
                item.setValue(value);
                result = true;
            }
        }
        return result;
    }

    /**
     * Succeeds only for TYPE_BOOLEAN settings; nothing is written to the file until save.
     */
    public boolean setBoolean(String name, boolean value) {
        boolean result = false;
        Setting item = settings.get(name);
        if (null != item) {
            if (Setting.TYPE_BOOLEAN == item.getType()) {
                item.setValue(value);
                result = true;
            }
        }
        return result;
    }

    /**
     * Each persisted setting is read with its own default as the fallback, so a key missing from
     * the preferences resets that setting to its default instead of keeping the current value. The
     * SharedPreferences typed getters throw ClassCastException when a key was stored under another
     * type.
     */
    public void importFrom(SharedPreferences preferences) {
        Collection<Setting> settingsList = settings.values();
        for (Setting item : settingsList) {
            if (!item.isPersisted()) {
                continue;
            }
            switch (item.getType()) {
                case Setting.TYPE_STRING:
                    item.setValue(preferences.getString(item.getName(), item.getDefaultValue()));
                    break;
                case Setting.TYPE_BOOLEAN:
                    item.setValue(preferences.getBoolean(item.getName(), item.getDefaultBoolean()));
                    break;
                case Setting.TYPE_INT:
                    item.setValue(preferences.getInt(item.getName(), item.getDefaultInt()));
                    break;
            }
        }
    }

    /**
     * Collects all puts in one editor and commits once at the end; if getIntValue throws for a
     * non-numeric value, the exception leaves before commit and none of the puts are saved.
     */
    public void exportTo(SharedPreferences preferences) {
        Collection<Setting> settingsList = settings.values();
        SharedPreferences.Editor editor = preferences.edit();
        for (Setting item : settingsList) {
            if (!item.isPersisted()) {
                continue;
            }
            switch (item.getType()) {
                case Setting.TYPE_STRING:
                    editor.putString(item.getName(), item.getValue());
                    break;
                case Setting.TYPE_BOOLEAN:
                    editor.putBoolean(item.getName(), item.getBooleanValue());
                    break;
                case Setting.TYPE_INT:
                    editor.putInt(item.getName(), item.getIntValue());
                    break;
            }
        }
        // commit writes synchronously and its boolean result is ignored.
        editor.commit();
    }

    /**
     * Reads name=value lines in UTF-8, splitting at the first '=' so the value may itself contain
     * '=', e.g. "a=b=c" gives name "a" and value "b=c". Values are assigned without type checks,
     * and names not in the map are logged and skipped.
     */
    private void load() {
        BufferedReader stream = null;
        try {
            stream = new BufferedReader(new InputStreamReader(context.openFileInput(this.fileName), "UTF-8"));
            String line = null;
            while (null != (line = stream.readLine())) {
                int pos = line.indexOf('=');
                // Skips lines without '=' (pos is -1) and lines starting with '=' (pos is 0),
                // which would give an empty name.
                if (0 < pos) {
                    String name = line.substring(0, pos);
                    String value = line.substring(pos + 1);
                    Setting item = settings.get(name);
                    if (null != item) {
                        item.setValue(value);
                    } else {
                        LogFacade.warning("Unknow setting: " + name);
                    }
                }
            }
        } catch (FileNotFoundException exception) {
            // No file yet: take persisted values from the application's default SharedPreferences,
            // then store so the next construction reads the file instead of migrating again.
            LogFacade.info("Loading settings for shared preferences");
            // Uses the application context from VippieApplication rather than the context given to
            // the constructor.
            importFrom(PreferenceManager.getDefaultSharedPreferences(VippieApplication.getAppContext()));
            store();
        } catch (Exception exception) {
            // Any other failure is logged; lines read before it keep their values and the rest
            // keep their defaults.
            LogFacade.error(exception);
        } finally {
            if (null != stream) {
                try {
                    stream.close();
                } catch (Exception exception) {
                    LogFacade.error(exception);
                }
            }
        }
    }

    /**
     * Writes every setting that holds a value, persisted or not, one line each in HashMap iteration order.
     * MODE_PRIVATE replaces the previous file contents.
     */
    private void store() {
        DataOutputStream stream = null;
        try {
            stream = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(this.fileName, Context.MODE_PRIVATE)));
            Collection<Setting> items = settings.values();
            for (Setting item : items) {
                // A null value, such as a missing default ringtone, produces no line, so after
                // reload that setting falls back to its registered default.
                if (null == item.getValue()) {
                    continue;
                }
                // The sip port default, for example, is written as "settings_key_sip_port=5060",
                // which load splits back at the first '='.
                String line = item.getName() + "=" + item.getValue() + "\n";
                // Written as UTF-8, which load reads back.
                stream.write(line.getBytes("UTF-8"));
            }
        } catch (Exception exception) {
            // Errors are logged, not thrown; closing in finally flushes the buffer, so the file
            // keeps whatever lines were written before the failure.
            LogFacade.error(exception);
        } finally {
            if (null != stream) {
                try {
                    stream.close();
                } catch (Exception exception) {
                    LogFacade.error(exception);
                }
            }
        }
    }

    /**
     * Returns the system's current default ringtone URI as text, or null when none is set;
     * registerDefaults calls it on every construction, so the default follows the system setting.
     */
    static String getDefaultRingtone(Context context) {
        Uri path = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        return path != null ? path.toString() : null;
    }

    /**
     * Same as getDefaultRingtone but for the system's default notification sound, used as the SMS
     * ringtone default.
     */
    static String getDefaultSmsRingtone(Context context) {
        Uri path = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        return path != null ? path.toString() : null;
    }

}
