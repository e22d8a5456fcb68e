/*
 * Runs one HTTP call described by an IHttpAction on a background thread and hands the resulting
 * HttpResult back on the UI thread through deliverResult. doInBackground calls runRequest, which
 * asks the subclass for an action, builds an Apache HttpClient GET or POST from it, and registers
 * the stored login and password so the interceptor sends them as Basic credentials on the first
 * request. A 200 response body is parsed by the action, while any other status or any exception
 * becomes a FAIL result. onPostExecute passes the result through dispatchResult, which first
 * closes the optional progress dialog.
 */
package unique.packagename.http;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.util.GlobalDialog;
import unique.packagename.util.StringUtils;

/**
 * Executes actions regarding sending http/get/post requests, and their
 * processing
 */
public abstract class HttpActionTask extends AsyncTask<Void, Void, HttpResult> {

    /**
     * Both the dialog launch in onPreExecute and its dismissal in dispatchResult require this
     * flag, and it starts out false.
     */
    private boolean showProgress = false;
    /**
     * Set once per task; a second onPreExecute call (for example runNow followed by execute) sees
     * it non-null and does not launch another dialog.
     */
    private ProgressDialogHandler progressDialog = null;

    /**
     * Receives whatever runRequest produced, including FAIL results built from exceptions and a
     * null if the action's parseResponse returns null.
     */
    public abstract void deliverResult(HttpResult result);

    /**
     * Called once at the start of each runRequest, on the worker thread when the task runs through
     * execute; the action supplies method, URL, body and the response parser.
     */
    public abstract IHttpAction createAction();

    @Override
    protected void onPreExecute() {
        if (showProgress && progressDialog == null) {
            progressDialog = new ProgressDialogHandler();
            GlobalDialog.launch(progressDialog);
        }
    }

    /**
     * GlobalDialog may call createDialog more than once; the dialog is created on the first call
     * and cached, so dismissDialog closes the same instance that was shown.
     */
    private class ProgressDialogHandler implements GlobalDialog.DialogCreator {

        private ProgressDialog dialog;

        @Override
        public Dialog createDialog(Context context) {
            if (dialog == null) {
                dialog = new ProgressDialog(context);
                dialog.setMessage(context.getString(R.string.callback_status_connecting));
                // Not cancelable by the user, so the only way it closes is dismissDialog, reached
                // from dispatchResult.
                dialog.setCancelable(false);
            }
            return dialog;
        }

        @Override
        public DialogInterface.OnDismissListener getDismissListener() {
            return null;
        }

