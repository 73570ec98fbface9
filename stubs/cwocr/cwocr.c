/*
 * cwocr stand-in: a plain replacement for the native card recognition engine, which can't be had
 * here. It implements the JNI methods of cn.lansatec.jni.NativeCardFront, NativeBankCard and
 * NativeIdCard and computes every answer from the image it is given:
 * - grey levels are the first width*height bytes of the image (the Y plane of NV21);
 * - the card is the bounding box of the pixels of grey level 128 or more;
 * - the card's printed text is the bytes at the start of its crop (its top row), UTF-8, up to the
 *   first 0 byte or the crop's end.
 * Bank names come from bank.txt in the bank model folder. The licence is passed on and not read.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define VERSION "cwocr stand-in 1.0"

typedef struct {
    char *prefix, *bank, *name, *type;
} Bank;

typedef struct {
    int count;
    Bank *banks;
} BankTable;

static jobject new_map(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/util/HashMap");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static void put(JNIEnv *env, jobject map, const char *key, jobject value) {
    jclass cls = (*env)->GetObjectClass(env, map);
    jmethodID m = (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jstring k = (*env)->NewStringUTF(env, key);
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, m, k, value));
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, value);
}

static void put_int(JNIEnv *env, jobject map, const char *key, int value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Integer");
    put(env, map, key, (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;"), value));
}

static void put_float(JNIEnv *env, jobject map, const char *key, float value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Float");
    put(env, map, key, (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "valueOf", "(F)Ljava/lang/Float;"), value));
}

static jbyteArray bytes(JNIEnv *env, const char *data, int len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    return array;
}

/* A string from UTF-8 bytes, decoded by Java so that any bytes are safe. */
static void put_str(JNIEnv *env, jobject map, const char *key, const char *text, int len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray data = bytes(env, text, len);
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    put(env, map, key, (*env)->NewObject(env, cls, init, data, charset));
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, charset);
}

static int dir_exists(JNIEnv *env, jstring dir) {
    struct stat st;
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    int ok = stat(path, &st) == 0 && S_ISDIR(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    return ok;
}

static jobject recog_ret(JNIEnv *env, jobject map, int ret) {
    put_int(env, map, "card_recog_ret", ret);
    return map;
}

/*
 * The text at the start of an image of w*h bytes, as a new NUL-terminated string; NULL, with
 * card_recog_ret -6 put for handle 0 or -7 for no image.
 */
static char *read_text(JNIEnv *env, jobject map, jlong handle, jbyteArray img, jint w, jint h) {
    if (handle == 0 || img == NULL) {
        recog_ret(env, map, handle == 0 ? -6 : -7);
        return NULL;
    }
    long long n = (w > 0 && h > 0) ? (long long) w * h : 0;
    jsize len = (*env)->GetArrayLength(env, img);
    if (n > len) {
        n = len;
    }
    char *text = calloc(n + 1, 1);
    (*env)->GetByteArrayRegion(env, img, 0, (jsize) n, (jbyte *) text);
    return text;
}

/* ---- NativeCardFront ---- */

JNIEXPORT jlong JNICALL Java_cn_lansatec_jni_NativeCardFront_initCardFront(JNIEnv *env, jclass cls, jstring dir, jstring licence) {
    return dir_exists(env, dir) ? (jlong) (intptr_t) calloc(1, 1) : 0;
}

JNIEXPORT jboolean JNICALL Java_cn_lansatec_jni_NativeCardFront_unInitCardFront(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_cn_lansatec_jni_NativeCardFront_getCardFrontVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jobject JNICALL Java_cn_lansatec_jni_NativeCardFront_detectBankCard(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray img, jint w, jint h, jint colorType, jint tlx, jint tly, jint brx, jint bry, jint cardFrontType) {
    jobject map = new_map(env);
    if (handle == 0 || img == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, img) < (long long) w * h) {
        return map;
    }
    unsigned char *grey = (unsigned char *) (*env)->GetByteArrayElements(env, img, NULL);
    int left = w, top = h, right = -1, bottom = -1;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            if (grey[y * w + x] >= 128) {
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }
    }
    int found = right >= 0;
    int sides[4] = {found && left >= tlx, found && top >= tly, found && right <= brx, found && bottom <= bry};
    int inside = sides[0] && sides[1] && sides[2] && sides[3];
    int cw = found ? right - left + 1 : 0, ch = found ? bottom - top + 1 : 0;
    long long guide = (long long) (brx - tlx) * (bry - tly);
    float score = guide > 0 ? (float) cw * ch / guide : 0.0f;

    put_int(env, map, "card_align_ret", found ? 0 : -1);
    put_int(env, map, "card_left_found", sides[0]);
    put_int(env, map, "card_top_found", sides[1]);
    put_int(env, map, "card_right_found", sides[2]);
    put_int(env, map, "card_bottom_found", sides[3]);
    put_int(env, map, "card_detect_ret", inside ? 0 : -1);
    put_int(env, map, "card_width", cw);
    put_int(env, map, "card_height", ch);
    put_float(env, map, "quality_score", score > 1.0f ? 1.0f : score);
    if (inside) {
        char *crop = malloc((size_t) cw * ch);
        for (int y = 0; y < ch; y++) {
            memcpy(crop + (size_t) y * cw, grey + (size_t) (top + y) * w + left, cw);
        }
        put(env, map, "card_data", bytes(env, crop, cw * ch));
        if (cardFrontType == 0) {
            int fw = cw / 3;
            char *face = malloc((size_t) fw * ch + 1);
            for (int y = 0; y < ch; y++) {
                memcpy(face + (size_t) y * fw, crop + (size_t) y * cw + cw - fw, fw);
            }
            put(env, map, "face_data", bytes(env, face, fw * ch));
            put_int(env, map, "face_width", fw);
            put_int(env, map, "face_heitht", ch);
            free(face);
        }
        free(crop);
    }
    (*env)->ReleaseByteArrayElements(env, img, (jbyte *) grey, JNI_ABORT);
    return map;
}

