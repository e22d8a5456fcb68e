/*
 * Stand-in for the native WebRTC media engine (libwebrtc_shared.so, built as libstandin_webrtc.so,
 * which the APK's shells need; see build.sh): the natives of
 * AudioEngineWebRTC, VideoEngineWebRTC and VippieCameraController. No sound or picture travels;
 * the engine keeps each call's media state, which the PJSIP stand-in (libpjsip.so) reports through
 * standin_media_call() on its engine thread, answers mute, speaker and call statistics from it,
 * runs the camera through VippieCameraController while a video call is up, and renders the remote
 * picture as RGB_565 frames (the last camera frame's luma, else a moving test pattern) to
 * VideoEngineWebRTC.renderVideoFrameCallback when standin_media_tick() is called.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define AUDIO(name) Java_com_jalvatra_media_audio_backend_webrtc_AudioEngineWebRTC_##name
#define VIDEO(name) Java_com_jalvatra_media_video_backend_webrtc_VideoEngineWebRTC_##name
#define MAXC 16

/* audio: 0 not started, 1 active, 2 held */
static struct mcall { int used, id, audio, video, srtp, muted; } calls[MAXC];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int speaker, width = 176, height = 144, fps = 15, front = 1;
static jclass videoCls, camCls;
static jmethodID allocMid, renderMid, camNew, camStart, camStop, camRelease, camSwitch, camCanSwitch;
static jobject camera, frame;
static int frameSize;
static unsigned frameNo;
static unsigned char *luma;
static int lumaW, lumaH;

static void check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig, int isStatic)
{
    jmethodID m = c == NULL ? NULL : isStatic ? (*env)->GetStaticMethodID(env, c, name, sig)
            : (*env)->GetMethodID(env, c, name, sig);
    (*env)->ExceptionClear(env);
    return m;
}

static jclass global(JNIEnv *env, const char *name)
{
    jclass c = (*env)->FindClass(env, name);
    (*env)->ExceptionClear(env);
    return c == NULL ? NULL : (*env)->NewGlobalRef(env, c);
}

/* Classes are looked up here, on the Java thread loading the library: a native thread's FindClass
 * would not see the app's class loader. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if (videoCls != NULL) /* once, as each shell loaded again runs this again */
        return JNI_VERSION_1_6;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return -1;
    videoCls = global(env, "com/jalvatra/media/video/backend/webrtc/VideoEngineWebRTC");
    allocMid = method(env, videoCls, "allocateByteBuffer", "(I)Ljava/lang/Object;", 1);
    renderMid = method(env, videoCls, "renderVideoFrameCallback", "(Ljava/lang/Object;II)V", 1);
    camCls = global(env, "com/jalvatra/media/video/camera/VippieCameraController");
    camNew = method(env, camCls, "<init>", "(J)V", 0);
    camStart = method(env, camCls, "startCapture", "(ZIII)V", 0);
    camStop = method(env, camCls, "stopCapture", "()V", 0);
    camRelease = method(env, camCls, "release", "()V", 0);
    camSwitch = method(env, camCls, "switchCamera", "()V", 0);
    camCanSwitch = method(env, camCls, "isCameraSwitchAvailable", "()Z", 0);
    return JNI_VERSION_1_6;
}

static struct mcall *find(int id, int add)
{
    int i;
    for (i = 0; i < MAXC; i++)
        if (calls[i].used && calls[i].id == id)
            return &calls[i];
    for (i = 0; add && i < MAXC; i++)
        if (!calls[i].used) {
            struct mcall c = { 1, id, 0, 0, 0, 0 };
            calls[i] = c;
            return &calls[i];
        }
    return NULL;
}

static int videoCalls(void)
{
    int i, n = 0;
    for (i = 0; i < MAXC; i++)
        n += calls[i].used && calls[i].video && calls[i].audio == 1;
    return n;
}

/* From the PJSIP stand-in: audio -1 ends the call's media, 0 not started, 1 active, 2 held. The
 * camera runs while any call has active video. */
