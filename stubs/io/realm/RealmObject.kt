// Stand-in for Realm Java's io.realm.RealmObject: an object is managed once a Realm stores it.
package io.realm

abstract class RealmObject : RealmModel {
    @Transient
    internal var realm: Realm? = null

    /** Removes this managed object from its table (inside a write transaction). */
    fun deleteFromRealm() {
        val owner = realm ?: throw IllegalStateException("This object is not managed by Realm")
        owner.remove(this)
    }
}
