package com.obnenor.merge.game;

/**
 * Has no members, and the private constructor means it is never instantiated.
 */
public final class R$string {
    private R$string() {
    }
}
