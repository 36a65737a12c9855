/*
 * Stand-in for the maker's native library, which can't be had: the natives that the Java wrappers
 * call. The licence always refuses; extraction uses libchromaprint, sessions libcurl.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <chromaprint.h>
#include <curl/curl.h>

#define J(ret, name) JNIEXPORT ret JNICALL Java_com_nortaren_ears_##name
#define P(type, ref) ((type *)(intptr_t)(ref))
#define VERSION(cls, text) J(jstring, cls##_VersionJNI)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, text); }

/* Components whose licence mark is set, by component id. */
static int licensed[7];

static void throwLicense(JNIEnv *env, const char *message) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, "com/nortaren/ears/common/LicenseException"), message);
}

/* Throws LicenseException and returns 0 unless the component holds the licence mark. */
static int needLicense(JNIEnv *env, int id) {
	if (id > 0 && id < 7 && licensed[id]) return 1;
	throwLicense(env, "component not licensed");
	return 0;
}

/* ---- component ids ---- */
#define ID(name, id) J(jint, common_ComponentIds_Get##name##Id)(JNIEnv *env, jclass c) { return id; }
ID(Extractor, 1)
ID(Refdb, 2)
ID(AmsSession, 3)
ID(CdsSession, 4)
ID(Predator, 5)
ID(ControlCenter, 6)

/* ---- licence: no key is ever accepted ---- */
#define REFUSE(name, message, ...) J(jint, common_License_##name)(JNIEnv *env, jclass c, __VA_ARGS__) { \
	throwLicense(env, message); \
	return -1; \
}
REFUSE(Register, "licence key refused", jstring key, jstring keyVal, jobject context)
REFUSE(Replace, "licence key refused", jstring key, jstring keyVal, jobject areas)
REFUSE(RegisterComponent, "no licence registered", jint id, jstring key)
REFUSE(RegisterComponents, "no licence registered", jobject components)
J(jstring, common_License_Check)(JNIEnv *env, jclass c, jstring key) {
	return (*env)->NewStringUTF(env, "licence key refused");
}
J(jint, common_License_LicenseKeyValuePairs)(JNIEnv *env, jclass c, jint id, jobject pairs) { return -1; }
J(jint, common_License_DeregisterComponent)(JNIEnv *env, jclass c, jint id) {
	if (id > 0 && id < 7) licensed[id] = 0;
	return 0;
}
J(void, common_License_Deregister)(JNIEnv *env, jclass c) { memset(licensed, 0, sizeof licensed); }
/* Test sources only: the one way a component gets its licence mark. */
J(void, common_LicenseGrant_grant)(JNIEnv *env, jclass c, jint id) {
	if (id > 0 && id < 7) licensed[id] = 1;
}

/* ---- fingerprint ---- */
typedef struct {
	char *id;
	jint duration;
	jlong timestamp;
	jlong capacity, count;
	uint32_t *frames;
} Fingerprint;

/* Chromaprint's item duration, read once from a context made for it. */
static int itemMs(void) {
	static int ms;
	if (!ms) {
		ChromaprintContext *ctx = chromaprint_new(CHROMAPRINT_ALGORITHM_DEFAULT);
		ms = chromaprint_get_item_duration_ms(ctx);
		chromaprint_free(ctx);
	}
	return ms;
}

static char *copyString(JNIEnv *env, jstring text) {
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	return copy;
}

/* Takes over an id that malloc gave. */
static void setId(Fingerprint *fp, char *id) {
	free(fp->id);
	fp->id = id;
}

static Fingerprint *newFingerprint(char *id, jint duration) {
	Fingerprint *fp = calloc(1, sizeof *fp);
	setId(fp, id);
	fp->duration = duration;
	fp->capacity = duration / itemMs();
	fp->frames = calloc(fp->capacity, 4);
	return fp;
}

/* Appends as many of n frames as there is room for; returns how many. */
static jlong append(Fingerprint *to, const uint32_t *frames, jlong n) {
	if (n > to->capacity - to->count) n = to->capacity - to->count;
	if (n <= 0) return 0;
	memcpy(to->frames + to->count, frames, n * 4);
	to->count += n;
	return n;
}

