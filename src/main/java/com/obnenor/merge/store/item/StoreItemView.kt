/*
 * Renders one store entry. setItem sizes the card by product type, loads that type's animation,
 * and shows the price and badges. It then fills up to two booster sections, or a single info line
 * for NO_ADS. A tap on either the card background or the buy button goes to the listener stored by
 * setItemClickListener.
 */
package com.obnenor.merge.store.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.merge.game.R
import com.obnenor.merge.store.model.BoosterType
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.InAppProductItem
import com.obnenor.merge.store.model.ProductType
import com.obnenor.merge.store.model.StoreItem

class StoreItemView@JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): RelativeLayout(context, attrs, defStyleAttr){
    init {
        initViews()
    }

    /**
     * Stays null until setItemClickListener is called, so taps before then do nothing.
     */
    private var clickListener: (() -> Unit)? = null

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.view_store_item, this)
        findViewById<View>(R.id.backgroundHolder).setOnClickListener {
            clickListener?.invoke()
        }
        findViewById<TextView>(R.id.btnGetProduct).setOnClickListener {
            clickListener?.invoke()
        }
    }

    private fun storeItemIcon(type: BoosterType): Int{
        return when(type){
            BoosterType.UNDO -> R.drawable.ic_undo
            BoosterType.DELETE -> R.drawable.ic_delete_item
            BoosterType.SWAP -> R.drawable.ic_swap_booster
            BoosterType.SPIN -> R.drawable.ic_spins_booster
        }
    }

    /**
     * Single-booster types and NO_ADS use the square height dimension, and all other types get the
     * regular store_item_height.
     */
    private fun itemViewHeight(item: StoreItem): Int{
        return when(item.product.type){
            ProductType.SPIN, ProductType.DELETE, ProductType.SWAP, ProductType.UNDO, ProductType.NO_ADS ->{
                resources.getDimensionPixelSize(R.dimen.store_item_height_square)
            }
            else ->{
                resources.getDimensionPixelSize(R.dimen.store_item_height)
            }
        }
    }

    private fun bindSection(container: View, item: InAppProductItem){
        container.visibility = View.VISIBLE
        // Puts the count after a multiplication sign, so a count of 5 is shown as "× 5".
        container.findViewById<TextView>(R.id.tvSectionTitle).text = String.format("\u00d7 %s", item.count)
        container.findViewById<ImageView>(R.id.ivSectionIcon).setImageResource(storeItemIcon(item.type))
    }

    private fun bindSections(product: InAppProduct){
        val items = product.items
        // For NO_ADS, only the info line is shown, and the method returns before any booster
        // section is bound.
        if(product.type == ProductType.NO_ADS){
            findViewById<TextView>(R.id.tvItemInfo).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvItemInfo).text = context.getString(R.string.all_game_ads_removed)
            return
        }
        // Binds at most the first two items, and any further items are not shown. With a single
        // item, childSection2 keeps the visibility set in its layout.
        if(items.isNotEmpty()){
            bindSection(findViewById(R.id.childSection1), items[0])
            if(items.size > 1){
                bindSection(findViewById(R.id.childSection2), items[1])
            }
        }
    }

    fun setItem(item: StoreItem){
        // The layout params are assigned back after the height changes, so the view picks up the
        // new size.
        val layoutParams = findViewById<View>(R.id.backgroundHolder).layoutParams
        layoutParams.height = itemViewHeight(item)
        findViewById<View>(R.id.backgroundHolder).layoutParams = layoutParams

        findViewById<LottieAnimationView>(R.id.itemAnimation).setAnimation(
            item.product.type.animationPath()
        )

        findViewById<TextView>(R.id.btnGetProduct).text = item.price
        // Items without a price hide the buy button, but the card background still forwards taps
        // to the listener.
        findViewById<TextView>(R.id.btnGetProduct).visibility = if(item.hasPrice()) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.labelPopular).visibility = if(item.product.isPopular) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.labelBestDeal).visibility = if(!item.product.isBestDeal) View.GONE else View.VISIBLE
        bindSections(item.product)
    }

    fun setItemClickListener(listener: () -> Unit){
        clickListener = listener
    }
}
