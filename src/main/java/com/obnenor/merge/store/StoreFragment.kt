/*
 * Shows a store screen whose products arrive through fragment arguments, while the presenter
 * pushes the item list through updateItems. Each update rebuilds the item views, collects each
 * item's Lottie view, and chains their animations into a loop. Taps on items, the subscription
 * controls and the back button are forwarded to the presenter, and a back press also calls
 * onCloseShop. The header and scroll view are padded to the cutout's top inset.
 */
package com.obnenor.merge.store

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.merge.common.mvp.MvpFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.store.dialog.PurchaseResultDialog
import com.obnenor.merge.store.item.StoreItemView
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.StoreItem
import com.obnenor.merge.animation.getMarginTopToHandleCutout
import com.obnenor.merge.animation.onAnimationCompleted
import com.obnenor.merge.animation.withArguments

class StoreFragment : MvpFragment<StoreView, StorePresenter>(), StoreView {

    companion object {
        private const val EXTRA_PRODUCTS = "EXTRA_PRODUCTS"

        /**
         * The list is stored under EXTRA_PRODUCTS, the same key the products getter reads back.
         */
        fun newInstance(products: ArrayList<InAppProduct>): StoreFragment =
            StoreFragment().apply {
                withArguments {
                    putParcelableArrayList(EXTRA_PRODUCTS, products)
                }
            }
    }

    override fun getLayoutId() = R.layout.fragment_store

    /**
     * Read from the arguments on every access; yields an empty list when the arguments or the key
     * are missing.
     */
    override val products: List<InAppProduct>
        get() = arguments?.getParcelableArrayList<InAppProduct>(EXTRA_PRODUCTS) ?: emptyList()

    // The scope is resolved on construction, the presenter on first access
    override val presenter: StorePresenter by activityScope().let { scope ->
        lazy { scope.get<StorePresenter>() }
    }

    /**
     * Kept in the same order as the item views, since the loop uses these indices to pick the next
     * animation.
     */
    private val itemAnimationViews = mutableListOf<LottieAnimationView>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tvSubscription).apply {
            setOnClickListener { presenter.showSubscriptionCampaign() }
        }
        requireView().findViewById<View>(R.id.subscriptionPanel).apply {
            setOnClickListener { presenter.showSubscriptionCampaign() }
        }

        requireView().findViewById<ImageView>(R.id.btnBack).apply {
            setOnClickListener { presenter.onBackPressed() }
        }
        requireView().findViewById<TextView>(R.id.tvToolbarTitle).apply {
            text = getString(R.string.packs_store)
        }
        setupTopInset()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the references to Lottie views that belonged to the destroyed layout.
        itemAnimationViews.clear()
    }

    override fun showPurchaseResultDialog(product: InAppProduct) {
        PurchaseResultDialog.show(activity!!.supportFragmentManager, product)
    }

    override fun updateItems(items: List<StoreItem>) {
        // Does nothing while the fragment is detached from a context.
        val ctx = context ?: return

        requireView().findViewById<LinearLayout>(R.id.itemsContainer)?.removeAllViews()
        // Cleared before rebuilding so that only the new views take part in the animation loop.
        itemAnimationViews.clear()

        items.forEach { item ->
            val view = createStoreItemView(ctx, item)
            itemAnimationViews.add(view.findViewById(R.id.itemAnimation))
            requireView().findViewById<LinearLayout>(R.id.itemsContainer)?.addView(view)
        }
        loopItemAnimations()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        presenter.onCloseShop()
    }

    // Top inset is applied to the header and the scroll view in setupTopInset()
    override fun onApplyTopInset(inset: Int, view: View) {
    }


    private fun createStoreItemView(context: Context, item: StoreItem): StoreItemView =
        StoreItemView(context).also { view ->
            view.setItem(item)
            view.setItemClickListener {
                // Buying needs an activity, so clicks while detached are ignored.
                activity?.let { activity -> presenter.buyProduct(activity, item.product) }
            }
        }

    // Plays the item animations one after another, starting over after the last one
    private fun loopItemAnimations() {
        // Nothing to play, and first() would throw on an empty list.
        if (itemAnimationViews.isEmpty()) return

        itemAnimationViews.forEachIndexed { i, view ->
            view.addLottieOnCompositionLoadedListener {
                view.onAnimationCompleted {
                    // With three views, finishing index 0 starts 1, index 1 starts 2, and index 2
                    // wraps to 0.
                    val nextIndex = if (i < itemAnimationViews.size - 1) i + 1 else 0
                    itemAnimationViews[nextIndex].playAnimation()
                }
            }
        }
        // Only the first view is started here; the rest follow through the completion handlers.
        itemAnimationViews.first().playAnimation()
    }

    private fun setupTopInset() {
        requireView().findViewById<LinearLayout>(R.id.headerPanel).apply {
            // The inset from the callback replaces only the top padding, and the other sides keep
            // their current values.
            getMarginTopToHandleCutout { _, topInset ->
                requireView().findViewById<LinearLayout>(R.id.headerPanel).apply {
                    setPadding(paddingLeft, topInset, paddingRight, paddingBottom)
                }
                requireView().findViewById<ScrollView>(R.id.scrollView).apply {
                    setPadding(paddingLeft, topInset, paddingRight, paddingBottom)
                }
            }
        }
    }
}
