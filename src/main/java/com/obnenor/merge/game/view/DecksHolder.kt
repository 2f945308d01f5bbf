/*
 * Keeps a row of card columns in step with CardDeck models and turns taps into deck-number or card
 * events. setDecks rebuilds the columns; after that, the other methods change views in place, and
 * addAllCards resyncs a column with its deck by position. Card views are found by comparing each
 * view's tag with a card id, so lookups, removal and animations depend on that tag matching.
 * lockHover and cardSelectable are read at tap time, so changing them affects the next tap without
 * rebinding any listener.
 */
package com.obnenor.merge.game.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.obnenor.merge.animation.fadeOut
import com.obnenor.merge.animation.jellyBothAxis
import com.obnenor.merge.game.R
import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.cards.CardDeck
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * The board: one column (DeckView) per deck, side by side, each showing its deck's cards as
 * GameCardViews stacked top-down with an overlap. A tap on a column places a card there
 * (deckClicks); while cards are selectable (swap booster) a tap toggles a card's highlight instead
 * (selectCardObservable).
 */
class DecksHolder @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * No replay: a subscriber added after a tap does not receive it.
     */
    private val deckClickSubject = PublishSubject.create<Int>()
    private val selectCardSubject = PublishSubject.create<Card>()
    /**
     * Replays the last size to new subscribers.
     */
    private val sizeSubject = BehaviorSubject.create<Point>()
    /**
     * Sorted by deck number, so iteration order matches the left-to-right child order that
     * setDecks builds.
     */
    private val deckViews = sortedMapOf<Int, DeckView>()
    private var cardSelectable = false

    val deckClicks: Observable<Int> get() = deckClickSubject
    val selectCardObservable: Observable<Card> get() = selectCardSubject
    val onSizeChanged: Observable<Point> get() = sizeSubject

    /** While true (a cloud plays over a card) taps are ignored. */
    var lockHover = false

    /** The top card view of every non-empty deck, in a new list on each read. */
    val topCards: MutableList<View>
        get() = deckViews.values.mapNotNullTo(mutableListOf()) { it.topCardView() }

    init {
        orientation = HORIZONTAL
    }

    /**
     * Every call drops all columns and their views, running labels included, and builds new ones.
     * Width 0 with weight 1 gives each column an equal share of the row.
     */
    fun setDecks(decks: HashMap<Int, CardDeck>) {
        removeAllViews()
        deckViews.clear()
        decks.toSortedMap().forEach { (num, deck) ->
            val deckView = DeckView(context, deck)
            deckViews[num] = deckView
            addView(deckView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        relayoutCards()
    }

    fun getDeck(deckNum: Int): DeckView? = deckViews[deckNum]

    fun setCardSelectable(selectable: Boolean) {
        cardSelectable = selectable
        // Leaving selection drops every highlight, so no card stays marked after a swap or cancel.
        if (!selectable) deckViews.values.forEach { it.deck.unhighlightAll() }
    }

    fun relayoutCards() {
        deckViews.values.forEach { it.addAllCards() }
    }

    /**
     * Searches columns in deck-number order and returns the first match, or null when no view
     * carries that card's id.
     */
    fun findCardView(card: Card): GameCardView? =
        deckViews.values.firstNotNullOfOrNull { it.findCardView(card) }

    fun removeCard(card: Card) {
        // Does nothing when no view matches; the deck model is not changed here.
        findCardView(card)?.let { view -> (view.parent as? DeckView)?.removeView(view) }
    }

    /** The models already hold the swapped values: both columns are redrawn from them. */
    fun swapCards(card1: Card, card2: Card) {
        // The views are looked up before the relayout, which then rebinds both columns by position
        // to the already swapped models.
        listOfNotNull(findCardView(card1), findCardView(card2)).forEach { it.jellyBothAxis(1.2f) }
        relayoutCards()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        sizeSubject.onNext(Point(w, h))
    }

    /** One column of cards. Its views follow the deck's cards by position. */
    inner class DeckView(context: Context, val deck: CardDeck) : FrameLayout(context) {

        init {
            // Handles a tap on the column's empty area; taps on cards go through onCardClick
            // instead.
            setOnClickListener { if (!lockHover && !cardSelectable) deckClickSubject.onNext(deck.deckNum) }
        }

        /**
         * Only GameCardViews count, so labels added by showLabel never shift card positions.
         */
        private fun cardViews() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<GameCardView>()

        /**
         * The last child is laid out lowest and drawn over the cards it overlaps.
         */
        fun topCardView(): View? = cardViews().lastOrNull()

        fun findCardView(card: Card): GameCardView? = cardViews().firstOrNull { it.tag == card.id }

        /** Makes the views match the deck: one card view per card, in order, showing that card. */
        fun addAllCards() {
            // Example: 5 views and 3 cards removes the last 2 views; 2 views and 4 cards reuses
            // both and appends 2 new ones.
            val views = cardViews()
            views.drop(deck.cards.size).forEach { removeView(it) }
            deck.cards.forEachIndexed { index, card ->
                val view = views.getOrNull(index) ?: newCardView()
                view.applyCard(card, GameCardView.UpdateMode.INSTANTLY)
            }
            requestLayout()
        }

        fun addCardAt(position: Int, card: Card, animate: Boolean) {
            // Reuses the view already showing this card; otherwise inserts a new one at the
            // position, clamped to 0..card view count, so 99 with 3 cards appends.
            val view = findCardView(card) ?: newCardView(position.coerceIn(0, cardViews().size))
            if (animate) view.animateInCard(card) else view.applyCard(card, GameCardView.UpdateMode.INSTANTLY)
            requestLayout()
        }

        fun moveCard(card: Card, position: Int, animate: Boolean) {
            val view = findCardView(card) ?: return
            // The view is removed before the clamp is computed, so the valid range does not count
            // the moved view itself.
            removeView(view)
            addView(view, position.coerceIn(0, cardViews().size))
            if (animate) view.jellyBothAxis(1.1f)
            requestLayout()
        }

        /**
         * An out-of-range position appends a new view at the end rather than at that position.
         */
        fun updateCardAt(position: Int, card: Card) {
            (cardViews().getOrNull(position) ?: newCardView()).applyCard(card, GameCardView.UpdateMode.INSTANTLY)
        }

        fun showIcon(position: Int, superCombo: Boolean) =
            showLabel(position, context.getString(if (superCombo) R.string.super_combo else R.string.combo))

        fun showCountLabel(position: Int, factor: Int) = showLabel(position, "x$factor")

        fun playDrops(position: Int) {
            cardViews().getOrNull(position)?.jellyBothAxis(1.15f)
        }

        fun playRainbowDrop(position: Int) {
            // Clamped against all children, labels included; an index past the last card view
            // finds nothing and plays no animation.
            cardViews().getOrNull(position.coerceAtMost(childCount - 1))?.jellyBothAxis(1.3f)
        }

        /**
         * Index -1 appends to the end.
         */
        private fun newCardView(index: Int = -1) = GameCardView(context).also {
            it.setOnClickListener { _ -> onCardClick(it) }
            addView(it, index, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        private fun onCardClick(view: GameCardView) {
            if (lockHover) return
            if (!cardSelectable) {
                deckClickSubject.onNext(deck.deckNum)
                return
            }
            // The highlight is toggled on the model card, not on the view; nothing happens if no
            // card in this deck has the view's tag.
            deck.cards.firstOrNull { it.id == view.tag }?.let { card ->
                card.toggleHighlight()
                selectCardSubject.onNext(card)
            }
        }

        private fun showLabel(position: Int, text: String) {
            val anchor = cardViews().getOrNull(position) ?: return
            val label = TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                setTextColor(resources.getColor(R.color.combo_text, null))
                // Placed over the anchor by translation, because the FrameLayout's own layout puts
                // the label at the top; translationZ keeps it above the cards.
                translationY = anchor.top.toFloat()
                translationZ = 50f
            }
            // At least 1 pixel high, even when the anchor has not been measured yet.
            addView(label, LayoutParams(LayoutParams.MATCH_PARENT, anchor.height.coerceAtLeast(1)))
            // The label removes itself when the fade ends.
            label.fadeOut(600, 300, {}, { removeView(label) })
        }

        // Cards are 2:1 and overlap so that ten of them fit the column's height.
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            val views = cardViews()
            // The first card's height is used for every card; with no cards nothing is
            // repositioned.
            val cardHeight = views.firstOrNull()?.measuredHeight ?: return
            // Example: a column 1000 tall with cards 200 tall gives min(120, 800/9 ≈ 88.9) = 88.9,
            // so the tenth card's top is at 800 and its bottom at 1000. A column shorter than one
            // card gives 0, and every card sits at the top.
            val step = minOf(cardHeight * 0.6f, (height - cardHeight) / 9f).coerceAtLeast(0f)
            views.forEachIndexed { index, view ->
                val y = (index * step).toInt()
                view.layout(0, y, view.measuredWidth, y + view.measuredHeight)
            }
        }
    }
}
