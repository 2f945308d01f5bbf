// Stand-in for Realm Java's io.realm.RealmList: a plain list of stored objects.
package io.realm

/**
 * Realm's own RealmList is live when managed and is not an ArrayList.
 */
class RealmList<E> : ArrayList<E>()
