/*
 * retro-library: the retro effects that XnRetroActivity declares as native.
 * Pixels are read and written through Bitmap.getPixels/setPixels, so the same
 * code runs on a device and on a desktop JVM.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	float r, g, b;     /* gain per channel */
	float saturation;  /* 0 grey, 1 as it is */
	float contrast;    /* 1 as it is */
	float fade;        /* lifts the blacks, 0..1 */
	float vignette;    /* darkens the corners, 0..1 */
	int sepia;         /* 1: tones from the brightness alone */
} Effect;

static const Effect effects[] = {
	{1.10f, 1.00f, 0.80f, 0.80f, 1.10f, 0.05f, 0.40f, 0},
	{1.00f, 1.05f, 1.15f, 0.70f, 1.20f, 0.00f, 0.50f, 0},
	{1.15f, 0.95f, 0.85f, 1.00f, 0.90f, 0.15f, 0.30f, 1},
	{0.95f, 1.10f, 0.90f, 1.30f, 1.15f, 0.00f, 0.20f, 0},
	{1.00f, 1.00f, 1.00f, 0.00f, 1.30f, 0.05f, 0.60f, 0},
	{1.20f, 1.05f, 0.75f, 0.60f, 1.00f, 0.20f, 0.40f, 0},
	{0.85f, 0.95f, 1.20f, 0.50f, 1.25f, 0.10f, 0.50f, 0},
	{1.25f, 0.90f, 0.90f, 1.20f, 1.10f, 0.00f, 0.30f, 0},
	{1.05f, 0.95f, 0.80f, 1.00f, 1.00f, 0.25f, 0.20f, 1},
	{1.00f, 1.00f, 1.00f, 0.00f, 0.85f, 0.25f, 0.10f, 0},
	{1.10f, 1.10f, 0.70f, 1.40f, 1.30f, 0.00f, 0.70f, 0},
	{0.80f, 1.05f, 1.05f, 0.80f, 0.95f, 0.15f, 0.00f, 0},
	{1.30f, 1.00f, 0.70f, 0.90f, 1.40f, 0.05f, 0.80f, 0},
	{0.90f, 0.90f, 1.10f, 0.30f, 1.10f, 0.30f, 0.30f, 0},
	{1.00f, 0.90f, 1.10f, 1.10f, 1.05f, 0.10f, 0.40f, 0},
	{1.10f, 1.00f, 0.90f, 0.00f, 1.50f, 0.00f, 0.90f, 0},
	{0.75f, 1.00f, 0.80f, 1.00f, 0.90f, 0.20f, 0.50f, 1},
	{1.15f, 1.15f, 1.00f, 1.60f, 1.20f, 0.05f, 0.20f, 0},
	{1.00f, 0.85f, 0.70f, 0.50f, 0.80f, 0.35f, 0.30f, 0},
	{0.90f, 1.00f, 1.30f, 0.90f, 1.35f, 0.00f, 0.60f, 0},
	{1.20f, 0.80f, 1.00f, 0.70f, 1.10f, 0.10f, 0.50f, 0},
	{1.05f, 1.05f, 1.05f, 0.20f, 1.60f, 0.00f, 0.40f, 0},
	{1.30f, 1.10f, 0.60f, 1.00f, 1.00f, 0.10f, 0.20f, 1},
	{0.95f, 1.00f, 0.85f, 0.60f, 0.75f, 0.40f, 0.00f, 0},
	{1.00f, 0.95f, 0.90f, 1.20f, 1.25f, 0.15f, 1.00f, 0},
};
#define EFFECT_COUNT ((int)(sizeof(effects) / sizeof(effects[0])))

/* Reads a bitmap's pixels as 0xAARRGGBB ints; NULL if the bitmap can't be read */
static jint *get_pixels(JNIEnv *env, jobject bmp, int *w, int *h, jintArray *array)
{
	jclass cls = (*env)->GetObjectClass(env, bmp);
	*w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	*array = (*env)->NewIntArray(env, *w * *h);
	if (*array == NULL) return NULL;
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
			*array, 0, *w, 0, 0, *w, *h);
	if ((*env)->ExceptionCheck(env)) return NULL;
	return (*env)->GetIntArrayElements(env, *array, NULL);
}

/* Writes the pixels back when bmp is given, and frees them */
static void put_pixels(JNIEnv *env, jobject bmp, jintArray array, jint *px, int w, int h)
{
	(*env)->ReleaseIntArrayElements(env, array, px, 0);
	if (bmp != NULL) {
		jclass cls = (*env)->GetObjectClass(env, bmp);
		(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
				array, 0, w, 0, 0, w, h);
	}
	(*env)->DeleteLocalRef(env, array);
}

static int clamp(float v)
{
	return v < 0 ? 0 : v > 255 ? 255 : (int)(v + 0.5f);
}

