/*
 * Persists game snapshots in Realm and reads back the newest one by createdAt, optionally deleting
 * it. A live query on the held realm tracks the snapshot count and publishes it through a
 * BehaviorSubject, so new subscribers get the latest count. Each read and write opens its own
 * default Realm instance and closes it with use, and reads return detached copies that stay usable
 * afterwards. Saving assigns fresh ids to the snapshot's tiles before writing; close releases the
 * held realm and the count subscription.
 */
package com.obnenor.merge.realm

import com.obnenor.merge.model.GameSnapshot
import com.obnenor.merge.model.TileState
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm
import io.realm.Sort
import java.io.Closeable

class SnapshotStore(private val realm: Realm) : Closeable {

    private val countSubject = BehaviorSubject.create<Int>()
    private val disposables = CompositeDisposable()
    private var snapshotCount = 0

    init {
        // Only the size of the results is used; the flowable emits again when GameSnapshot rows
        // change, so the count follows saves and deletes.
        realm.where(GameSnapshot::class.java)
            .sort("createdAt")
            .findAll()
            .asFlowable()
            .subscribe {
                snapshotCount = it.size
                countSubject.onNext(it.size)
            }
            .addTo(disposables)
    }

    fun loadLatest(remove: Boolean = false): GameSnapshot? = queryLatest(remove)

    // Removes the latest snapshot and returns the one stored before it.
    fun popLatest(): GameSnapshot? {
        // Example: with snapshots A, B and C by createdAt, C is deleted and B is returned but
        // kept; with a single snapshot, it is deleted and null is returned.
        return if (queryLatest(true) != null) {
            queryLatest(false)
        } else {
            null
        }
    }

    /**
     * Uses the count from the last live-query emission rather than running a fresh query.
     */
    fun hasMultipleSnapshots() = snapshotCount > 1

    fun deleteAll() {
        RealmManager.getRealm().use {
            it.executeTransaction(ClearAllTransaction)
        }
    }

    fun saveSnapshot(snapshot: GameSnapshot) {
        RealmManager.getRealm().use {
            it.executeTransaction(SaveSnapshotTransaction(snapshot))
        }
    }

    /**
     * Writes the snapshot as given, without renumbering its tiles as saveSnapshot does.
     */
    fun upsertSnapshot(snapshot: GameSnapshot) {
        RealmManager.getRealm().use {
            it.executeTransaction(UpsertSnapshotTransaction(snapshot))
        }
    }

    fun getCountSubject() = countSubject

    override fun close() {
        realm.close()
        countSubject.onComplete()
        disposables.dispose()
    }

    private fun queryLatest(remove: Boolean): GameSnapshot? {
        return RealmManager.getRealm().use {
            val snapshot = it.where(GameSnapshot::class.java)
                .sort("createdAt", Sort.DESCENDING)
                .findFirst()

            if (snapshot != null) {
                // The copy is taken first because the managed object is no longer valid once
                // deleted or once the instance closes.
                val copy = it.copyFromRealm(snapshot)

                if (remove) {
                    it.beginTransaction()
                    snapshot.deleteFromRealm()
                    it.commitTransaction()
                }

                return copy
            }

            null
        }
    }

    private class UpsertSnapshotTransaction(
        private val snapshot: GameSnapshot
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.copyToRealmOrUpdate(snapshot)
        }
    }

    private class SaveSnapshotTransaction(
        private val snapshot: GameSnapshot
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            snapshot.bindRealm(realm)

            // Tiles are numbered in sequence, starting after the highest stored id
            var tileId = realm.nextId(TileState::class.java)

            // Example: if the highest stored tile id is 9 and only the first and third tiles plus
            // two queued tiles exist, they get 10, 11, 12 and 13 in the order below.
            snapshot.firstTile?.let {
                it.createdAt = tileId++
            }

            snapshot.secondTile?.let {
                it.createdAt = tileId++
            }

            snapshot.thirdTile?.let {
                it.createdAt = tileId++
            }

            snapshot.tileQueue.forEach {
                it.createdAt = tileId++
            }

            snapshot.pendingTiles.forEach {
                it.createdAt = tileId++
            }

            snapshot.spawnTiles.forEach {
                it.createdAt = tileId++
            }

            snapshot.mergedTiles.forEach {
                it.createdAt = tileId++
            }

            // Inserts or replaces by primary key, carrying the renumbered tiles with the snapshot.
            realm.copyToRealmOrUpdate(snapshot)
        }
    }

    private object ClearAllTransaction : Realm.Transaction {
        override fun execute(realm: Realm) {
            // Tiles are deleted separately because deleting snapshots leaves their linked
            // TileState rows stored.
            realm.delete(GameSnapshot::class.java)
            realm.delete(TileState::class.java)
        }
    }
}
