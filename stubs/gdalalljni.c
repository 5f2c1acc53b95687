/*
 * Stand-in for the native half (libgdalalljni) of the GDAL Java binding org.gdal:gdal:3.6.0,
 * which no registry serves for Linux. It implements only the native methods of
 * org.gdal.gdal.gdalJNI and org.gdal.osr.osrJNI that the program's calls reach, and hands each
 * one on to Debian's libgdal through GDAL's C API. Built into libgdalalljni.so by the Maven build.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#include "gdal.h"
#include "cpl_conv.h"
#include "cpl_error.h"
#include "cpl_multiproc.h"
#include "cpl_string.h"
#include "ogr_srs_api.h"

#define HANDLE(p) ((void *)(intptr_t)(p))
#define JLONG(h) ((jlong)(intptr_t)(h))
#define GDALJNI(name) Java_org_gdal_gdal_gdalJNI_##name
#define OSRJNI(name) Java_org_gdal_osr_osrJNI_##name

static jstring newString(JNIEnv *env, const char *text)
{
    return text == NULL ? NULL : (*env)->NewStringUTF(env, text);
}

static void throwNew(JNIEnv *env, const char *className, const char *message)
{
    jclass cls = (*env)->FindClass(env, className);
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, message);
}

/* Reads and writes one window of a band through a direct buffer, as the binding does. */
static jint rasterIODirect(JNIEnv *env, GDALRWFlag flag, jlong band, jint xoff, jint yoff,
                           jint xsize, jint ysize, jint bufXSize, jint bufYSize, jint bufType,
                           jobject buffer)
{
    if (buffer == NULL) {
        throwNew(env, "java/lang/NullPointerException", "the buffer is null");
        return CE_Failure;
    }
    void *data = (*env)->GetDirectBufferAddress(env, buffer);
    if (data == NULL) {
        throwNew(env, "java/lang/IllegalArgumentException", "the buffer is not a direct buffer");
        return CE_Failure;
    }
    jlong needed = (jlong)bufXSize * bufYSize * (GDALGetDataTypeSize((GDALDataType)bufType) / 8);
    if ((*env)->GetDirectBufferCapacity(env, buffer) < needed) {
        throwNew(env, "java/lang/IllegalArgumentException", "the buffer is too small for the window");
        return CE_Failure;
    }
    return GDALRasterIO(HANDLE(band), flag, xoff, yoff, xsize, ysize, data, bufXSize, bufYSize,
                        (GDALDataType)bufType, 0, 0);
}

/* gdal */

JNIEXPORT jint JNICALL GDALJNI(HasThreadSupport)(JNIEnv *env, jclass cls)
{
    return strcmp(CPLGetThreadingModel(), "stub") != 0;
}

JNIEXPORT void JNICALL GDALJNI(AllRegister)(JNIEnv *env, jclass cls)
{
    GDALAllRegister();
}

JNIEXPORT jlong JNICALL GDALJNI(Open_1_1SWIG_10)(JNIEnv *env, jclass cls, jstring name, jint access)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    GDALDatasetH dataset = GDALOpen(path, (GDALAccess)access);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return JLONG(dataset);
}

JNIEXPORT jlong JNICALL GDALJNI(GetDriverByName)(JNIEnv *env, jclass cls, jstring name)
{
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    GDALDriverH driver = GDALGetDriverByName(text);
    (*env)->ReleaseStringUTFChars(env, name, text);
    return JLONG(driver);
}

JNIEXPORT jstring JNICALL GDALJNI(GetDataTypeName)(JNIEnv *env, jclass cls, jint type)
{
    return newString(env, GDALGetDataTypeName((GDALDataType)type));
}

JNIEXPORT jint JNICALL GDALJNI(GetDataTypeSize)(JNIEnv *env, jclass cls, jint type)
{
    return GDALGetDataTypeSize((GDALDataType)type);
}

JNIEXPORT jstring JNICALL GDALJNI(GetLastErrorMsg)(JNIEnv *env, jclass cls)
{
    return newString(env, CPLGetLastErrorMsg());
}

