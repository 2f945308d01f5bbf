// Stand-in for Realm Java's io.realm.RealmQuery: sort by a field, first row, all rows, max of a field.
package io.realm

class RealmQuery<E : RealmModel> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val sorts = mutableListOf<Pair<String, Sort>>()

    fun sort(fieldName: String): RealmQuery<E> = sort(fieldName, Sort.ASCENDING)

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> {
        Realm.field(clazz, fieldName)
        sorts += fieldName to sortOrder
        return this
    }

    fun findFirst(): E? = evaluate().firstOrNull()

    fun findAll(): RealmResults<E> = RealmResults(realm, this)

    fun max(fieldName: String): Number? {
        val f = Realm.field(clazz, fieldName)
        return realm.rows(clazz).mapNotNull { f.get(it) as Number? }.maxByOrNull { it.toDouble() }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun evaluate(): List<E> {
        var rows = realm.rows(clazz)
        sorts.reversed().forEach { (name, order) ->
            val f = Realm.field(clazz, name)
            val cmp = compareBy<E> { f.get(it) as Comparable<Any>? }
            rows = rows.sortedWith(if (order == Sort.DESCENDING) cmp.reversed() else cmp)
        }
        return rows
    }
}
