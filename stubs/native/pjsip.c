/*
 * Stand-in for the native PJSIP engine (libpjsip.so): the natives of PJSIPWrapper and of the test
 * hook standin.engine.RemotePeer (what a remote peer would send). No SIP goes on the wire: accounts,
 * calls and messages are kept as state, and every outcome comes back through PJSIPWrapper's static
 * callbacks on the engine's own thread (started by main()), as pjsua reports them: registration
 * 200, pjsip invite states 0-6, audio/video media states, message send status. Media changes go to
 * the WebRTC stand-in (libstandin_webrtc.so, loaded before this library from the same folder).
 * Built as libstandin_pjsip.so, which the APK's libpjsip.so shells need (see build.sh).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define P(name) Java_com_jalvatra_pjsipwrapper_PJSIPWrapper_##name
#define PEER(name) Java_standin_engine_RemotePeer_##name
#define MAXA 8
#define MAXC 16

/* pjsip_inv_state */
enum { S_NULL, S_CALLING, S_INCOMING, S_EARLY, S_CONNECTING, S_CONFIRMED, S_DISCONNECTED };
enum { REG, STATE, INCOMING, AUDIO, VIDEO, SENT, MSG, INFO, MWI, PRES, RLMI, NOTE, NEV };
static const char *cbName[NEV] = { "regstateCallback", "callstateCallback", "callIncomingCallback",
        "audioMediaStateCallback", "videoMediaStateCallback", "messageSendStatusReceivedCallback",
        "messageReceivedCallback", "infoCallback", "mwiCallback", "presenceCallback", "rlmiNotifyCallback",
        "presenceNoteCallback" };
static const char *cbSig[NEV] = { "(IILjava/lang/String;)V", "(IIILjava/lang/String;)V", "(ILjava/lang/String;Z)V",
        "(II)V", "(II)V", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", "(Ljava/lang/String;)V",
        "(ILjava/lang/String;Ljava/lang/String;)V", "(Ljava/lang/String;ILjava/lang/String;)V",
        "(Ljava/lang/String;Ljava/lang/String;)V", "()Ljava/lang/String;" };
static const char *stateName[] = { "NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNCTD" };

typedef struct ev { struct ev *next; long long due; int type, a, b, c; char *s[4]; } ev;
static ev *queue;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv;
static JavaVM *jvm;
static jclass wrapper;
static jmethodID cb[NEV];
static int inited, running, srtp, answer = 200, seq, nextCallId;
static struct acc { int used; char *uri; } accs[MAXA];
static struct call { int used, id, acc, state, incoming, closing, hold, video, conf; char *remote; char dtmf[64]; } calls[MAXC];
static void (*mediaCall)(JNIEnv *, int, int, int, int);
static int (*mediaTick)(JNIEnv *);

static long long now(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Callbacks and the WebRTC stand-in are looked up here, on the Java thread loading the library;
 * once, as each shell loaded again runs this again. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    pthread_condattr_t attr;
    Dl_info self;
    char path[4096], *slash;
    void *media;
    int i;
    if (jvm != NULL)
        return JNI_VERSION_1_6;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return -1;
    jclass c = (*env)->FindClass(env, "com/jalvatra/pjsipwrapper/PJSIPWrapper");
    (*env)->ExceptionClear(env);
    if (c != NULL) {
        wrapper = (*env)->NewGlobalRef(env, c);
        for (i = 0; i < NEV; i++) {
            cb[i] = (*env)->GetStaticMethodID(env, c, cbName[i], cbSig[i]);
            (*env)->ExceptionClear(env);
        }
    }
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&cv, &attr);
    if (dladdr((void *) now, &self) && self.dli_fname != NULL && strlen(self.dli_fname) < sizeof path - 32) {
        strcpy(path, self.dli_fname);
        slash = strrchr(path, '/');
        strcpy(slash != NULL ? slash + 1 : path, "libstandin_webrtc.so");
        if ((media = dlopen(path, RTLD_NOW | RTLD_NOLOAD)) != NULL) {
            mediaCall = (void (*)(JNIEnv *, int, int, int, int)) dlsym(media, "standin_media_call");
            mediaTick = (int (*)(JNIEnv *)) dlsym(media, "standin_media_tick");
        }
    }
    return JNI_VERSION_1_6;
}

