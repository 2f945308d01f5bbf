/*
 * Holds an alert's title, message and button labels; actionBtn defaults to null.
 */
package com.obnenor.gandalf.popup

data class AlertInfo(
    val title: String?,
    val message: String,
    val closeBtn: String,
    val actionBtn: String? = null
)
