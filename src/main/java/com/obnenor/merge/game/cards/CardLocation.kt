/*
 * Pairs a deck number with a card's position in that deck.
 */
package com.obnenor.merge.game.cards

data class CardLocation(val deckNum: Int, val cardPosition: Int){

}
