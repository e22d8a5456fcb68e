package unique.packagename.http;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsContract;

/**
 * Calculates auth tokens
 */
public class AuthHelper {
    /** Get client info to be send with request */
    public static String getClientInfo() {
        String dialerName = VippieApplication.getSettings().getResellerDialerName();
        // The format is "<reseller dialer name>;and;<app version>", for example "x;and;1.0". A null
        // value is written as "null".
        return new StringBuilder(String.valueOf(dialerName)).append(";").append("and").append(";")
                .append(VippieApplication.getAppVersion()).toString();
    }

    /** Get auth header to be sent with request */
    public static String getAuthToken() {
        SettingsContract settings = VippieApplication.getSettings();
        String login = settings.getLogin();
        String password = settings.getPassword();
        String passwordHash = sha1Hex(password);
        // The format is "login:sha1hex". A null login is written as "null". If hashing fails, the
        // token ends in an empty hash, as in "login:".
        return new StringBuilder(String.valueOf(login)).append(":").append(passwordHash).toString();
    }

    /**
     * A POST to the given URL with the client info and Basic credentials from the stored login and
     * password, as SettingsAuthPostHttp sends them; for bodies and answers that are not text.
     */
    public static HttpURLConnection openPost(String url) throws IOException {
        SettingsContract settings = VippieApplication.getSettings();
        String credentials = String.format("%s:%s", settings.getLogin(), settings.getPassword());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", getClientInfo());
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        return connection;
    }

    /** Calculates sha1 hash */
    public static String sha1Hex(String message) {
        byte[] digest = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            digest = sha.digest(message.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            LogFacade.warning(e);
            return "";
        } catch (UnsupportedEncodingException e) {
            LogFacade.warning(e);
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02X formats a negative byte as unsigned, so -1 gives "FF". The 20 digest bytes give
            // 40 hex characters, lowercased below.
            sb.append(String.format("%02X", b));
        }
        String ret = sb.toString().toLowerCase();
        return ret;
    }

}
