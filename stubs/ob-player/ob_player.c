/*
 * Stand-in for the native audio engine libob-player (a renderer and an audio device), which can't be
 * had here. It plays no sound and decodes nothing: it keeps the engine's state (loaded channels and
 * their lengths, gain, pan, the playback clock and the loop points) so that OBPlayer's own logic runs.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define F(name) Java_com_fenrenix_audio_1engine_OBPlayer_AudioEngine_1##name
#define CHANNELS 32
#define RATE 48000

static struct { int loaded; long frames; float gain, pan; } ch[CHANNELS];
static int playing;
static long position;               /* the frame where the clock last started or stopped */
static struct timespec started;
static long loopIn = -1, loopOut = -1;

static int valid(jint c) { return c >= 0 && c < CHANNELS; }

static void startClock(void) { clock_gettime(CLOCK_MONOTONIC, &started); }

static long currentFrame(void) {
    if (!playing) return position;
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    long f = position + (long) ((now.tv_sec - started.tv_sec) * (double) RATE
                                + (now.tv_nsec - started.tv_nsec) * (RATE / 1e9));
    if (loopIn >= 0 && loopOut > loopIn && position < loopOut && f >= loopOut)
        f = loopIn + (f - loopIn) % (loopOut - loopIn);
    long end = 0;
    for (int c = 0; c < CHANNELS; c++)
        if (ch[c].loaded && ch[c].frames > end) end = ch[c].frames;
    return f < end ? f : end;
}

static jboolean loadChannel(jint c, long frames, jfloat gain) {
    ch[c].loaded = 1;
    ch[c].frames = frames;
    ch[c].gain = gain;
    ch[c].pan = 0;
    return JNI_TRUE;
}

static unsigned le(const unsigned char *p, int n) {
    unsigned v = 0;
    while (n--) v = v << 8 | p[n];
    return v;
}

JNIEXPORT void JNICALL F(Create)(JNIEnv *env, jobject self) {
    memset(ch, 0, sizeof ch);
    playing = 0;
    position = 0;
    loopIn = loopOut = -1;
}

/* A WAV file's bytes (16-bit PCM): the channel's length in frames comes from its header. */
JNIEXPORT jboolean JNICALL F(Load)(JNIEnv *env, jobject self, jbyteArray bytes, jint c, jfloat gain, jint loops) {
    if (!valid(c)) return JNI_FALSE;
    jsize size = (*env)->GetArrayLength(env, bytes);
    unsigned char *wav = (unsigned char *) (*env)->GetByteArrayElements(env, bytes, NULL);
    long frames = -1;
    unsigned channels = 0;
    if (size >= 12 && !memcmp(wav, "RIFF", 4) && !memcmp(wav + 8, "WAVE", 4)) {
        for (jsize at = 12; at + 8 <= size;) {
            unsigned length = le(wav + at + 4, 4);
            if (!memcmp(wav + at, "fmt ", 4) && at + 12 <= size) channels = le(wav + at + 10, 2);
            if (!memcmp(wav + at, "data", 4) && channels) {
                frames = length / (channels * 2);
                break;
            }
            at += 8 + length + (length & 1);
        }
    }
    (*env)->ReleaseByteArrayElements(env, bytes, (jbyte *) wav, JNI_ABORT);
    return frames < 0 ? JNI_FALSE : loadChannel(c, frames, gain);
}

/* Opens the file through the AssetManager: at the assets' root when inside (the install-time asset
   pack), else under flutter_assets/. With no decoding, the length is the file's size in bytes. */
JNIEXPORT jboolean JNICALL F(LoadCompressed)(JNIEnv *env, jobject self, jobject am, jstring fileName,
                                             jint c, jfloat gain, jint loops, jboolean inside) {
    if (!valid(c)) return JNI_FALSE;
    char path[1024] = "flutter_assets/";
    size_t at = inside ? 0 : strlen(path);
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    for (const char *p = name; *p && at < sizeof path - 1; p++) {
        if (!strncmp(p, "%20", 3)) {
            path[at++] = ' ';
            p += 2;
        } else path[at++] = *p;
    }
    path[at] = 0;
    (*env)->ReleaseStringUTFChars(env, fileName, name);

    jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, am), "open",
                                         "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, am, open, (*env)->NewStringUTF(env, path));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    jclass stream = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, stream, "read", "([B)I");
    jbyteArray buffer = (*env)->NewByteArray(env, 8192);
    long length = 0;
    for (jint n; (n = (*env)->CallIntMethod(env, in, read, buffer)) > 0;) length += n;
    jboolean failed = (*env)->ExceptionCheck(env);
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, stream, "close", "()V"));
    if (failed || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return loadChannel(c, length, gain);
}

JNIEXPORT void JNICALL F(Unload)(JNIEnv *env, jobject self) { memset(ch, 0, sizeof ch); }

JNIEXPORT jboolean JNICALL F(Start)(JNIEnv *env, jobject self) {
    int any = 0;
    for (int c = 0; c < CHANNELS; c++) any |= ch[c].loaded;
    if (!any) return JNI_FALSE;
    if (!playing) {
        startClock();
        playing = 1;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(Pause)(JNIEnv *env, jobject self) {
    position = currentFrame();
    playing = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(Stop)(JNIEnv *env, jobject self) {
    playing = 0;
    position = 0;
    return JNI_TRUE;
}

JNIEXPORT jfloat JNICALL F(GetPower)(JNIEnv *env, jobject self, jint c) {
    return playing && valid(c) && ch[c].loaded ? ch[c].gain : 0;
}

JNIEXPORT jint JNICALL F(LoopIn)(JNIEnv *env, jobject self) { return loopIn = currentFrame(); }

JNIEXPORT jint JNICALL F(LoopOut)(JNIEnv *env, jobject self) { return loopOut = currentFrame(); }

JNIEXPORT jint JNICALL F(EditLoopIn)(JNIEnv *env, jobject self, jint offset) {
    return loopIn = (loopIn >= 0 ? loopIn : currentFrame()) + offset;
}

JNIEXPORT jint JNICALL F(EditLoopOut)(JNIEnv *env, jobject self, jint offset) {
    return loopOut = (loopOut >= 0 ? loopOut : currentFrame()) + offset;
}

JNIEXPORT void JNICALL F(ClearLoop)(JNIEnv *env, jobject self) { loopIn = loopOut = -1; }

JNIEXPORT void JNICALL F(SeekTo)(JNIEnv *env, jobject self, jint frame) {
    position = frame;
    startClock();
}

JNIEXPORT jint JNICALL F(GetCurrentFrame)(JNIEnv *env, jobject self) { return (jint) currentFrame(); }

JNIEXPORT void JNICALL F(SetGain)(JNIEnv *env, jobject self, jint c, jfloat gain) {
    if (valid(c)) ch[c].gain = gain;
}

JNIEXPORT void JNICALL F(SetPan)(JNIEnv *env, jobject self, jint c, jfloat pan) {
    if (valid(c)) ch[c].pan = pan;
}
