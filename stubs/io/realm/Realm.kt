// Stand-in for Realm Java's io.realm.Realm (its native core doesn't load on the JVM): an in-memory store per
// configuration name, kept for the life of the process, with write transactions (rolled back when they fail),
// upsert by @PrimaryKey, deletes, schema versions with migration, and change notifications to live results.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class Realm private constructor(private val store: Store) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    internal class Store(var version: Long) {
        val tables = LinkedHashMap<Class<*>, MutableList<RealmModel>>()
        val schemas = LinkedHashMap<String, RealmObjectSchema>()
        val listeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()
    }

    private var closed = false
    /**
     * Each instance keeps its own snapshot, so two instances of one store can both be in a write
     * transaction at once. Realm instead makes a second beginTransaction wait for the other
     * writer.
     */
    private var backup: Map<Class<*>, List<RealmModel>>? = null

    val isClosed get() = closed
    val isInTransaction get() = backup != null

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    fun beginTransaction() {
        checkOpen()
        check(backup == null) { "The Realm is already in a write transaction" }
        backup = store.tables.mapValues { it.value.toList() }
    }

    fun commitTransaction() {
        checkWrite()
        backup = null
        // Listeners run at once on the committing thread, while Realm delivers change
        // notifications later through the Looper of each listening thread.
        store.listeners.forEach { it() }
    }

    fun cancelTransaction() {
        val saved = backup ?: throw IllegalStateException("Not in a transaction")
        store.tables.clear()
        saved.forEach { (k, v) -> store.tables[k] = v.toMutableList() }
        backup = null
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
            commitTransaction()
        } catch (e: Throwable) {
            if (isInTransaction) cancelTransaction()
            throw e
        }
    }

    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E {
        checkWrite()
        require(primaryKey(obj.javaClass) != null) {
            "A RealmObject with no @PrimaryKey cannot be updated: ${obj.javaClass.simpleName}"
        }
        return store(obj)
    }

    /**
     * Unmanaged objects are copied here too, while Realm's copyFromRealm throws for them.
     */
    fun <E : RealmModel> copyFromRealm(obj: E): E = copy(obj, null)

    fun delete(clazz: Class<out RealmModel>) {
        checkWrite()
        store.tables[clazz]?.clear()
    }

    internal fun remove(obj: RealmModel) {
        checkWrite()
        store.tables[obj.javaClass]?.remove(obj)
    }

    /**
     * The stored objects themselves are returned, so setting their fields changes the store with
     * no transaction check. Realm throws on such writes outside a transaction.
     */
    internal fun <E : RealmModel> rows(clazz: Class<E>): List<E> {
        checkOpen()
        @Suppress("UNCHECKED_CAST")
        return (store.tables[clazz] ?: emptyList<E>()).map { (it as E).also { o -> (o as? RealmObject)?.realm = this } }
    }

    internal fun addListener(listener: () -> Unit) = store.listeners.add(listener)
    internal fun removeListener(listener: () -> Unit) = store.listeners.remove(listener)

    override fun close() {
        closed = true
    }

    private fun checkOpen() = check(!closed) { "This Realm instance has already been closed" }

    private fun checkWrite() {
        checkOpen()
        check(backup != null) { "Cannot modify managed objects outside of a write transaction" }
    }

    // A managed copy of obj goes into its table, replacing the row with the same primary key; objects it
    // refers to are stored in their own tables the same way.
    private fun <E : RealmModel> store(obj: E): E {
        val managed = copy(obj, this)
        val table = store.tables.getOrPut(obj.javaClass) { mutableListOf() }
        schemaOf(obj.javaClass)
        val key = primaryKey(obj.javaClass)
        if (key != null) {
            val id = key.get(obj)
            table.removeAll { key.get(it) == id }
        }
        table.add(managed)
        return managed
    }

    @Suppress("UNCHECKED_CAST")
    private fun <E : RealmModel> copy(obj: E, managedBy: Realm?): E {
        val copy = obj.javaClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        fields(obj.javaClass).forEach { f ->
            val value = f.get(obj)
            f.set(copy, when (value) {
                is RealmModel -> if (managedBy != null) managedBy.store(value) else copy(value, null)
                is RealmList<*> -> RealmList<Any?>().apply {
                    value.forEach { add(if (it is RealmModel) (if (managedBy != null) managedBy.store(it) else copy(it, null)) else it) }
                }
                else -> value
            })
        }
        (copy as? RealmObject)?.realm = managedBy
        return copy
    }

    private fun schemaOf(clazz: Class<*>) =
        store.schemas.getOrPut(clazz.simpleName) { RealmObjectSchema(fieldTypes(clazz)) }

    companion object {
        private val stores = HashMap<String, Store>()
        private var defaultConfiguration: RealmConfiguration? = null
        private var initialized = false

        @JvmStatic
        fun init(context: Context) {
            initialized = true
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            check(initialized) { "Call `Realm.init(Context)` before calling this method." }
            return getInstance(defaultConfiguration ?: RealmConfiguration.Builder().build())
        }

        @JvmStatic
        @Synchronized
        fun getInstance(configuration: RealmConfiguration): Realm {
            // Stores live only in memory, so a new process starts with an empty store at the
            // configured version and no migration runs, while Realm keeps its file on disk.
            val store = stores.getOrPut(configuration.realmFileName) { Store(configuration.schemaVersion) }
            if (store.version > configuration.schemaVersion) {
                throw IllegalArgumentException("Provided schema version ${configuration.schemaVersion} is less than last set version ${store.version}.")
            }
            if (store.version < configuration.schemaVersion) {
                val migration = configuration.migration
                    ?: throw RealmMigrationNeededException("Migration is required due to schema version change")
                migration.migrate(DynamicRealm(RealmSchema(store.schemas)), store.version, configuration.schemaVersion)
                store.version = configuration.schemaVersion
                store.tables.keys.forEach { clazz ->
                    val fields = store.schemas[clazz.simpleName]?.fields?.keys
                    if (fields != null && fields != fieldTypes(clazz).keys) {
                        throw RealmMigrationNeededException("Migration is required for ${clazz.simpleName}: fields $fields")
                    }
                }
            }
            return Realm(store)
        }

        /** Deletes the store of a configuration (Realm.deleteRealm); no instance of it may be in use. */
        @JvmStatic
        @Synchronized
        fun deleteRealm(configuration: RealmConfiguration): Boolean = stores.remove(configuration.realmFileName) != null

        internal fun fields(clazz: Class<*>): List<Field> {
            val result = mutableListOf<Field>()
            var c: Class<*>? = clazz
            while (c != null && c != RealmObject::class.java && c != Any::class.java) {
                c.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
                    .forEach { it.isAccessible = true; result += it }
                c = c.superclass
            }
            return result
        }

        internal fun field(clazz: Class<*>, name: String): Field =
            fields(clazz).firstOrNull { it.name == name }
                ?: throw IllegalArgumentException("Invalid field name: '$name' in ${clazz.simpleName}")

        private fun fieldTypes(clazz: Class<*>) = fields(clazz).associateTo(LinkedHashMap()) { it.name to it.type }

        private fun primaryKey(clazz: Class<*>) = fields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    }
}
