/*
 * Stores one saved game in Realm: score, three single tiles, four tile lists and a booster value
 * that starts at -1, which resetBooster restores. bindRealm sets createdAt, the primary key, from
 * realm.nextId and returns the same object for chaining.
 */
package com.obnenor.merge.model

import com.obnenor.merge.realm.nextId
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class GameSnapshot: RealmObject(){

    @PrimaryKey
    var createdAt: Long = 0
    var updatedAt: Long = System.currentTimeMillis()

    var score: Int = 0

    var firstTile: TileState? = null
    var secondTile: TileState? = null
    var thirdTile: TileState? = null

    var tileQueue: RealmList<TileState> = RealmList()
    var pendingTiles: RealmList<TileState> = RealmList()
    var spawnTiles: RealmList<TileState> = RealmList()
    var mergedTiles: RealmList<TileState> = RealmList()
    var booster: Int = -1


    /**
     * Call before storing; otherwise createdAt stays 0, clashing with any other unbound snapshot.
     */
    fun bindRealm(realm: Realm) : GameSnapshot {
        createdAt = realm.nextId(GameSnapshot::class.java)
        return this
    }

    fun resetBooster() {
        booster = -1
    }

    override fun toString(): String {
        return "SNAPSHOT:\n\tID:\t$createdAt\n\tSCORE:\t$score\n\tBOOSTER:\t$booster"
    }

}