static char *str(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;
    if (s == NULL || (c = (*env)->GetStringUTFChars(env, s, NULL)) == NULL)
        return NULL;
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static const char *reason(int code)
{
    switch (code) {
    case 180: return "Ringing";
    case 200: return "OK";
    case 402: return "Payment Required";
    case 404: return "Not Found";
    case 408: return "Request Timeout";
    case 480: return "Temporarily Unavailable";
    case 486: return "Busy Here";
    case 487: return "Request Terminated";
    case 603: return "Decline";
    default: return "";
    }
}

/* Queues an event for the engine thread, delay ms from now; events run in due order. mu held. */
static void post(int delay, int type, int a, int b, int c, const char *s0, const char *s1, const char *s2, const char *s3)
{
    const char *s[4] = { s0, s1, s2, s3 };
    ev *e = calloc(1, sizeof *e), **p = &queue;
    int i;
    if (e == NULL)
        return;
    e->due = now() + delay;
    e->type = type;
    e->a = a;
    e->b = b;
    e->c = c;
    for (i = 0; i < 4; i++)
        e->s[i] = s[i] != NULL ? strdup(s[i]) : NULL;
    while (*p != NULL && (*p)->due <= e->due)
        p = &(*p)->next;
    e->next = *p;
    *p = e;
    pthread_cond_signal(&cv);
}

static void drop(ev *e)
{
    int i;
    for (i = 0; i < 4; i++)
        free(e->s[i]);
    free(e);
}

static struct call *find(int id)
{
    int i;
    for (i = 0; i < MAXC; i++)
        if (calls[i].used && calls[i].id == id)
            return &calls[i];
    return NULL;
}

static struct call *confirmed(int id)
{
    struct call *c = find(id);
    return c != NULL && c->state == S_CONFIRMED && !c->closing ? c : NULL;
}

static int account(int aid)
{
    return aid >= 0 && aid < MAXA && accs[aid].used;
}

static int firstAccount(void)
{
    int i;
    for (i = 0; i < MAXA; i++)
        if (accs[i].used)
            return i;
    return -1;
}

static int videoActive(void)
{
    int i;
    for (i = 0; i < MAXC; i++)
        if (calls[i].used && calls[i].video && !calls[i].hold && calls[i].state == S_CONFIRMED)
            return 1;
    return 0;
}

/* New call on account aid, remote URI taken over; returns its id or -1. mu held. */
static int newCall(int aid, char *remote, int video, int incoming)
{
    int i;
    for (i = 0; account(aid) && remote != NULL && i < MAXC; i++)
        if (!calls[i].used) {
            struct call c = { 1, nextCallId++, aid, incoming ? S_INCOMING : S_NULL, incoming, 0, 0, video, 0, remote };
            calls[i] = c;
            return c.id;
        }
    free(remote);
    return -1;
}

/* Ends call c: DISCONNECTED with the SIP status, after delay ms. mu held. */
static void end(struct call *c, int delay, int code, const char *text)
{
    c->closing = 1;
    post(delay, STATE, c->id, S_DISCONNECTED, code, text, NULL, NULL, NULL);
}

/* Engine thread, mu held: applies the event to the state; 0 when it is void by now. */
static int apply(ev *e)
{
    struct call *c = find(e->a);
    switch (e->type) {
    case REG:
        return e->b != 200 || account(e->a);
    case INCOMING:
        return c != NULL && !c->closing;
    case STATE:
        if (c == NULL || (c->closing && e->b != S_DISCONNECTED))
            return 0;
        c->state = e->b;
        if (e->b == S_CONFIRMED) {
            post(0, AUDIO, c->id, 0, 0, NULL, NULL, NULL, NULL);
            if (c->video)
                post(0, VIDEO, c->id, 0, 0, NULL, NULL, NULL, NULL);
        }
        if (e->b == S_DISCONNECTED) {
            free(c->remote);
            c->used = 0;
        }
        return 1;
    case AUDIO:
    case VIDEO:
        if (c == NULL || c->closing)
            return 0;
        e->b = c->hold ? 2 : 1;
        e->c = c->video ? e->b : 0;
        return 1;
    default:
        return 1;
    }
}

/* Engine thread, mu free: calls the PJSIPWrapper callback and tells the media engine. */
static void deliver(JNIEnv *env, ev *e)
{
    jstring s[4];
    jobject r;
    int i;
    for (i = 0; i < 4; i++)
        s[i] = e->s[i] != NULL ? (*env)->NewStringUTF(env, e->s[i]) : NULL;
    if (wrapper != NULL && cb[e->type] != NULL) {
        switch (e->type) {
        case REG: (*env)->CallStaticVoidMethod(env, wrapper, cb[REG], e->a, e->b, s[0]); break;
        case STATE: (*env)->CallStaticVoidMethod(env, wrapper, cb[STATE], e->a, e->b, e->c, s[0]); break;
        case INCOMING: (*env)->CallStaticVoidMethod(env, wrapper, cb[INCOMING], e->a, s[0], (jboolean) e->b); break;
        case AUDIO: (*env)->CallStaticVoidMethod(env, wrapper, cb[AUDIO], e->a, e->b); break;
        case VIDEO: (*env)->CallStaticVoidMethod(env, wrapper, cb[VIDEO], e->a, e->c); break;
        case SENT: (*env)->CallStaticVoidMethod(env, wrapper, cb[SENT], s[0], s[1], e->a, s[2], s[3]); break;
        case MSG: (*env)->CallStaticVoidMethod(env, wrapper, cb[MSG], s[0], s[1], s[2], s[3]); break;
        case INFO: (*env)->CallStaticVoidMethod(env, wrapper, cb[INFO], s[0]); break;
        case MWI: (*env)->CallStaticVoidMethod(env, wrapper, cb[MWI], e->a, s[0], s[1]); break;
        case PRES: (*env)->CallStaticVoidMethod(env, wrapper, cb[PRES], s[0], e->a, s[1]); break;
        case RLMI: (*env)->CallStaticVoidMethod(env, wrapper, cb[RLMI], s[0], s[1]); break;
        case NOTE:
            /* the note goes into the PIDF body pjsua would publish */
            r = (*env)->CallStaticObjectMethod(env, wrapper, cb[NOTE]);
            if (r != NULL)
                (*env)->DeleteLocalRef(env, r);
            break;
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    for (i = 0; i < 4; i++)
        if (s[i] != NULL)
            (*env)->DeleteLocalRef(env, s[i]);
    if (mediaCall != NULL && (e->type == STATE || e->type == INCOMING))
        mediaCall(env, e->a, e->type == STATE && e->b == S_DISCONNECTED ? -1 : 0, 0, srtp);
    if (mediaCall != NULL && (e->type == AUDIO || e->type == VIDEO))
        mediaCall(env, e->a, e->b, e->c != 0, srtp);
}

/* The engine's own thread: runs due events in order and, while a video call is up, the media
 * engine's frame ticks. */
static void *engine(void *arg)
{
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "pjsua", NULL };
    long long t, wake, tick = 0;
    struct timespec ts;
    ev *e;
    int ms;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, &args) != JNI_OK)
        return NULL;
    pthread_mutex_lock(&mu);
    for (;;) {
        t = now();
        if (queue != NULL && queue->due <= t) {
            e = queue;
            queue = e->next;
            if (apply(e)) {
                pthread_mutex_unlock(&mu);
                deliver(env, e);
                pthread_mutex_lock(&mu);
            }
            drop(e);
            continue;
        }
        if (videoActive() && mediaTick != NULL && t >= tick) {
            pthread_mutex_unlock(&mu);
            ms = mediaTick(env);
            pthread_mutex_lock(&mu);
            tick = t + (ms > 0 ? ms : 100);
            continue;
        }
        wake = queue != NULL ? queue->due : t + 60000;
        if (videoActive() && mediaTick != NULL && tick < wake)
            wake = tick;
        ts.tv_sec = wake / 1000;
        ts.tv_nsec = (wake % 1000) * 1000000;
        pthread_cond_timedwait(&cv, &mu, &ts);
    }
    return NULL;
}

