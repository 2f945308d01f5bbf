/*
 * Fragment showing a bundle promo: a struck-through old price next to the promo price, per-booster
 * counters, a total on the buy button and a flip countdown to a deadline. `create` stores the
 * product and campaign type in the arguments, and the `PromoPresenter` obtained from the activity
 * scope fills the views through the `PromoView` setters. Closing and buying are both delegated to
 * the presenter. Every setter looks its view up with a nullable `findViewById`, so a view missing
 * from the layout is skipped without an error.
 */
package com.obnenor.merge.promo

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.animation.campaignType
import com.obnenor.merge.animation.withArguments
import com.obnenor.merge.common.mvp.MvpFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.promo.view.FlipNumberCountdown
import com.obnenor.merge.store.model.InAppProduct

class GrannyPromoFragment : MvpFragment<PromoView, PromoPresenter>(), PromoView {

    companion object {
        private const val EXTRA_PRODUCT = "EXTRA_PRODUCT"

        /**
         * The returned fragment is not attached, so the caller must add it to a fragment manager.
         */
        fun create(campaignType: CampaignType, product: InAppProduct): GrannyPromoFragment {
            val fragment = GrannyPromoFragment()
            fragment.withArguments {
                putParcelable(EXTRA_PRODUCT, product)
                this.campaignType = campaignType
            }
            return fragment
        }
    }

    override val product: InAppProduct get() = arguments!!.getParcelable<InAppProduct>(EXTRA_PRODUCT)!!

    private val scope = activityScope()

    override val presenter: PromoPresenter by lazy { scope.get<PromoPresenter>() }

    override fun getLayoutId(): Int = R.layout.fragment_store_promo_granny

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adds the strike-through flag while keeping the flags already set on the old price view.
        requireView().findViewById<TextView>(R.id.tvOldPrice).paintFlags = requireView().findViewById<TextView>(R.id.tvOldPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        requireView().findViewById<ImageButton>(R.id.btnClose).setOnClickListener { presenter.closeScreen() }
        requireView().findViewById<LinearLayout>(R.id.llBuy).setOnClickListener {
            // A tap that arrives while the fragment has no activity is ignored.
            val activity = activity ?: return@setOnClickListener
            presenter.purchase(activity, requireArguments().campaignType)
        }
    }

    override fun setOldPrice(price: String) {
        requireView().findViewById<TextView?>(R.id.tvOldPrice)?.text = price
    }

    override fun setPromoPrice(price: String) {
        requireView().findViewById<TextView?>(R.id.tvPromoPrice)?.text = price
    }

    /**
     * Lets a host close the screen through the same presenter path as the close button.
     */
    fun close() {
        presenter.closeScreen()
    }

    override fun setDeleteCounter(count: Int) {
        updateBoosterCounter(requireView().findViewById<TextView?>(R.id.tvDeleteCounter), count)
    }

    override fun setUndoCounter(count: Int) {
        updateBoosterCounter(requireView().findViewById<TextView?>(R.id.tvUndoCounter), count)
    }

    override fun setSwapCounter(count: Int) {
        updateBoosterCounter(requireView().findViewById<TextView?>(R.id.tvSwapCounter), count)
    }

    override fun setButtonCounter(totalCount: Int) {
        // The total is substituted into the button's format string resource.
        requireView().findViewById<AppCompatTextView?>(R.id.tvButtonCounter)?.text = String.format(getString(R.string.dialog_promo_adult_button), totalCount)
    }

    override fun setDeadLine(time: Long) {
        // The countdown view receives the deadline as given, and the fragment does not convert it.
        requireView().findViewById<FlipNumberCountdown?>(R.id.flipCountdown)?.setDeadLine(time)
    }


    /**
     * A count of 2 shows "×2" and is visible, while 0 or a negative count hides the counter with
     * GONE so it takes no space.
     */
    private fun updateBoosterCounter(counterView: TextView?, count: Int) {
        counterView?.let {
            it.text = String.format("\u00d7%d", count)
            counterView.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
    }
}