JNIEXPORT jint JNICALL GDALJNI(GetLastErrorNo)(JNIEnv *env, jclass cls)
{
    return CPLGetLastErrorNo();
}

/* The C API passes the same handle for an object and for its major object. */

JNIEXPORT jlong JNICALL GDALJNI(Dataset_1SWIGUpcast)(JNIEnv *env, jclass cls, jlong ptr)
{
    return ptr;
}

JNIEXPORT jlong JNICALL GDALJNI(Band_1SWIGUpcast)(JNIEnv *env, jclass cls, jlong ptr)
{
    return ptr;
}

JNIEXPORT jlong JNICALL GDALJNI(Driver_1SWIGUpcast)(JNIEnv *env, jclass cls, jlong ptr)
{
    return ptr;
}

/* Dataset */

JNIEXPORT void JNICALL GDALJNI(delete_1Dataset)(JNIEnv *env, jclass cls, jlong dataset)
{
    GDALClose(HANDLE(dataset));
}

JNIEXPORT jint JNICALL GDALJNI(Dataset_1RasterXSize_1get)(JNIEnv *env, jclass cls, jlong dataset, jobject self)
{
    return GDALGetRasterXSize(HANDLE(dataset));
}

JNIEXPORT jint JNICALL GDALJNI(Dataset_1RasterYSize_1get)(JNIEnv *env, jclass cls, jlong dataset, jobject self)
{
    return GDALGetRasterYSize(HANDLE(dataset));
}

JNIEXPORT jint JNICALL GDALJNI(Dataset_1RasterCount_1get)(JNIEnv *env, jclass cls, jlong dataset, jobject self)
{
    return GDALGetRasterCount(HANDLE(dataset));
}

JNIEXPORT jlong JNICALL GDALJNI(Dataset_1GetDriver)(JNIEnv *env, jclass cls, jlong dataset, jobject self)
{
    return JLONG(GDALGetDatasetDriver(HANDLE(dataset)));
}

JNIEXPORT jlong JNICALL GDALJNI(Dataset_1GetRasterBand)(JNIEnv *env, jclass cls, jlong dataset, jobject self, jint number)
{
    return JLONG(GDALGetRasterBand(HANDLE(dataset), number));
}

JNIEXPORT jstring JNICALL GDALJNI(Dataset_1GetProjection)(JNIEnv *env, jclass cls, jlong dataset, jobject self)
{
    return newString(env, GDALGetProjectionRef(HANDLE(dataset)));
}

JNIEXPORT jstring JNICALL GDALJNI(Dataset_1GetProjectionRef)(JNIEnv *env, jclass cls, jlong dataset, jobject self)
{
    return newString(env, GDALGetProjectionRef(HANDLE(dataset)));
}

JNIEXPORT jint JNICALL GDALJNI(Dataset_1SetProjection)(JNIEnv *env, jclass cls, jlong dataset, jobject self, jstring wkt)
{
    const char *text = (*env)->GetStringUTFChars(env, wkt, NULL);
    CPLErr err = GDALSetProjection(HANDLE(dataset), text);
    (*env)->ReleaseStringUTFChars(env, wkt, text);
    return err;
}

/* Like the binding, a dataset without a geotransform gets the identity one. */
JNIEXPORT void JNICALL GDALJNI(Dataset_1GetGeoTransform)(JNIEnv *env, jclass cls, jlong dataset, jobject self, jdoubleArray out)
{
    double transform[6];
    if (GDALGetGeoTransform(HANDLE(dataset), transform) != CE_None) {
        double identity[6] = {0, 1, 0, 0, 0, 1};
        memcpy(transform, identity, sizeof(transform));
    }
    (*env)->SetDoubleArrayRegion(env, out, 0, 6, transform);
}

JNIEXPORT jint JNICALL GDALJNI(Dataset_1SetGeoTransform)(JNIEnv *env, jclass cls, jlong dataset, jobject self, jdoubleArray in)
{
    double transform[6];
    (*env)->GetDoubleArrayRegion(env, in, 0, 6, transform);
    return GDALSetGeoTransform(HANDLE(dataset), transform);
}

