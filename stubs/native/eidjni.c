/*
 * Stand-in for the card SDK's native library "eidjni" (com.veltefen.jni.EIDReadCardJNI). Only the two methods the
 * Java code calls are here: encryptJNI and SM4DecryptJNI (readCardJNI is never called).
 *
 * Cipher: SM4 (GB/T 32907), ECB, PKCS#7 padding. encryptJNI(text, keyType) encrypts the UTF-8 bytes of text and
 * returns the ciphertext as upper-case hex; SM4DecryptJNI(hex, keyType) reverses it and returns the text, or ""
 * when the hex, the padding or the text (printable ASCII) is not valid.
 * Keys, shared with the card service stand-in (stubs/test-java/stubs/CardService.java):
 *   0  the card service -> app key (the DID the service issues in its answer to the first business data)
 *   1  the app data key (the result report, and the DID kept on the device, read back with 1)
 *   2  the app -> card service key (the token at the head of the first business data)
 *   3  the key the DID is stored under: the app data key, so that keyType 1 reads it back
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static const uint8_t KEYS[3][16] = {
    {'e', 'i', 'd', '-', 's', 'e', 'r', 'v', 'i', 'c', 'e', '-', 'k', 'e', 'y', '0'},
    {'e', 'i', 'd', '-', 'd', 'e', 'v', 'i', 'c', 'e', '-', 'k', 'e', 'y', '-', '1'},
    {'e', 'i', 'd', '-', 't', 'o', 'k', 'e', 'n', '-', 'k', 'e', 'y', '-', '-', '2'},
};

static const uint8_t SBOX[256] = {
    0xd6, 0x90, 0xe9, 0xfe, 0xcc, 0xe1, 0x3d, 0xb7, 0x16, 0xb6, 0x14, 0xc2, 0x28, 0xfb, 0x2c, 0x05,
    0x2b, 0x67, 0x9a, 0x76, 0x2a, 0xbe, 0x04, 0xc3, 0xaa, 0x44, 0x13, 0x26, 0x49, 0x86, 0x06, 0x99,
    0x9c, 0x42, 0x50, 0xf4, 0x91, 0xef, 0x98, 0x7a, 0x33, 0x54, 0x0b, 0x43, 0xed, 0xcf, 0xac, 0x62,
    0xe4, 0xb3, 0x1c, 0xa9, 0xc9, 0x08, 0xe8, 0x95, 0x80, 0xdf, 0x94, 0xfa, 0x75, 0x8f, 0x3f, 0xa6,
    0x47, 0x07, 0xa7, 0xfc, 0xf3, 0x73, 0x17, 0xba, 0x83, 0x59, 0x3c, 0x19, 0xe6, 0x85, 0x4f, 0xa8,
    0x68, 0x6b, 0x81, 0xb2, 0x71, 0x64, 0xda, 0x8b, 0xf8, 0xeb, 0x0f, 0x4b, 0x70, 0x56, 0x9d, 0x35,
    0x1e, 0x24, 0x0e, 0x5e, 0x63, 0x58, 0xd1, 0xa2, 0x25, 0x22, 0x7c, 0x3b, 0x01, 0x21, 0x78, 0x87,
    0xd4, 0x00, 0x46, 0x57, 0x9f, 0xd3, 0x27, 0x52, 0x4c, 0x36, 0x02, 0xe7, 0xa0, 0xc4, 0xc8, 0x9e,
    0xea, 0xbf, 0x8a, 0xd2, 0x40, 0xc7, 0x38, 0xb5, 0xa3, 0xf7, 0xf2, 0xce, 0xf9, 0x61, 0x15, 0xa1,
    0xe0, 0xae, 0x5d, 0xa4, 0x9b, 0x34, 0x1a, 0x55, 0xad, 0x93, 0x32, 0x30, 0xf5, 0x8c, 0xb1, 0xe3,
    0x1d, 0xf6, 0xe2, 0x2e, 0x82, 0x66, 0xca, 0x60, 0xc0, 0x29, 0x23, 0xab, 0x0d, 0x53, 0x4e, 0x6f,
    0xd5, 0xdb, 0x37, 0x45, 0xde, 0xfd, 0x8e, 0x2f, 0x03, 0xff, 0x6a, 0x72, 0x6d, 0x6c, 0x5b, 0x51,
    0x8d, 0x1b, 0xaf, 0x92, 0xbb, 0xdd, 0xbc, 0x7f, 0x11, 0xd9, 0x5c, 0x41, 0x1f, 0x10, 0x5a, 0xd8,
    0x0a, 0xc1, 0x31, 0x88, 0xa5, 0xcd, 0x7b, 0xbd, 0x2d, 0x74, 0xd0, 0x12, 0xb8, 0xe5, 0xb4, 0xb0,
    0x89, 0x69, 0x97, 0x4a, 0x0c, 0x96, 0x77, 0x7e, 0x65, 0xb9, 0xf1, 0x09, 0xc5, 0x6e, 0xc6, 0x84,
    0x18, 0xf0, 0x7d, 0xec, 0x3a, 0xdc, 0x4d, 0x20, 0x79, 0xee, 0x5f, 0x3e, 0xd7, 0xcb, 0x39, 0x48,
};

static const uint32_t FK[4] = {0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc};

static uint32_t rotl(uint32_t x, int n) {
    return (x << n) | (x >> (32 - n));
}

static uint32_t tau(uint32_t a) {
    return (uint32_t) SBOX[a >> 24] << 24 | (uint32_t) SBOX[(a >> 16) & 0xff] << 16
           | (uint32_t) SBOX[(a >> 8) & 0xff] << 8 | SBOX[a & 0xff];
}

static uint32_t load32(const uint8_t *p) {
    return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

static void store32(uint8_t *p, uint32_t v) {
    p[0] = v >> 24;
    p[1] = v >> 16;
    p[2] = v >> 8;
    p[3] = v;
}

/* the 32 round keys; CK[i] bytes are (4i + j) * 7 mod 256 */
static void key_schedule(const uint8_t key[16], uint32_t rk[32]) {
    uint32_t k[4];
    for (int i = 0; i < 4; i++) {
        k[i] = load32(key + 4 * i) ^ FK[i];
    }
    for (int i = 0; i < 32; i++) {
        uint32_t ck = 0;
        for (int j = 0; j < 4; j++) {
            ck = ck << 8 | (uint32_t) (((4 * i + j) * 7) & 0xff);
        }
        uint32_t t = tau(k[1] ^ k[2] ^ k[3] ^ ck);
        rk[i] = k[0] ^ t ^ rotl(t, 13) ^ rotl(t, 23);
        k[0] = k[1];
        k[1] = k[2];
        k[2] = k[3];
        k[3] = rk[i];
    }
}

