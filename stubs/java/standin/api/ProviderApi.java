/*
 * Stand-in for the provider's web API (sign-in, number activation by SMS code, e-mail account
 * activation, balance, rates and rate check, DIDs, plans, profile, password, search, voicemail
 * settings, contacts check, push id, hello, feedback, server list, top-up page, avatars, message
 * attachments).
 * A plain in-memory HTTP server on 127.0.0.1 only; every answer comes from the request and the
 * server's state. Billing stays unpaid: only a test's own addFunds() call adds money, and only its
 * own addBonus() call adds bonus credit.
 */
package standin.api;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProviderApi {

    /** Property the native stand-in's PJSIPWrapper.a()/b() return: the base URL, e.g. http://127.0.0.1:PORT */
    public static final String ADDRESS_PROPERTY = "standin.api.address";

    private static ProviderApi shared;

    /** One request as received: method, Host header, path, decoded form/query params, headers (lower-case names), body. */
    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String host, String path, Map<String, String> params, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.params = params;
            this.headers = headers;
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        public String toString() {
            return method + " " + host + path + " " + params;
        }
    }

    public static class Did {
        public String country, number, expires, state;
    }

    public static class Account {
        public final String login;
        public String password;
        public String phone, countryCode, username, webPassword, email = "";
        public boolean activated;
        public String emailCode;
        public double balance;
        /** Bonuses balance.ashx lists under "bn": {"btp": type, "min": minimum}. */
        public final List<Object> bonuses = new ArrayList<Object>();
        public String currency = "USD";
        public String firstName = "", lastName = "", country = "", city = "", sex = "", birthday = "";
        public int timezone, sharePhone;
        public String voicemailMode = "0", voicemailEmail = "NULL";
        public String pushToken, recoType, recoValue;
        public final String created;
        public final Set<String> devices = new LinkedHashSet<String>();
        public final Set<String> idDevices = new LinkedHashSet<String>();
        public final List<Did> dids = new ArrayList<Did>();
        public final Set<Integer> plans = new TreeSet<Integer>();
        public final Map<Long, Map<String, Object>> contacts = new LinkedHashMap<Long, Map<String, Object>>();
        /** The JPEG set by avatar.ashx m=set (served as both thumbnail and full size), or null. */
        public byte[] avatar;

        Account(String login, String password) {
            this.login = login;
            this.password = password;
            this.created = day(0);
        }
    }

    /** A code sent by SMS (or read out in a call-back) to a number being activated. */
    static class Verification {
        String phone, udid, code;
        int state, attempts;
    }

    /** An answer other than a text with status 200: an HTTP status and the bytes with their type. */
    private static class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private HttpServer server;
    private HttpsServer tlsServer;
    private ExecutorService executor;
    private final Random random = new Random();
    private final List<Request> requests = new ArrayList<Request>();

    private List<Account> accounts;
    private Map<String, Verification> verifications;
    private Map<String, Integer> smsCount;
    private Set<String> blacklist;
    private Map<String, String> contactChecks;
    /** Attachments by id: {sender login, to, mime type, bytes}. */
    private Map<Long, Object[]> attachments;
    private List<String[]> rates;
    private List<Object[]> didOffers;
    private List<Object[]> areas;
    private List<Object[]> plans;
    private Map<String, String> resources;
    private List<String[]> sipServers;
    private String turnServer;
    private String[] appVersions;
    private int nextLogin, nextNumber, nextToken;
    private long nextAttachment;

    private ProviderApi() {
        reset();
    }

    /** Starts a server on a free loopback port. */
    public static ProviderApi start() throws IOException {
        return start(0);
    }

    public static ProviderApi start(int port) throws IOException {
        final ProviderApi api = new ProviderApi();
        api.executor = Executors.newCachedThreadPool();
        api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api.server.createContext("/", api.handler());
        api.server.setExecutor(api.executor);
        api.server.start();
        return api;
    }

    /**
     * One server for the whole JVM (the app computes its URLs once, in static initialisers): started
     * on first use, and ADDRESS_PROPERTY set to its base URL.
     */
    public static synchronized ProviderApi shared() throws Exception {
        if (shared == null) {
            shared = start();
            System.setProperty(ADDRESS_PROPERTY, shared.baseUrl());
            // The build makes this key store for the hosts the code names with https:// (port 443).
            String keyStore = System.getProperty("standin.tls.keystore");
            if (keyStore != null) {
                try {
                    shared.startTls(443, keyStore, "standin");
                } catch (java.net.BindException e) {
                    System.err.println("standin.api: port 443 is taken, https hosts are not served: " + e);
                }
            }
        }
        return shared;
    }

    /**
     * Also serves the same state over HTTPS on 127.0.0.1:port (for the hosts the code names with
     * https://, mapped to this machine by a hosts file), with the key in a PKCS12/JKS key store.
     */
    public void startTls(int port, String keyStorePath, String keyStorePassword) throws Exception {
        KeyStore ks = KeyStore.getInstance(keyStorePath.endsWith(".jks") ? "JKS" : "PKCS12");
        InputStream in = new FileInputStream(keyStorePath);
        try {
            ks.load(in, keyStorePassword.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keyStorePassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tlsServer.createContext("/", handler());
        tlsServer.setExecutor(executor);
        tlsServer.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        if (tlsServer != null) {
            tlsServer.stop(0);
        }
        executor.shutdownNow();
        if (this == shared) {
            shared = null;
        }
    }

    /** Forgets every account, code and request; the price lists go back to their first content. */
    public synchronized void reset() {
        accounts = new ArrayList<Account>();
        verifications = new HashMap<String, Verification>();
        smsCount = new HashMap<String, Integer>();
        blacklist = new TreeSet<String>();
        contactChecks = new HashMap<String, String>();
        attachments = new HashMap<Long, Object[]>();
        rates = new ArrayList<String[]>();
        didOffers = new ArrayList<Object[]>();
        areas = new ArrayList<Object[]>();
        plans = new ArrayList<Object[]>();
        resources = new HashMap<String, String>();
        sipServers = new ArrayList<String[]>();
        turnServer = null;
        appVersions = null;
        nextLogin = 4100001;
        nextNumber = 100001;
        nextToken = 1;
        nextAttachment = 1001;
        requests.clear();
        addRate("PL", "48", "Poland", "0.02", "0.05");
        addRate("PL", "485", "Poland Mobile", "0.04", "0.05");
        addRate("GB", "44", "United Kingdom", "0.02", "0.06");
        addRate("US", "1", "United States", "0.01", "0.03");
        addDidOffer(1, "48", "PL", 30, 1, 2.5, 1.0);
        addArea(1, "Warszawa", 22, 1, 1);
        addArea(1, "Krakow", 12, 1, 1);
        addDidOffer(2, "1", "US", 30, 1, 3.0, 2.0);
        addArea(2, "New York", 212, 1, 1);
        // These rates, DID offers, areas and the single plan are fixed sample data that reset()
        // puts back each time, not a live price list; tests add more with addRate(),
        // addDidOffer(), addArea() and addPlan().
        addPlan(1, "World 100", "100 minutes to landlines", 1, 5.0, 5.0, true, "30 days", "Poland", "United Kingdom", "United States");
    }

    // ---- test hooks ----

    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    /** Last request whose path ends with the given text (e.g. "/register.ashx"), or null. */
    public synchronized Request lastRequest(String pathEnd) {
        for (int k = requests.size() - 1; k >= 0; k--) {
            if (requests.get(k).path.endsWith(pathEnd)) return requests.get(k);
        }
        return null;
    }

    /** The account with this SIP login, phone number (country code + number) or ID, or null. */
    public synchronized Account account(String key) {
        for (Account a : accounts) {
            if (a.login.equals(key) || key.equals(a.phone) || key.equalsIgnoreCase(a.username)) return a;
        }
        return null;
    }

    /** An activated account made directly (phone and/or ID may be null); returns it with its SIP login. */
    public synchronized Account addAccount(String phone, String username, String webPassword) {
        Account a = newAccount(randomText(10));
        a.phone = phone;
        a.username = username;
        a.webPassword = webPassword;
        a.activated = true;
        return a;
    }

    public synchronized void addFunds(String login, double amount) {
        Account a = account(login);
        if (a == null) throw new IllegalArgumentException("no account " + login);
        a.balance = round(a.balance + amount);
    }

    public synchronized void addBonus(String login, String type, double minimum) {
        Account a = account(login);
        if (a == null) throw new IllegalArgumentException("no account " + login);
        a.bonuses.add(Json.obj("btp", type, "min", minimum));
    }

    /** Last code sent by SMS (or read in the call-back) to this phone number, or null. */
    public synchronized String smsCode(String phone) {
        Verification v = verifications.get(phone);
        return v == null ? null : v.code;
    }

    /** Delivery state ds.ashx reports for the phone's SMS (0 delivered, 4/6 failed, 9/11/15 wrong number, other pending). */
    public synchronized void setSmsState(String phone, int state) {
        verifications.get(phone).state = state;
    }

    /** Code of the activation link "e-mailed" to an account made by ID (for aa.ashx ac=). */
    public synchronized String emailActivationCode(String username) {
        Account a = account(username);
        return a == null ? null : a.emailCode;
    }

    /** Bytes of the attachment stored under this id by attachment.ashx m=put, or null. */
    public synchronized byte[] attachment(long id) {
        Object[] a = attachments.get(id);
        return a == null ? null : (byte[]) a[3];
    }

    public synchronized int attachmentCount() {
        return attachments.size();
    }

    public synchronized void blacklist(String phone) {
        blacklist.add(phone);
    }

    public synchronized void addRate(String iso, String prefix, String destination, String callRate, String smsRate) {
        rates.add(new String[] {iso, prefix, destination, callRate, smsRate});
    }

    public synchronized void addDidOffer(int id, String countryCode, String iso, int periodDays, int months, double monthly, double setup) {
        didOffers.add(new Object[] {id, countryCode, iso, periodDays, months, monthly, setup});
    }

    public synchronized void addArea(int offerId, String name, int areaCode, int la, int vg) {
        areas.add(new Object[] {offerId, name, areaCode, la, vg});
    }

    public synchronized void addPlan(int id, String name, String description, int periods, double periodCost, double price, boolean available, String extra, String... parts) {
        plans.add(new Object[] {id, name, description, periods, periodCost, price, available, extra, parts});
    }

    public synchronized void putResource(String key, String language, String text) {
        resources.put(key + "|" + language, text);
    }

    public synchronized void addSipServer(String prefix, String dns) {
        sipServers.add(new String[] {prefix, dns});
    }

    public synchronized void setTurnServer(String host) {
        turnServer = host;
    }

    /** Versions hello.ashx announces (a.b.c); until set it answers "200" (no update). */
    public synchronized void setAppVersions(String minimum, String current, String notes) {
        appVersions = new String[] {minimum, current, notes};
    }

    // ---- HTTP ----

    private HttpHandler handler() {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Object answer;
                try {
                    Request r = read(ex);
                    synchronized (ProviderApi.this) {
                        requests.add(r);
                        answer = answer(r);
                    }
                } catch (RuntimeException e) {
                    answer = "500";
                }
                String text = answer instanceof String ? (String) answer : null;
                Reply reply = text == null ? (Reply) answer : new Reply(200, text.getBytes("UTF-8"),
                        (text.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8");
                ex.getResponseHeaders().set("Content-Type", reply.type);
                ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                OutputStream out = ex.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        };
    }

    private static Request read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        Map<String, String> params = new LinkedHashMap<String, String>();
        decode(ex.getRequestURI().getRawQuery(), params);
        String path = ex.getRequestURI().getPath();
        if (!path.toLowerCase(Locale.US).endsWith("/attachment.ashx")) {
            decode(buf.toString("UTF-8"), params); // an attachment's body is the file itself
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        Headers h = ex.getRequestHeaders();
        for (String name : h.keySet()) {
            headers.put(name.toLowerCase(Locale.US), h.getFirst(name));
        }
        String host = headers.containsKey("host") ? headers.get("host") : "";
        return new Request(ex.getRequestMethod(), host, path, params, headers, buf.toByteArray());
    }

    private static void decode(String form, Map<String, String> into) throws IOException {
        if (form == null || form.length() == 0) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A String (text answer, status 200) or a Reply. */
    private Object answer(Request r) throws IOException {
        String path = r.path.toLowerCase(Locale.US);
        String name = path.substring(path.lastIndexOf('/') + 1);
        if ("register.ashx".equals(name)) {
            return r.param("un") != null ? registerId(r) : number(r, null);
        }
        if ("spn.ashx".equals(name)) {
            Account me = basic(r);
            return me == null ? "406" : number(r, me);
        }
        if ("ds.ashx".equals(name)) return smsState(r);
        if ("nc.ashx".equals(name)) return empty(r, "pn") ? "400" : "200";
        if ("authorize.ashx".equals(name)) return authorize(r);
        if ("aa.ashx".equals(name)) return activateLink(r);
        if ("hello.ashx".equals(name)) {
            return appVersions == null ? "200" : Json.write(Json.obj("mv", appVersions[0], "cv", appVersions[1], "rn", appVersions[2]));
        }
        if ("balancing.ashx".equals(name)) return servers();
        if ("rates.ashx".equals(name)) return r.param("n") != null ? checkRate(r.param("n")) : rates(p(r, "cc"));
        if ("search.ashx".equals(name)) return search(r);
        if ("res.ashx".equals(name)) return resource(r);
        if ("topup".equals(name)) return topUp(r);
        if ("avatar.ashx".equals(name)) return avatar(r, basic(r));
        if ("attachment.ashx".equals(name)) return attachment(r, basic(r));
        Account me = "did.ashx".equals(name) || "pl.ashx".equals(name) || "scp.ashx".equals(name)
                || "reco.ashx".equals(name) ? basic(r) : auth(r);
        if (me == null) return "406";
        if ("balance.ashx".equals(name)) {
            return Json.write(Json.obj("bt", String.format(Locale.US, "%.2f %s", me.balance, me.currency),
                    "bv", me.balance, "bc", me.currency, "bn", me.bonuses));
        }
        if ("did.ashx".equals(name)) return did(r, me);
        if ("pl.ashx".equals(name)) return plan(r, me);
        if ("profile.ashx".equals(name)) return URLEncoder.encode(Json.write(profile(me)), "UTF-8");
        if ("pd.ashx".equals(name)) return personalData(r, me);
        if ("un.ashx".equals(name)) return username(r, me);
        if ("scp.ashx".equals(name)) return webPassword(r, me);
        if ("reco.ashx".equals(name)) return recommendation(r, me);
        if ("vm.ashx".equals(name)) {
            if (r.param("vm") == null) return Json.write(Json.obj("em", me.voicemailEmail, "vm", me.voicemailMode));
            me.voicemailMode = r.param("vm");
            me.voicemailEmail = empty(r, "em") ? "NULL" : r.param("em");
            return "200";
        }
        if ("contacts.ashx".equals(name)) return contacts(r, me);
        if ("pn.ashx".equals(name)) {
            me.pushToken = p(r, "dt");
            return "200";
        }
        // A non-empty message is answered with "200" and then dropped; it is neither stored nor
        // forwarded anywhere.
        if ("feedback.ashx".equals(name)) return empty(r, "msg") ? "400" : "200";
        if ("remove.ashx".equals(name)) {
            accounts.remove(me);
            return "200";
        }
        return "404";
    }

    // ---- sign-in and activation ----

    /** register.ashx / spn.ashx by phone number: step 1 (code -1 SMS, -2 call-back, 0 login) or step 2 (code = PIN). */
    private String number(Request r, Account me) {
        String pn = p(r, "pn");
        String code = p(r, "code");
        String udid = p(r, "udid");
        if (!pn.matches("\\d{8,15}") || !pn.startsWith(p(r, "cc"))) return "421";
        Account owner = account(pn);
        if (me != null && owner != null) return owner == me ? "441" : "436";
        if ("-1".equals(code) || "-2".equals(code) || "0".equals(code)) {
            if (blacklist.contains(pn)) return "422";
            if (owner != null && owner.devices.contains(udid)) {
                return Json.write(Json.obj("l", owner.login, "p", owner.password));
            }
            if ("0".equals(code) && owner != null && owner.webPassword != null) return "427";
            boolean call = "-2".equals(code);
            int sent = smsCount.containsKey(pn) ? smsCount.get(pn) : 0;
            if (!call && sent >= 5) return "403";
            if (!call) smsCount.put(pn, sent + 1);
            // A new code keeps the default state 0, so ds.ashx reports it as "delivered" at once;
            // only a test's setSmsState() call moves it to failed, wrong number or pending.
            Verification v = new Verification();
            v.phone = pn;
            v.udid = udid;
            // The PIN is only kept in memory and is never sent by SMS or read out in a call, for
            // "-1" and "-2" alike; a test gets it through smsCode().
            v.code = String.valueOf(1000 + random.nextInt(9000)); // the app takes PINs 1000-9999
            verifications.put(pn, v);
            return call ? "202" : "201";
        }
        Verification v = verifications.get(pn);
        if (v == null) return "405";
        if (v.attempts >= 3) return "412";
        if (!v.code.equals(code)) {
            v.attempts++;
            return v.attempts >= 3 ? "412" : "405";
        }
        verifications.remove(pn);
        if (me != null) {
            me.phone = pn;
            me.countryCode = p(r, "cc");
            return "200";
        }
        Account a = owner != null ? owner : newAccount(p(r, "p"));
        a.password = p(r, "p");
        a.phone = pn;
        a.countryCode = p(r, "cc");
        a.activated = true;
        a.devices.add(udid);
        return a.login;
    }

    private String smsState(Request r) {
        Verification last = null;
        for (Verification v : verifications.values()) {
            if (v.udid.equals(p(r, "udid"))) last = v;
        }
        if (last == null) return "404";
        String text = last.state == 0 ? "delivered" : last.state == 4 || last.state == 6 ? "failed"
                : last.state == 9 || last.state == 11 || last.state == 15 ? "wrong number" : "pending";
        return Json.write(Json.obj("s", text, "c", String.valueOf(last.state)));
    }

    /** register.ashx by ID: un, up, em, code=-3; the account waits for its e-mailed link. */
    private String registerId(Request r) {
        String un = p(r, "un");
        String em = p(r, "em");
        if (!em.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "410";
        if (un.length() == 0 || account(un) != null) return "408";
        for (Account a : accounts) {
            if (em.equalsIgnoreCase(a.email)) return "409";
        }
        if (empty(r, "up")) return "400";
        Account a = newAccount(randomText(10));
        a.username = un;
        a.webPassword = p(r, "up");
        a.email = em;
        // No e-mail is sent; the activation code can only be read through emailActivationCode()
        // and then passed to aa.ashx as ac=.
        a.emailCode = randomText(16);
        return "201";
    }

    private String activateLink(Request r) {
        for (Account a : accounts) {
            if (a.emailCode != null && a.emailCode.equals(r.param("ac"))) {
                a.activated = true;
                a.emailCode = null;
                return "200";
            }
        }
        return "405";
    }

    /** authorize.ashx: un (ID or phone number), up (web password). */
    private String authorize(Request r) {
        if (empty(r, "un") || empty(r, "up")) return "400";
        Account a = account(p(r, "un"));
        if (a == null || a.webPassword == null || !a.webPassword.equals(p(r, "up"))) return "406";
        if (!a.activated) return "445";
        String device = String.valueOf(r.header("X-VIPPIE-DEVICE-ID"));
        if (!a.idDevices.contains(device) && a.idDevices.size() >= 5) return "451";
        a.idDevices.add(device);
        return Json.write(Json.obj("l", a.login, "p", a.password));
    }

    /** Form params l (SIP login) and p (SIP password). */
    private Account auth(Request r) {
        return check(r.param("l"), r.param("p"));
    }

    /** Authorization: Basic base64(login:password). */
    private Account basic(Request r) {
        String h = r.header("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        String lp;
        try {
            lp = new String(Base64.getMimeDecoder().decode(h.substring(6).trim()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        int colon = lp.indexOf(':');
        return colon < 0 ? null : check(lp.substring(0, colon), lp.substring(colon + 1));
    }

    private Account check(String login, String password) {
        for (Account a : accounts) {
            if (a.activated && a.login.equals(login) && a.password.equals(password)) return a;
        }
        return null;
    }

    private Account newAccount(String password) {
        Account a = new Account(String.valueOf(nextLogin++), password);
        accounts.add(a);
        return a;
    }

    // ---- profile ----

    private Map<String, Object> profile(Account a) {
        return Json.obj("fn", a.firstName, "ln", a.lastName, "em", a.email, "co", a.country, "ci", a.city, "sx", a.sex,
                "tz", a.timezone, "bd", a.birthday, "sp", a.sharePhone, "pn", a.phone == null ? "" : a.phone,
                "un", a.username == null ? "" : a.username);
    }

    private String personalData(Request r, Account me) {
        String em = value(r, "em");
        if (em != null && em.length() > 0) {
            if (!em.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "410";
            for (Account a : accounts) {
                if (a != me && em.equalsIgnoreCase(a.email)) return "409";
            }
        }
        if (em != null) me.email = em;
        if (value(r, "fn") != null) me.firstName = value(r, "fn");
        if (value(r, "ln") != null) me.lastName = value(r, "ln");
        if (value(r, "co") != null) me.country = value(r, "co");
        if (value(r, "ci") != null) me.city = value(r, "ci");
        if (value(r, "sx") != null) me.sex = value(r, "sx");
        if (value(r, "bd") != null) me.birthday = value(r, "bd");
        if (value(r, "tz") != null) me.timezone = value(r, "tz").matches("-?\\d+") ? Integer.parseInt(value(r, "tz")) : 0;
        if (value(r, "sp") != null) me.sharePhone = "1".equals(value(r, "sp")) ? 1 : 0;
        return "200";
    }

    private String username(Request r, Account me) {
        String un = p(r, "un");
        if (un.length() == 0) return "405";
        Account other = account(un);
        if (other != null && other != me) return "408";
        me.username = un;
        return "200";
    }

    private String webPassword(Request r, Account me) {
        if (r.param("np") == null) return me.webPassword == null ? "438" : "437";
        String np = p(r, "np");
        if (r.param("op") != null) {
            if (me.webPassword == null || !me.webPassword.equals(p(r, "op"))) return "439";
        } else if (me.webPassword != null) {
            return "439";
        }
        if (np.length() < 4) return "440";
        me.webPassword = np;
        return "200";
    }

    private String recommendation(Request r, Account me) {
        if (r.param("t") == null) {
            return me.recoType == null ? "404" : Json.write(Json.obj("t", me.recoType, "v", me.recoValue));
        }
        String t = p(r, "t");
        String v = p(r, "v");
        Account other = "pn".equals(t) ? account(v.replaceAll("\\D", "")) : "un".equals(t) ? account(v) : null;
        if (other == null || other == me || !other.activated) return "426";
        me.recoType = t;
        me.recoValue = v;
        return Json.write(Json.obj("t", t, "v", v));
    }

    private String search(Request r) {
        List<Object> found = new ArrayList<Object>();
        for (Account a : accounts) {
            if (!a.activated) continue;
            boolean byPhone = r.param("pn") != null && p(r, "pn").replaceAll("\\D", "").equals(a.phone);
            boolean hit = byPhone
                    || r.param("em") != null && p(r, "em").equalsIgnoreCase(a.email)
                    || r.param("un") != null && p(r, "un").equalsIgnoreCase(a.username)
                    || r.param("q") != null && p(r, "q").length() > 0 && matches(a, p(r, "q").toLowerCase(Locale.US));
            if (hit) {
                // Each hit carries the same fixed "os" and "fe" values whatever device the account
                // uses, and "ts" is the day the account was made in this server.
                found.add(Json.obj("l", Long.parseLong(a.login), "fn", a.firstName, "ln", a.lastName, "em", a.email,
                        "un", a.username == null ? "" : a.username, "os", "and",
                        "pn", byPhone || a.sharePhone == 1 ? a.phone : "", "co", a.country, "ci", a.city,
                        "ts", a.created, "fe", "0"));
            }
        }
        return Json.write(found);
    }

    private static boolean matches(Account a, String q) {
        return (a.firstName + " " + a.lastName).toLowerCase(Locale.US).contains(q)
                || a.username != null && a.username.toLowerCase(Locale.US).contains(q)
                || q.equals(a.phone);
    }

    private String resource(Request r) {
        String lang = r.header("Accept-Language");
        lang = lang == null ? "" : lang.trim();
        lang = lang.length() > 2 ? lang.substring(0, 2) : lang;
        String text = resources.get(p(r, "k") + "|" + lang);
        if (text == null) text = resources.get(p(r, "k") + "|");
        return text == null ? "404" : Json.write(Json.obj("t", text));
    }

    private String servers() {
        List<Object> list = new ArrayList<Object>();
        for (String[] s : sipServers) {
            list.add(Json.obj("prefix", s[0], "dns", s[1]));
        }
        Map<String, Object> m = Json.obj("servers", list);
        if (turnServer != null) m.put("turn", turnServer);
        return Json.write(m);
    }

    // ---- avatars and attachments (Basic auth; a failed get answers its code as the HTTP status) ----

    /** m=get, s=t|f, u=login (absent: own): the JPEG; m=set, d=Base64 JPEG: stores it, answers a new key. */
    private Object avatar(Request r, Account me) {
        if ("set".equals(p(r, "m"))) {
            if (me == null) return "406";
            byte[] jpeg;
            try {
                jpeg = Base64.getDecoder().decode(p(r, "d"));
            } catch (IllegalArgumentException e) {
                return "400";
            }
            if (jpeg.length == 0) return "400";
            me.avatar = jpeg;
            return "av" + (nextToken++) + randomText(6);
        }
        if (!"get".equals(p(r, "m")) || !p(r, "s").matches("[tf]")) return status(400);
        if (me == null) return status(406);
        Account owner = r.param("u") == null ? me : account(p(r, "u"));
        if (owner == null || !owner.activated || owner.avatar == null) return status(404);
        return new Reply(200, owner.avatar, "image/jpeg");
    }

    /** m=put&to=login, body the file: answers its new id; m=get&id=N&l=own login: the file, to its sender or addressee. */
    private Object attachment(Request r, Account me) {
        if ("put".equals(p(r, "m"))) {
            if (me == null) return "406";
            if (empty(r, "to")) return "400";
            String type = r.header("Content-Type");
            long id = nextAttachment++;
            // Uploaded files are kept only in this map, so reset() drops them, and downloading one
            // does not remove it.
            attachments.put(id, new Object[] {me.login, p(r, "to"), type == null ? "application/octet-stream" : type, r.body});
            return String.valueOf(id);
        }
        if (!"get".equals(p(r, "m"))) return status(400);
        if (me == null) return status(406);
        Object[] a = attachments.get(longOf(r.param("id")));
        if (a == null || !me.login.equals(p(r, "l")) || !me.login.equals(a[0]) && me != account((String) a[1])) return status(404);
        return new Reply(200, (byte[]) a[3], (String) a[2]);
    }

    private static Reply status(int code) {
        return new Reply(code, new byte[0], "text/plain");
    }

    // ---- rates ----

    private String rates(String cc) {
        if ("getList".equals(cc)) {
            Set<String> isos = new TreeSet<String>();
            for (String[] rate : rates) isos.add(rate[0]);
            return Json.write(new ArrayList<Object>(isos));
        }
        List<Object> call = new ArrayList<Object>();
        List<Object> sms = new ArrayList<Object>();
        for (String[] rate : rates) {
            if (rate[0].equalsIgnoreCase(cc)) {
                call.add(Json.obj("d", rate[2], "r", rate[3]));
                sms.add(Json.obj("d", rate[2], "r", rate[4]));
            }
        }
        return Json.write(Json.obj("cr", call, "sr", sms));
    }

    /** Rate check (reseller rates.ashx, n=number such as "int48221234567"): longest prefix wins. */
    private String checkRate(String number) {
        String digits = number.replaceAll("\\D", "").replaceFirst("^00", "");
        String[] best = null;
        for (String[] rate : rates) {
            if (digits.startsWith(rate[1]) && (best == null || rate[1].length() > best[1].length())) best = rate;
        }
        if (best == null) return "{}";
        return Json.write(Json.obj("cr", Json.obj("r", best[3], "d", best[2]), "sr", Json.obj("r", best[4])));
    }

    // ---- billing: DIDs, plans, top-up ----

    @SuppressWarnings("unchecked")
    private String did(Request r, Account me) {
        String dm = p(r, "dm");
        Object pmValue = Json.parse(r.param("pm"));
        Map<String, Object> pm = pmValue instanceof Map ? (Map<String, Object>) pmValue : new HashMap<String, Object>();
        List<Object> out = new ArrayList<Object>();
        if ("getDids".equals(dm)) {
            for (Did d : me.dids) out.add(didJson(d));
            return Json.write(out);
        }
        if ("getCountries".equals(dm)) {
            for (Object[] o : didOffers) {
                out.add(Json.obj("id", o[0], "cc", o[1], "co", o[2], "pd", o[3], "pn", o[4], "pc", o[5], "sc", o[6]));
            }
            return Json.write(out);
        }
        if ("getAreas".equals(dm)) {
            for (Object[] a : areas) {
                if (a[0].equals(intOf(pm.get("id")))) out.add(Json.obj("an", a[1], "ac", a[2], "la", a[3], "vg", a[4]));
            }
            return Json.write(out);
        }
        if ("buyDid".equals(dm)) {
            Object[] offer = null;
            for (Object[] o : didOffers) {
                if (o[0].equals(intOf(pm.get("id")))) offer = o;
            }
            Object[] area = null;
            for (Object[] a : areas) {
                if (offer != null && a[0].equals(offer[0]) && a[2].equals(intOf(pm.get("ac")))) area = a;
            }
            if (area == null) return "500";
            double cost = round((Double) offer[6] + (Double) offer[5] * Math.max(1, (Integer) offer[4]));
            if (me.balance < cost) return "442";
            me.balance = round(me.balance - cost);
            Did d = new Did();
            d.country = (String) offer[2];
            // The number is made up from the offer's country code, the area code and a six-digit
            // counter, e.g. "48" + "22" + "100001" gives 4822100001; no real number is reserved.
            d.number = offer[1] + String.valueOf(area[2]) + String.format("%06d", nextNumber++);
            d.expires = day((Integer) offer[4] * 30);
            d.state = "a";
            me.dids.add(d);
            return Json.write(didJson(d));
        }
        if ("cancelDid".equals(dm)) {
            for (Did d : new ArrayList<Did>(me.dids)) {
                if (d.number.equals(String.valueOf(pm.get("pn")))) {
                    if (Boolean.TRUE.equals(pm.get("cn"))) {
                        me.dids.remove(d);
                    } else {
                        d.state = "c";
                    }
                    return "200";
                }
            }
            return "404";
        }
        return "400";
    }

    private static Map<String, Object> didJson(Did d) {
        return Json.obj("co", d.country, "pn", d.number, "ts", d.expires, "ds", d.state);
    }

    private String plan(Request r, Account me) {
        String m = p(r, "m");
        if ("getPlans".equals(m)) {
            List<Object> out = new ArrayList<Object>();
            for (Object[] o : plans) {
                out.add(Json.obj("n", o[1], "ds", o[2], "id", o[0], "pn", o[3], "pc", o[4], "sc", o[5],
                        "a", me.plans.contains(o[0]), "av", o[6], "ex", o[7]));
            }
            return Json.write(out);
        }
        Object pm = Json.parse(r.param("pm"));
        Integer id = pm instanceof Map ? intOf(((Map<?, ?>) pm).get("id")) : null;
        Object[] plan = null;
        for (Object[] o : plans) {
            if (o[0].equals(id)) plan = o;
        }
        if (plan == null) return "404";
        if ("getPlan".equals(m)) {
            List<Object> parts = new ArrayList<Object>();
            for (String part : (String[]) plan[8]) parts.add(Json.obj("n", part));
            return Json.write(Json.obj("tp", parts));
        }
        if (!"buyPlan".equals(m) || !Boolean.TRUE.equals(plan[6])) return "400";
        if (!me.plans.contains(id)) {
            if (me.balance < (Double) plan[5]) return "442";
            me.balance = round(me.balance - (Double) plan[5]);
            me.plans.add(id);
        }
        return Json.write(Json.obj("id", id));
    }

    /** The top-up web page (POST l=login): no payment is taken here, so nothing is added. */
    private String topUp(Request r) {
        Account a = r.param("l") == null ? null : account(r.param("l"));
        String balance = a == null ? "unknown account" : String.format(Locale.US, "%.2f %s", a.balance, a.currency);
        return "<html><body><p>Top-up unavailable: no payment made. Balance: " + balance
                + "</p><a href=\"#exit\">Close</a></body></html>";
    }

    // ---- contacts check ----

    @SuppressWarnings("unchecked")
    private String contacts(Request r, Account me) {
        String sm = p(r, "sm");
        Object cl = Json.parse(r.param("cl"));
        if ("check".equals(sm)) {
            String login = contactChecks.get(p(r, "cl"));
            return login == null || !login.equals(me.login) ? "453" : contactMatches(me);
        }
        if (!(cl instanceof List)) return "400";
        if ("remove".equals(sm)) {
            for (Object id : (List<Object>) cl) {
                me.contacts.remove(longOf(id));
            }
            return "200";
        }
        if (!"full".equals(sm) && !"update".equals(sm)) return "400";
        if ("full".equals(sm)) me.contacts.clear();
        for (Object o : (List<Object>) cl) {
            if (o instanceof Map) me.contacts.put(longOf(((Map<String, Object>) o).get("id")), (Map<String, Object>) o);
        }
        String token = "chk" + (nextToken++) + randomText(6);
        contactChecks.put(token, me.login);
        return token;
    }

    private String contactMatches(Account me) {
        List<Object> phones = new ArrayList<Object>();
        List<Object> users = new ArrayList<Object>();
        for (Map.Entry<Long, Map<String, Object>> c : me.contacts.entrySet()) {
            for (Object n : list(c.getValue().get("numbers"))) {
                Object number = ((Map<?, ?>) n).get("number");
                Account a = number == null ? null : account(String.valueOf(number));
                if (a != null && a != me && a.activated && String.valueOf(number).equals(a.phone)) {
                    // As in search.ashx, "os" is the fixed "and" for every match.
                    phones.add(Json.obj("id", c.getKey(), "n", longOf(number), "l", Long.parseLong(a.login), "os", "and"));
                }
            }
            for (Object u : list(c.getValue().get("users"))) {
                Object name = ((Map<?, ?>) u).get("name");
                Account a = name == null ? null : account(String.valueOf(name));
                if (a != null && a != me && a.activated && String.valueOf(name).equalsIgnoreCase(a.username)) {
                    users.add(Json.obj("id", c.getKey(), "u", name, "l", Long.parseLong(a.login), "os", "and"));
                }
            }
        }
        if (phones.isEmpty() && users.isEmpty()) return "{}";
        return Json.write(Json.obj("add", Json.obj("phones", phones, "users", users)));
    }

    // ---- helpers ----

    private static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : Collections.emptyList();
    }

    private static String p(Request r, String name) {
        String v = r.param(name);
        return v == null ? "" : v.trim();
    }

    private static boolean empty(Request r, String name) {
        return p(r, name).length() == 0;
    }

    /** A form value where the app sends "NULL" for empty; null when the param is absent. */
    private static String value(Request r, String name) {
        String v = r.param(name);
        return v == null ? null : "NULL".equals(v) ? "" : v.trim();
    }

    private static Integer intOf(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return o == null ? null : Integer.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long longOf(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return o == null ? null : Long.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String day(int daysFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromNow);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private String randomText(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < length; k++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    /** Start command: runs until killed and prints the value ADDRESS_PROPERTY must hold. Optional arg: port. */
    public static void main(String[] args) throws Exception {
        ProviderApi api = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(ADDRESS_PROPERTY + "=" + api.baseUrl());
        Thread.currentThread().join();
    }
}
