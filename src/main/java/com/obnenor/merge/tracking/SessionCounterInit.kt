/*
 * Starts the Koin-provided SessionCounter observing the foreground and consent streams.
 */
package com.obnenor.merge.tracking

import android.app.Application
import org.koin.android.ext.android.getKoin

fun Application.initSessionCounter() {
    getKoin().get<SessionCounter>().observeSessions()
}
