/*
 * Realm setup shortcut and next-id helper: the highest stored idField value plus one, else 1.
 */
package com.obnenor.merge.realm

import android.app.Application
import io.realm.Realm
import io.realm.RealmModel

fun Application.initRealm() = RealmManager.initialize(this)

fun Realm.nextId(obj: Class<out RealmModel>, idField: String = "createdAt"): Long = this
    .where(obj)
    ?.max(idField)
    ?.toLong()
    ?.plus(1) ?: 1
