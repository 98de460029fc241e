/* Stand-in for the native library jniktfcrypt: the Native... methods of package WelriLio,
   built on OpenSSL's libcrypto. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>

/* the code of the last failure in this thread */
static __thread int err;

static jbyteArray fail(int e) {
   err = e;
   return NULL;
}

static jbyteArray mk(JNIEnv *env, const unsigned char *b, int n) {
   jbyteArray a = (*env)->NewByteArray(env, n);
   (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)b);
   return a;
}

static unsigned char *get(JNIEnv *env, jbyteArray a, int *n) {
   *n = (*env)->GetArrayLength(env, a);
   unsigned char *b = malloc(*n + 1);
   (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *)b);
   return b;
}

static const EVP_CIPHER *cipher(jshort c) {
   const char *n = c == 1 ? "SEED-CBC" : c == 2 ? "DES-EDE3-CBC" : c == 3 ? "DES-CBC" : NULL;
   return n ? EVP_get_cipherbyname(n) : NULL;
}

/* secret's first bytes as key; encryption gives a random IV then the CBC ciphertext */
static jbyteArray cbc(JNIEnv *env, jbyteArray k, jbyteArray d, jshort c, int enc) {
   const EVP_CIPHER *ci = cipher(c);
   if(!ci) return fail(2);
   int kl = EVP_CIPHER_get_key_length(ci), il = EVP_CIPHER_get_iv_length(ci), n, a = 0, b = 0;
   if(!k || (*env)->GetArrayLength(env, k) < kl) return fail(3);
   if(!enc && (*env)->GetArrayLength(env, d) < il) return fail(4);
   unsigned char key[32], *in = get(env, d, &n), *out = malloc(n + 2 * il), *o = out + (enc ? il : 0);
   (*env)->GetByteArrayRegion(env, k, 0, kl, (jbyte *)key);
   if(enc) RAND_bytes(out, il);
   EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
   int ok = EVP_CipherInit_ex(x, ci, NULL, key, enc ? out : in, enc)
      && EVP_CipherUpdate(x, o, &a, enc ? in : in + il, enc ? n : n - il)
      && EVP_CipherFinal_ex(x, o + a, &b);
   EVP_CIPHER_CTX_free(x);
   jbyteArray r = ok ? mk(env, out, o - out + a + b) : fail(4);
   free(in); free(out);
   return r;
}

/* the key of key id K: the RSA private key in $CRYPT_KEY_DIR/K.pem (keys/K.pem when unset) */
static EVP_PKEY *pkey(JNIEnv *env, jstring id) {
   const char *d = getenv("CRYPT_KEY_DIR"), *k = (*env)->GetStringUTFChars(env, id, NULL);
   char f[4096];
   snprintf(f, sizeof f, "%s/%s.pem", d ? d : "keys", k);
   (*env)->ReleaseStringUTFChars(env, id, k);
   FILE *fp = fopen(f, "r");
   EVP_PKEY *p = fp ? PEM_read_PrivateKey(fp, NULL, NULL, NULL) : NULL;
   if(fp) fclose(fp);
   if(!p) err = 3;
   return p;
}

/* RSA-OAEP with SHA-1 and MGF1 with SHA-1; *m holds the room in out, then the length */
static int oaep(EVP_PKEY *p, int enc, const unsigned char *in, int n, unsigned char *out, size_t *m) {
   EVP_PKEY_CTX *x = EVP_PKEY_CTX_new(p, NULL);
   int ok = (enc ? EVP_PKEY_encrypt_init(x) : EVP_PKEY_decrypt_init(x)) > 0
      && EVP_PKEY_CTX_set_rsa_padding(x, RSA_PKCS1_OAEP_PADDING) > 0
      && (enc ? EVP_PKEY_encrypt(x, out, m, in, n) : EVP_PKEY_decrypt(x, out, m, in, n)) > 0;
   EVP_PKEY_CTX_free(x);
   return ok;
}

