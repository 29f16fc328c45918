/*
 * Stand-in for the native tunnel library "udptunnel" (libudptunnel.so), which is not in the tree and
 * not served. It exports the JNI functions of com.lorsara.share.pjsip.udptunnel.udptunnelJNI that
 * the app calls, with swig_module_init and the TunnelCallback director upcalls.
 *
 * No peer-to-peer traversal happens: the only reachable device is the router stand-in that the Java
 * system property "udptunnel.router" names as "UID:PORT[:SSLPORT]" (read on each call). A tunnel to
 * that UID maps the asked tunnel port 9091 (https) to 127.0.0.1:SSLPORT when SSLPORT is given, and
 * every other asked port to 127.0.0.1:PORT; a tunnel to any other UID breaks (code 404).
 * Alive checks say online for that UID and offline for others. The payload cipher passes text
 * through unchanged. Callbacks are made at once, on the calling thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define F(type, name) JNIEXPORT type JNICALL Java_com_lorsara_share_pjsip_udptunnel_udptunnelJNI_##name
#define CB "Lcom/lorsara/share/pjsip/udptunnel/TunnelCallback;"
#define STR "Ljava/lang/String;"
#define MAX_MAPS 64
#define UID_MAX 16

/* the native half of a TunnelCallback (a SWIG director): it holds its Java object */
typedef struct {
	jobject self;
	jboolean weak;
} Callback;

static jclass jniClass;
static jmethodID upBroken, upConnected, upDeviceChecked, upDeviceListChecked;
static Callback *callback;
static int inited;

/* mapped tunnel ports; a group is one startTunnel call */
static struct {
	char uid[UID_MAX];
	int tunnelPort, localPort, group;
} maps[MAX_MAPS];
static int mapCount, groupCount;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void cstr(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	strncpy(buf, c, size - 1);
	buf[size - 1] = 0;
	(*env)->ReleaseStringUTFChars(env, s, c);
}

/* the router stand-in's port for tunnelPort if uid is the one the setting names, else 0 */
static int routerPort(JNIEnv *env, const char *uid, int tunnelPort)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(" STR ")" STR);
	jstring key = (*env)->NewStringUTF(env, "udptunnel.router");
	jstring val = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
	char setting[64], *colon, *ssl;
	int port = 0;

	if (val != NULL) {
		cstr(env, val, setting, sizeof setting);
		colon = strchr(setting, ':');
		if (colon != NULL) {
			*colon = 0;
			ssl = strchr(colon + 1, ':');
			if (strcmp(setting, uid) == 0)
				port = atoi(tunnelPort == 9091 && ssl != NULL ? ssl + 1 : colon + 1);
		}
		(*env)->DeleteLocalRef(env, val);
	}
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, sys);
	return port;
}

/* the registered Java callback as a local reference, or NULL */
static jobject target(JNIEnv *env)
{
	return callback == NULL ? NULL : (*env)->NewLocalRef(env, callback->self);
}

static int findMap(const char *uid, int tunnelPort)
{
	int i;
	for (i = 0; i < mapCount; i++)
		if (maps[i].tunnelPort == tunnelPort && strcmp(maps[i].uid, uid) == 0)
			return i;
	return -1;
}

static void addMap(const char *uid, int tunnelPort, int localPort, int group)
{
	int i;
	pthread_mutex_lock(&lock);
	i = findMap(uid, tunnelPort);
	if (i < 0 && mapCount < MAX_MAPS)
		i = mapCount++;
	if (i >= 0) {
		strcpy(maps[i].uid, uid);
		maps[i].tunnelPort = tunnelPort;
		maps[i].localPort = localPort;
		maps[i].group = group;
	}
	pthread_mutex_unlock(&lock);
}

F(void, swig_1module_1init)(JNIEnv *env, jclass cls)
{
	jniClass = (*env)->NewGlobalRef(env, cls);
	upBroken = (*env)->GetStaticMethodID(env, cls, "SwigDirector_TunnelCallback_onTunnelBroken",
			"(" CB STR "II" STR ")V");
	upConnected = (*env)->GetStaticMethodID(env, cls, "SwigDirector_TunnelCallback_onTunnelConnected",
			"(" CB STR "IIZ)V");
	upDeviceChecked = (*env)->GetStaticMethodID(env, cls, "SwigDirector_TunnelCallback_onDeviceChecked",
			"(" CB STR "ZI" STR ")V");
	upDeviceListChecked = (*env)->GetStaticMethodID(env, cls, "SwigDirector_TunnelCallback_onDeviceListChecked",
			"(" CB "I[I[I[" STR "[" STR "[" STR "[" STR ")V");
}

