/*
 * Shows a one-time dialog that confirms a purchase, with its title, message and Lottie animation
 * chosen from the product's type. The product is passed as a parcelable argument set by show, and
 * the product getter reads it back. Pressing close dismisses the dialog and then asks the injected
 * RefillQueue to emit refills.
 */
package com.obnenor.merge.store.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.merge.common.base.BaseDialogFragment
import com.obnenor.merge.game.R
import com.obnenor.merge.game.decks.RefillQueue
import com.obnenor.merge.store.item.animationPath
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.ProductType
import com.obnenor.merge.animation.withArguments
import org.koin.android.ext.android.inject

class PurchaseResultDialog : BaseDialogFragment() {
    companion object{
        private const val TAG = "PurchaseResultDialog"
        private const val EXTRA_PRODUCT = "EXTRA_PRODUCT"
        fun show(fragmentManager: FragmentManager, product: InAppProduct){
            // Returns early when a fragment with this tag is already attached, so repeated calls
            // do not stack duplicate dialogs.
            if(fragmentManager.findFragmentByTag(TAG) != null){
                return
            }
            val dialog = PurchaseResultDialog()
            dialog.withArguments {
                putParcelable(EXTRA_PRODUCT, product)
            }
            dialog.show(fragmentManager, TAG)
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_purchase_result

    private val boosterRefillAnimationController: RefillQueue by inject()
    private val product:InAppProduct
        get() = arguments?.getParcelable<InAppProduct>(EXTRA_PRODUCT)!!

    private fun getResultTitle(type: ProductType): String{
        // Only NO_ADS gets its own title, and every other type uses the generic one;
        // getResultMessage splits the types the same way.
        return when(type){
            ProductType.NO_ADS-> getString(R.string.purchase_result_no_ads_title)
            else -> getString(R.string.purchase_result_title)
        }
    }

    private fun getResultMessage(type: ProductType): String{
        return when(type){
            ProductType.NO_ADS-> getString(R.string.purchase_result_no_ads_message)
            else -> getString(R.string.purchase_result_message)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.btnClose).setOnClickListener {
            closeDialog()
            boosterRefillAnimationController.emitRefills()
        }

        requireView().findViewById<TextView>(R.id.tvTitle).text = getResultTitle(product.type)
        requireView().findViewById<TextView>(R.id.tvMessage).text = getResultMessage(product.type)

        // The safe call skips setting the animation, without crashing, when the layout has no
        // resultAnimation view.
        requireView().findViewById<LottieAnimationView>(R.id.resultAnimation)?.setAnimation(product.type.animationPath())
    }
}
