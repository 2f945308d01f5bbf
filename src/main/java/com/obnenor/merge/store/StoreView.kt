/*
 * Lets the presenter read the products for sale, push priced items and show the post-purchase
 * dialog.
 */
package com.obnenor.merge.store

import com.obnenor.merge.common.mvp.MvpView
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.StoreItem

interface StoreView : MvpView {

    val products: List<InAppProduct>

    fun updateItems(items: List<StoreItem>)

    fun showPurchaseResultDialog(product: InAppProduct)
}
