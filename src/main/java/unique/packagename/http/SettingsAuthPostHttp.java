/*
 * Replaces the inherited Authorization header with HTTP Basic credentials built as
 * "login:password" from stored settings, Base64 encoded without line wraps.
 */
package unique.packagename.http;

import android.util.Base64;

import com.jalvatra.settings.Settings;

import unique.packagename.VippieApplication;

public class SettingsAuthPostHttp extends FastPostHttp {

    @Override
    protected void addAuthHeader() {
        Settings settings = VippieApplication.getSettings();
        String credentials = String.format("%s:%s", settings.getLogin(), settings.getPassword());
        request.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
    }
}
