/*
 * Realm record of one tile: grid row and column, level and kind, keyed by createdAt.
 */
package com.obnenor.merge.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class TileState: RealmObject() {
    @PrimaryKey
    var createdAt: Long = 0
    var updatedAt: Long = 0

    var row: Int = 0
    var column: Int = 0

    var level: Int = 0
    var kind: Int = 0

}
