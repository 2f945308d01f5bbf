/*
 * Defines the calls the booster presenter makes on its dialog, plus the product it reads from it.
 */
package com.obnenor.merge.promo

import com.obnenor.merge.common.mvp.MvpView
import com.obnenor.merge.store.model.InAppProduct

interface BoosterPromoView : MvpView {

    val product: InAppProduct

    fun close(wasPurchase: Boolean)
    fun setBoosterPicture(imgResId: Int)
    fun setIncrement(increment: Int)
}