/* ---- PJSIPWrapper: lifecycle and settings ---- */

JNIEXPORT jint JNICALL P(create)(JNIEnv *env, jclass cls) { return 0; }

JNIEXPORT jint JNICALL P(init)(JNIEnv *env, jclass cls, jobject context, jint transport, jstring srv,
        jboolean ipv6, jboolean dnd, jboolean flag)
{
    pthread_mutex_lock(&mu);
    inited = 1;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL P(main)(JNIEnv *env, jclass cls)
{
    pthread_t thread;
    int r = 0;
    pthread_mutex_lock(&mu);
    if (!inited)
        r = -1;
    else if (!running && pthread_create(&thread, NULL, engine, NULL) == 0) {
        pthread_detach(thread);
        running = 1;
    }
    pthread_mutex_unlock(&mu);
    return running ? r : -1;
}

/* Drops accounts, calls and undelivered events, as pjsua_destroy does. */
JNIEXPORT jint JNICALL P(release)(JNIEnv *env, jclass cls)
{
    int i, ended[MAXC], n = 0;
    ev *e;
    pthread_mutex_lock(&mu);
    while ((e = queue) != NULL) {
        queue = e->next;
        drop(e);
    }
    for (i = 0; i < MAXA; i++) {
        free(accs[i].uri);
        accs[i].used = 0;
        accs[i].uri = NULL;
    }
    for (i = 0; i < MAXC; i++)
        if (calls[i].used) {
            ended[n++] = calls[i].id;
            free(calls[i].remote);
            calls[i].used = 0;
        }
    inited = 0;
    pthread_mutex_unlock(&mu);
    for (i = 0; mediaCall != NULL && i < n; i++)
        mediaCall(env, ended[i], -1, 0, 0);
    return 0;
}

JNIEXPORT void JNICALL P(setTransportSecurity)(JNIEnv *env, jclass cls, jint mode, jint verify, jstring cert)
{
    srtp = mode != 0;
}

/* Network and codec settings: there is no network or codec here, so they are accepted as given. */
JNIEXPORT void JNICALL P(setStunServer)(JNIEnv *env, jclass cls, jstring a) {}
JNIEXPORT void JNICALL P(setIceEnabled)(JNIEnv *env, jclass cls, jboolean on) {}
JNIEXPORT void JNICALL P(setTurnServer)(JNIEnv *env, jclass cls, jboolean on, jstring a, jstring r, jstring u, jstring p) {}
JNIEXPORT void JNICALL P(setUserAgent)(JNIEnv *env, jclass cls, jstring ua) {}
JNIEXPORT void JNICALL P(setCodecPriority)(JNIEnv *env, jclass cls, jstring codec, jint prio, jint type) {}
JNIEXPORT void JNICALL P(setOutboundProxy)(JNIEnv *env, jclass cls, jstring proxy) {}
JNIEXPORT void JNICALL P(setTunnelIP)(JNIEnv *env, jclass cls, jstring ip) {}
JNIEXPORT void JNICALL P(setTunnelPort)(JNIEnv *env, jclass cls, jint port) {}
JNIEXPORT void JNICALL P(setTunnelAddresses)(JNIEnv *env, jclass cls, jstring a, jint b, jstring c, jint d, jstring e, jint f) {}

/* Java system property, else the environment variable, else "" (trailing '/' removed if trim). */
static jstring setting(JNIEnv *env, const char *property, const char *variable, int trim)
{
    char value[2048] = "";
    const char *c;
    size_t n;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, property));
    (*env)->ExceptionClear(env);
    if (v != NULL && (c = (*env)->GetStringUTFChars(env, v, NULL)) != NULL) {
        snprintf(value, sizeof value, "%s", c);
        (*env)->ReleaseStringUTFChars(env, v, c);
    }
    if (value[0] == 0 && getenv(variable) != NULL)
        snprintf(value, sizeof value, "%s", getenv(variable));
    for (n = strlen(value); trim && n > 0 && value[n - 1] == '/'; n--)
        value[n - 1] = 0;
    return (*env)->NewStringUTF(env, value);
}

