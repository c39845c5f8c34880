/*
 * Wraps Android's error-level log call in one shared object.
 */
package com.albeRen.tools

import android.util.Log

object Method {

    fun logE(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
