package com.obnenor.merge.game.boosters.dialog.refill;

import com.obnenor.merge.game.booster.kind.BoosterKind;

/**
 * Two tables, one per switch over BoosterKind. Both give UNDO_BOOSTER 1 and SEE_NEXT_BOOSTER 2,
 * and every other kind reads 0.
 */
public final class RefillBoosterTypeSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[BoosterKind.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        BoosterKind undo = BoosterKind.UNDO_BOOSTER;
        $EnumSwitchMapping$0[undo.ordinal()] = 1;
        BoosterKind seeNext = BoosterKind.SEE_NEXT_BOOSTER;
        $EnumSwitchMapping$0[seeNext.ordinal()] = 2;
        $EnumSwitchMapping$1 = new int[BoosterKind.values().length];
        $EnumSwitchMapping$1[undo.ordinal()] = 1;
        $EnumSwitchMapping$1[seeNext.ordinal()] = 2;
    }
}
