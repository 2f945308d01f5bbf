/*
 * Exposes persisted billing values as reactive Preference objects over one private
 * SharedPreferences file. Each getter builds a fresh Preference from the lazily created
 * RxSharedPreferences, so every read and write goes straight to that shared file. The subscription
 * status is stored as JSON through StatusConverter. String values default to an empty string, and
 * the boolean flag defaults to false.
 */
package com.obnenor.billing.model

import android.content.Context
import android.content.SharedPreferences
import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences
import org.json.JSONObject

class BillingPreferences(private val context: Context) {
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("okjn32jibhu4vgcffx", Context.MODE_PRIVATE)
    }

    private val rxPreferences: RxSharedPreferences by lazy {
        RxSharedPreferences.create(prefs)
    }

    private val defaultStatus: SubscriptionStatus by lazy {
        SubscriptionStatus(SubscriptionStatus.SubscriptionState2.Inactive, null)
    }

    val subscriptionStatus: Preference<SubscriptionStatus>
        get() {
            // When nothing is stored under this key, the default is an Inactive status with a null
            // second field.
            return rxPreferences.getObject("k1", defaultStatus, StatusConverter())
        }

    val trackedOrderId: Preference<String>
        get() {
            return rxPreferences.getString("k2", "")
        }

    val trialOrderId: Preference<String>
        get() {
            return rxPreferences.getString("k3", "")
        }

    val lastPurchaseToken: Preference<String>
        get() {
            return rxPreferences.getString("k4", "")
        }

    val isFirstPaymentTracked: Preference<Boolean>
        get() {
            return rxPreferences.getBoolean("k5", false)
        }

    private inner class StatusConverter : Preference.Converter<SubscriptionStatus> {
        override fun deserialize(serialized: String): SubscriptionStatus {
            val obj = JSONObject(serialized)
            // A missing "j2" yields -1, so a stored id of -1 is also treated as absent. In that
            // case the boolean "j1" decides: true gives ActiveTrial, and false or missing gives
            // Inactive.
            val result = obj.optInt("j2", -1)
            val state: SubscriptionStatus.SubscriptionState2 = SubscriptionStatus.SubscriptionState2.fromId(
                    if (result != -1) {
                        result
                    } else {
                        if (obj.optBoolean("j1")) SubscriptionStatus.SubscriptionState2.ActiveTrial.id
                        else SubscriptionStatus.SubscriptionState2.Inactive.id
                    })

            // The second field is always null here, because serialize only persists the state.
            return SubscriptionStatus(state, null)
        }

        override fun serialize(value: SubscriptionStatus): String {
            val obj = JSONObject()
            // Only the state id is written, so a status round-trips as just {"j2": id}.
            obj.put("j2", value.state.id)
            return obj.toString()
        }
    }
}