        public void dismissDialog() {
            if (dialog != null) {
                // A failing dismiss is logged and swallowed, so dispatchResult still goes on to
                // deliverResult.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogFacade.error("Dismissing log progress dialog failed");
                }

            }
        }
    }

    /**
     * Reads login and password from settings on every call, so a changed password takes effect on
     * the next request.
     */
    protected UsernamePasswordCredentials getCredentials() {
        String username = VippieApplication.getSettings().getLogin();
        String password = VippieApplication.getSettings().getPassword();
        Credentials defaultcreds = new UsernamePasswordCredentials(username, password);

        return (UsernamePasswordCredentials) defaultcreds;
    }

    /**
     * Creates connection, downloads result, parse and sends back
     */
    protected HttpResult runRequest(Void... args) {
        // A fresh client per request; its connection manager is shut down in the finally block on
        // every path.
        DefaultHttpClient client = FastPostHttp.createHttpClient();
        try {
            IHttpAction action = createAction();

            // buildRequest turns any failure, such as a bad URL, into IllegalStateException, which
            // the first catch below maps to a FAIL result.
            HttpRequestBase request = buildRequest(action);
            // Scoped to the request's own host and port, so the interceptor's lookup by
            // concrete host and port finds these credentials only for that target.
            client.getCredentialsProvider().setCredentials(
                    new AuthScope(request.getURI().getHost(), request.getURI().getPort()), getCredentials());
            // Index 0 places the interceptor ahead of the client's own request interceptors, so
            // the auth state is filled in before the one that writes the Authorization header from
            // it runs.
            client.addRequestInterceptor(new CredentialsInterceptor(), 0);
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status is checked, so it is logged for every status
            // code.
            String resultText = readBody(response);
            LogFacade.verbose(String.format("HttpAction Url:%s|Status:%s|Response:%s",
                    action.getUrl(), status, resultText));
            HttpResult ret = null;
            // Only exactly 200 is parsed; any other code, including 201 or 204, yields FAIL with
            // the connection-failed string.
            switch (status) {
                case HttpStatus.SC_OK:
                    ret = action.parseResponse(resultText);
                    break;
                default:
                    ret = new HttpResult(HttpResult.ResultCode.FAIL, R.string.http_connection_failed, null);
            }
            return ret;
        } catch (IllegalStateException e) {
            LogFacade.warning("Http: Problem with Http connection", e);
            return new HttpResult(HttpResult.ResultCode.FAIL, "Problems with connection to server", e);
        } catch (ClientProtocolException e) {
            LogFacade.warning("Http: Problem with Http connection", e);
            return new HttpResult(HttpResult.ResultCode.FAIL, "Problems with connection to server", e);
        } catch (IOException e) {
            LogFacade.warning("Http: Problem with parsing IOStreams", e);
            return new HttpResult(HttpResult.ResultCode.FAIL, "Problems with connection to server", e);
        } catch (Exception e) {
            LogFacade.error("Http: Unknow error", e);
            return new HttpResult(HttpResult.ResultCode.FAIL, "Unknown error", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Synchronous variant that runs on the caller's thread and returns the result directly; it
     * does not call dispatchResult, so deliverResult is not invoked and a dialog launched by
     * onPreExecute is not dismissed here.
     */
    public HttpResult runNow(Void... args) {
        onPreExecute();
        return runRequest(args);
    }

    /** Creates request from {@link IHttpAction} */
    public HttpRequestBase buildRequest(IHttpAction action) {
        HttpRequestBase ret = null;
        try {
            // Both RequestMethod values are handled, so ret is non-null whenever the switch completes. A
            // null method throws here and surfaces as IllegalStateException.
            switch (action.getMethod()) {
                case POST:
                    // The URL goes through StringUtils.encodeUrl before the request is built; an
                    // exception from it is wrapped below.
                    HttpPost post = new HttpPost(StringUtils.encodeUrl(action.getUrl()));
                    // A POST with a null body is sent without an entity.
                    if (action.getBody() != null) post.setEntity(action.getBody());
                    ret = post;
                    break;
                case GET:
                    HttpGet get = new HttpGet(StringUtils.encodeUrl(action.getUrl()));
                    ret = get;
                    break;
            }
        } catch (Exception e) {
            LogFacade.warning("HttpRequestAsyncTask Cannot parse url", e);
            throw new IllegalStateException(e);
        }
        return ret;
    }

    /** Dispatch result to real listener, hiding dialog if necessary */
    protected void dispatchResult(HttpResult result) {
        if (showProgress && progressDialog != null) progressDialog.dismissDialog();
        deliverResult(result);
    }

    /** Prepares body for processing */
    private String readBody(HttpResponse response) throws IOException {
        HttpEntity body = response.getEntity();
        InputStream is = body.getContent();
        StringBuffer ret = new StringBuffer();
        String line = null;
        BufferedReader buf = new BufferedReader(new InputStreamReader(is));
        while ((line = buf.readLine()) != null) {
            ret.append(line);
        }
        return ret.toString();
    }

    @Override
    protected void onPostExecute(HttpResult result) {
        // Runs on the UI thread after doInBackground returns.
        dispatchResult(result);
    };

    @Override
    protected HttpResult doInBackground(Void... args) {
        return runRequest(args);
    }

    /** Sends basic credentials for the target host before it asks for them. */
    class CredentialsInterceptor implements HttpRequestInterceptor {
        @Override
        public void process(HttpRequest request, HttpContext context) {
            // These keys are the HttpClient context attributes for the target auth state, the
            // credentials provider and the target host.
            AuthState authState = (AuthState) context.getAttribute("http.auth.target-scope");
            CredentialsProvider credsProvider = (CredentialsProvider) context
                    .getAttribute("http.auth.credentials-provider");
            HttpHost targetHost = (HttpHost) context.getAttribute("http.target_host");
            // If not auth scheme has been initialized yet
            if (authState.getAuthScheme() == null) {
                // Obtain credentials matching the target host
                Credentials creds = credsProvider.getCredentials(new AuthScope(targetHost
                        .getHostName(), targetHost.getPort()));
                if (creds != null) {
                    authState.setAuthScheme(new BasicScheme());
                    authState.setCredentials(creds);
                }
            }
        }
    }

}