/* Base URL of the provider's web API, no trailing slash. */
JNIEXPORT jstring JNICALL P(a)(JNIEnv *env, jclass cls)
{
    return setting(env, "standin.api.address", "STANDIN_API_ADDRESS", 1);
}

/* "user:password" the app sends as its own HTTP Basic credentials. */
JNIEXPORT jstring JNICALL P(b)(JNIEnv *env, jclass cls)
{
    return setting(env, "standin.api.credentials", "STANDIN_API_CREDENTIALS", 0);
}

/* ---- accounts ---- */

JNIEXPORT jint JNICALL P(registerAccount)(JNIEnv *env, jclass cls, jstring id, jstring registrar, jstring proxy,
        jstring user, jstring password, jstring realm, jboolean ipv6, jboolean rlmi, jboolean watcher, jstring instance)
{
    char *uri = str(env, id);
    int i, r = -1;
    pthread_mutex_lock(&mu);
    for (i = 0; inited && uri != NULL && strstr(uri, "sip:") != NULL && i < MAXA; i++)
        if (!accs[i].used) {
            accs[i].used = 1;
            accs[i].uri = uri;
            post(50, REG, i, 200, 0, "OK", NULL, NULL, NULL);
            r = i;
            break;
        }
    pthread_mutex_unlock(&mu);
    if (r < 0)
        free(uri);
    return r;
}