JNIEXPORT void JNICALL GDALJNI(Dataset_1FlushCache)(JNIEnv *env, jclass cls, jlong dataset, jobject self)
{
    GDALFlushCache(HANDLE(dataset));
}

JNIEXPORT jobject JNICALL GDALJNI(Dataset_1GetFileList)(JNIEnv *env, jclass cls, jlong dataset, jobject self)
{
    jclass vectorClass = (*env)->FindClass(env, "java/util/Vector");
    jmethodID init = (*env)->GetMethodID(env, vectorClass, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, vectorClass, "add", "(Ljava/lang/Object;)Z");
    jobject vector = (*env)->NewObject(env, vectorClass, init);
    char **files = GDALGetFileList(HANDLE(dataset));
    for (int i = 0; files != NULL && files[i] != NULL; i++) {
        jstring file = newString(env, files[i]);
        (*env)->CallBooleanMethod(env, vector, add, file);
        (*env)->DeleteLocalRef(env, file);
    }
    CSLDestroy(files);
    return vector;
}

/* Band */

JNIEXPORT jint JNICALL GDALJNI(Band_1DataType_1get)(JNIEnv *env, jclass cls, jlong band, jobject self)
{
    return GDALGetRasterDataType(HANDLE(band));
}

JNIEXPORT void JNICALL GDALJNI(Band_1GetNoDataValue)(JNIEnv *env, jclass cls, jlong band, jobject self, jobjectArray out)
{
    int hasNoData = 0;
    double value = GDALGetRasterNoDataValue(HANDLE(band), &hasNoData);
    jobject boxed = NULL;
    if (hasNoData) {
        jclass doubleClass = (*env)->FindClass(env, "java/lang/Double");
        jmethodID init = (*env)->GetMethodID(env, doubleClass, "<init>", "(D)V");
        boxed = (*env)->NewObject(env, doubleClass, init, value);
    }
    (*env)->SetObjectArrayElement(env, out, 0, boxed);
}

JNIEXPORT jint JNICALL GDALJNI(Band_1SetNoDataValue)(JNIEnv *env, jclass cls, jlong band, jobject self, jdouble value)
{
    return GDALSetRasterNoDataValue(HANDLE(band), value);
}

JNIEXPORT jint JNICALL GDALJNI(Band_1ComputeStatistics_1_1SWIG_12)(JNIEnv *env, jclass cls, jlong band, jobject self,
        jboolean approx, jdoubleArray min, jdoubleArray max, jdoubleArray mean, jdoubleArray stddev)
{
    double values[4] = {0, 0, 0, 0};
    CPLErr err = GDALComputeRasterStatistics(HANDLE(band), approx, &values[0], &values[1], &values[2],
                                             &values[3], NULL, NULL);
    jdoubleArray outs[4] = {min, max, mean, stddev};
    for (int i = 0; i < 4; i++) {
        if (outs[i] != NULL && (*env)->GetArrayLength(env, outs[i]) > 0)
            (*env)->SetDoubleArrayRegion(env, outs[i], 0, 1, &values[i]);
    }
    return err;
}

/* Fills out[0] with the mean and out[1] with the standard deviation, reading every line. */
JNIEXPORT void JNICALL GDALJNI(Band_1ComputeBandStats_1_1SWIG_11)(JNIEnv *env, jclass cls, jlong band, jobject self, jdoubleArray out)
{
    double values[2] = {0, 0};
    GDALComputeBandStats(HANDLE(band), 1, &values[0], &values[1], NULL, NULL);
    (*env)->SetDoubleArrayRegion(env, out, 0, 2, values);
}

JNIEXPORT jint JNICALL GDALJNI(Band_1ReadRaster_1Direct_1_1SWIG_12)(JNIEnv *env, jclass cls, jlong band, jobject self,
        jint xoff, jint yoff, jint xsize, jint ysize, jint bufXSize, jint bufYSize, jint bufType, jobject buffer)
{
    return rasterIODirect(env, GF_Read, band, xoff, yoff, xsize, ysize, bufXSize, bufYSize, bufType, buffer);
}

