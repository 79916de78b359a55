/*
 * The engine stand-in: the game's native engine is not part of this repository, so this small JNI
 * library (libgame.so) implements every native method the Java code declares. Each one hands its
 * call, "Class.method" and the arguments (primitives boxed), to enginestub.EngineRecorder, which
 * keeps the calls in order. Natives that return a value answer plainly: booleans true (the engine
 * took it), numbers 0. It holds no game logic.
 */
#include <jni.h>
#include <stdarg.h>

#include "com_galrovik_GalrovikSDK.h"
#include "com_king_apa_Http.h"
#include "com_king_apa_ThreadContainer.h"
#include "com_king_core_AppNotRespondingDetectorThread.h"
#include "com_king_galrovik_ImageItem.h"
#include "com_king_galrovik_Player.h"
#include "com_king_galrovik_VideoItem.h"
#include "com_king_galrovik_VolumeController.h"
#include "com_king_usdk_localnotification_LocalNotificationNativeCodeCallbacks.h"
#include "com_king_usdk_notification_Logger.h"
#include "com_king_usdk_notification_NotificationNativeCodeCallbacks.h"

static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue value)
{
    jclass type = (*env)->FindClass(env, cls);
    jmethodID valueOf = (*env)->GetStaticMethodID(env, type, "valueOf", sig);
    return (*env)->CallStaticObjectMethodA(env, type, valueOf, &value);
}

static jobject box_int(JNIEnv *env, jint v) { jvalue x; x.i = v; return box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", x); }
static jobject box_long(JNIEnv *env, jlong v) { jvalue x; x.j = v; return box(env, "java/lang/Long", "(J)Ljava/lang/Long;", x); }
static jobject box_boolean(JNIEnv *env, jboolean v) { jvalue x; x.z = v; return box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", x); }

#define I(v) box_int(env, v)
#define J(v) box_long(env, v)
#define Z(v) box_boolean(env, v)

/* Hands one call to EngineRecorder.record(String name, Object[] args). */
static void record(JNIEnv *env, const char *name, int count, ...)
{
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray args = (*env)->NewObjectArray(env, count, objectClass, NULL);
    va_list list;
    va_start(list, count);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, args, i, va_arg(list, jobject));
    }
    va_end(list);
    jclass recorder = (*env)->FindClass(env, "enginestub/EngineRecorder");
    jmethodID method = (*env)->GetStaticMethodID(env, recorder, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, recorder, method, (*env)->NewStringUTF(env, name), args);
}

