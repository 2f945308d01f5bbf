// Stand-in for Realm Java's io.realm.exceptions.RealmMigrationNeededException (kept in io.realm here).
package io.realm

class RealmMigrationNeededException(message: String) : RuntimeException(message)
