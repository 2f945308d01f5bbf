package com.obnenor.merge.di

import android.content.ComponentCallbacks
import androidx.appcompat.app.AppCompatActivity
import org.koin.android.ext.android.getKoin
import org.koin.androidx.scope.bindScope
import org.koin.core.Koin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The fixed id allows only one open activity scope; creating another before the first closes
 * throws.
 */
fun Koin.activityScope(): Scope = createScope("scope_activity", activityQualifier())

fun ComponentCallbacks.activityScope(): Scope = getKoin().activityScope()

fun AppCompatActivity.bindDiScopeToActivity() {
    // The scope closes when the activity is destroyed.
    this.bindScope(getKoin().activityScope())
}

fun activityQualifier() = named("scope_activity")
