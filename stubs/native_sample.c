/*
 * Stand-in for the native face-landmark detector (FindFaceLandmarks of FacialFeatureActivity).
 * No package served here finds the 77 facial landmarks, so this stand-in finds no real faces:
 * it reads the JPEG's size from its SOF marker and takes one face in each half of the picture,
 * split along its longer side. The result holds 309 ints: face 1 as 77 (x, y) pairs, the face
 * count (2), face 2 as 77 pairs. Points 0..15 of a face lie in order on an ellipse centred in its
 * half, the other 61 inside it. A file that can't be read or has no SOF gives {-1, -1}.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>

#define N_POINTS 77
#define N_OUTLINE 16

/* Reads width and height from the first SOF segment; returns 0 when there is none. */
static int jpeg_size(const char *path, int *width, int *height)
{
	FILE *f = fopen(path, "rb");
	int found = 0, marker, length;

	if (f == NULL)
		return 0;
	if (fgetc(f) == 0xFF && fgetc(f) == 0xD8) {
		while (fgetc(f) == 0xFF) {
			while ((marker = fgetc(f)) == 0xFF)
				;
			if (marker == EOF || marker == 0xD9 || marker == 0xDA)
				break;
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
				continue;
			length = fgetc(f) << 8;
			length |= fgetc(f);
			if (length < 2)
				break;
			if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
				fgetc(f); /* sample precision */
				*height = fgetc(f) << 8;
				*height |= fgetc(f);
				*width = fgetc(f) << 8;
				*width |= fgetc(f);
				found = *width > 0 && *height > 0;
				break;
			}
			fseek(f, length - 2, SEEK_CUR);
		}
	}
	fclose(f);
	return found;
}

/* Writes the 77 points of a face centred at (cx, cy) with outline radii rx, ry. */
static void face(jint *out, double cx, double cy, double rx, double ry)
{
	int i;

	for (i = 0; i < N_POINTS; i++) {
		double scale = (i < N_OUTLINE) ? 1.0 : 0.25 + 0.5 * (i % 3) / 2;
		double angle = 2 * M_PI * ((i < N_OUTLINE) ? (double) i / N_OUTLINE : (double) (i - N_OUTLINE) / (N_POINTS - N_OUTLINE));
		out[2 * i] = (jint) lround(cx + scale * rx * cos(angle));
		out[2 * i + 1] = (jint) lround(cy + scale * ry * sin(angle));
	}
}

JNIEXPORT jintArray JNICALL
Java_com_zentenia_appphotoeditor_FacialFeatureActivity_FindFaceLandmarks(JNIEnv *env, jobject self, jstring imgPath)
{
	jint points[4 * N_POINTS + 1] = { -1, -1 };
	int width = 0, height = 0, size = 2;
	const char *path = (*env)->GetStringUTFChars(env, imgPath, NULL);
	jintArray result;

	if (jpeg_size(path, &width, &height)) {
		if (width >= height) {
			face(points, width / 4.0, height / 2.0, width * 0.15, height * 0.35);
			face(points + 2 * N_POINTS + 1, width * 3 / 4.0, height / 2.0, width * 0.15, height * 0.35);
		} else {
			face(points, width / 2.0, height / 4.0, width * 0.35, height * 0.15);
			face(points + 2 * N_POINTS + 1, width / 2.0, height * 3 / 4.0, width * 0.35, height * 0.15);
		}
		points[2 * N_POINTS] = 2; /* the face count, between the two faces */
		size = 4 * N_POINTS + 1;
	}
	(*env)->ReleaseStringUTFChars(env, imgPath, path);
	result = (*env)->NewIntArray(env, size);
	(*env)->SetIntArrayRegion(env, result, 0, size, points);
	return result;
}