static jstring hashId(JNIEnv *env, Fingerprint *fp, int keep) {
	uint32_t hash = 0;
	char text[9];
	chromaprint_hash_fingerprint(fp->frames, fp->count, &hash);
	snprintf(text, sizeof text, "%08x", hash);
	if (keep) setId(fp, strdup(text));
	return (*env)->NewStringUTF(env, text);
}

/* A fingerprint native whose one argument is the handle. */
#define FP(ret, name) J(ret, xtr_Fingerprint_Fingerprint##name)(JNIEnv *env, jclass c, jlong ref)

VERSION(xtr_Fingerprint, "3.1.0")
J(jlong, xtr_Fingerprint_FingerprintCreateJNI)(JNIEnv *env, jclass c, jstring id, jint duration) {
	return (intptr_t)newFingerprint(id ? copyString(env, id) : strdup(""), duration);
}
FP(jint, ResetJNI) { return P(Fingerprint, ref)->count = 0; }
FP(jlong, CloneJNI) {
	Fingerprint *src = P(Fingerprint, ref), *fp = newFingerprint(strdup(src->id), src->duration);
	fp->timestamp = src->timestamp;
	fp->count = src->count;
	memcpy(fp->frames, src->frames, src->count * 4);
	return (intptr_t)fp;
}
J(jlong, xtr_Fingerprint_FingerprintAppendFramesJNI)(JNIEnv *env, jclass c, jlong thiz, jlong other, jlong skip, jlong frames) {
	Fingerprint *from = P(Fingerprint, other);
	return append(P(Fingerprint, thiz), from->frames + skip, frames < from->count - skip ? frames : from->count - skip);
}
FP(jboolean, FullJNI) { return P(Fingerprint, ref)->count >= P(Fingerprint, ref)->capacity; }
FP(jstring, ComputeIdJNI) { return hashId(env, P(Fingerprint, ref), 1); }
FP(jstring, IdFromContentJNI) { return hashId(env, P(Fingerprint, ref), 0); }
FP(jstring, IdJNI__J) { return (*env)->NewStringUTF(env, P(Fingerprint, ref)->id); }
J(jstring, xtr_Fingerprint_FingerprintIdJNI__JLjava_lang_String_2)(JNIEnv *env, jclass c, jlong ref, jstring id) {
	setId(P(Fingerprint, ref), copyString(env, id));
	return (*env)->NewStringUTF(env, P(Fingerprint, ref)->id);
}
FP(jlong, TimestampJNI) { return P(Fingerprint, ref)->timestamp; }
FP(jlong, GetTimestamp) { return P(Fingerprint, ref)->timestamp; }
J(void, xtr_Fingerprint_FingerprintSetTimestamp)(JNIEnv *env, jclass c, jlong ref, jlong timestamp) {
	P(Fingerprint, ref)->timestamp = timestamp;
}
FP(jint, DurationJNI) { return P(Fingerprint, ref)->duration; }
FP(jlong, CapacityJNI) { return P(Fingerprint, ref)->capacity; }
FP(jlong, GetCurrentFramesJNI) { return P(Fingerprint, ref)->count; }
FP(void, DestroyJNI) {
	free(P(Fingerprint, ref)->id);
	free(P(Fingerprint, ref)->frames);
	free(P(Fingerprint, ref));
}

/* ---- extractor ---- */
typedef struct {
	ChromaprintContext *ctx;
	int rate, channels;
	Fingerprint *target;
} Extractor;

