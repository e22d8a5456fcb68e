/*
 * Groups selected SIP preference keys into an enum whose constants pair each preference key with a
 * bit flag, and lets a constant remove its own preference from the advanced SIP category of a
 * preference screen.
 */
package unique.packagename.settings;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class SettingsKeys
{
	public static enum SettingKey {
		
		/**
		 * Flags are distinct powers of two from 1 to 64, so several constants can be OR-ed into
		 * one int mask, e.g. TRANSPORT|DTMF_MODE gives 5.
		 */
		TRANSPORT (1,"settings_key_transport"),
		SECURE_TRANSPORT(2,"settings_key_call_security_mode"),
		DTMF_MODE(4, "settings_key_dtmf_mode"),		
		MESSAGE_TYPE(8, "settings_key_message_type"),
		AUTH_USER_NAME(16, "settings_key_auth_user_name"), 
		OUTBOUND_PROXY(32, "settings_key_outbound_proxy"),
		ALLOW_CONTACT_REWRITE(64, "settings_key_allow_contact_rewrite");

		private String key;
		private int flag;
		
		private SettingKey(int flag, String key){
			this.key=key;
			this.flag=flag;
		}
		
		public String getKey(){
			return this.key;
		}
		
		public int getFlag(){
			return this.flag;
		}
		
		/**
		 * Does nothing when the screen has no advanced SIP category or no preference under this
		 * constant's key.
		 */
		public void removeFromAdvancedCategory(PreferenceScreen screen){
			PreferenceCategory pc = (PreferenceCategory) screen.findPreference("settings_key_category_sip_advanced");
			if(pc!=null){
				Preference p = screen.findPreference(this.getKey());
				if(p!=null){
					pc.removePreference(p);
				}
			}
		}
		
	};

}
