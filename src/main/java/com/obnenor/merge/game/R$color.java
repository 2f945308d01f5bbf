package com.obnenor.merge.game;

/**
 * Has no members, and the private constructor means it is never instantiated.
 */
public final class R$color {
    private R$color() {
    }
}
