package com.obnenor.merge.game.actions.boosters;

/**
 * Three identical tables for three switches over BoosterKind. Only UNDO_BOOSTER (1) and
 * SEE_NEXT_BOOSTER (2) are listed; any other kind reads 0 and takes the default branch.
 */
public final class BoosterKindSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[BoosterKind.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        BoosterKind undo = BoosterKind.UNDO_BOOSTER;
        $EnumSwitchMapping$0[undo.ordinal()] = 1;
        BoosterKind seeNext = BoosterKind.SEE_NEXT_BOOSTER;
        $EnumSwitchMapping$0[seeNext.ordinal()] = 2;
        $EnumSwitchMapping$1 = new int[BoosterKind.values().length];
        $EnumSwitchMapping$1[undo.ordinal()] = 1;
        $EnumSwitchMapping$1[seeNext.ordinal()] = 2;
        $EnumSwitchMapping$2 = new int[BoosterKind.values().length];
        $EnumSwitchMapping$2[undo.ordinal()] = 1;
        $EnumSwitchMapping$2[seeNext.ordinal()] = 2;
    }
}
