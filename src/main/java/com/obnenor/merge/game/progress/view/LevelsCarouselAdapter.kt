/*
 * Binds level items to carousel cells, giving each a title, an image or Lottie animation chosen by
 * the level state, and a progress segment. Only the active item's animation plays, and titles are
 * shown for unlocked levels plus the first locked one. Taps report the bound position and item to
 * the optional listener.
 */
package com.obnenor.merge.game.progress.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.merge.game.R
import com.obnenor.merge.game.level.model.LevelItemData
import com.obnenor.merge.game.level.model.LevelState

class LevelsCarouselAdapter(
    val context: Context,
    private val clickListener: ((Int, LevelItemData) -> Unit)? = null
) : RecyclerView.Adapter<LevelsCarouselAdapter.ItemViewHolder>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val textColorActive by lazy { Color.WHITE }
    private val textColorInactive by lazy {
        ContextCompat.getColor(
            context,
            R.color.color_5b5b5b
        )
    }
    private var items = listOf<LevelItemData>()
    /**
     * The first locked item is the next level to reach; it is null when nothing is locked.
     */
    private val nextLevel: LevelItemData?
        get() = items.firstOrNull { it.isLocked }

    /**
     * Returns -1 when no item is active.
     */
    fun getActiveItemPosition() : Int {
        val index = items.indexOfFirst { it.isActive }
        return index
    }

    override fun getItemCount() = items.size

    /**
     * Returns null for a position outside the list, so callers can tell that apart from unlocked.
     */
    fun isItemLocked(position: Int): Boolean? {
        return items.getOrNull(position)?.isLocked
    }

    @Suppress("NotifyDataSetChanged")
    fun setItems(newItems: List<LevelItemData>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])
        holder.itemView.setOnClickListener {
            clickListener?.invoke(position, items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = layoutInflater.inflate(R.layout.item_level, parent, false)
        return ItemViewHolder(view)
    }

    inner class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        private fun updateAnimationView(item: LevelItemData) {
            when (item.state) {
                LevelState.ACTIVE -> itemView.findViewById<LottieAnimationView>(R.id.levelImageView).setAnimation(
                    item.info.animationPath
                )
                LevelState.INACTIVE -> itemView.findViewById<LottieAnimationView>(R.id.levelImageView).setImageResource(
                    item.info.pastImageRes
                )
                LevelState.LOCKED -> itemView.findViewById<LottieAnimationView>(R.id.levelImageView).setImageResource(
                    item.info.futureImageRes
                )
            }
            when {
                item.isActive -> itemView.findViewById<LottieAnimationView>(R.id.levelImageView)
                    .playAnimation()
                else -> {
                    itemView.findViewById<LottieAnimationView>(R.id.levelImageView).pauseAnimation()
                    itemView.findViewById<LottieAnimationView>(R.id.levelImageView).progress = 0f
                }
            }
        }

        private fun updateProgressBar(item: LevelItemData) {
            itemView.findViewById<LevelProgressBar>(R.id.levelProgressBar).setProgress(item.progress)
            itemView.findViewById<LevelProgressBar>(R.id.levelProgressBar).setProgressBarType(item.barType)
        }

        private fun updateTitleView(item: LevelItemData) {
            // Locked titles use the grey from resources; all other titles use white.
            val levelTextColor = if (item.isLocked) textColorInactive else textColorActive

            itemView.findViewById<TextView>(R.id.levelText).apply {
                setTextColor(levelTextColor)
                text = item.info.title
                // Hides every locked title except the next level. For example, with items [past,
                // active, locked, locked], the titles at positions 0, 1 and 2 are visible and
                // position 3 is invisible.
                visibility =
                    if (item.isLocked && item != nextLevel) View.INVISIBLE else View.VISIBLE
            }
        }

        fun bind(item: LevelItemData) {
            updateTitleView(item)
            updateAnimationView(item)
            updateProgressBar(item)
        }
    }
}
