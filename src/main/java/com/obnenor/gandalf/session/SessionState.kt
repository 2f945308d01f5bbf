/*
 * Treats an Int as an ActivityState ordinal, where 0 is Started and 1 is MayStop.
 */
package com.obnenor.gandalf.session

internal fun Int.isNoSessionCounted(): Boolean = this == ActivityState.Started.ordinal

internal fun Int.isOneSessionCounted(): Boolean = this == ActivityState.MayStop.ordinal