JNIEXPORT jboolean JNICALL Java_com_galrovik_GalrovikSDK_init(JNIEnv *env, jclass self, jobject a0, jint a1, jboolean a2, jboolean a3)
{
    record(env, "GalrovikSDK.init", 4, a0, I(a1), Z(a2), Z(a3));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_galrovik_GalrovikSDK_term(JNIEnv *env, jclass self)
{
    record(env, "GalrovikSDK.term", 0);
}

JNIEXPORT void JNICALL Java_com_galrovik_GalrovikSDK_on_1app_1start(JNIEnv *env, jclass self)
{
    record(env, "GalrovikSDK.on_app_start", 0);
}

JNIEXPORT void JNICALL Java_com_galrovik_GalrovikSDK_on_1app_1stop(JNIEnv *env, jclass self)
{
    record(env, "GalrovikSDK.on_app_stop", 0);
}

JNIEXPORT void JNICALL Java_com_galrovik_GalrovikSDK_on_1app_1pause(JNIEnv *env, jclass self)
{
    record(env, "GalrovikSDK.on_app_pause", 0);
}

JNIEXPORT void JNICALL Java_com_galrovik_GalrovikSDK_on_1app_1resume(JNIEnv *env, jclass self)
{
    record(env, "GalrovikSDK.on_app_resume", 0);
}

JNIEXPORT void JNICALL Java_com_galrovik_GalrovikSDK_on_1app_1activity_1result(JNIEnv *env, jclass self, jint a0, jint a1, jobject a2)
{
    record(env, "GalrovikSDK.on_app_activity_result", 3, I(a0), I(a1), a2);
}

JNIEXPORT void JNICALL Java_com_galrovik_GalrovikSDK_on_1screen_1changed(JNIEnv *env, jclass self, jint a0, jint a1)
{
    record(env, "GalrovikSDK.on_screen_changed", 2, I(a0), I(a1));
}

JNIEXPORT jint JNICALL Java_com_galrovik_GalrovikSDK_request_1ad(JNIEnv *env, jclass self, jstring a0)
{
    record(env, "GalrovikSDK.request_ad", 1, a0);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_galrovik_GalrovikSDK_play_1ad(JNIEnv *env, jclass self, jint a0)
{
    record(env, "GalrovikSDK.play_ad", 1, I(a0));
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_galrovik_GalrovikSDK_get_1ad_1status(JNIEnv *env, jclass self, jint a0)
{
    record(env, "GalrovikSDK.get_ad_status", 1, I(a0));
    return 0;
}

JNIEXPORT void JNICALL Java_com_galrovik_GalrovikSDK_on_1tap_1ad(JNIEnv *env, jclass self)
{
    record(env, "GalrovikSDK.on_tap_ad", 0);
}

JNIEXPORT void JNICALL Java_com_galrovik_GalrovikSDK_on_1tap_1link(JNIEnv *env, jclass self)
{
    record(env, "GalrovikSDK.on_tap_link", 0);
}

JNIEXPORT void JNICALL Java_com_galrovik_GalrovikSDK_on_1exit_1or_1skip(JNIEnv *env, jclass self)
{
    record(env, "GalrovikSDK.on_exit_or_skip", 0);
}

JNIEXPORT jboolean JNICALL Java_com_galrovik_GalrovikSDK_parse_1vast(JNIEnv *env, jclass self, jint a0, jbyteArray a1)
{
    record(env, "GalrovikSDK.parse_vast", 2, I(a0), a1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galrovik_GalrovikSDK_on_1download_1complete(JNIEnv *env, jclass self, jint a0, jbyteArray a1)
{
    record(env, "GalrovikSDK.on_download_complete", 2, I(a0), a1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galrovik_GalrovikSDK_on_1download_1failed(JNIEnv *env, jclass self, jint a0, jstring a1)
{
    record(env, "GalrovikSDK.on_download_failed", 2, I(a0), a1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galrovik_GalrovikSDK_post_1ad_1event(JNIEnv *env, jclass self, jint a0, jint a1)
{
    record(env, "GalrovikSDK.post_ad_event", 2, I(a0), I(a1));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galrovik_GalrovikSDK_post_1image_1event(JNIEnv *env, jclass self, jint a0, jint a1)
{
    record(env, "GalrovikSDK.post_image_event", 2, I(a0), I(a1));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galrovik_GalrovikSDK_post_1video_1event(JNIEnv *env, jclass self, jint a0, jint a1, jint a2)
{
    record(env, "GalrovikSDK.post_video_event", 3, I(a0), I(a1), I(a2));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_king_apa_Http_onCallback(JNIEnv *env, jclass self, jlong a0, jstring a1, jint a2, jstring a3)
{
    record(env, "Http.onCallback", 4, J(a0), a1, I(a2), a3);
}

JNIEXPORT void JNICALL Java_com_king_apa_ThreadContainer_execute(JNIEnv *env, jclass self, jlong a0, jstring a1)
{
    record(env, "ThreadContainer.execute", 2, J(a0), a1);
}

JNIEXPORT void JNICALL Java_com_king_core_AppNotRespondingDetectorThread_onStart(JNIEnv *env, jobject self, jlong a0, jlong a1, jstring a2)
{
    record(env, "AppNotRespondingDetectorThread.onStart", 3, J(a0), J(a1), a2);
}

JNIEXPORT void JNICALL Java_com_king_core_AppNotRespondingDetectorThread_onUpdate(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
    record(env, "AppNotRespondingDetectorThread.onUpdate", 2, J(a0), J(a1));
}

JNIEXPORT void JNICALL Java_com_king_core_AppNotRespondingDetectorThread_onStop(JNIEnv *env, jobject self, jlong a0)
{
    record(env, "AppNotRespondingDetectorThread.onStop", 1, J(a0));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_ImageItem_onPrefetched(JNIEnv *env, jobject self, jlong a0)
{
    record(env, "ImageItem.onPrefetched", 1, J(a0));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_ImageItem_onError(JNIEnv *env, jobject self, jlong a0)
{
    record(env, "ImageItem.onError", 1, J(a0));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_ImageItem_onPlay(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
    record(env, "ImageItem.onPlay", 2, J(a0), J(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_ImageItem_onPause(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
    record(env, "ImageItem.onPause", 2, J(a0), J(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_ImageItem_onStop(JNIEnv *env, jobject self, jlong a0, jlong a1, jint a2)
{
    record(env, "ImageItem.onStop", 3, J(a0), J(a1), I(a2));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_ImageItem_onCompleted(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
    record(env, "ImageItem.onCompleted", 2, J(a0), J(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_ImageItem_onClick(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    record(env, "ImageItem.onClick", 2, J(a0), I(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_Player_internalPlay(JNIEnv *env, jobject self, jlong a0, jboolean a1)
{
    record(env, "Player.internalPlay", 2, J(a0), Z(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_Player_internalPause(JNIEnv *env, jobject self, jlong a0, jboolean a1)
{
    record(env, "Player.internalPause", 2, J(a0), Z(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_Player_internalStop(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    record(env, "Player.internalStop", 2, J(a0), I(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_Player_onSetForeground(JNIEnv *env, jobject self, jlong a0, jboolean a1)
{
    record(env, "Player.onSetForeground", 2, J(a0), Z(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_Player_onOrientationChanged(JNIEnv *env, jobject self, jlong a0, jboolean a1)
{
    record(env, "Player.onOrientationChanged", 2, J(a0), Z(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_Player_onBackPressed(JNIEnv *env, jobject self, jlong a0)
{
    record(env, "Player.onBackPressed", 1, J(a0));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VideoItem_onPrefetched(JNIEnv *env, jobject self, jlong a0)
{
    record(env, "VideoItem.onPrefetched", 1, J(a0));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VideoItem_onCompleted(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
    record(env, "VideoItem.onCompleted", 2, J(a0), J(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VideoItem_onStop(JNIEnv *env, jobject self, jlong a0, jlong a1, jint a2)
{
    record(env, "VideoItem.onStop", 3, J(a0), J(a1), I(a2));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VideoItem_onPause(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
    record(env, "VideoItem.onPause", 2, J(a0), J(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VideoItem_onPlay(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
    record(env, "VideoItem.onPlay", 2, J(a0), J(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VideoItem_onUpdate(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
    record(env, "VideoItem.onUpdate", 2, J(a0), J(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VideoItem_onBuffering(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    record(env, "VideoItem.onBuffering", 2, J(a0), I(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VideoItem_onBufferingComplete(JNIEnv *env, jobject self, jlong a0)
{
    record(env, "VideoItem.onBufferingComplete", 1, J(a0));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VideoItem_onError(JNIEnv *env, jobject self, jlong a0)
{
    record(env, "VideoItem.onError", 1, J(a0));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VideoItem_onClick(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    record(env, "VideoItem.onClick", 2, J(a0), I(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VolumeController_onVolumeChanged(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    record(env, "VolumeController.onVolumeChanged", 2, J(a0), I(a1));
}

JNIEXPORT void JNICALL Java_com_king_galrovik_VolumeController_onAudioRouteChanged(JNIEnv *env, jobject self, jlong a0, jboolean a1)
{
    record(env, "VolumeController.onAudioRouteChanged", 2, J(a0), Z(a1));
}

JNIEXPORT void JNICALL Java_com_king_usdk_localnotification_LocalNotificationNativeCodeCallbacks_onLocalNotificationClicked(JNIEnv *env, jclass self, jlong a0, jstring a1, jstring a2)
{
    record(env, "LocalNotificationNativeCodeCallbacks.onLocalNotificationClicked", 3, J(a0), a1, a2);
}

JNIEXPORT void JNICALL Java_com_king_usdk_localnotification_LocalNotificationNativeCodeCallbacks_onLocalNotificationDiscarded(JNIEnv *env, jclass self, jlong a0, jstring a1, jstring a2)
{
    record(env, "LocalNotificationNativeCodeCallbacks.onLocalNotificationDiscarded", 3, J(a0), a1, a2);
}

JNIEXPORT void JNICALL Java_com_king_usdk_localnotification_LocalNotificationNativeCodeCallbacks_onPromotionDebugLog(JNIEnv *env, jclass self, jlong a0, jlong a1, jstring a2, jstring a3)
{
    record(env, "LocalNotificationNativeCodeCallbacks.onPromotionDebugLog", 4, J(a0), J(a1), a2, a3);
}

JNIEXPORT void JNICALL Java_com_king_usdk_notification_Logger_logd(JNIEnv *env, jclass self, jlong a0, jlong a1, jstring a2, jstring a3)
{
    record(env, "Logger.logd", 4, J(a0), J(a1), a2, a3);
}

JNIEXPORT void JNICALL Java_com_king_usdk_notification_Logger_logw(JNIEnv *env, jclass self, jlong a0, jlong a1, jstring a2, jstring a3)
{
    record(env, "Logger.logw", 4, J(a0), J(a1), a2, a3);
}

JNIEXPORT void JNICALL Java_com_king_usdk_notification_Logger_loge(JNIEnv *env, jclass self, jlong a0, jlong a1, jstring a2, jstring a3)
{
    record(env, "Logger.loge", 4, J(a0), J(a1), a2, a3);
}

JNIEXPORT void JNICALL Java_com_king_usdk_notification_Logger_logi(JNIEnv *env, jclass self, jlong a0, jlong a1, jstring a2, jstring a3)
{
    record(env, "Logger.logi", 4, J(a0), J(a1), a2, a3);
}

JNIEXPORT void JNICALL Java_com_king_usdk_notification_NotificationNativeCodeCallbacks_onPushNotificationReceived(JNIEnv *env, jclass self, jlong a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7)
{
    record(env, "NotificationNativeCodeCallbacks.onPushNotificationReceived", 8, J(a0), a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT void JNICALL Java_com_king_usdk_notification_NotificationNativeCodeCallbacks_onPushNotificationClicked(JNIEnv *env, jclass self, jlong a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7)
{
    record(env, "NotificationNativeCodeCallbacks.onPushNotificationClicked", 8, J(a0), a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT void JNICALL Java_com_king_usdk_notification_NotificationNativeCodeCallbacks_onPushNotificationDiscarded(JNIEnv *env, jclass self, jlong a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7)
{
    record(env, "NotificationNativeCodeCallbacks.onPushNotificationDiscarded", 8, J(a0), a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT void JNICALL Java_com_king_usdk_notification_NotificationNativeCodeCallbacks_onLocalNotificationClicked(JNIEnv *env, jclass self, jlong a0, jstring a1, jstring a2)
{
    record(env, "NotificationNativeCodeCallbacks.onLocalNotificationClicked", 3, J(a0), a1, a2);
}

JNIEXPORT void JNICALL Java_com_king_usdk_notification_NotificationNativeCodeCallbacks_onLocalNotificationDiscarded(JNIEnv *env, jclass self, jlong a0, jstring a1, jstring a2)
{
    record(env, "NotificationNativeCodeCallbacks.onLocalNotificationDiscarded", 3, J(a0), a1, a2);
}
