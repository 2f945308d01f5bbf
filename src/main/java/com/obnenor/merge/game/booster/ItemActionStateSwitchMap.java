/*
 * Builds three lookup tables indexed by BoosterType ordinal, each numbering UNDO, DELETE, SWAP and
 * SEE_NEXT as 1 to 4; any other constant keeps the array default 0.
 */
package com.obnenor.merge.game.booster;

public final class ItemActionStateSwitchMap {
    /**
     * Sized from values(), so every ordinal is a valid index, even for constants not set below.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[BoosterType.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        BoosterType undo = BoosterType.UNDO;
        $EnumSwitchMapping$0[undo.ordinal()] = 1;
        BoosterType delete = BoosterType.DELETE;
        $EnumSwitchMapping$0[delete.ordinal()] = 2;
        BoosterType swap = BoosterType.SWAP;
        $EnumSwitchMapping$0[swap.ordinal()] = 3;
        BoosterType seeNext = BoosterType.SEE_NEXT;
        $EnumSwitchMapping$0[seeNext.ordinal()] = 4;
        // Same numbering as the first table; SWAP, for example, reads 3 in all three tables.
        $EnumSwitchMapping$1 = new int[BoosterType.values().length];
        $EnumSwitchMapping$1[undo.ordinal()] = 1;
        $EnumSwitchMapping$1[delete.ordinal()] = 2;
        $EnumSwitchMapping$1[swap.ordinal()] = 3;
        $EnumSwitchMapping$1[seeNext.ordinal()] = 4;
        $EnumSwitchMapping$2 = new int[BoosterType.values().length];
        $EnumSwitchMapping$2[undo.ordinal()] = 1;
        $EnumSwitchMapping$2[delete.ordinal()] = 2;
        $EnumSwitchMapping$2[swap.ordinal()] = 3;
        $EnumSwitchMapping$2[seeNext.ordinal()] = 4;
    }
}