JNIEXPORT jint JNICALL GDALJNI(Band_1WriteRaster_1Direct_1_1SWIG_12)(JNIEnv *env, jclass cls, jlong band, jobject self,
        jint xoff, jint yoff, jint xsize, jint ysize, jint bufXSize, jint bufYSize, jint bufType, jobject buffer)
{
    return rasterIODirect(env, GF_Write, band, xoff, yoff, xsize, ysize, bufXSize, bufYSize, bufType, buffer);
}

/* Driver */

JNIEXPORT jstring JNICALL GDALJNI(Driver_1ShortName_1get)(JNIEnv *env, jclass cls, jlong driver, jobject self)
{
    return newString(env, GDALGetDriverShortName(HANDLE(driver)));
}

JNIEXPORT jstring JNICALL GDALJNI(Driver_1LongName_1get)(JNIEnv *env, jclass cls, jlong driver, jobject self)
{
    return newString(env, GDALGetDriverLongName(HANDLE(driver)));
}

JNIEXPORT jlong JNICALL GDALJNI(Driver_1Create_1_1SWIG_10)(JNIEnv *env, jclass cls, jlong driver, jobject self,
        jstring name, jint xsize, jint ysize, jint bands, jint type, jobject options)
{
    char **optionList = NULL;
    if (options != NULL) {
        jclass vectorClass = (*env)->FindClass(env, "java/util/Vector");
        jmethodID size = (*env)->GetMethodID(env, vectorClass, "size", "()I");
        jmethodID get = (*env)->GetMethodID(env, vectorClass, "get", "(I)Ljava/lang/Object;");
        jint count = (*env)->CallIntMethod(env, options, size);
        for (jint i = 0; i < count; i++) {
            jstring option = (jstring)(*env)->CallObjectMethod(env, options, get, i);
            const char *text = (*env)->GetStringUTFChars(env, option, NULL);
            optionList = CSLAddString(optionList, text);
            (*env)->ReleaseStringUTFChars(env, option, text);
            (*env)->DeleteLocalRef(env, option);
        }
    }
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    GDALDatasetH dataset = GDALCreate(HANDLE(driver), path, xsize, ysize, bands, (GDALDataType)type, optionList);
    (*env)->ReleaseStringUTFChars(env, name, path);
    CSLDestroy(optionList);
    return JLONG(dataset);
}

JNIEXPORT jint JNICALL GDALJNI(Driver_1Delete)(JNIEnv *env, jclass cls, jlong driver, jobject self, jstring name)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    CPLErr err = GDALDeleteDataset(HANDLE(driver), path);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return err;
}

JNIEXPORT void JNICALL GDALJNI(Driver_1Deregister)(JNIEnv *env, jclass cls, jlong driver, jobject self)
{
    GDALDeregisterDriver(HANDLE(driver));
}

/* osr */

JNIEXPORT jlong JNICALL OSRJNI(new_1SpatialReference_1_1SWIG_10)(JNIEnv *env, jclass cls, jstring wkt)
{
    const char *text = (*env)->GetStringUTFChars(env, wkt, NULL);
    OGRSpatialReferenceH srs = OSRNewSpatialReference(text);
    (*env)->ReleaseStringUTFChars(env, wkt, text);
    return JLONG(srs);
}

JNIEXPORT void JNICALL OSRJNI(delete_1SpatialReference)(JNIEnv *env, jclass cls, jlong srs)
{
    OSRRelease(HANDLE(srs));
}

JNIEXPORT jstring JNICALL OSRJNI(SpatialReference_1GetAttrValue_1_1SWIG_11)(JNIEnv *env, jclass cls, jlong srs, jobject self, jstring name)
{
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    jstring value = newString(env, OSRGetAttrValue(HANDLE(srs), text, 0));
    (*env)->ReleaseStringUTFChars(env, name, text);
    return value;
}
