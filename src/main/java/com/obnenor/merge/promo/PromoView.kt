/*
 * Contract the promo presenter drives: it supplies the product on sale and receives the deadline,
 * formatted price strings and booster counts.
 */
package com.obnenor.merge.promo

import com.obnenor.merge.common.mvp.MvpView
import com.obnenor.merge.store.model.InAppProduct

interface PromoView : MvpView {
    val product: InAppProduct

    fun setDeadLine(time: Long)

    fun setPromoPrice(text: String)

    fun setOldPrice(text: String)

    fun setButtonCounter(count: Int)

    fun setSwapCounter(value: Int)

    fun setUndoCounter(value: Int)

    fun setDeleteCounter(value: Int)
}