void standin_media_call(JNIEnv *env, int id, int audio, int video, int srtp)
{
    struct mcall *m;
    jobject cam = NULL, o;
    int start = 0;
    pthread_mutex_lock(&mu);
    if ((m = find(id, audio >= 0)) != NULL) {
        m->used = audio >= 0;
        m->audio = audio;
        m->video = video;
        m->srtp = srtp;
    }
    if (videoCalls() && camera == NULL && camNew != NULL && camStart != NULL && camStop != NULL && camRelease != NULL)
        start = 1;
    if (!videoCalls() && camera != NULL) {
        cam = camera;
        camera = NULL;
    }
    pthread_mutex_unlock(&mu);
    if (start && (o = (*env)->NewObject(env, camCls, camNew, (jlong) 1)) != NULL) {
        pthread_mutex_lock(&mu);
        camera = (*env)->NewGlobalRef(env, o);
        pthread_mutex_unlock(&mu);
        (*env)->CallVoidMethod(env, o, camStart, (jboolean) front, width, height, fps);
        (*env)->DeleteLocalRef(env, o);
    }
    check(env);
    if (cam != NULL) {
        (*env)->CallVoidMethod(env, cam, camStop);
        check(env);
        (*env)->CallVoidMethod(env, cam, camRelease);
        check(env);
        (*env)->DeleteGlobalRef(env, cam);
        pthread_mutex_lock(&mu);
        free(luma);
        luma = NULL;
        pthread_mutex_unlock(&mu);
    }
}

/* From the PJSIP stand-in's engine thread: renders one remote frame while a video call is active
 * and returns the milliseconds until the next one, or -1 when there is nothing to render. */
int standin_media_tick(JNIEnv *env)
{
    int w, h, x, y, size;
    uint16_t *px;
    jobject b;
    pthread_mutex_lock(&mu);
    w = width;
    h = height;
    size = videoCalls() ? w * h * 2 : 0;
    pthread_mutex_unlock(&mu);
    if (size <= 0 || renderMid == NULL)
        return -1;
    if (frame == NULL || frameSize != size) {
        if (frame != NULL)
            (*env)->DeleteGlobalRef(env, frame);
        frame = NULL;
        b = (*env)->CallStaticObjectMethod(env, videoCls, allocMid, size);
        check(env);
        if (b == NULL)
            return -1;
        frame = (*env)->NewGlobalRef(env, b);
        frameSize = size;
        (*env)->DeleteLocalRef(env, b);
    }
    if ((px = (*env)->GetDirectBufferAddress(env, frame)) == NULL)
        return -1;
    pthread_mutex_lock(&mu);
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            int v = luma != NULL ? luma[(y * lumaH / h) * lumaW + x * lumaW / w] : (x + y + frameNo * 4) & 255;
            px[y * w + x] = (uint16_t) (((v >> 3) << 11) | ((v >> 2) << 5) | (v >> 3));
        }
    pthread_mutex_unlock(&mu);
    frameNo++;
    (*env)->CallStaticVoidMethod(env, videoCls, renderMid, frame, w, h);
    check(env);
    return 1000 / (fps > 0 ? fps : 15);
}

