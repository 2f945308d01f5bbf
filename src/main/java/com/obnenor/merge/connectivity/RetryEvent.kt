/*
 * Sealed, parcelable base for the events that NoInternetDialog passes back on retry.
 */
package com.obnenor.merge.connectivity

import android.os.Parcelable

sealed class RetryEvent : Parcelable
