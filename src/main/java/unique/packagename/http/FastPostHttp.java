/*
 * Sends a POST with Apache HttpClient and returns the response body as a string. post creates the
 * HttpPost in the request field, then runs the header hooks and the form body setter, which all
 * write to that field, so they only work after post has set it. Subclasses change the credentials
 * by overriding addAuthHeader, as SettingsAuthPostHttp does. Each call builds its own client
 * through createHttpClient and shuts its connection manager down before returning, so no
 * connection is carried from one call to the next.
 */
package unique.packagename.http;

import android.os.Build;

import android.util.Base64;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import unique.packagename.registration.DeviceIdentifier;

public class FastPostHttp {

    /**
     * Replaced on every post call and read by the protected hooks, which act on whichever request
     * post most recently created.
     */
    protected HttpPost request = null;

    public String post(final List<NameValuePair> parameters, final String url) {
        return post(parameters, url, null);
    }

    /**
     * Returns null only when the URL cannot be turned into an HttpPost; otherwise returns the
     * body, or the empty string when execution fails or the response has no entity. customHeaders
     * may be null.
     */
    public String post(final List<NameValuePair> parameters, final String url, final ArrayList<HeaderPair> customHeaders){
        BasicResponseHandler handler = new BasicResponseHandler();
        try {
            request = new HttpPost(url);
        } catch (Exception e) {
            // A malformed URL makes the HttpPost constructor throw; clearing request sends control
            // to the branch below that returns null.
            request = null;
            LogFacade.error(e);
        }

        DefaultHttpClient client = createHttpClient();
        if(request != null) {
            String clientInfo = AuthHelper.getClientInfo();
            request.setHeader("User-Agent", clientInfo);

            addDeviceHeaders();
            addAuthHeader();
            // Custom headers come after the auth header and use addHeader, so a custom
            // Authorization header is added next to the Basic one instead of replacing it.
            addCustomHeaders(customHeaders);
            if(parameters != null) {
                setBody(parameters);
            }

            String result = "";
            try {
                HttpResponse httpResponse = client.execute(request);
                HttpEntity entity = httpResponse.getEntity();
                // The charset comes from a response header literally named charset, not from
                // Content-Type; without that header the body is decoded as UTF-8.
                Header charsetHeader = httpResponse.getFirstHeader("charset");
                String charset = "UTF-8";
                if (charsetHeader != null) charset = charsetHeader.getValue();
                result = entity == null ? "" : EntityUtils.toString(entity, charset);
            } catch (HttpResponseException e) {
                LogFacade.warning("FastPostHttp HttpResponse error", e);
            } catch (Exception e) {
                LogFacade.error(e);
            } finally {
                // Runs on success and failure alike, releasing this client's connections because
                // the client is not used again.
                client.getConnectionManager().shutdown();
            }

            return result;
        }
        // The client was created before the URL check, so it is shut down here too before
        // returning null.
        client.getConnectionManager().shutdown();
        return null;
    }

    protected void addDeviceHeaders() {
        // Device model and formatted device id are sent as extra headers on every request.
        request.addHeader("X-VIPPIE-DEVICE-NAME", Build.MODEL);
        request.addHeader("X-VIPPIE-DEVICE-ID", DeviceIdentifier.getFormattedDeviceId());
    }

    protected void setBody(List<NameValuePair> parameters) {
        try {
            // Parameters are form-encoded as UTF-8, a charset Java always supports, so the catch
            // is not expected to run.
            request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void addCustomHeaders(ArrayList<HeaderPair> customHeaders) {
        if(customHeaders != null) {
            for (HeaderPair pair : customHeaders) {
                if (pair != null)
                    request.addHeader(pair.name, pair.value);
            }
        }
    }

    protected void addAuthHeader() {
        // Basic auth from the PJSIP credentials string, Base64 encoded with NO_WRAP so no line
        // break ends up inside the header value.
        request.setHeader("Authorization", "Basic " + Base64.encodeToString(PJSIPWrapper.getAuthCredentials().getBytes(), Base64.NO_WRAP));
    }

    /**
     * Builds a client with HTTP/1.1, UTF-8 content charset, 30000 ms connect and read timeouts,
     * and a thread-safe connection manager serving http on 80 and https on 443 with
     * browser-compatible hostname checks. If any step throws, it returns a DefaultHttpClient with
     * library defaults, without these timeouts.
     */
    public static DefaultHttpClient createHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
        }

        return new DefaultHttpClient();
    }
}
