// Stand-in for facebook-core's LoggingBehavior (see AppEventsLogger's stand-in): the kinds of SDK logging.
package com.facebook

enum class LoggingBehavior { REQUESTS, INCLUDE_ACCESS_TOKENS, INCLUDE_RAW_RESPONSES, CACHE, APP_EVENTS, DEVELOPER_ERRORS, GRAPH_API_DEBUG_WARNING, GRAPH_API_DEBUG_INFO }