F(jboolean, initTunnel)(JNIEnv *env, jclass cls)
{
	inited = 1;
	return JNI_TRUE;
}

F(void, deinitTunnel)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	mapCount = 0;
	pthread_mutex_unlock(&lock);
	callback = NULL;
	inited = 0;
}

F(jlong, new_1TunnelCallback)(JNIEnv *env, jclass cls)
{
	return (jlong)(intptr_t)calloc(1, sizeof(Callback));
}

F(void, delete_1TunnelCallback)(JNIEnv *env, jclass cls, jlong ptr)
{
	Callback *cb = (Callback *)(intptr_t)ptr;
	if (cb == callback)
		callback = NULL;
	if (cb->self != NULL) {
		if (cb->weak)
			(*env)->DeleteWeakGlobalRef(env, cb->self);
		else
			(*env)->DeleteGlobalRef(env, cb->self);
	}
	free(cb);
}

F(void, TunnelCallback_1director_1connect)(JNIEnv *env, jclass cls, jobject obj, jlong ptr,
		jboolean memOwn, jboolean weakGlobal)
{
	Callback *cb = (Callback *)(intptr_t)ptr;
	cb->weak = weakGlobal;
	cb->self = weakGlobal ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
}

F(jboolean, setTunnelCallback)(JNIEnv *env, jclass cls, jlong ptr, jobject obj)
{
	callback = (Callback *)(intptr_t)ptr;
	return callback != NULL;
}

F(jboolean, setTunnelConfig)(JNIEnv *env, jclass cls, jstring host, jint port)
{
	return inited;
}

F(jboolean, setRelayConfig)(JNIEnv *env, jclass cls, jstring host, jstring user, jstring password)
{
	return inited;
}

F(jboolean, setAppAesKey)(JNIEnv *env, jclass cls, jstring key)
{
	return inited;
}

F(jboolean, setAppAesKeyType)(JNIEnv *env, jclass cls, jint type)
{
	return inited;
}

F(void, setTunnelDebug)(JNIEnv *env, jclass cls, jint level)
{
}

F(jstring, getVersionName)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "stand-in");
}

/* ports is "9091,9090,..."; the result is told for the first port, as the tunnel's name */
F(jboolean, startTunnelWithPause)(JNIEnv *env, jclass cls, jstring juid, jstring jports, jint pause,
		jboolean encKey, jboolean reconnect, jint sleep, jboolean flag)
{
	char uid[UID_MAX], ports[256], *p, *next;
	int localPort, first = 0, firstLocal = 0, group;
	jobject self;

	if (!inited)
		return JNI_FALSE;
	cstr(env, juid, uid, sizeof uid);
	cstr(env, jports, ports, sizeof ports);
	group = ++groupCount;
	for (p = ports; *p; p = next) {
		int port = (int)strtol(p, &next, 10);
		if (next == p)
			break;
		if (*next == ',')
			next++;
		localPort = routerPort(env, uid, port);
		if (first == 0) {
			first = port;
			firstLocal = localPort;
		}
		if (localPort > 0)
			addMap(uid, port, localPort, group);
	}
	self = target(env);
	if (self != NULL && first > 0) {
		if (firstLocal > 0)
			(*env)->CallStaticVoidMethod(env, jniClass, upConnected, self, juid, first, firstLocal, JNI_FALSE);
		else
			(*env)->CallStaticVoidMethod(env, jniClass, upBroken, self, juid, first, 404,
					(*env)->NewStringUTF(env, "device not found"));
	}
	return JNI_TRUE;
}

F(jint, getTunnelLocalPort)(JNIEnv *env, jclass cls, jstring juid, jint port)
{
	char uid[UID_MAX];
	int i, localPort = -1;

	cstr(env, juid, uid, sizeof uid);
	pthread_mutex_lock(&lock);
	i = findMap(uid, port);
	if (i >= 0)
		localPort = maps[i].localPort;
	pthread_mutex_unlock(&lock);
	return localPort;
}

