// Stand-in for facebook-core's AppEventsConstants (see AppEventsLogger's stand-in): the standard parameter names.
package com.facebook.appevents

object AppEventsConstants {
    const val EVENT_PARAM_CONTENT_ID = "fb_content_id"
    const val EVENT_PARAM_CONTENT_TYPE = "fb_content_type"
    const val EVENT_PARAM_CURRENCY = "fb_currency"
}
