package com.obnenor.merge.game.progress.view;

public final class LevelProgressBarSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[LevelProgressBar.Stage.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[LevelProgressBar.Stage.START.ordinal()] = 1;
        LevelProgressBar.Stage intermediate = LevelProgressBar.Stage.INTERMEDIATE;
        $EnumSwitchMapping$0[intermediate.ordinal()] = 2;
        $EnumSwitchMapping$0[LevelProgressBar.Stage.END.ordinal()] = 3;
        // The second switch matches only INTERMEDIATE, as case 1. START and END read 0 and go to
        // its default branch.
        $EnumSwitchMapping$1 = new int[LevelProgressBar.Stage.values().length];
        $EnumSwitchMapping$1[intermediate.ordinal()] = 1;
    }
}
