/*
 * Shows a non-cancelable dialog that promotes one booster product and reports to its caller
 * whether it closed after a purchase. `show` stores the product and campaign type in the fragment
 * arguments and keeps the caller's callback before the dialog is shown. The presenter, obtained
 * from the activity scope, fills in the picture and the count and later calls `close`. `close` is
 * reached either from the close button with false or from the presenter with true.
 */
package com.obnenor.merge.promo

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.animation.campaignType
import com.obnenor.merge.animation.withArguments
import com.obnenor.merge.common.mvp.MvpDialogFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.store.model.InAppProduct

class BoosterPromoDialog : MvpDialogFragment<BoosterPromoView, BoosterPromoPresenter>(), BoosterPromoView {

    companion object {
        private const val TAG = "BoosterPromoDialog"
        private const val EXTRA_PRODUCT = "EXTRA_PRODUCT"

        /**
         * The callback receives true only when the presenter closes the dialog after a matching
         * purchase, and false when the user taps the close button.
         */
        fun show(fragmentManager: FragmentManager, campaignType: CampaignType, product: InAppProduct, onClosed: (Boolean) -> Unit) {
            val fragment = BoosterPromoDialog()
            fragment.withArguments {
                putParcelable(EXTRA_PRODUCT, product)
                this.campaignType = campaignType
            }
            fragment.showWithResult(fragmentManager, TAG, object : CloseListener {
                override fun onResult(result: Boolean) {
                    onClosed(result)
                }
            })
        }
    }

    /**
     * Read from the arguments on each access, so it is available only after `show` or
     * `withArguments` has stored it.
     */
    override val product: InAppProduct
        get() = arguments!!.getParcelable<InAppProduct>(EXTRA_PRODUCT)!!

    private val scope = activityScope()

    override val presenter: BoosterPromoPresenter by lazy { scope.get<BoosterPromoPresenter>() }

    private var onCloseListener: CloseListener? = null
    override fun getLayoutId(): Int = R.layout.dialog_store_promo_booster
    /**
     * Back presses and outside taps do not close the dialog, so every result goes through `close`
     * and reaches the callback.
     */
    override fun isDialogCancelable() = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageButton>(R.id.btnClose).setOnClickListener { this.close(false) }
        requireView().findViewById<Button>(R.id.btnBuy).setOnClickListener { presenter.purchase(activity!!, requireArguments().campaignType) }

        val descriptionText = requireView().findViewById<TextView?>(R.id.tvDescription)
        // The description comes from a resource that takes the per-type booster text from
        // `PromoTextFormatter`.
        descriptionText?.text = getString(R.string.dialog_promo_booster_desc, PromoTextFormatter.getPromoText(product.type,requireContext()))
    }

    /**
     * The listener must be stored before `show`, so that any `close` call can reach it.
     */
    private fun showWithResult(manager: FragmentManager, tag: String, onCloseListener: CloseListener?) {
        this.onCloseListener = onCloseListener
        super.show(manager, tag)
    }

    override fun setBoosterPicture(imgResId: Int) {
        requireView().findViewById<ImageView?>(R.id.ivBooster)?.setImageResource(imgResId)
    }

    override fun setIncrement(increment: Int) {
        // For example, an increment of 3 is shown as "+3".
        requireView().findViewById<AppCompatTextView?>(R.id.tvIncrement)?.text = "+$increment"
    }
    interface CloseListener {
        fun onResult(wasPurchase: Boolean)
    }

    /**
     * The dialog is dismissed before the callback runs, and `dismissAllowingStateLoss` still works
     * when the host has already saved its state.
     */
    override fun close(wasPurchase: Boolean) {
        dismissAllowingStateLoss()
        onCloseListener?.onResult(wasPurchase)
    }
}
