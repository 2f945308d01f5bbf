/*
 * Reports the device as manufacturer and model joined by a space, and the Android release string;
 * the context is not read.
 */
package com.obnenor.gandalf.model.config

import android.content.Context
import android.os.Build

/**
 * The device model and its Android version.
 */
class Device(@Suppress("UNUSED_PARAMETER") context: Context) {
    val name: String = "${Build.MANUFACTURER} ${Build.MODEL}"
    val version: String = Build.VERSION.RELEASE
}