/* ---- NativeBankCard ---- */

JNIEXPORT jlong JNICALL Java_cn_lansatec_jni_NativeBankCard_initBankCard(JNIEnv *env, jobject obj, jstring dir, jstring licence) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    char file[4096];
    snprintf(file, sizeof file, "%s/bank.txt", path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    FILE *in = fopen(file, "r");
    if (in == NULL) {
        return 0;
    }
    BankTable *table = calloc(1, sizeof(BankTable));
    char line[1024];
    while (fgets(line, sizeof line, in) != NULL) {
        line[strcspn(line, "\r\n")] = 0;
        char *fields[4];
        char *rest = line;
        int n = 0;
        while (n < 4 && rest != NULL) {
            fields[n++] = rest;
            rest = strchr(rest, ',');
            if (rest != NULL) {
                *rest++ = 0;
            }
        }
        if (n < 4 || fields[0][0] == 0) {
            continue;
        }
        table->banks = realloc(table->banks, sizeof(Bank) * (table->count + 1));
        Bank *bank = &table->banks[table->count++];
        bank->prefix = strdup(fields[0]);
        bank->bank = strdup(fields[1]);
        bank->name = strdup(fields[2]);
        bank->type = strdup(fields[3]);
    }
    fclose(in);
    return (jlong) (intptr_t) table;
}

JNIEXPORT void JNICALL Java_cn_lansatec_jni_NativeBankCard_unInitBankCard(JNIEnv *env, jobject obj, jlong handle) {
    BankTable *table = (BankTable *) (intptr_t) handle;
    for (int i = 0; table != NULL && i < table->count; i++) {
        free(table->banks[i].prefix);
        free(table->banks[i].bank);
        free(table->banks[i].name);
        free(table->banks[i].type);
    }
    if (table != NULL) {
        free(table->banks);
        free(table);
    }
}

JNIEXPORT jstring JNICALL Java_cn_lansatec_jni_NativeBankCard_getBankCardVersion(JNIEnv *env, jobject obj) {
    return (*env)->NewStringUTF(env, VERSION);
}

