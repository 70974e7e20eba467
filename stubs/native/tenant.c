/*
 * Stand-in for the host VM that isolates tenants; it is not that VM. A JVMTI agent library,
 * loaded with -agentpath:, that implements the project's native methods (HotSpot binds natives
 * to agent libraries) and reports the start and end of a tenant's threads to its TenantContext.
 * Most natives pass to the static methods of the stand-in class com.ibm.oti.vm.VM.
 */
#include <fcntl.h>
#include <string.h>
#include <unistd.h>
#include <jni.h>
#include <jvmti.h>

static jvmtiEnv *jvmti;
static jclass vmClass;

static jclass vm(JNIEnv *env) {
	if (NULL == vmClass) {
		jclass c = (*env)->FindClass(env, "com/ibm/oti/vm/VM");
		if (NULL == c) {
			return NULL;
		}
		vmClass = (*env)->NewGlobalRef(env, c);
	}
	return vmClass;
}

static jmethodID vmMethod(JNIEnv *env, const char *name, const char *sig) {
	return (*env)->GetStaticMethodID(env, vm(env), name, sig);
}

/* ---- DaemonApp ---- */

JNIEXPORT void JNICALL Java_com_ibm_tenant_DaemonApp_daemonize(JNIEnv *env, jclass c) {
	int fd = open("/dev/null", O_RDWR);
	setsid();
	if (fd >= 0) {
		dup2(fd, 0);
		dup2(fd, 1);
		dup2(fd, 2);
		if (fd > 2) {
			close(fd);
		}
	}
}

JNIEXPORT void JNICALL Java_com_ibm_tenant_DaemonApp_throwNativeException(JNIEnv *env, jclass c, jthrowable t) {
	(*env)->Throw(env, t);
}

/* ---- InternalTenantContext ---- */

JNIEXPORT jobject JNICALL Java_com_ibm_tenant_InternalTenantContext_getCurrentImpl(JNIEnv *env, jclass c) {
	return (*env)->CallStaticObjectMethod(env, vm(env), vmMethod(env, "getTenant", "()Ljava/lang/Object;"));
}

JNIEXPORT jint JNICALL Java_com_ibm_tenant_InternalTenantContext_setCurrentImpl(JNIEnv *env, jclass c, jobject tc, jobject loader) {
	(*env)->CallStaticVoidMethod(env, vm(env), vmMethod(env, "setTenant", "(Ljava/lang/Object;)V"), tc);
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_tenant_InternalTenantContext_triggerSystemInitialization(JNIEnv *env, jclass c, jobject tc) {
	(*env)->CallStaticVoidMethod(env, vm(env), vmMethod(env, "initializeSystem", "()V"));
	return JNI_TRUE;
}

/* ---- CodeInjector ---- */

JNIEXPORT jboolean JNICALL Java_com_ibm_tenant_CodeInjector_signalAsyncEvent(JNIEnv *env, jclass c, jthread t, jobject r) {
	(*env)->CallStaticVoidMethod(env, vm(env), vmMethod(env, "signalAsyncEvent", "(Ljava/lang/Thread;Ljava/lang/Runnable;)V"), t, r);
	return JNI_TRUE;
}

JNIEXPORT jobject JNICALL Java_com_ibm_tenant_CodeInjector_getAsyncEvent(JNIEnv *env, jclass c, jthread t) {
	return (*env)->CallStaticObjectMethod(env, vm(env), vmMethod(env, "getAsyncEvent", "(Ljava/lang/Thread;)Ljava/lang/Runnable;"), t);
}

JNIEXPORT void JNICALL Java_com_ibm_tenant_CodeInjector_clearAsyncEvent(JNIEnv *env, jclass c, jthread t) {
	(*env)->CallStaticVoidMethod(env, vm(env), vmMethod(env, "clearAsyncEvent", "(Ljava/lang/Thread;)V"), t);
}

/* the stand-in cannot run code on another thread: it stops it */
JNIEXPORT void JNICALL Java_com_ibm_oti_vm_VM_stopThread(JNIEnv *env, jclass c, jthread t) {
	jclass death = (*env)->FindClass(env, "java/lang/ThreadDeath");
	jobject e = (*env)->NewObject(env, death, (*env)->GetMethodID(env, death, "<init>", "()V"));
	(*jvmti)->StopThread(jvmti, t, e);
}

/* ---- TenantData ---- */

static const char *const rowFields[] = { "data32", "data64", "dataObj" };
static const char *const rowTypes[] = { "[[I", "[[J", "[[Ljava/lang/Object;" };

/* copies the rows of data's array field into newArray (all but newArray's last row when
 * lastIsNew) and puts newArray in its place */
static void growRows(JNIEnv *env, jobject data, const char *field, const char *type, jobjectArray newArray, jboolean lastIsNew) {
	jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, data), field, type);
	jobjectArray old = (*env)->GetObjectField(env, data, fid);
	jsize n = (*env)->GetArrayLength(env, old);
	jsize i;
	if (lastIsNew && n >= (*env)->GetArrayLength(env, newArray)) {
		n = (*env)->GetArrayLength(env, newArray) - 1;
	}
	for (i = 0; i < n; i++) {
		(*env)->SetObjectArrayElement(env, newArray, i, (*env)->GetObjectArrayElement(env, old, i));
	}
	(*env)->SetObjectField(env, data, fid, newArray);
}