VERSION(xtr_Extractor, "2.0.1")
J(jlong, xtr_Extractor_ExtractorCreateJNI)(JNIEnv *env, jclass c, jint rate, jint channels) {
	if (!needLicense(env, 1)) return 0;
	Extractor *x = malloc(sizeof *x);
	*x = (Extractor){chromaprint_new(CHROMAPRINT_ALGORITHM_DEFAULT), rate, channels, NULL};
	if (chromaprint_start(x->ctx, rate, channels)) return (intptr_t)x;
	chromaprint_free(x->ctx);
	free(x);
	return 0;
}
J(jint, xtr_Extractor_ExtractorResetJNI)(JNIEnv *env, jclass c, jlong ref) {
	Extractor *x = P(Extractor, ref);
	return chromaprint_start(x->ctx, x->rate, x->channels);
}
J(jint, xtr_Extractor_ExtractorAssignJNI)(JNIEnv *env, jclass c, jlong ref, jlong fingerprint) {
	P(Extractor, ref)->target = P(Fingerprint, fingerprint);
	return 0;
}
J(jint, xtr_Extractor_ExtractorGranularityJNI)(JNIEnv *env, jclass c, jlong ref) {
	Extractor *x = P(Extractor, ref);
	return (jlong)chromaprint_get_item_duration(x->ctx) * x->rate / chromaprint_get_sample_rate(x->ctx);
}
J(jint, xtr_Extractor_ExtractorPushJNI)(JNIEnv *env, jclass c, jlong ref, jshortArray input) {
	Extractor *x = P(Extractor, ref);
	Fingerprint *fp = x->target;
	uint32_t *raw;
	int size;
	if (!needLicense(env, 1) || !fp) return -1;
	jshort *samples = (*env)->GetShortArrayElements(env, input, NULL);
	chromaprint_feed(x->ctx, samples, (*env)->GetArrayLength(env, input));
	(*env)->ReleaseShortArrayElements(env, input, samples, JNI_ABORT);
	if (!chromaprint_get_raw_fingerprint(x->ctx, &raw, &size)) return 0;
	size = append(fp, raw, size);
	chromaprint_dealloc(raw);
	chromaprint_clear_fingerprint(x->ctx);
	return size;
}
J(void, xtr_Extractor_ExtractorDestroyJNI)(JNIEnv *env, jclass c, jlong ref) {
	chromaprint_free(P(Extractor, ref)->ctx);
	free(P(Extractor, ref));
}

/* ---- signature: big-endian duration, timestamp, id length, id, frame count, frames ---- */
static unsigned char *putBE(unsigned char *out, uint64_t value, int bytes) {
	while (bytes--) *out++ = value >> (8 * bytes);
	return out;
}

static uint64_t getBE(const unsigned char **in, int bytes) {
	uint64_t value = 0;
	while (bytes--) value = value << 8 | *(*in)++;
	return value;
}

VERSION(xtr_Signature, "2.0.2")
/* Returns a signature's bytes, to be freed by the caller. */
static unsigned char *signature(Fingerprint *fp, int *size) {
	int idLength = strlen(fp->id);
	unsigned char *data = malloc(*size = 20 + idLength + 4 * fp->count), *out = data;
	out = putBE(out, fp->duration, 4);
	out = putBE(out, fp->timestamp, 8);
	out = putBE(out, idLength, 4);
	memcpy(out, fp->id, idLength);
	out = putBE(out + idLength, fp->count, 4);
	for (jlong i = 0; i < fp->count; i++) out = putBE(out, fp->frames[i], 4);
	return data;
}

J(jobject, xtr_Signature_SignatureGetDataJNI)(JNIEnv *env, jclass c, jlong ref) {
	int size;
	unsigned char *data = signature(P(Fingerprint, ref), &size);
	jbyteArray bytes = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, bytes, 0, size, (jbyte *)data);
	free(data);
	jclass buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
	return (*env)->CallStaticObjectMethod(env, buffer,
		(*env)->GetStaticMethodID(env, buffer, "wrap", "([B)Ljava/nio/ByteBuffer;"), bytes);
}
J(jlong, xtr_Signature_SignatureGetFingerprintJNI)(JNIEnv *env, jclass c, jobject signature) {
	const unsigned char *data = (*env)->GetDirectBufferAddress(env, signature), *in;
	jlong size = (*env)->GetDirectBufferCapacity(env, signature);
	jbyteArray array = NULL;
	if (!data) {
		jclass buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
		array = (*env)->CallObjectMethod(env, signature, (*env)->GetMethodID(env, buffer, "array", "()[B"));
		size = (*env)->GetArrayLength(env, array);
		data = (unsigned char *)(*env)->GetByteArrayElements(env, array, NULL);
	}
	in = data;
	Fingerprint *fp = NULL;
	if (size >= 20) {
		jint duration = getBE(&in, 4);
		jlong timestamp = getBE(&in, 8);
		uint32_t idLength = getBE(&in, 4);
		if (idLength <= (uint32_t)size - 20) {
			const char *id = (const char *)in;
			in += idLength;
			uint32_t count = getBE(&in, 4);
			if ((uint64_t)count * 4 == (uint32_t)size - 20 - idLength && (jlong)count <= duration / itemMs()) {
				fp = newFingerprint(strndup(id, idLength), duration);
				fp->timestamp = timestamp;
				for (; fp->count < count; fp->count++) fp->frames[fp->count] = getBE(&in, 4);
			}
		}
	}
	if (array) (*env)->ReleaseByteArrayElements(env, array, (jbyte *)data, JNI_ABORT);
	return (intptr_t)fp;
}

