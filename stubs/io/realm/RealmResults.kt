// Stand-in for Realm Java's io.realm.RealmResults: a live view of a query (re-run on each read) whose
// asFlowable() emits it now and after every committed write transaction.
package io.realm

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

class RealmResults<E : RealmModel> internal constructor(
    private val realm: Realm,
    private val query: RealmQuery<E>
) : AbstractList<E>() {
    override val size: Int get() = query.evaluate().size

    override fun get(index: Int): E = query.evaluate()[index]

    /**
     * This emits on the committing thread at once, while Realm's version needs a Looper thread.
     */
    fun asFlowable(): Flowable<RealmResults<E>> = Flowable.create({ emitter ->
        val listener = { if (!realm.isClosed) emitter.onNext(this) }
        realm.addListener(listener)
        emitter.setCancellable { realm.removeListener(listener) }
        emitter.onNext(this)
    }, BackpressureStrategy.LATEST)
}