/* NV21 preview frame from the camera: its Y plane is kept for the next rendered frames. */
JNIEXPORT void JNICALL Java_com_jalvatra_media_video_camera_VippieCameraController_ProvideCameraFrame(JNIEnv *env,
        jobject self, jbyteArray buffer, jint length, jint w, jint h, jint rotation, jlong capturer)
{
    unsigned char *p;
    if (buffer == NULL || w <= 0 || h <= 0 || length < w * h || (*env)->GetArrayLength(env, buffer) < w * h)
        return;
    pthread_mutex_lock(&mu);
    if ((p = realloc(luma, (size_t) w * h)) != NULL) {
        luma = p;
        lumaW = w;
        lumaH = h;
        (*env)->GetByteArrayRegion(env, buffer, 0, w * h, (jbyte *) luma);
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL AUDIO(setCallMute)(JNIEnv *env, jclass c, jint id, jboolean mute)
{
    struct mcall *m;
    pthread_mutex_lock(&mu);
    if ((m = find(id, 0)) != NULL)
        m->muted = mute;
    pthread_mutex_unlock(&mu);
    return m != NULL ? 0 : -1;
}

JNIEXPORT jboolean JNICALL AUDIO(getCallMuteStatus)(JNIEnv *env, jclass c, jint id)
{
    struct mcall *m;
    jboolean r;
    pthread_mutex_lock(&mu);
    r = (m = find(id, 0)) != NULL && m->muted;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL AUDIO(setLoudspeakerStatus)(JNIEnv *env, jclass c, jboolean on)
{
    speaker = on;
    return 0;
}

JNIEXPORT jboolean JNICALL AUDIO(getLoudspeakerStatus)(JNIEnv *env, jclass c)
{
    return (jboolean) speaker;
}

/* Lines as CallStatusIconProvider reads them: MOS of a loss-free G.711 path while audio flows,
 * 0 (unknown) otherwise; SRTP active when the call's media is encrypted. */
JNIEXPORT jstring JNICALL AUDIO(getCallInfoStatistics)(JNIEnv *env, jclass c, jint id)
{
    char text[64] = "";
    struct mcall *m;
    pthread_mutex_lock(&mu);
    if ((m = find(id, 0)) != NULL)
        snprintf(text, sizeof text, "MOS=%s\r\nSRTP: %s\r\n", m->audio == 1 ? "4.40" : "0.00",
                m->srtp ? "Active" : "Inactive");
    pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, text);
}

/* Processing switches with nothing to process: accepted. */
JNIEXPORT void JNICALL AUDIO(setInternetConnectionType)(JNIEnv *env, jclass c, jboolean wifi) {}
JNIEXPORT jint JNICALL AUDIO(setDTMFMode)(JNIEnv *env, jclass c, jboolean outOfBand) { return 0; }
JNIEXPORT jint JNICALL AUDIO(setECStatus)(JNIEnv *env, jclass c, jboolean on) { return 0; }
JNIEXPORT jint JNICALL AUDIO(setAecmMode)(JNIEnv *env, jclass c, jint mode, jboolean cng) { return 0; }
JNIEXPORT jint JNICALL AUDIO(setAGCStatus)(JNIEnv *env, jclass c, jboolean on) { return 0; }
JNIEXPORT jint JNICALL AUDIO(setNSStatus)(JNIEnv *env, jclass c, jboolean on) { return 0; }
JNIEXPORT void JNICALL VIDEO(setDefaultDeviceOrientationNative)(JNIEnv *env, jclass c, jboolean portrait) {}
JNIEXPORT void JNICALL VIDEO(setInternetConnectionTypeNative)(JNIEnv *env, jclass c, jboolean wifi) {}

JNIEXPORT void JNICALL VIDEO(setVideoEngineSettings)(JNIEnv *env, jclass c, jint w, jint h, jint f, jint bitrate)
{
    pthread_mutex_lock(&mu);
    if (w > 0 && h > 0) {
        width = w;
        height = h;
    }
    if (f > 0)
        fps = f;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL VIDEO(setDefaultCameraNative)(JNIEnv *env, jclass c, jboolean useFront)
{
    front = useFront;
}

static jobject currentCamera(JNIEnv *env)
{
    jobject cam;
    pthread_mutex_lock(&mu);
    cam = camera != NULL ? (*env)->NewLocalRef(env, camera) : NULL;
    pthread_mutex_unlock(&mu);
    return cam;
}

JNIEXPORT void JNICALL VIDEO(switchCameraNative)(JNIEnv *env, jclass c)
{
    jobject cam = currentCamera(env);
    front = !front;
    if (cam != NULL && camSwitch != NULL)
        (*env)->CallVoidMethod(env, cam, camSwitch);
}

JNIEXPORT jboolean JNICALL VIDEO(isCameraSwitchAvailableNative)(JNIEnv *env, jclass c)
{
    jobject cam = currentCamera(env);
    return cam != NULL && camCanSwitch != NULL ? (*env)->CallBooleanMethod(env, cam, camCanSwitch) : JNI_FALSE;
}
