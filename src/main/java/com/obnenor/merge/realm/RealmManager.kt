/*
 * Configures the default Realm as the file merge.realm at schema version 2, and hands out
 * instances built from that default configuration. Opening a version 1 file runs a migration on
 * the GameSnapshot schema. It drops three booster credit fields and stackConsumedCardSnapshot, and
 * adds an Int booster field.
 */
package com.obnenor.merge.realm

import android.app.Application
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration

class RealmManager {

    companion object {

        private object SchemaMigration : RealmMigration {
            override fun migrate(
                realm: DynamicRealm,
                oldVersion: Long,
                newVersion: Long
            ) {
                // Only a version 1 file is changed; files at any other old version pass through
                // untouched.
                if (oldVersion == 1L) {
                    applySchema(realm)
                }
            }
        }

        fun getRealm(): Realm = Realm.getDefaultInstance()

        fun initialize(app: Application) {
            // Realm.init must run before a configuration is built or set as the default.
            Realm.init(app)

            RealmConfiguration.Builder().let {
                it.name("merge.realm")
                it.migration(migration)
                // migrate handles only the step from 1, so raising this number also needs a
                // matching branch there.
                it.schemaVersion(2L)
            }.also {
                Realm.setDefaultConfiguration(it.build())
            }
        }

        private val migration get() = SchemaMigration

        private fun applySchema(realm: DynamicRealm) {
            // get returns null when the class is absent, and then the whole block is skipped.
            val snapshotSchema = realm.schema.get("GameSnapshot")

            if (snapshotSchema != null) {
                // Each hasField check lets the step run without failing when a field is already
                // gone or already present.
                if (snapshotSchema.hasField("boosterNextCardCredit")) {
                    snapshotSchema.removeField("boosterNextCardCredit")
                }

                if (snapshotSchema.hasField("boosterSwapCredit")) {
                    snapshotSchema.removeField("boosterSwapCredit")
                }

                if (snapshotSchema.hasField("boosterDeleteCredit")) {
                    snapshotSchema.removeField("boosterDeleteCredit")
                }

                if (!snapshotSchema.hasField("booster")) {
                    snapshotSchema.addField("booster", Int::class.java)
                }

                if (snapshotSchema.hasField("stackConsumedCardSnapshot")) {
                    snapshotSchema.removeField("stackConsumedCardSnapshot")
                }
            }
        }
    }
}