/* one block; decrypt = round keys in reverse order */
static void crypt_block(const uint32_t rk[32], int decrypt, const uint8_t in[16], uint8_t out[16]) {
    uint32_t x[4];
    for (int i = 0; i < 4; i++) {
        x[i] = load32(in + 4 * i);
    }
    for (int i = 0; i < 32; i++) {
        uint32_t t = tau(x[1] ^ x[2] ^ x[3] ^ rk[decrypt ? 31 - i : i]);
        uint32_t n = x[0] ^ t ^ rotl(t, 2) ^ rotl(t, 10) ^ rotl(t, 18) ^ rotl(t, 24);
        x[0] = x[1];
        x[1] = x[2];
        x[2] = x[3];
        x[3] = n;
    }
    for (int i = 0; i < 4; i++) {
        store32(out + 4 * i, x[3 - i]);
    }
}

static const uint8_t *key_of(jint keyType) {
    if (keyType == 3) {
        return KEYS[1];
    }
    return keyType >= 0 && keyType < 3 ? KEYS[keyType] : NULL;
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_veltefen_jni_EIDReadCardJNI_encryptJNI(JNIEnv *env, jobject self, jstring text, jint keyType) {
    const uint8_t *key = key_of(keyType);
    if (text == NULL || key == NULL) {
        return (*env)->NewStringUTF(env, "");
    }
    const char *in = (*env)->GetStringUTFChars(env, text, NULL);
    size_t len = strlen(in);
    size_t total = (len / 16 + 1) * 16;
    uint8_t *buf = malloc(total);
    char *hex = malloc(total * 2 + 1);
    memcpy(buf, in, len);
    memset(buf + len, (int) (total - len), total - len);
    (*env)->ReleaseStringUTFChars(env, text, in);
    uint32_t rk[32];
    key_schedule(key, rk);
    for (size_t i = 0; i < total; i += 16) {
        crypt_block(rk, 0, buf + i, buf + i);
    }
    for (size_t i = 0; i < total; i++) {
        hex[2 * i] = "0123456789ABCDEF"[buf[i] >> 4];
        hex[2 * i + 1] = "0123456789ABCDEF"[buf[i] & 0xf];
    }
    hex[total * 2] = 0;
    jstring result = (*env)->NewStringUTF(env, hex);
    free(buf);
    free(hex);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_veltefen_jni_EIDReadCardJNI_SM4DecryptJNI(JNIEnv *env, jobject self, jstring data, jint keyType) {
    const uint8_t *key = key_of(keyType);
    if (data == NULL || key == NULL) {
        return (*env)->NewStringUTF(env, "");
    }
    const char *in = (*env)->GetStringUTFChars(env, data, NULL);
    size_t len = strlen(in) / 2;
    int ok = strlen(in) % 32 == 0 && len > 0;
    uint8_t *buf = malloc(len + 1);
    for (size_t i = 0; ok && i < len; i++) {
        int hi = hex_value(in[2 * i]), lo = hex_value(in[2 * i + 1]);
        ok = hi >= 0 && lo >= 0;
        buf[i] = (uint8_t) (hi << 4 | lo);
    }
    (*env)->ReleaseStringUTFChars(env, data, in);
    if (ok) {
        uint32_t rk[32];
        key_schedule(key, rk);
        for (size_t i = 0; i < len; i += 16) {
            crypt_block(rk, 1, buf + i, buf + i);
        }
        uint8_t pad = buf[len - 1];
        ok = pad >= 1 && pad <= 16;
        for (size_t i = len - (ok ? pad : 0); ok && i < len; i++) {
            ok = buf[i] == pad;
        }
        len -= ok ? pad : 0;
        for (size_t i = 0; ok && i < len; i++) {
            ok = buf[i] >= 0x20 && buf[i] < 0x7f;
        }
        buf[len] = 0;
    }
    jstring result = (*env)->NewStringUTF(env, ok ? (const char *) buf : "");
    free(buf);
    return result;
}