JNIEXPORT jint JNICALL P(removeAccount)(JNIEnv *env, jclass cls, jint aid)
{
    int r = -1;
    pthread_mutex_lock(&mu);
    if (account(aid)) {
        accs[aid].used = 0;
        free(accs[aid].uri);
        accs[aid].uri = NULL;
        post(10, REG, aid, 0, 0, "Unregistered", NULL, NULL, NULL);
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

static jintArray ids(JNIEnv *env, int calls_)
{
    jint v[MAXC];
    int i, n = 0;
    jintArray a;
    pthread_mutex_lock(&mu);
    for (i = 0; i < (calls_ ? MAXC : MAXA); i++)
        if (calls_ ? calls[i].used : accs[i].used)
            v[n++] = calls_ ? calls[i].id : i;
    pthread_mutex_unlock(&mu);
    if ((a = (*env)->NewIntArray(env, n)) != NULL)
        (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

JNIEXPORT jintArray JNICALL P(getAccounts)(JNIEnv *env, jclass cls) { return ids(env, 0); }

/* ---- calls ---- */

/* Outgoing INVITE: CALLING, then the peer's answer (RemotePeer.setAnswer, 200 by default): EARLY
 * 180 and CONFIRMED, or DISCONNECTED with that status. */
static jint outgoing(JNIEnv *env, jint aid, jstring to, jboolean video)
{
    int id;
    pthread_mutex_lock(&mu);
    if ((id = newCall(aid, str(env, to), video, 0)) >= 0) {
        post(10, STATE, id, S_CALLING, 0, "", NULL, NULL, NULL);
        if (answer == 200) {
            post(200, STATE, id, S_EARLY, 180, reason(180), NULL, NULL, NULL);
            post(500, STATE, id, S_CONFIRMED, 200, reason(200), NULL, NULL, NULL);
        } else
            post(200, STATE, id, S_DISCONNECTED, answer, reason(answer), NULL, NULL, NULL);
    }
    pthread_mutex_unlock(&mu);
    return id;
}

JNIEXPORT jint JNICALL P(makeCall)(JNIEnv *env, jclass cls, jint aid, jstring to, jboolean video, jboolean flag)
{
    return outgoing(env, aid, to, video);
}

JNIEXPORT jint JNICALL P(makeCallToParking)(JNIEnv *env, jclass cls, jint aid, jstring to, jboolean video, jstring target)
{
    return outgoing(env, aid, to, video);
}

JNIEXPORT jint JNICALL P(hangupCall)(JNIEnv *env, jclass cls, jint cid)
{
    struct call *c;
    int r = -1;
    pthread_mutex_lock(&mu);
    if ((c = find(cid)) != NULL) {
        if (!c->closing) {
            if (c->state >= S_CONNECTING)
                end(c, 10, 200, "Normal call clearing");
            else
                end(c, 10, c->incoming ? 603 : 487, reason(c->incoming ? 603 : 487));
        }
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL P(answerCall)(JNIEnv *env, jclass cls, jint cid, jint code, jboolean video)
{
    struct call *c;
    int r = -1;
    pthread_mutex_lock(&mu);
    if ((c = find(cid)) != NULL && c->incoming && !c->closing && (c->state == S_INCOMING || c->state == S_EARLY)
            && code >= 100) {
        if (code >= 300)
            end(c, 10, code, reason(code));
        else if (code >= 200) {
            c->video = c->video && video;
            post(10, STATE, cid, S_CONNECTING, code, reason(code), NULL, NULL, NULL);
            post(100, STATE, cid, S_CONFIRMED, code, reason(code), NULL, NULL, NULL);
        } else
            post(10, STATE, cid, S_EARLY, code, reason(code), NULL, NULL, NULL);
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL P(setCallHold)(JNIEnv *env, jclass cls, jint cid, jboolean hold)
{
    struct call *c;
    pthread_mutex_lock(&mu);
    if ((c = confirmed(cid)) != NULL) {
        c->hold = hold;
        post(10, AUDIO, cid, 0, 0, NULL, NULL, NULL, NULL);
        if (c->video)
            post(10, VIDEO, cid, 0, 0, NULL, NULL, NULL, NULL);
    }
    pthread_mutex_unlock(&mu);
    return c != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL P(setCallVideo)(JNIEnv *env, jclass cls, jint cid, jboolean video)
{
    struct call *c;
    pthread_mutex_lock(&mu);
    if ((c = confirmed(cid)) != NULL) {
        c->video = video;
        post(10, VIDEO, cid, 0, 0, NULL, NULL, NULL, NULL);
    }
    pthread_mutex_unlock(&mu);
    return c != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL P(dialDTMF)(JNIEnv *env, jclass cls, jint cid, jstring digits, jint method)
{
    char *d = str(env, digits);
    struct call *c;
    int r;
    pthread_mutex_lock(&mu);
    r = (c = confirmed(cid)) != NULL && d != NULL && d[0] != 0 && strspn(d, "0123456789*#ABCDabcd") == strlen(d) ? 0 : -1;
    if (r == 0) /* the digits the far end heard, for RemotePeer.dtmf */
        strncat(c->dtmf, d, sizeof c->dtmf - 1 - strlen(c->dtmf));
    pthread_mutex_unlock(&mu);
    free(d);
    return r;
}

/* What the app sent, oldest first, for RemotePeer.sent(): "MESSAGE <to>\n<body>\n" and
 * "REFER <target>\n" each. mu held. */
static char *sentLog;

static void keep(const char *method, const char *to, const char *body)
{
    char *log;
    if (asprintf(&log, "%s%s %s\n%s%s", sentLog != NULL ? sentLog : "", method, to, body != NULL ? body : "",
            body != NULL ? "\n" : "") >= 0) {
        free(sentLog);
        sentLog = log;
    }
}

/* Blind transfer: the REFER (kept) is accepted and the call then ends, as pjsua does on NOTIFY 200. */
JNIEXPORT jint JNICALL P(transferCall)(JNIEnv *env, jclass cls, jint cid, jstring dst)
{
    char *d = str(env, dst);
    struct call *c;
    int r = -1;
    pthread_mutex_lock(&mu);
    if ((c = confirmed(cid)) != NULL && d != NULL && strstr(d, "sip:") != NULL) {
        keep("REFER", d, NULL);
        end(c, 300, 200, "Call transferred");
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    free(d);
    return r;
}

/* Attended transfer: both calls are replaced by the peers' own call and end. */
JNIEXPORT jint JNICALL P(transferCalls)(JNIEnv *env, jclass cls, jint cid1, jint cid2)
{
    struct call *c1, *c2;
    int r = -1;
    pthread_mutex_lock(&mu);
    if ((c1 = confirmed(cid1)) != NULL && (c2 = confirmed(cid2)) != NULL && c1 != c2) {
        end(c1, 300, 200, "Call transferred");
        end(c2, 300, 200, "Call transferred");
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

static void conference(jint cid, int on)
{
    struct call *c;
    pthread_mutex_lock(&mu);
    if ((c = find(cid)) != NULL)
        c->conf = on;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL P(addToConference)(JNIEnv *env, jclass cls, jint cid) { conference(cid, 1); }
JNIEXPORT void JNICALL P(removeFromConference)(JNIEnv *env, jclass cls, jint cid) { conference(cid, 0); }
JNIEXPORT jintArray JNICALL P(getCalls)(JNIEnv *env, jclass cls) { return ids(env, 1); }

/* The newest confirmed call that is not on hold, or -1. */
JNIEXPORT jint JNICALL P(getCurrentCall)(JNIEnv *env, jclass cls)
{
    int i, r = -1;
    pthread_mutex_lock(&mu);
    for (i = 0; i < MAXC; i++)
        if (calls[i].used && calls[i].state == S_CONFIRMED && !calls[i].hold && !calls[i].closing && calls[i].id > r)
            r = calls[i].id;
    pthread_mutex_unlock(&mu);
    return r;
}

/* Remote URI and invite state, as in pjsua's call dump; null for an unknown call. */
JNIEXPORT jstring JNICALL P(getCallInfo)(JNIEnv *env, jclass cls, jint cid)
{
    char text[1024] = "";
    struct call *c;
    pthread_mutex_lock(&mu);
    if ((c = find(cid)) != NULL)
        snprintf(text, sizeof text, "%s [%s]%s%s", c->remote, stateName[c->state], c->hold ? " held" : "",
                c->conf ? " conference" : "");
    pthread_mutex_unlock(&mu);
    return text[0] != 0 ? (*env)->NewStringUTF(env, text) : NULL;
}

/* No media is negotiated, so there is no SDP to show. */
JNIEXPORT jstring JNICALL P(getCallLocalSDP)(JNIEnv *env, jclass cls, jint cid) { return NULL; }
JNIEXPORT jstring JNICALL P(getCallRemoteSDP)(JNIEnv *env, jclass cls, jint cid) { return NULL; }

/* ---- messages and presence ---- */

static jint onAccount(jint aid)
{
    int r;
    pthread_mutex_lock(&mu);
    r = account(aid) ? 0 : -1;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL P(sendInfo)(JNIEnv *env, jclass cls, jint aid, jstring body, jstring to, jstring from,
        jstring type, jstring id)
{
    return onAccount(aid);
}

/* MESSAGE to "to" (third argument): kept, and the final response comes back as a send status 200
 * for the confirmation id (last argument). */
JNIEXPORT jint JNICALL P(sendSMS)(JNIEnv *env, jclass cls, jint aid, jstring body, jstring to, jstring from,
        jstring type, jstring subtype, jstring confirmationId)
{
    char *t = str(env, to), *id = str(env, confirmationId), *b = str(env, body);
    int r = -1;
    pthread_mutex_lock(&mu);
    if (account(aid) && t != NULL) {
        post(50, SENT, 200, 0, 0, t, id, "", "");
        keep("MESSAGE", t, b != NULL ? b : "");
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    free(t);
    free(id);
    free(b);
    return r;
}

JNIEXPORT jint JNICALL P(publishMyPresence)(JNIEnv *env, jclass cls, jint aid, jint status, jstring note)
{
    int r = -1;
    pthread_mutex_lock(&mu);
    if (account(aid)) {
        post(10, NOTE, aid, status, 0, NULL, NULL, NULL, NULL);
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL P(setPresencePublish)(JNIEnv *env, jclass cls, jboolean on) { return 0; }

JNIEXPORT jint JNICALL P(subscribeForPresence)(JNIEnv *env, jclass cls, jstring uri, jboolean remove)
{
    return onAccount(firstAccount());
}

JNIEXPORT jint JNICALL P(sendPresenceSubscribeRequestResponse)(JNIEnv *env, jclass cls, jint aid, jstring to, jboolean ok)
{
    return onAccount(aid);
}

JNIEXPORT jint JNICALL P(rlmiSubscribeToList)(JNIEnv *env, jclass cls, jint aid, jstring uri) { return onAccount(aid); }
JNIEXPORT jint JNICALL P(rlmiUnsubscribeFromList)(JNIEnv *env, jclass cls, jint aid, jstring uri) { return onAccount(aid); }

/* ---- standin.engine.RemotePeer: requests from the far end, delivered on the engine thread ---- */

JNIEXPORT jint JNICALL PEER(call)(JNIEnv *env, jclass cls, jstring from, jboolean video)
{
    char *f = str(env, from);
    int id;
    pthread_mutex_lock(&mu);
    if ((id = newCall(firstAccount(), f != NULL ? strdup(f) : NULL, video, 1)) >= 0)
        post(10, INCOMING, id, video, 0, f, NULL, NULL, NULL);
    pthread_mutex_unlock(&mu);
    free(f);
    return id;
}

JNIEXPORT jint JNICALL PEER(hangup)(JNIEnv *env, jclass cls, jint cid, jint status)
{
    struct call *c;
    int r = -1;
    pthread_mutex_lock(&mu);
    if ((c = find(cid)) != NULL && !c->closing) {
        end(c, 10, status, status == 200 ? "Normal call clearing" : reason(status));
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT void JNICALL PEER(setAnswer)(JNIEnv *env, jclass cls, jint status)
{
    pthread_mutex_lock(&mu);
    answer = status;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jstring JNICALL PEER(dtmf)(JNIEnv *env, jclass cls, jint cid)
{
    struct call *c;
    char d[64];
    pthread_mutex_lock(&mu);
    if ((c = find(cid)) != NULL)
        strcpy(d, c->dtmf);
    pthread_mutex_unlock(&mu);
    return c != NULL ? (*env)->NewStringUTF(env, d) : NULL;
}

/* Posts an event carrying up to three strings for the first account; -1 when none is registered. */
static jint request(JNIEnv *env, int type, int a, jstring j0, jstring j1, jstring j2)
{
    char *s0 = str(env, j0), *s1 = str(env, j1), *s2 = str(env, j2), id[32];
    int aid, r = -1;
    pthread_mutex_lock(&mu);
    if ((aid = firstAccount()) >= 0) {
        snprintf(id, sizeof id, "%lld.%d", now(), ++seq);
        if (type == MWI)
            post(10, MWI, aid, 0, 0, accs[aid].uri, s0, NULL, NULL);
        else
            post(10, type, a, 0, 0, s0, s1, s2, type == MSG ? id : NULL);
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    free(s0);
    free(s1);
    free(s2);
    return r;
}

JNIEXPORT jint JNICALL PEER(message)(JNIEnv *env, jclass cls, jstring from, jstring type, jstring body)
{
    return request(env, MSG, 0, from, type, body);
}

JNIEXPORT jstring JNICALL PEER(sent)(JNIEnv *env, jclass cls)
{
    jstring r;
    pthread_mutex_lock(&mu);
    r = (*env)->NewStringUTF(env, sentLog != NULL ? sentLog : "");
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL PEER(info)(JNIEnv *env, jclass cls, jstring raw) { return request(env, INFO, 0, raw, NULL, NULL); }
JNIEXPORT jint JNICALL PEER(mwi)(JNIEnv *env, jclass cls, jstring body) { return request(env, MWI, 0, body, NULL, NULL); }

JNIEXPORT jint JNICALL PEER(presence)(JNIEnv *env, jclass cls, jstring from, jint status, jstring note)
{
    return request(env, PRES, status, from, note, NULL);
}

JNIEXPORT jint JNICALL PEER(rlmiNotify)(JNIEnv *env, jclass cls, jstring type, jstring body)
{
    return request(env, RLMI, 0, type, body, NULL);
}
