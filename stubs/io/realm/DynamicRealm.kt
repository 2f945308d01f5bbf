// Stand-in for Realm Java's io.realm.DynamicRealm, RealmSchema and RealmObjectSchema: the table schemas a
// migration reads and changes (field names of each stored class).
package io.realm

class DynamicRealm internal constructor(val schema: RealmSchema)

class RealmSchema internal constructor(internal val tables: MutableMap<String, RealmObjectSchema>) {
    fun get(className: String): RealmObjectSchema? = tables[className]
}

class RealmObjectSchema internal constructor(internal val fields: MutableMap<String, Class<*>>) {
    fun hasField(name: String) = fields.containsKey(name)

    fun removeField(name: String): RealmObjectSchema {
        require(fields.remove(name) != null) { "Field name doesn't exist on object: $name" }
        return this
    }

    /**
     * Any Class is accepted here, while Realm's addField rejects field types it cannot store.
     */
    fun addField(name: String, type: Class<*>): RealmObjectSchema {
        require(!fields.containsKey(name)) { "Field already exists: $name" }
        fields[name] = type
        return this
    }
}
