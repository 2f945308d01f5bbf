/*
 * Shortcut that passes this activity and the message to ShareUtils.shareText.
 */
package com.obnenor.merge.tracking

import android.app.Activity

fun Activity.sharePlainText(message: String) {
    ShareUtils.shareText(this,message)
}
