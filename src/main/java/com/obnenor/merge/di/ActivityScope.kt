package com.obnenor.merge.di

import android.content.ComponentCallbacks
import androidx.appcompat.app.AppCompatActivity
import org.koin.android.ext.android.getKoin
import org.koin.androidx.scope.bindScope
import org.koin.core.Koin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The fixed id allows only one open activity scope: every caller gets the open one, or a new one
 * once the last has closed.
 */
fun Koin.activityScope(): Scope = getOrCreateScope("scope_activity", activityQualifier())

fun ComponentCallbacks.activityScope(): Scope = getKoin().activityScope()

fun AppCompatActivity.bindDiScopeToActivity() {
    // The scope closes when the activity is destroyed.
    this.bindScope(getKoin().activityScope())
}

fun activityQualifier() = named("scope_activity")