static jint pack(jint alpha, float r, float g, float b)
{
	return (alpha & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnRetroBase_XnRetroActivity_invokeEffect(
		JNIEnv *env, jclass clazz, jobject bmp, jint effect_id)
{
	int w, h;
	jintArray array;
	jint *px;
	if (effect_id < 0 || effect_id >= EFFECT_COUNT) return -1;
	if ((px = get_pixels(env, bmp, &w, &h, &array)) == NULL) return -2;

	const Effect *e = &effects[effect_id];
	float cx = w / 2.0f, cy = h / 2.0f, corner = cx * cx + cy * cy;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			jint p = px[y * w + x];
			float c[3] = { (p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff };
			float lum = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
			float gain[3] = { e->r, e->g, e->b };
			float dark = 1 - e->vignette * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / corner;
			for (int k = 0; k < 3; k++) {
				float v = e->sepia ? lum : lum + (c[k] - lum) * e->saturation;
				v = ((v * gain[k] / 255 - 0.5f) * e->contrast + 0.5f);
				v = e->fade + v * (1 - e->fade);
				c[k] = v * dark * 255;
			}
			px[y * w + x] = pack(p, c[0], c[1], c[2]);
		}
	}
	put_pixels(env, bmp, array, px, w, h);
	return 0;
}

/* Averages each line of len pixels over a window of 2r+1; lines are stride apart, pixels step apart */
static void blur_lines(const jint *in, jint *out, int len, int lines, int step, int stride, int r)
{
	for (int l = 0; l < lines; l++) {
		const jint *src = in + l * stride;
		jint *dst = out + l * stride;
		for (int i = 0; i < len; i++) {
			int from = i - r < 0 ? 0 : i - r, to = i + r >= len ? len - 1 : i + r;
			float s[3] = { 0, 0, 0 };
			for (int k = from; k <= to; k++) {
				jint p = src[k * step];
				s[0] += (p >> 16) & 0xff;
				s[1] += (p >> 8) & 0xff;
				s[2] += p & 0xff;
			}
			int n = to - from + 1;
			dst[i * step] = pack(src[i * step], s[0] / n, s[1] / n, s[2] / n);
		}
	}
}

static void box_blur(jint *px, int w, int h, int r)
{
	jint *tmp = malloc(sizeof(jint) * w * h);
	if (tmp == NULL) return;
	blur_lines(px, tmp, w, h, 1, w, r);
	blur_lines(tmp, px, h, w, w, 1, r);
	free(tmp);
}

/* Blur and sharpen are per mille of the picture's larger side, strength is in percent */
JNIEXPORT jint JNICALL Java_com_pellevan_XnRetroBase_XnRetroActivity_invokeEffectClaireF(
		JNIEnv *env, jclass clazz, jobject bmp, jint blur, jint sharpen, jint strength, jobject texture)
{
	int w, h, tw, th;
	jintArray array, tarray;
	jint *px, *tex;
	if ((px = get_pixels(env, bmp, &w, &h, &array)) == NULL) return -2;

	int side = w > h ? w : h;
	if (blur > 0) box_blur(px, w, h, (blur * side + 999) / 1000);
	jint *soft = malloc(sizeof(jint) * w * h);
	if (sharpen > 0 && soft != NULL) {
		memcpy(soft, px, sizeof(jint) * w * h);
		box_blur(soft, w, h, 1);
		float amount = sharpen / 5.0f;
		for (int i = 0; i < w * h; i++) {
			float c[3];
			for (int k = 0, shift = 16; k < 3; k++, shift -= 8) {
				int v = (px[i] >> shift) & 0xff, s = (soft[i] >> shift) & 0xff;
				c[k] = v + (v - s) * amount;
			}
			px[i] = pack(px[i], c[0], c[1], c[2]);
		}
	}
	free(soft);

	/* The brightness picks the colour along the colour map's middle line */
	if (texture != NULL && (tex = get_pixels(env, texture, &tw, &th, &tarray)) != NULL) {
		const jint *line = tex + (th / 2) * tw;
		for (int i = 0; i < w * h; i++) {
			jint p = px[i];
			int lum = (((p >> 16) & 0xff) * 77 + ((p >> 8) & 0xff) * 151 + (p & 0xff) * 28) >> 8;
			jint t = line[lum * (tw - 1) / 255];
			float c[3];
			for (int k = 0, shift = 16; k < 3; k++, shift -= 8)
				c[k] = (((p >> shift) & 0xff) * (100 - strength) + ((t >> shift) & 0xff) * strength) / 100.0f;
			px[i] = pack(p, c[0], c[1], c[2]);
		}
		put_pixels(env, NULL, tarray, tex, tw, th);
	}
	put_pixels(env, bmp, array, px, w, h);
	return 0;
}
