package unique.packagename.sdkwrapper.settings;

/**
 * Wrapper interface over the application settings.
 */
public interface ISettingsWrapper {
	/**
	 * Read-only accessors; nothing in this interface writes settings back.
	 */
	public boolean isRegistered();
	public String getCoutryCode();
	public String getDisplayName();
	public String getRegistrationNumber();
	

}
