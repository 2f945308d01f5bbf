/*
 * Shows a subscription offer for one product taken from the fragment arguments. create packs the
 * campaign type, source and product into those arguments, and the getters below read them back on
 * every access. onViewCreated sends close, purchase and the two link taps to the presenter. The
 * presenter then calls back into openUrl and setPrice.
 */
package com.obnenor.merge.premium

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.common.mvp.MvpFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.premium.subscription.PremiumSource
import com.obnenor.merge.store.model.SubscriptionProduct
import com.obnenor.merge.animation.openUrl
import com.obnenor.merge.animation.withArguments

class PremiumFragment : MvpFragment<PremiumView, PremiumPresenter>(), PremiumView {

    /**
     * Read from the arguments on each access; the !! throws if the fragment was not built through
     * create.
     */
    val product: SubscriptionProduct
        get() = requireArguments().getParcelable(EXTRA_PRODUCT)!!

    override val productId: String
        get() = product.id

    /**
     * A missing or mistyped entry falls back to UNDEFINED, unlike type below, whose plain cast
     * throws when the entry is absent.
     */
    override val source: PremiumSource
        get() = requireArguments().getSerializable(EXTRA_SOURCE) as? PremiumSource
            ?: PremiumSource.UNDEFINED

    override val type: CampaignType
        get() = requireArguments().getSerializable(EXTRA_CAMPAIGN_TYPE) as CampaignType

    /**
     * activityScope() is evaluated when the fragment is constructed, but the presenter itself is
     * fetched only on first use.
     */
    override val presenter: PremiumPresenter by activityScope().let { scope ->
        lazy<PremiumPresenter> { scope.get<PremiumPresenter>() }
    }

    override fun getLayoutId() = R.layout.fragment_premium

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            presenter.close()
        }
        requireView().findViewById<LinearLayout>(R.id.premiumBtn).setOnClickListener {
            // purchase needs an Activity, so a tap while the fragment is detached does nothing.
            activity?.let {
                presenter.purchase(it)
            }
        }

        requireView().findViewById<TextView>(R.id.tvEULA).setOnClickListener {
            presenter.openTerms()
        }

        requireView().findViewById<TextView>(R.id.tvPrivacy).setOnClickListener {
            presenter.openPrivacy()
        }

        // OR-ing keeps the existing paint flags and only adds underlining to the two link texts.
        requireView().findViewById<TextView>(R.id.tvEULA).paintFlags =
            requireView().findViewById<TextView>(R.id.tvEULA).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(R.id.tvPrivacy).paintFlags =
            requireView().findViewById<TextView>(R.id.tvPrivacy).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // The button title switches between the trial and regular wording from product.isTrial.
        requireView().findViewById<AppCompatTextView>(R.id.premiumBtnTitle).text = getString(if (product.isTrial) R.string.premium_button_trial_title else R.string.premium_button_title)
    }

    override fun openUrl(url: String) {
        activity?.openUrl(url)
    }

    override fun setPrice(priceStr: String) {
        // An empty price leaves whatever text the price field already shows.
        if (priceStr.isEmpty()) return
        // The format resource is picked by product.isTrial in the same way as the title, with
        // priceStr passed as its format argument.
        requireView().findViewById<AppCompatTextView>(R.id.premiumBtnPrice)?.text = resources.getString(if (product.isTrial) R.string.premium_trial_price_format else R.string.premium_price_format, priceStr)
    }

    companion object {

        private const val EXTRA_PRODUCT = "EXTRA_PRODUCT"
        private const val EXTRA_SOURCE = "EXTRA_SOURCE"
        private const val EXTRA_CAMPAIGN_TYPE = "EXTRA_CAMPAIGN_TYPE"

        /**
         * All three values the getters need are written here, so building the fragment any other
         * way makes product and type throw.
         */
        fun create(type: CampaignType, source: PremiumSource, product: SubscriptionProduct): PremiumFragment {
            return PremiumFragment().withArguments {
                putSerializable(EXTRA_CAMPAIGN_TYPE, type)
                putSerializable(EXTRA_SOURCE, source)
                putParcelable(EXTRA_PRODUCT, product)
            }
        }
    }
}
