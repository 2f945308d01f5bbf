/*
 * Maps each Advertizer.Error ordinal to a case number: NO_INTERNET is 1, TIME_OUT 2, NO_FILL 3 and
 * UNKNOWN 4.
 */
package com.obnenor.merge.game.boosters.dialog.refill;

import com.obnenor.advertizer.Advertizer;

public final class RefillErrorSwitchMap {
    /**
     * Any error constant not set below reads as the array default 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[Advertizer.Error.values().length];

    static {
        $EnumSwitchMapping$0[Advertizer.Error.NO_INTERNET.ordinal()] = 1;
        $EnumSwitchMapping$0[Advertizer.Error.TIME_OUT.ordinal()] = 2;
        $EnumSwitchMapping$0[Advertizer.Error.NO_FILL.ordinal()] = 3;
        $EnumSwitchMapping$0[Advertizer.Error.UNKNOWN.ordinal()] = 4;
    }
}
