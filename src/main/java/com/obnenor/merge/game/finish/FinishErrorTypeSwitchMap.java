package com.obnenor.merge.game.finish;

import com.obnenor.merge.ads.video.ErrorType;

/**
 * Maps ErrorType ordinals to cases 1 to 3; unlisted types read 0 and take the default branch.
 */
public final class FinishErrorTypeSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[ErrorType.values().length];

    static {
        $EnumSwitchMapping$0[ErrorType.ERROR_CLOSED.ordinal()] = 1;
        $EnumSwitchMapping$0[ErrorType.ERROR_NO_INTERNET.ordinal()] = 2;
        $EnumSwitchMapping$0[ErrorType.ERROR_NO_VIDEO.ordinal()] = 3;
    }
}
