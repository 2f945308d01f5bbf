package com.obnenor.merge.game.boosters;

import com.obnenor.merge.store.model.StoreItem;

/**
 * Two tables indexed by StoreItem ordinal, one per switch. UNDO, DELETE, SWAP and SPIN map to 1
 * through 4, and other items stay 0.
 */
public final class StoreItemSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[StoreItem.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        StoreItem undo = StoreItem.UNDO;
        $EnumSwitchMapping$0[undo.ordinal()] = 1;
        StoreItem delete = StoreItem.DELETE;
        $EnumSwitchMapping$0[delete.ordinal()] = 2;
        StoreItem swap = StoreItem.SWAP;
        $EnumSwitchMapping$0[swap.ordinal()] = 3;
        StoreItem spin = StoreItem.SPIN;
        $EnumSwitchMapping$0[spin.ordinal()] = 4;
        $EnumSwitchMapping$1 = new int[StoreItem.values().length];
        $EnumSwitchMapping$1[undo.ordinal()] = 1;
        $EnumSwitchMapping$1[delete.ordinal()] = 2;
        $EnumSwitchMapping$1[swap.ordinal()] = 3;
        $EnumSwitchMapping$1[spin.ordinal()] = 4;
    }
}
