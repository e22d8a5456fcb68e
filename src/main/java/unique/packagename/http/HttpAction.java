/*
 * Describes each backend call as one enum constant: where it goes (getUrl), GET or POST
 * (getMethod), what body it sends (getBody), and how the raw reply text becomes an HttpResult
 * (parseResponse). setHeaders and setParams take string inputs, and several constants keep them in
 * fields so a later getUrl or getBody can use them; an enum constant is a single instance, so
 * those fields are shared by every use of it. JSON parse failures go through jsonError, and
 * replies with a status field through buildStatusResult.
 */
package unique.packagename.http;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsContract;

public enum HttpAction implements IHttpAction {

    GooglePaymentId() {
        // Set by setHeaders and returned by getBody; null until setHeaders has run.
        private StringEntity entity;

        @Override
        public void setHeaders(String... params) {
            try {
                // An empty body; the arguments are ignored.
                entity = new StringEntity("");
            } catch (UnsupportedEncodingException e) {
                LogFacade.error(e);
            }
        }

        @Override
        public void setParams(String... params) {
        }

        @Override
        public StringEntity getBody() {
            return entity;
        }

        @Override
        public RequestMethod getMethod() {
            return RequestMethod.GET;
        }

        @Override
        public String getUrl() {
            return String.format("%s%s", "https://payments.example/osand/", "StartAndroidTransaction.ashx");
        }

        @Override
        public HttpResult parseResponse(String rawResponseBody) {
            try {
                final JSONObject object = new JSONObject(rawResponseBody);
                // Any status other than "0" returns FAIL with the billing string id right away;
                // only status "0" goes on to the nonce check.
                final HttpResult statusResult = buildStatusResult(name(), object, R.string.billing_missing_transaction_id);
                final HttpResult.ResultCode code = statusResult.getCode();
                if (HttpResult.ResultCode.OK.equals(code)) {
                    // optString yields "" for a missing key, so {"status":"0"} without a nonce
                    // gives FAIL with the same string id, while {"status":"0","nonce":"abc"} gives
                    // OK with data ["abc"].
                    final String token = object.optString("nonce");
                    return null != token & !"".equals(token) ?
                            new HttpResult(HttpResult.ResultCode.OK, new String[]{token}) :
                            new HttpResult(HttpResult.ResultCode.FAIL, R.string.billing_missing_transaction_id, null);
                } else {
                    return statusResult;
                }
            } catch (JSONException e) {
                return jsonError(e);
            }
        }
    },
    GooglePaymentFinalize() {
        private StringEntity entity;

        @Override
        public void setHeaders(String... params) {
            // Despite its name this builds the request body: it needs at least two arguments,
            // plainData then encryptedData, sent as one JSON object. If building fails, entity
            // keeps the value it held before.
            String plainData = params[0];
            String encryptedData = params[1];
            JSONObject json = new JSONObject();
            try {
                json.put("plainData", plainData);
                json.put("encryptedData", encryptedData);

                entity = new StringEntity(json.toString());
            } catch (JSONException e) {
                LogFacade.warning("HttpAction.FinalizeTranaction: Problems with creating JSON object", e);
            } catch (UnsupportedEncodingException e) {
                LogFacade.error(e);
            }
        }

        @Override
        public void setParams(String... params) {
        }

        @Override
        public StringEntity getBody() {
            return entity;
        }

        @Override
        public RequestMethod getMethod() {
            return RequestMethod.POST;
        }

        @Override
        public String getUrl() {
            return String.format("%s%s", "https://payments.example/osand/", "FinalizeAndroidTransaction.ashx");
        }

        @Override
        public HttpResult parseResponse(String rawResponseBody) {
            try {
                // The reply must be a JSON array; each element becomes one data entry in order, so
                // ["a","b"] gives ["a","b"] and [] gives an empty array. Any other reply becomes
                // FAIL via jsonError.
                final JSONArray jsonArray = new JSONArray(rawResponseBody);
                final String[] responseFromProxy = new String[jsonArray.length()];
                for (int index = 0; index < jsonArray.length(); ++index) {
                    responseFromProxy[index] = jsonArray.getString(index);
                }
                return new HttpResult(HttpResult.ResultCode.OK, responseFromProxy);
            } catch (JSONException e) {
                return jsonError(e);
            }
        }
    },
    AmazonPayment() {
        private StringEntity entity;

        @Override
        public void setHeaders(String... params) {
            // Same pattern as the Google finalize body: params[0] is sent as userId and params[1]
            // as purchaseToken.
            String userKey = params[0];
            String purchaseToken = params[1];
            JSONObject json = new JSONObject();
            try {
                json.put("purchaseToken", purchaseToken);
                json.put("userId", userKey);

                entity = new StringEntity(json.toString());
            } catch (JSONException e) {
                LogFacade.warning("HttpAction.FinalizeTranaction: Problems with creating JSON object", e);
            } catch (UnsupportedEncodingException e) {
                LogFacade.error(e);
            }
        }

        @Override
        public void setParams(String... params) {
        }

        @Override
        public StringEntity getBody() {
            return entity;
        }

        @Override
        public RequestMethod getMethod() {
            return RequestMethod.POST;
        }

        @Override
        public String getUrl() {
            return String.format("%s%s", "https://payments.example/osand/", "Amazon.finalize");
        }

        @Override
        public HttpResult parseResponse(String rawResponseBody) {
            try {
                final JSONObject json = new JSONObject(rawResponseBody);
                // Both status and message must be present, or getString throws and the result is
                // FAIL via jsonError. Status "0" returns OK with the message as the only data
                // entry; any other status returns VERIFICATION_FAIL carrying the message text.
                String statusCode = json.getString("status");
                String message = json.getString("message");
                if ("0".equals(statusCode)) {
                    return new HttpResult(HttpResult.ResultCode.OK, new String[]{message});
                } else {
                    return new HttpResult(HttpResult.ResultCode.VERIFICATION_FAIL, message, null);
                }
            } catch (JSONException e) {
                return jsonError(e);
            }
        }
    },
    Balance() {
        // Only getUrl updates useGet, so getMethod and getBody report POST with a form body until
        // getUrl has run, and afterwards follow the last template read.
        private boolean useGet = false;
        private String url;

        @Override
        public void setHeaders(String... params) {
        }

        @Override
        public void setParams(String... params) {
        }

        @Override
        public StringEntity getBody() {
            // Form body used only for POST: pin is the stored login and f names the balance
            // function.
            if (!useGet) {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
                pairs.add(new BasicNameValuePair("pin", VippieApplication.getSettings().getLogin()));
                pairs.add(new BasicNameValuePair("f", "getClientBalance"));

                try {
                    return new UrlEncodedFormEntity(pairs);
                } catch (UnsupportedEncodingException e1) {
                    LogFacade.warning("Cannot create Entity", e1);
                    return null;
                }
            }
            return null;
        }

        @Override
        public RequestMethod getMethod() {
            return useGet ? RequestMethod.GET : RequestMethod.POST;
        }

        @Override
        public String getUrl() {
            SettingsContract settings = VippieApplication.getSettings();
            String user = settings.getLogin();
            String password = settings.getPassword();

            // The template comes from settings; a '?' in it means parameters travel in the query
            // string, so the call switches to GET with no body.
            url = settings.getSettingsManager().get("settings_key_balance_url").getValue();
            useGet = url.contains("?");


            // Placeholders get URL-encoded values, so a login of "a b" turns @user@ into "a+b"; a
            // template without placeholders is left unchanged.
            url = url.replace("@user@", urlEncode(user))
                    .replace("@password@", urlEncode(password));

            return url;
        }

        // The whole body is passed through unparsed as the single data entry.
        public HttpResult parseResponse(String rawResponseBody) {
            return new HttpResult(HttpResult.ResultCode.OK, new String[]{rawResponseBody});
        }
    },
    /**
     * Fixed URL, POST with no body; the reply text is returned unparsed.
     */
    ResellerBalance() {

        @Override
        public String getUrl() {
            return "https://reseller.example/balance.ashx";
        }

        public HttpResult parseResponse(String rawResponseBody) {
            return new HttpResult(HttpResult.ResultCode.OK, new String[]{rawResponseBody});
        }

        @Override
        public void setHeaders(String... params) {
        }

        @Override
        public void setParams(String... params) {
        }

        @Override
        public StringEntity getBody() {
            return null;
        }

        @Override
        public RequestMethod getMethod() {
            return RequestMethod.POST;
        }
    },
    /**
     * Same as ResellerBalance but against the rates endpoint.
     */
    ResellerCheckRate() {

        @Override
        public String getUrl() {
            return "https://reseller.example/rates.ashx";
        }

        public HttpResult parseResponse(String rawResponseBody) {
            return new HttpResult(HttpResult.ResultCode.OK, new String[]{rawResponseBody});
        }

        @Override
        public void setHeaders(String... params) {
        }

        @Override
        public void setParams(String... params) {
        }

        @Override
        public StringEntity getBody() {
            return null;
        }

        @Override
        public RequestMethod getMethod() {
            return RequestMethod.POST;
        }
    },
    CheckRate() {

        // Starts empty, so getUrl returns "" until setParams has built the URL; each setParams
        // call overwrites it.
        private String url = "";

        // params[0] is the dialled prefix. It fills @prefix@, and stored credentials fill @user@
        // and @password@ in the rate URL template.
        public void setParams(String... params) {
            final String prefix = params[0];
            SettingsContract settings = VippieApplication.getSettings();
            String user = settings.getLogin();
            String password = settings.getPassword();

            // The server base URL is read on each call, so a changed server is used the next time
            // setParams runs.
            url = (PJSIPWrapper.getServerUrl() + "/checkrate.ashx?user=@user@&password=@password@&prefix=@prefix@")
                    .replace("@user@", urlEncode(user))
                    .replace("@password@", urlEncode(password))
                    .replace("@prefix@", urlEncode(prefix));
        }

        @Override
        public void setHeaders(String... params) {
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public RequestMethod getMethod() {
            return RequestMethod.GET;
        }

        @Override
        public StringEntity getBody() {
            return null;
        }

        public HttpResult parseResponse(String rawResponseBody) {
            // The reply is scanned as text, not parsed: "destination=4420;rate=0.05;" gives
            // ["4420", "0.05"]. A missing key or missing ';' leaves that entry null, yet the
            // result code is still OK.
            String prefix = extractBetween(rawResponseBody, "destination=", ";");
            String cost = extractBetween(rawResponseBody, "rate=", ";");

            return new HttpResult(HttpResult.ResultCode.OK, new String[]{prefix, cost});
        }
    },
    /**
     * Empty URL, GET and no body; only the XML reply handling is specific to this constant.
     */
    Login() {

        @Override
        public void setParams(String... params) {
        }

        @Override
        public void setHeaders(String... params) {
        }

        @Override
        public String getUrl() {
            return "";
        }

        @Override
        public RequestMethod getMethod() {
            return RequestMethod.GET;
        }

        @Override
        public StringEntity getBody() {
            return null;
        }

        // Returns data in the order address, port, new tunnel port, SIP new tunnel remote port;
        // the last two may be null. Each value is the text of the first element with that tag
        // anywhere in the document.
        public HttpResult parseResponse(String rawResponseBody) {
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // Keep external entities out of the parsed server response
                try {
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }
                // If the parser rejects either feature, parsing still goes ahead with its default
                // settings.
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                InputSource inputSource = new InputSource();
                inputSource.setCharacterStream(new StringReader(rawResponseBody));
                String serverAddr = null;
                String serverPort = null;
                String newTunelServerPort = null;
                String newTunnelServerTcpPort = null;
                // Parse the XML
                Document parse = documentBuilder.parse(inputSource);
                // Get all address nodes from the parsed XML
                NodeList responseAddressNodeList = parse.getElementsByTagName("address");
                // If node list have any serv address take it
                if (responseAddressNodeList.getLength() > 0) {
                    serverAddr = responseAddressNodeList.item(0).getTextContent();
                }
                // Try get port from XML
                NodeList responsePortNodeList = parse.getElementsByTagName("port");
                if (responsePortNodeList.getLength() > 0) {
                    serverPort = responsePortNodeList.item(0).getTextContent();
                }

                // Try get newTunnelPort from XML
                NodeList responseNewTunnelPortNodeList = parse.getElementsByTagName("new_tunnel_port");
                if (responseNewTunnelPortNodeList.getLength() > 0) {
                    newTunelServerPort = responseNewTunnelPortNodeList.item(0).getTextContent();
                }

                // Try get sip new tunnel remote port
                NodeList sipTCPNewTunnelPortNodeList = parse.getElementsByTagName("sip_new_tunnel_remote_port");
                if (sipTCPNewTunnelPortNodeList.getLength() > 0) {
                    newTunnelServerTcpPort = sipTCPNewTunnelPortNodeList.item(0).getTextContent();
                }

                HttpResult.ResultCode code = HttpResult.ResultCode.OK;
                // Address and port are required and the tunnel ports optional; lacking either
                // required value gives FAIL carrying an IllegalArgumentException with the same
                // message.
                if (serverAddr == null || serverPort == null) {
                    code = HttpResult.ResultCode.FAIL;
                    String message = "HttpResponseBodyFromXmlParser: Parsed Xml from server doesnt contains server address";
                    LogFacade.debug(message);
                    return new HttpResult(code, message, new IllegalArgumentException(message));
                } else {
                    LogFacade.debug(String.format("HttpResponseBodyFromXmlParser: Server address corectly parsed from http response: %s:%s", serverAddr, serverPort));
                    return new HttpResult(code, new String[]{serverAddr, serverPort, newTunelServerPort, newTunnelServerTcpPort});
                }
            } catch (Exception e) {
                // Malformed XML or a parser setup error ends here as FAIL with the original
                // exception attached.
                String message = "HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response";
                LogFacade.warning(message, e);
                return new HttpResult(HttpResult.ResultCode.FAIL, message, e);
            }
        }
    },
    /**
     * Empty URL, GET, no body; the reply text is returned unparsed.
     */
    CallThru() {

        @Override
        public void setParams(String... params) {
        }

        @Override
        public void setHeaders(String... params) {
        }

        @Override
        public String getUrl() {
            return "";
        }

        @Override
        public RequestMethod getMethod() {
            return RequestMethod.GET;
        }

        @Override
        public StringEntity getBody() {
            return null;
        }

        public HttpResult parseResponse(String rawResponseBody) {
            return new HttpResult(HttpResult.ResultCode.OK, new String[]{rawResponseBody});
        }
    },
    /**
     * Generic GET: setParams takes the complete URL as params[0], and getUrl returns null before
     * that.
     */
    COMMON_GET() {
        private String url;

        public void setParams(String... params) {
            url = params[0];
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public RequestMethod getMethod() {
            return RequestMethod.GET;
        }

        @Override
        public StringEntity getBody() {
            return null;
        }

        @Override
        public HttpResult parseResponse(String rawResponseBody) {
            return new HttpResult(HttpResult.ResultCode.OK, new String[]{rawResponseBody});
        }

        @Override
        public void setHeaders(String... params) {
        }
    },
    RegisterLoginPass() {
        // Filled by setHeaders from params[0] and params[1] and sent by getBody as the form fields
        // un and up.
        private String login;
        private String pass;

        @Override
        public void setParams(String... params) {
        }

        @Override
        public String getUrl() {
            return PJSIPWrapper.getServerUrl() + "/authorize.ashx";
        }

        @Override
        public HttpResult parseResponse(String rawResponseBody) {
            try {
                JSONObject json = new JSONObject(rawResponseBody);
                // These locals hide the fields: they hold the credentials the server returns under
                // l and p, not the ones sent. A missing key throws and becomes FAIL via jsonError;
                // an empty value gives VERIFICATION_FAIL.
                String login = json.getString("l");
                String pass = json.getString("p");
                if (login.equals("") || pass.equals("")) {
                    return new HttpResult(HttpResult.ResultCode.VERIFICATION_FAIL, "Incorrect user/pass", null);
                } else {
                    return new HttpResult(HttpResult.ResultCode.OK, new String[]{login, pass});
                }
            } catch (JSONException e) {
                return jsonError(e);
            }
        }

        @Override
        public RequestMethod getMethod() {
            return RequestMethod.POST;
        }

        @Override
        public void setHeaders(String... params) {
            login = params[0];
            pass = params[1];
        }

        @Override
        public StringEntity getBody() {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("un", login));
            pairs.add(new BasicNameValuePair("up", pass));

            try {
                return new UrlEncodedFormEntity(pairs);
            } catch (UnsupportedEncodingException e1) {
                LogFacade.warning("Cannot create Entity", e1);
                return null;
            }
        }
    };