/* stops the whole tunnel that maps this port */
F(jboolean, stopTunnel)(JNIEnv *env, jclass cls, jstring juid, jint port)
{
	char uid[UID_MAX];
	int i, j, group;

	cstr(env, juid, uid, sizeof uid);
	pthread_mutex_lock(&lock);
	i = findMap(uid, port);
	if (i >= 0) {
		group = maps[i].group;
		for (i = j = 0; i < mapCount; i++)
			if (maps[i].group != group)
				maps[j++] = maps[i];
		mapCount = j;
	}
	pthread_mutex_unlock(&lock);
	return i >= 0;
}

F(void, stopTunnels)(JNIEnv *env, jclass cls, jboolean clear)
{
	pthread_mutex_lock(&lock);
	mapCount = 0;
	pthread_mutex_unlock(&lock);
}

F(jboolean, isTunnelRelayed)(JNIEnv *env, jclass cls, jstring uid, jint port)
{
	return JNI_FALSE;
}

F(jboolean, checkDeviceAlive)(JNIEnv *env, jclass cls, jstring juid)
{
	char uid[UID_MAX];
	jobject self;
	int online;

	if (!inited)
		return JNI_FALSE;
	cstr(env, juid, uid, sizeof uid);
	online = routerPort(env, uid, 0) > 0;
	self = target(env);
	if (self != NULL)
		(*env)->CallStaticVoidMethod(env, jniClass, upDeviceChecked, self, juid, (jboolean)online,
				online ? 0 : -1, (*env)->NewStringUTF(env, ""));
	return JNI_TRUE;
}

/* uids is "UID1,UID2,..."; the answer lists them in order: alive 1 or 0, NAT type 0 or -1 */
F(jboolean, checkDeviceListAlive)(JNIEnv *env, jclass cls, jint size, jstring juids)
{
	jclass strClass;
	jintArray alive, nat;
	jobjectArray ports, ips, uids, appIds;
	jstring empty;
	char list[UID_MAX * 16], *uid, *rest;
	jobject self;
	jint i;

	if (!inited)
		return JNI_FALSE;
	strClass = (*env)->FindClass(env, "java/lang/String");
	alive = (*env)->NewIntArray(env, size);
	nat = (*env)->NewIntArray(env, size);
	ports = (*env)->NewObjectArray(env, size, strClass, NULL);
	ips = (*env)->NewObjectArray(env, size, strClass, NULL);
	uids = (*env)->NewObjectArray(env, size, strClass, NULL);
	appIds = (*env)->NewObjectArray(env, size, strClass, NULL);
	empty = (*env)->NewStringUTF(env, "");
	cstr(env, juids, list, sizeof list);
	for (i = 0, uid = strtok_r(list, ",", &rest); i < size && uid != NULL; i++, uid = strtok_r(NULL, ",", &rest)) {
		jint online = routerPort(env, uid, 0) > 0, natType = online ? 0 : -1;
		jstring s = (*env)->NewStringUTF(env, uid);
		(*env)->SetIntArrayRegion(env, alive, i, 1, &online);
		(*env)->SetIntArrayRegion(env, nat, i, 1, &natType);
		(*env)->SetObjectArrayElement(env, ports, i, empty);
		(*env)->SetObjectArrayElement(env, ips, i, empty);
		(*env)->SetObjectArrayElement(env, uids, i, s);
		(*env)->SetObjectArrayElement(env, appIds, i, empty);
		(*env)->DeleteLocalRef(env, s);
	}
	self = target(env);
	if (self != NULL)
		(*env)->CallStaticVoidMethod(env, jniClass, upDeviceListChecked, self, size, alive, nat,
				ports, ips, uids, appIds);
	return JNI_TRUE;
}

/* checks answer at once, so none is pending */
F(void, cancelDeviceListCheck)(JNIEnv *env, jclass cls)
{
}

F(jint, getLocalNatType)(JNIEnv *env, jclass cls, jboolean tcp)
{
	return 0;
}

F(void, resetLocalNatType)(JNIEnv *env, jclass cls)
{
}

F(jint, getRemoteNatType)(JNIEnv *env, jclass cls, jstring juid)
{
	char uid[UID_MAX];
	cstr(env, juid, uid, sizeof uid);
	return routerPort(env, uid, 0) > 0 ? 0 : -1;
}

F(jstring, getEncryptedString)(JNIEnv *env, jclass cls, jstring s)
{
	return s;
}

F(jbyteArray, getDecryptedBytes)(JNIEnv *env, jclass cls, jstring s)
{
	jclass strClass = (*env)->GetObjectClass(env, s);
	jmethodID getBytes = (*env)->GetMethodID(env, strClass, "getBytes", "(" STR ")[B");
	return (jbyteArray)(*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}
