// Stand-in for Realm Java's @PrimaryKey: marks the field copyToRealmOrUpdate matches rows by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
