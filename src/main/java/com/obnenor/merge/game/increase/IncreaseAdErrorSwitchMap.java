/*
 * Maps Advertizer.Error ordinals to case numbers 1 to 4, in the order NO_INTERNET, TIME_OUT,
 * NO_FILL, UNKNOWN.
 */
package com.obnenor.merge.game.increase;

import com.obnenor.advertizer.Advertizer;

public final class IncreaseAdErrorSwitchMap {
    /**
     * Constants not set below keep the array default 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[Advertizer.Error.values().length];

    static {
        $EnumSwitchMapping$0[Advertizer.Error.NO_INTERNET.ordinal()] = 1;
        $EnumSwitchMapping$0[Advertizer.Error.TIME_OUT.ordinal()] = 2;
        $EnumSwitchMapping$0[Advertizer.Error.NO_FILL.ordinal()] = 3;
        $EnumSwitchMapping$0[Advertizer.Error.UNKNOWN.ordinal()] = 4;
    }
}