/* a session id: 8 bytes of creation time (seconds, big-endian), 8 random; live for timeout seconds */
static int live(JNIEnv *env, jbyteArray s, jint t) {
   unsigned char b[8];
   long long c = 0;
   if(!s || (*env)->GetArrayLength(env, s) != 16) return fail(5), 0;
   (*env)->GetByteArrayRegion(env, s, 0, 8, (jbyte *)b);
   for(int i = 0; i < 8; i++) c = c << 8 | b[i];
   if(time(NULL) - c > t) return fail(5), 0;
   return 1;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *res) {
   OSSL_PROVIDER_load(NULL, "legacy");
   OSSL_PROVIDER_load(NULL, "default");
   return JNI_VERSION_1_6;
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSymmetricKey_NativeBase64Decoded(JNIEnv *env, jobject o, jstring s) {
   const char *t = (*env)->GetStringUTFChars(env, s, NULL);
   int n = strlen(t), p = 0;
   unsigned char *b = malloc(n / 4 * 3 + 1);
   while(p < 2 && p < n && t[n - 1 - p] == '=') p++;
   int m = n % 4 || strcspn(t, "=") < n - p ? -1 : EVP_DecodeBlock(b, (const unsigned char *)t, n);
   jbyteArray r = m < 0 ? fail(1) : mk(env, b, m - p);
   (*env)->ReleaseStringUTFChars(env, s, t);
   free(b);
   return r;
}

JNIEXPORT jstring JNICALL Java_WelriLio_JKTFSymmetricKey_NativeBase64Encoded(JNIEnv *env, jobject o, jbyteArray d) {
   int n;
   unsigned char *in = get(env, d, &n), *out = malloc((n + 2) / 3 * 4 + 1);
   EVP_EncodeBlock(out, in, n);
   jstring r = (*env)->NewStringUTF(env, (char *)out);
   free(in); free(out);
   return r;
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSymmetricKey_NativeDecryptData(JNIEnv *env, jobject o, jbyteArray k, jbyteArray d, jshort c) {
   return cbc(env, k, d, c, 0);
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSymmetricKey_NativeEncryptData(JNIEnv *env, jobject o, jbyteArray k, jbyteArray d, jshort c) {
   return cbc(env, k, d, c, 1);
}

JNIEXPORT jint JNICALL Java_WelriLio_JKTFSymmetricKey_NativeGetErrorCode(JNIEnv *env, jobject o) {
   return err;
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSymmetricKey_NativeInitSecretKey(JNIEnv *env, jobject o, jshort c) {
   const EVP_CIPHER *ci = cipher(c);
   unsigned char key[32];
   if(!ci) return fail(2);
   RAND_bytes(key, EVP_CIPHER_get_key_length(ci));
   return mk(env, key, EVP_CIPHER_get_key_length(ci));
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSessionKey_NativeCreateSessionKey(JNIEnv *env, jobject o, jstring id) {
   EVP_PKEY *p = pkey(env, id);
   if(!p) return NULL;
   size_t m = EVP_PKEY_get_size(p);
   unsigned char *b = malloc(32 + m);
   RAND_bytes(b, 32);
   jbyteArray r = oaep(p, 1, b, 32, b + 32, &m) ? mk(env, b, 32 + m) : fail(4);
   free(b);
   EVP_PKEY_free(p);
   return r;
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSessionKey_NativeDecryptSessionKey(JNIEnv *env, jobject o, jstring id, jbyteArray es) {
   EVP_PKEY *p = pkey(env, id);
   if(!p) return NULL;
   int n;
   size_t m = EVP_PKEY_get_size(p);
   unsigned char *e = get(env, es, &n), *b = malloc(m);
   jbyteArray r = oaep(p, 0, e, n, b, &m) ? mk(env, b, m) : fail(4);
   free(e); free(b);
   EVP_PKEY_free(p);
   return r;
}

JNIEXPORT jstring JNICALL Java_WelriLio_JKTFSessionKey_NativeGetKeyID(JNIEnv *env, jobject o) {
   const char *k = getenv("CRYPT_KEY_ID");
   return (*env)->NewStringUTF(env, k ? k : "default");
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSession_NativeGetSessionID(JNIEnv *env, jobject o) {
   unsigned char b[16];
   long long c = time(NULL);
   for(int i = 7; i >= 0; i--, c >>= 8) b[i] = c & 0xff;
   RAND_bytes(b + 8, 8);
   return mk(env, b, 16);
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSession_NativeGetPublicKey(JNIEnv *env, jobject o, jstring id) {
   EVP_PKEY *p = pkey(env, id);
   if(!p) return NULL;
   unsigned char *b = NULL;
   int n = i2d_PUBKEY(p, &b);
   jbyteArray r = n > 0 ? mk(env, b, n) : fail(3);
   OPENSSL_free(b);
   EVP_PKEY_free(p);
   return r;
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSession_NativeInitSession(JNIEnv *env, jobject o, jbyteArray s, jstring id, jbyteArray es, jint t) {
   return live(env, s, t) ? Java_WelriLio_JKTFSessionKey_NativeDecryptSessionKey(env, o, id, es) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSession_NativeDecryptData(JNIEnv *env, jobject o, jbyteArray s, jbyteArray k, jbyteArray d, jshort c, jint t) {
   return live(env, s, t) ? cbc(env, k, d, c, 0) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSession_NativeEncryptData(JNIEnv *env, jobject o, jbyteArray s, jbyteArray k, jbyteArray d, jshort c, jint t) {
   return live(env, s, t) ? cbc(env, k, d, c, 1) : NULL;
}

/* a method that several classes declare: the same function under the other classes' JNI names */
#define AS(t, cls, m, from, ...) JNIEXPORT t JNICALL Java_WelriLio_##cls##_##m(JNIEnv *, jobject, ##__VA_ARGS__) \
   __attribute__((alias("Java_WelriLio_" #from "_" #m)));
AS(jbyteArray, JKTFSession, NativeBase64Decoded, JKTFSymmetricKey, jstring)
AS(jbyteArray, JKTFSessionKey, NativeBase64Decoded, JKTFSymmetricKey, jstring)
AS(jstring, JKTFSession, NativeBase64Encoded, JKTFSymmetricKey, jbyteArray)
AS(jstring, JKTFSessionKey, NativeBase64Encoded, JKTFSymmetricKey, jbyteArray)
AS(jint, JKTFSession, NativeGetErrorCode, JKTFSymmetricKey)
AS(jint, JKTFSessionKey, NativeGetErrorCode, JKTFSymmetricKey)
AS(jbyteArray, JKTFSessionKey, NativeDecryptData, JKTFSymmetricKey, jbyteArray, jbyteArray, jshort)
AS(jbyteArray, JKTFSessionKey, NativeEncryptData, JKTFSymmetricKey, jbyteArray, jbyteArray, jshort)
AS(jstring, JKTFSession, NativeGetKeyID, JKTFSessionKey)
