/*
 * Stand-in for the lab's I/O board, which these machines lack: the nine native methods of
 * selmenix.SelmeNix, for a board of 8 lines of each kind whose outputs are wired back to its
 * inputs. Analog and digital input line i read what was last written to output line i; each
 * motor turns at its actuation, in encoder units per second of real time, and its flag reads 1
 * while its encoder is at or past an index mark at 0.5 units. A real board's own
 * libSelmeNix_JNI replaces this one on java.library.path.
 */
#include <jni.h>
#include <time.h>

#define NLINES 8
#define INDEX_MARK 0.5

static double analogOut[NLINES];
static int digitalOut[NLINES];
static double actuation[NLINES];
static double position[NLINES];
static double tMoved[NLINES];

/* Seconds of a monotonic clock. */
static double now( void ) {
    struct timespec ts;
    clock_gettime( CLOCK_MONOTONIC, &ts );
    return ts.tv_sec + ts.tv_nsec*1e-9;
}

/* Bring motor i's position up to now, at the actuation it has had since it was last moved. */
static void moveMotor( int i ) {
    double t = now();
    position[i] += actuation[i]*( t - tMoved[i] );
    tMoved[i] = t;
}

JNIEXPORT void JNICALL Java_selmenix_SelmeNix_vioInit( JNIEnv *env, jclass cls ) {
    int i;
    for ( i = 0; i < NLINES; i++ ) {
        analogOut[i] = 0;
        digitalOut[i] = 0;
        actuation[i] = 0;
        position[i] = 0;
        tMoved[i] = now();
    }
}

JNIEXPORT jdouble JNICALL Java_selmenix_SelmeNix_vioGetMotorPosition( JNIEnv *env, jclass cls,
        jint rotorNum, jdouble scaleFactor ) {
    moveMotor( rotorNum );
    return position[rotorNum]*scaleFactor;
}

JNIEXPORT jint JNICALL Java_selmenix_SelmeNix_vioGetFlag( JNIEnv *env, jclass cls, jint rotorNum ) {
    moveMotor( rotorNum );
    return ( position[rotorNum] >= INDEX_MARK ) ? 1 : 0;
}

JNIEXPORT void JNICALL Java_selmenix_SelmeNix_vioSetMotorActuation( JNIEnv *env, jclass cls,
        jint rotorNum, jdouble motorValue ) {
    moveMotor( rotorNum );
    actuation[rotorNum] = motorValue;
}

JNIEXPORT void JNICALL Java_selmenix_SelmeNix_vioSetDigital( JNIEnv *env, jclass cls,
        jint lineNum, jint value ) {
    digitalOut[lineNum] = value;
}

JNIEXPORT jint JNICALL Java_selmenix_SelmeNix_vioGetDigital( JNIEnv *env, jclass cls, jint lineNum ) {
    return digitalOut[lineNum];
}

JNIEXPORT jdouble JNICALL Java_selmenix_SelmeNix_vioGetAnalog( JNIEnv *env, jclass cls, jint lineNum ) {
    return analogOut[lineNum];
}

JNIEXPORT void JNICALL Java_selmenix_SelmeNix_vioSetAnalog( JNIEnv *env, jclass cls,
        jint lineNum, jdouble value ) {
    analogOut[lineNum] = value;
}

JNIEXPORT jdouble JNICALL Java_selmenix_SelmeNix_vioGetAnalogAveraged( JNIEnv *env, jclass cls,
        jint lineNum, jint numInBlock ) {
    double sum = 0;
    int k;
    for ( k = 0; k < numInBlock; k++ ) {
        sum += Java_selmenix_SelmeNix_vioGetAnalog( env, cls, lineNum );
    }
    return sum/numInBlock;
}