    /**
     * Common FAIL result for unparseable JSON; it logs and attaches the exception to the result.
     */
    private static HttpResult jsonError(JSONException e) {
        String message = "HTTP: Problem with parsing json reqest";
        LogFacade.warning(message, e);
        return new HttpResult(HttpResult.ResultCode.FAIL, message, e);
    }

    /**
     * Form-style encoding, so "a b@c" becomes "a+b%40c". UTF-8 is a charset every Java platform
     * must provide, so the IllegalStateException is not expected.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the text between the first occurrence of left and the next right after it, or null.
     * Example: "rate=0.05;" with "rate=" and ";" gives begin 5 and end 9, so "0.05"; "rate=;"
     * gives ""; with no ';' after the marker endCandidate is -1 and the result is null.
     */
    private static String extractBetween(String inText, String left, String right) {
        int begin = -1;
        int end = -1;
        int beginCandidate = inText.indexOf(left);
        if (beginCandidate >= 0) {
            // The search starts at the marker itself, and the check below returns null when that
            // first right falls inside the left marker rather than searching on.
            int endCandidate = inText.indexOf(right, beginCandidate);
            int beginOffset = beginCandidate + left.length();
            if (endCandidate >= beginOffset) {
                begin = beginOffset;
                end = endCandidate;
            }
        }
        return (begin >= 0 && end >= 0) ? inText.substring(begin, end) : null;
    }

    /**
     * Status "0" gives OK with an empty data array; anything else, including a missing status that
     * optString turns into "", gives FAIL with the given string resource id. methodName only
     * labels the log line.
     */
    private static HttpResult buildStatusResult(String methodName, JSONObject json, int errorMessageId) {
        final String status = json.optString("status");
        final String message = json.optString("message");
        final HttpResult result;
        if ("0".equals(status)) {
            LogFacade.debug(String.format("HttpAction.%s Status: %s, Message: %s", methodName, status, message));
            result = new HttpResult(HttpResult.ResultCode.OK, new String[0]);
        } else {
            LogFacade.warning(String.format("HttpAction.%s Status: %s, Message: %s", methodName, status, message));
            result = new HttpResult(HttpResult.ResultCode.FAIL, errorMessageId, null);
        }
        return result;
    }
}
