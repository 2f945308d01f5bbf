/*
 * Keeps billing values in the prefs_billing store, and each getter returns an rx Preference bound
 * to a single key.
 */
package com.obnenor.merge.store.billing

import android.content.Context
import com.obnenor.merge.prefs.BasePrefs
import com.f2prateek.rx.preferences2.Preference

class BillingPrefs(context: Context) : BasePrefs(context){
    override val preferencesName get() = "prefs_billing"

    fun grannyPromoStart() : Preference<Long> {
        return rxPrefs.getLong("granny_promo_start")
    }

    /**
     * Per-product keys append the product id, so the price_, raw_price_ and subs_price_ entries
     * stay separate for each product and from one another.
     */
    fun price(productId: String) : Preference<String> {
        return rxPrefs.getString("price_$productId")
    }

    fun rawPrice(productId: String) : Preference<Float> {
        return rxPrefs.getFloat("raw_price_$productId")
    }

    fun currencyCode() : Preference<String> {
        return rxPrefs.getString("currency_code")
    }

    fun subsPrice(productId: String) : Preference<String> {
        return rxPrefs.getString("subs_price_$productId")
    }
}
