/*
 * Bundles application, user and geo-IP settings with device, country and language details taken
 * from the Android context.
 */
package com.obnenor.gandalf.campaign

import android.content.Context
import com.obnenor.gandalf.model.config.Application
import com.obnenor.gandalf.model.config.Device
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.utils.extensions.getCountryCode
import com.obnenor.gandalf.utils.extensions.getLanguageWithRegion

data class GandalfConfig(
  private val context: Context,
  val application: Application,
  val user: User,
  val turnOffGeoIP: Boolean?
) {
  /**
   * Declared in the class body, so it is left out of equals, hashCode and copy.
   */
  val device = Device(context)

  fun getCountryCode(): String = context.getCountryCode()

  fun getLanguageTag(): String {
    return context.getLanguageWithRegion()
  }
}
