/*
 * Maps GameCardView.UpdateMode ordinals to case numbers: INSTANTLY is 1, ASYNC 2 and NONE 3.
 */
package com.obnenor.merge.game.view;

public final class GameCardModeSwitchMap {
    /**
     * Any mode not set below reads 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[GameCardView.UpdateMode.values().length];

    static {
        $EnumSwitchMapping$0[GameCardView.UpdateMode.INSTANTLY.ordinal()] = 1;
        $EnumSwitchMapping$0[GameCardView.UpdateMode.ASYNC.ordinal()] = 2;
        $EnumSwitchMapping$0[GameCardView.UpdateMode.NONE.ordinal()] = 3;
    }
}
