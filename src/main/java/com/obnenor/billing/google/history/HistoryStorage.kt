/*
 * Keeps one purchase token per product id in a private SharedPreferences file, plus the time of
 * the last history save, and opens the file lazily on first use.
 */
package com.obnenor.billing.google.history

import android.content.Context
import android.content.SharedPreferences
import com.android.billingclient.api.PurchaseHistoryRecord

class HistoryStorage(
    private val context: Context
) {
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences("gsdaihghigashoigr", Context.MODE_PRIVATE)
    }

    fun getLastSyncTime(): Long = getPreferences().getLong("k1", 0L)

    fun getPurchaseToken(productId: String): String? = getPreferences().getString(productId, null)

    fun saveHistory(history: List<PurchaseHistoryRecord>?) {
        val editor = getPreferences().edit()

        history?.forEach {
            val previousToken = getPurchaseToken(it.sku)
            // Only the first token seen for a product is kept, so a later save never overwrites a
            // stored non-empty token.
            if (previousToken.isNullOrEmpty()) {
                editor.putString(it.sku, it.purchaseToken)
            }
        }

        // This is written even when the history is null, so an OK query with no records still
        // counts as a sync.
        editor.putLong("k1", System.currentTimeMillis())
        editor.apply()
    }

    @JvmName("preferencesFile") private fun getPreferences(): SharedPreferences = preferences
}
