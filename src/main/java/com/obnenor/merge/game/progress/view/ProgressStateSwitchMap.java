package com.obnenor.merge.game.progress.view;

import com.obnenor.merge.game.levels.model.ProgressState;

public final class ProgressStateSwitchMap {
    /**
     * ACTIVE is 1, INACTIVE 2 and LOCKED 3; any other ProgressState reads 0 and takes the default
     * branch.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[ProgressState.values().length];

    static {
        $EnumSwitchMapping$0[ProgressState.ACTIVE.ordinal()] = 1;
        $EnumSwitchMapping$0[ProgressState.INACTIVE.ordinal()] = 2;
        $EnumSwitchMapping$0[ProgressState.LOCKED.ordinal()] = 3;
    }
}
