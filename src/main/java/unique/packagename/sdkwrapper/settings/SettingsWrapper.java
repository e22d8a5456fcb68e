/*
 * Answers the settings wrapper's queries by reading each value from the SettingsManagerImpl
 * singleton on every call, so nothing is cached here and each result reflects the manager's
 * current state.
 */
package unique.packagename.sdkwrapper.settings;

import unique.packagename.settings.SettingsManagerImpl;

public class SettingsWrapper implements ISettingsWrapper {

	@Override
	public boolean isRegistered() {
		return SettingsManagerImpl.getInstance().isAccountActive();
	}

	@Override
	public String getCoutryCode() {
		return SettingsManagerImpl.getInstance().getUserAgent();
	}

	@Override
	public String getDisplayName() {
		return SettingsManagerImpl.getInstance().getDisplayName();
	}

	@Override
	public String getRegistrationNumber() {
		return SettingsManagerImpl.getInstance().getRegistrationUsername();
	}

}
