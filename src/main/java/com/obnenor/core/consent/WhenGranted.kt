/*
 * Runs action once, the first time consent is seen as granted, and immediately if it is already
 * granted.
 */
package com.obnenor.core.consent

import android.annotation.SuppressLint
import io.reactivex.rxkotlin.subscribeBy

@SuppressLint("CheckResult")
fun ConsentManager.whenGranted(action: () -> Unit) {
    granted
        .filter { it }
        .take(1)
        .subscribeBy(onNext = { action() })
}
