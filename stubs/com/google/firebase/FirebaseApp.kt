// Stand-in for Firebase's FirebaseApp (no google-services config here): one default app per process.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var default: FirebaseApp? = null

        /**
         * Never null here, where the real call returns null when the app has no Firebase options.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp =
            default ?: FirebaseApp(context.applicationContext).also { default = it }
    }
}
