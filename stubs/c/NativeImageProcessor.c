/* SKELETON (compile only) */
#include <jni.h>
