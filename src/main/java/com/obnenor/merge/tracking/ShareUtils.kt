/*
 * Sends plain text out through the system share chooser.
 */
package com.obnenor.merge.tracking

import android.app.Activity
import android.content.Intent

object ShareUtils {
    /**
     * Opens the system chooser to send [text] as plain text.
     */
    fun shareText(activity: Activity, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // A null title leaves the chooser's heading to the system.
        activity.startActivity(Intent.createChooser(send, null))
    }
}
