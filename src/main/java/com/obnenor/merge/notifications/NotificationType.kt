/*
 * Notification kinds; each id yields request code 1000+id and job id 10000+id.
 */
package com.obnenor.merge.notifications

enum class NotificationType(val id: Int) {
    Daily(1);

    fun getNotificationRequestCode(): Int {
        return 1000 + id
    }

    fun getServiceJobId(): Int {
        return 10000 + id
    }
}