JNIEXPORT void JNICALL Java_com_ibm_tenant_TenantData_syncDataRowGrow(JNIEnv *env, jobject data, jobject tc, jobjectArray newArray, jint type) {
	growRows(env, data, rowFields[type], rowTypes[type], newArray, JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_ibm_tenant_TenantData_syncDataRowGrowOnAllTenants(JNIEnv *env, jobject data, jobjectArray tenants, jobjectArray arrays) {
	jsize n = (*env)->GetArrayLength(env, tenants);
	jsize i;
	for (i = 0; i < n; i++) {
		jobject tc = (*env)->GetObjectArrayElement(env, tenants, i);
		jmethodID getData = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tc), "getData", "()Lcom/ibm/tenant/TenantData;");
		jobject tenantData = (*env)->CallObjectMethod(env, tc, getData);
		if (NULL != tenantData) {
			growRows(env, tenantData, "dataInitStatus", "[[J", (*env)->GetObjectArrayElement(env, arrays, i), JNI_TRUE);
		}
	}
}

/* ---- thread start and end of a tenant's threads ---- */

static void JNICALL threadStart(jvmtiEnv *jvmtiEnv, JNIEnv *env, jthread thread) {
	jobject tc = (*env)->CallStaticObjectMethod(env, vmClass, vmMethod(env, "getTenant", "()Ljava/lang/Object;"));
	if (NULL != tc) {
		(*jvmti)->SetThreadLocalStorage(jvmti, thread, (*env)->NewGlobalRef(env, tc));
		(*env)->CallVoidMethod(env, tc, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tc), "threadStarted", "()V"));
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
	}
}

static void JNICALL threadEnd(jvmtiEnv *jvmtiEnv, JNIEnv *env, jthread thread) {
	jobject tc = NULL;
	(*jvmti)->GetThreadLocalStorage(jvmti, thread, (void **) &tc);
	if (NULL != tc) {
		(*jvmti)->SetThreadLocalStorage(jvmti, thread, NULL);
		(*env)->CallVoidMethod(env, tc, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tc), "threadEnded", "()V"));
		(*env)->DeleteGlobalRef(env, tc);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
	}
}

static void JNICALL vmInit(jvmtiEnv *jvmtiEnv, JNIEnv *env, jthread thread) {
	if (NULL == vm(env)) {
		(*env)->ExceptionClear(env);
		return;
	}
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_START, NULL);
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_END, NULL);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *javaVM, char *options, void *reserved) {
	jvmtiCapabilities caps;
	jvmtiEventCallbacks callbacks;
	if (JNI_OK != (*javaVM)->GetEnv(javaVM, (void **) &jvmti, JVMTI_VERSION_1_2)) {
		return JNI_ERR;
	}
	memset(&caps, 0, sizeof(caps));
	caps.can_signal_thread = 1;
	(*jvmti)->AddCapabilities(jvmti, &caps);
	memset(&callbacks, 0, sizeof(callbacks));
	callbacks.VMInit = &vmInit;
	callbacks.ThreadStart = &threadStart;
	callbacks.ThreadEnd = &threadEnd;
	(*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof(callbacks));
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
	return JNI_OK;
}
