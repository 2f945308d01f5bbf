/*
 * Builds two lookup tables indexed by BoosterType ordinal: the first numbers UNDO, DELETE, SWAP
 * and SEE_NEXT as 1 to 4, and the second numbers only UNDO and DELETE.
 */
package com.obnenor.merge.game.booster;

public final class ItemActionSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[BoosterType.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        BoosterType undo = BoosterType.UNDO;
        $EnumSwitchMapping$0[undo.ordinal()] = 1;
        BoosterType delete = BoosterType.DELETE;
        $EnumSwitchMapping$0[delete.ordinal()] = 2;
        $EnumSwitchMapping$0[BoosterType.SWAP.ordinal()] = 3;
        $EnumSwitchMapping$0[BoosterType.SEE_NEXT.ordinal()] = 4;
        // SWAP and SEE_NEXT are not set in this table, so they read 0.
        $EnumSwitchMapping$1 = new int[BoosterType.values().length];
        $EnumSwitchMapping$1[undo.ordinal()] = 1;
        $EnumSwitchMapping$1[delete.ordinal()] = 2;
    }
}
