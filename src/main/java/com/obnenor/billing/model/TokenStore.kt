/*
 * Records which purchase tokens have been marked used, in a private SharedPreferences file. Each
 * token is stored under the string that sha1() returns for it, not under the raw token. Tokens
 * that were never marked read as unused.
 */
package com.obnenor.billing.model

import android.content.Context
import android.content.SharedPreferences
import com.obnenor.billing.util.sha1

class TokenStore(private val context: Context) {
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("ghkkggkgj235m42", Context.MODE_PRIVATE)
    }

    private fun keyFor(purchaseToken: String): String {
        return purchaseToken.sha1()
    }

    fun markTokenUsed(purchaseToken: String) {
        prefs.edit().apply {
            putBoolean(keyFor(purchaseToken), true)
            // apply() writes to disk in the background, but isTokenUsed sees the new value at
            // once.
            apply()
        }
    }

    fun isTokenUsed(purchaseToken: String): Boolean {
        return prefs.getBoolean(keyFor(purchaseToken), false)
    }
}
