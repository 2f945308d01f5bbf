/*
 * Holds optional content items grouped by string key, null until assigned.
 */
package com.obnenor.gandalf.campaign

import com.obnenor.gandalf.model.ContentItem

class ContentCache {
  var contentItems: Map<String, List<ContentItem>>? = null
}
