// Stand-in for Realm Java's io.realm.RealmConfiguration: names the store and its schema version.
package io.realm

class RealmConfiguration private constructor(
    val realmFileName: String,
    val schemaVersion: Long,
    val migration: RealmMigration?
) {
    /**
     * Building works here before Realm.init, while Realm's Builder throws until init has run.
     */
    class Builder {
        private var name = "default.realm"
        private var version = 0L
        private var migration: RealmMigration? = null

        fun name(name: String) = apply { this.name = name }
        fun schemaVersion(version: Long) = apply { this.version = version }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        fun build() = RealmConfiguration(name, version, migration)
    }
}
