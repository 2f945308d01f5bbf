/*
 * Adjusts a stored integer credit by reading it and writing it back, with no bounds.
 */
package com.obnenor.merge.game.booster

import com.f2prateek.rx.preferences2.Preference

fun Preference<Int>.consumeCredit() {
    this.set(this.get() - 1)
}

fun Preference<Int>.refillCredit(value: Int) {
    this.set(this.get() + value)
}
