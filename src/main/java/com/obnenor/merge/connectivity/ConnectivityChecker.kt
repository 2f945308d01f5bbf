/*
 * Queries the system ConnectivityManager afresh on every call; nothing is cached between calls.
 */
package com.obnenor.merge.connectivity

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network now.
 */
class ConnectivityChecker(private val context: Context) {

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the ?. chain yields null, and null == true is false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
