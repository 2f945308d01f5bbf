/*
 * Adds step to an integer preference by reading, then writing back.
 */
package com.obnenor.merge.prefs

import com.f2prateek.rx.preferences2.Preference

fun Preference<Int>.increment(step: Int = 1) = set(get() + step)