/* card_recog_ret 0 when the text is 13 to 19 digits (spaces skipped) and nothing else. */
JNIEXPORT jobject JNICALL Java_cn_lansatec_jni_NativeBankCard_recogBankCard(JNIEnv *env, jobject obj, jlong handle,
        jbyteArray img, jint w, jint h, jint type) {
    jobject map = new_map(env);
    char *text = read_text(env, map, handle, img, w, h);
    if (text == NULL) {
        return map;
    }
    char digits[20];
    int n = 0, ok = 1;
    for (char *c = text; *c != 0 && ok; c++) {
        if (*c >= '0' && *c <= '9') {
            ok = n < 19;
            if (ok) {
                digits[n++] = *c;
            }
        } else if (*c != ' ') {
            ok = 0;
        }
    }
    free(text);
    digits[n] = 0;
    if (!ok || n < 13) {
        return recog_ret(env, map, -4);
    }
    BankTable *table = (BankTable *) (intptr_t) handle;
    Bank *best = NULL;
    for (int i = 0; i < table->count; i++) {
        size_t len = strlen(table->banks[i].prefix);
        if (strncmp(digits, table->banks[i].prefix, len) == 0 && (best == NULL || len > strlen(best->prefix))) {
            best = &table->banks[i];
        }
    }
    put_str(env, map, "card_num", digits, n);
    put_str(env, map, "bank_name", best ? best->bank : "", best ? strlen(best->bank) : 0);
    put_str(env, map, "card_name", best ? best->name : "", best ? strlen(best->name) : 0);
    put_str(env, map, "card_type", best ? best->type : "", best ? strlen(best->type) : 0);
    return recog_ret(env, map, 0);
}

/* ---- NativeIdCard ---- */

JNIEXPORT jlong JNICALL Java_cn_lansatec_jni_NativeIdCard_init(JNIEnv *env, jobject obj, jstring dir, jstring licence, jint threads) {
    return dir_exists(env, dir) ? (jlong) (intptr_t) calloc(1, 1) : 0;
}

JNIEXPORT void JNICALL Java_cn_lansatec_jni_NativeIdCard_unInit(JNIEnv *env, jobject obj, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL Java_cn_lansatec_jni_NativeIdCard_getVersion(JNIEnv *env, jobject obj) {
    return (*env)->NewStringUTF(env, VERSION);
}

static void put_line(JNIEnv *env, jobject map, const char *key, const char *line) {
    put_str(env, map, key, line, strlen(line));
}

/* imgflag 1: name, gender, race, birth, address and id lines; else authority and validity start-end. */
JNIEXPORT jobject JNICALL Java_cn_lansatec_jni_NativeIdCard_recogIdCard(JNIEnv *env, jobject obj, jlong handle,
        jbyteArray img, jint w, jint h, jint imgflag, jint picValue) {
    jobject map = new_map(env);
    char *text = read_text(env, map, handle, img, w, h);
    if (text == NULL) {
        return map;
    }
    char *lines[6];
    int n = 0, need = imgflag == 1 ? 6 : 2;
    for (char *line = text; line != NULL && n < need; n++) {
        lines[n] = line;
        line = strchr(line, '\n');
        if (line != NULL) {
            *line++ = 0;
        }
    }
    char *dash = (imgflag != 1 && n == need) ? strchr(lines[1], '-') : NULL;
    if (n < need || (imgflag != 1 && dash == NULL)) {
        free(text);
        return recog_ret(env, map, -1);
    }
    if (imgflag == 1) {
        const char *keys[6] = {"name", "gender", "race", "birth", "address", "id"};
        for (int i = 0; i < 6; i++) {
            put_line(env, map, keys[i], lines[i]);
        }
        /* province: up to and including the first 省 or 市; city: from there to the next 市 */
        char *address = lines[4], *sheng = strstr(address, "省"), *shi = strstr(address, "市");
        char *end = (sheng != NULL && (shi == NULL || sheng < shi)) ? sheng : shi;
        int province = end != NULL ? (int) (end - address) + 3 : 0;
        char *next = strstr(address + province, "市");
        put_str(env, map, "province", address, province);
        put_str(env, map, "city", address + province, next != NULL ? (int) (next - address - province) + 3 : 0);
    } else {
        *dash = 0;
        put_line(env, map, "authority", lines[0]);
        put_line(env, map, "validdate1", lines[1]);
        put_line(env, map, "validdate2", dash + 1);
    }
    free(text);
    return recog_ret(env, map, 0);
}
