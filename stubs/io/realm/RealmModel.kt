// Stand-in for Realm Java's io.realm.RealmModel: the marker interface of objects Realm stores.
package io.realm

interface RealmModel
