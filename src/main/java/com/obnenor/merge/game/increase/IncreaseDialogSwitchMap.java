package com.obnenor.merge.game.increase;

public final class IncreaseDialogSwitchMap {
    /**
     * Indexed by Screen ordinal, with MAIN as 1 and COMPLETE as 2.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[IncreaseDialog.Screen.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[IncreaseDialog.Screen.MAIN.ordinal()] = 1;
        $EnumSwitchMapping$0[IncreaseDialog.Screen.COMPLETE.ordinal()] = 2;
        // This table is sized by ButtonAction, not Screen, because it is indexed by ButtonAction
        // ordinals.
        $EnumSwitchMapping$1 = new int[IncreaseDialog.ButtonAction.values().length];
        $EnumSwitchMapping$1[IncreaseDialog.ButtonAction.WATCH.ordinal()] = 1;
        $EnumSwitchMapping$1[IncreaseDialog.ButtonAction.RETRY.ordinal()] = 2;
        $EnumSwitchMapping$1[IncreaseDialog.ButtonAction.CLOSE.ordinal()] = 3;
    }
}