/* ---- session ---- */
typedef struct {
	char *host, *uri; /* uri is set when host is a redirector */
	int port, cid;
	jlong timeout;
} Session;

static jlong newSession(JNIEnv *env, jint cid, jstring host, jint port, jstring uri, jlong timeout) {
	if (!needLicense(env, cid)) return 0;
	Session *s = malloc(sizeof *s);
	*s = (Session){copyString(env, host), uri ? copyString(env, uri) : NULL, port, cid, timeout};
	return (intptr_t)s;
}

/* Returns the body of a 200 answer, to be freed by the caller, or NULL. A POST when post is set. */
static char *fetch(Session *s, const char *url, const void *post, long postSize) {
	char *body;
	size_t size;
	long status = 0;
	FILE *out = open_memstream(&body, &size);
	CURL *curl = curl_easy_init();
	curl_easy_setopt(curl, CURLOPT_URL, url);
	curl_easy_setopt(curl, CURLOPT_TIMEOUT_MS, (long)s->timeout);
	curl_easy_setopt(curl, CURLOPT_WRITEDATA, out);
	if (post) {
		curl_easy_setopt(curl, CURLOPT_POSTFIELDS, post);
		curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE, postSize);
	}
	if (curl_easy_perform(curl) == CURLE_OK) curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
	curl_easy_cleanup(curl);
	fclose(out);
	if (status == 200) return body;
	free(body);
	return NULL;
}

VERSION(remote_Session, "3.0.3")
J(jlong, remote_Session_SessionCreateJNI)(JNIEnv *env, jclass c, jint cid, jstring server, jint port, jlong timeout) {
	return newSession(env, cid, server, port, NULL, timeout);
}
J(jlong, remote_Session_SessionCreateWithRedirectorJNI)(JNIEnv *env, jclass c, jint cid, jstring redirector, jint port, jstring uri, jlong timeout) {
	return newSession(env, cid, redirector, port, uri, timeout);
}
J(jint, remote_Session_SessionSearchJNI)(JNIEnv *env, jclass c, jlong ref, jlong fingerprint, jint numResults, jobject results, jboolean useSsl) {
	Session *s = P(Session, ref);
	char server[256], url[512], *answer;
	int size, found = 0;
	if (!s || !needLicense(env, s->cid)) return -1;
	snprintf(url, sizeof url, "http://%s:%d%s", s->host, s->port, s->uri ? s->uri : "");
	if (!s->uri) snprintf(server, sizeof server, "%s:%d", s->host, s->port);
	else if ((answer = fetch(s, url, NULL, 0))) {
		snprintf(server, sizeof server, "%.*s", (int)strcspn(answer, "\r\n"), answer);
		free(answer);
	} else return -1;
	snprintf(url, sizeof url, "%s://%s/search?results=%d", useSsl ? "https" : "http", server, numResults);
	unsigned char *query = signature(P(Fingerprint, fingerprint), &size);
	answer = fetch(s, url, query, size);
	free(query);
	if (!answer) return -1;
	jclass result = (*env)->FindClass(env, "com/nortaren/ears/common/IdentifyResult");
	jmethodID init = (*env)->GetMethodID(env, result, "<init>", "(Ljava/lang/String;I)V");
	jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "add", "(Ljava/lang/Object;)Z");
	char *rest;
	for (char *line = strtok_r(answer, "\n", &rest); line; line = strtok_r(NULL, "\n", &rest), found++) {
		char *tab = strchr(line, '\t');
		*tab = 0;
		(*env)->CallBooleanMethod(env, results, add, (*env)->NewObject(env, result, init, (*env)->NewStringUTF(env, line), atoi(tab + 1)));
	}
	free(answer);
	return found;
}
J(void, remote_Session_SessionDestroyJNI)(JNIEnv *env, jclass c, jlong ref) {
	free(P(Session, ref)->host);
	free(P(Session, ref)->uri);
	free(P(Session, ref));
}
