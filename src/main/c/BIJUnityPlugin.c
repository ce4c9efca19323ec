/* Native part of BIJUnity: nativeSetup keeps the name of the Unity game object that the plug-in reports to. */
#include <jni.h>
#include <string.h>

static char gameObjectName[256];

JNIEXPORT void JNICALL Java_com_norvevan_bijunityplugin_BIJUnity_nativeSetup(JNIEnv *env, jclass clazz, jstring name)
{
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    if (chars == NULL) {
        return;
    }
    strncpy(gameObjectName, chars, sizeof(gameObjectName) - 1);
    gameObjectName[sizeof(gameObjectName) - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, name, chars);
}
