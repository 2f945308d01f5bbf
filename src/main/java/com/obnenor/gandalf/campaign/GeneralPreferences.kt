/*
 * Keeps session counters, auth, purchase and configuration state in one private SharedPreferences
 * file, with each property reading on get and writing on set. Writes use apply, so later reads see
 * them at once while the disk write happens in the background. Getters supply a default when a key
 * is absent, and orEmpty turns any null string or set into an empty one.
 */
package com.obnenor.gandalf.campaign

import android.content.Context
import android.content.SharedPreferences
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState

class GeneralPreferences(private val context: Context, private val version: String) {
  /**
   * Opened lazily on first access, so constructing the class does not touch storage.
   */
  private val prefs: SharedPreferences by lazy {
    context.getSharedPreferences("gandalf.general.prefs", Context.MODE_PRIVATE)
  }

  var sessionCounter: Int
    get() = prefs.getInt("session_counter", 0)
    set(value) = with(prefs.edit()) {
      putInt("session_counter", value)
      apply()
    }

  /**
   * The key embeds the version string, so each version keeps its own counter starting at zero; for
   * example, version 2.1 uses the key session_counter_2.1.
   */
  var versionSessionCounter: Int
    get() = prefs.getInt("session_counter_$version", 0)
    set(value) = with(prefs.edit()) {
      putInt("session_counter_$version", value)
      apply()
    }

  /**
   * Reads as 0 until a value has been stored.
   */
  var firstLaunch: Long
    get() = prefs.getLong("first_launch", 0)
    set(value) = with(prefs.edit()) {
      putLong("first_launch", value)
      apply()
    }

  var authToken: String
    get() = prefs.getString("auth_token", "").orEmpty()
    set(value) = with(prefs.edit()) {
      putString("auth_token", value)
      apply()
    }

  /**
   * Removes the key, after which authToken reads as an empty string.
   */
  fun clearAuthToken() = with(prefs.edit()) {
    remove("auth_token")
    apply()
  }

  /**
   * Stored as the enum's string value and defaults to UNKNOWN's value when the key is missing.
   */
  var authorizationStatus: String
    get() = prefs.getString("authorization_status", AuthorizationStatus.UNKNOWN.stringValue).orEmpty()
    set(value) = with(prefs.edit()) {
      putString("authorization_status", value)
      apply()
    }

  var usedDefaultCampaigns: Set<String>
    get() = prefs.getStringSet("used_default_campaigns", emptySet()).orEmpty()
    set(value) = with(prefs.edit()) {
      putStringSet("used_default_campaigns", value)
      apply()
    }

  var subscriptionState: String
    get() = prefs.getString("subscription_state", SubscriptionState.INACTIVE.stringValue).orEmpty()
    set(value) = with(prefs.edit()) {
      putString("subscription_state", value)
      apply()
    }

  /**
   * Read-only here: no setter in this class writes this key, so it reads null until the key holds
   * a value.
   */
  val referrer: String? get() = prefs.getString("referrer", null)

  var clientId: String
    get() = prefs.getString("client_id", "").orEmpty()
    set(value) = with(prefs.edit()) {
      putString("client_id", value)
      apply()
    }

  /**
   * Read-only here and false while the key is absent.
   */
  val isGeoIpTurnedOff: Boolean
    get() = prefs.getBoolean("geo_ip", false)

  var firstVersion: String
    get() = prefs.getString("first_version", "").orEmpty()
    set(value) = with(prefs.edit()) {
      putString("first_version", value)
      apply()
    }

  var languageConfig: String
    get() = prefs.getString("language_config", "").orEmpty()
    set(value) = with(prefs.edit()) {
      putString("language_config", value)
      apply()
    }

  /**
   * Stored by enum name; a missing value falls back to PROD's name before it is parsed.
   */
  var environment: Environment
    get() = Environment.parse(prefs.getString("environment", Environment.PROD.name).orEmpty())
    set(value) = with(prefs.edit()) {
      putString("environment", value.name)
      apply()
    }

  var inAppStatus: String
    get() = prefs.getString("in_app_status", InAppStatus.NEVER_PURCHASED.stringValue)
      .orEmpty()
    set(value) = with(prefs.edit()) {
      putString("in_app_status", value)
      apply()
    }

  var purchasedProducts: Set<String>
    get() = prefs.getStringSet("purch_products", emptySet())
      .orEmpty()
    set(value) = with(prefs.edit()) {
      putStringSet("purch_products", value)
      apply()
    }

  var purchasedSubscriptionProducts: Set<String>
    get() = prefs.getStringSet("purch_subs_products", emptySet()).orEmpty()
    set(value) = with(prefs.edit()) {
      putStringSet("purch_subs_products", value)
      apply()
    }
}
