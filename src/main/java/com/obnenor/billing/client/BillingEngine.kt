/*
 * Abstract base for a store backend. Subclasses implement product, purchase and history queries as
 * Observables, and signal changes by emitting on updateSubject, which callers see as the read-only
 * updates stream. The app parameter is not used by this class.
 */
package com.obnenor.billing.client

import android.app.Activity
import android.app.Application
import com.obnenor.billing.model.ErrorResult
import com.obnenor.billing.model.ProductType
import com.obnenor.billing.model.ProductsResult
import com.obnenor.billing.model.PurchaseResult
import com.obnenor.billing.model.PurchasesResult
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

abstract class BillingEngine(@Suppress("UNUSED_PARAMETER") app: Application) {

    /**
     * PublishSubject replays nothing, so a subscriber to updates sees only emissions made after it
     * subscribes.
     */
    private val subject = PublishSubject.create<Unit>()

    val updates: Observable<Unit>
        get() = subject

    protected val updateSubject: PublishSubject<Unit>
        get() = subject

    /**
     * Does nothing by default; BillingManager calls onStop and onStart when the app leaves or
     * enters the foreground.
     */
    open fun onStop() {}

    open fun onStart() {}

    abstract fun queryProduct(purchaseToken: String): Observable<ErrorResult>

    abstract fun queryProducts(productIds: List<String>, productType: ProductType): Observable<ProductsResult>

    abstract fun launchPurchaseFlow(activity: Activity, productId: String, productType: ProductType)

    abstract fun observePurchaseFlow(): Observable<PurchaseResult>

    abstract fun queryPurchaseHistory(productType: ProductType): Observable<PurchasesResult>
}
