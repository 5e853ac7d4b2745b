package cn.belrotor.lnx.gmud.simple.core;

/**
 * The NPCs' untouched rows. MonsterData.attributes is the live copy that battles change;
 * MonsterData.redrawCell puts a row back from here.
 */
class ActionTable {

    /**
     * 180 rows of 18: [0] talk kind (0 greeting, >0 text id, <0 scripted event), [1] sect and menu
     * class, [3] exp, [4] force boost, [5] strength, [6] agility, [7] wisdom, [8] constitution,
     * [9] attack bonus, [10] parry bonus, [11] hp, [12] hp limit, [13] force, [14] max force,
     * [15] max hp, [16] money paid on a win; [2] and [17] are not read.
     */
    static final int[][] actions = new int[180][];

    /** NPCs whose talk runs EventScript.dispatchEvent */
    private static final int[] scripted = {0, 1, 2, 4, 5, 6, 9, 13, 14, 19, 24, 25, 27, 29, 30, 36, 46, 63,
            67, 89, 110, 136, 145, 156, 157};

    /** {NPC, talk kind, exp, force boost, strength, agility, wisdom, constitution, attack, parry, hp, force, money} */
    private static final int[][] rows = {
            // 老汉 tells text 6
            {3, 6, 0, 0, 10, 10, 10, 10, 0, 0, 50, 0, 10},
            // 泼皮: a new character beats him in a few rounds
            {8, 7, 0, 0, 10, 10, 10, 5, 0, 0, 80, 0, 20},
            // 黑虎: beats a new character
            {10, 10, 40000, 0, 30, 30, 20, 20, 10, 10, 300, 200, 100},
            {11, 70, 0, 0, 10, 12, 10, 5, 0, 0, 70, 0, 15},
            {12, 70, 0, 0, 11, 10, 10, 5, 0, 0, 70, 0, 15},
            {15, 70, 100, 0, 12, 11, 10, 6, 0, 0, 80, 0, 20},
            {16, 70, 100, 0, 12, 12, 10, 6, 0, 0, 80, 0, 20},
            {17, 70, 200, 0, 12, 12, 10, 8, 0, 0, 90, 0, 30},
            {18, 70, 200, 0, 12, 13, 10, 8, 0, 0, 90, 0, 30},
            // 守门人 (gate, item 90) and 守卫 (guard, beat him to pass)
            {126, 8, 1000, 0, 20, 20, 20, 20, 5, 5, 200, 100, 50},
            {158, 9, 100, 0, 12, 12, 10, 10, 0, 0, 100, 0, 50},
            // 莫邪: the weapon trial, hp limit = max hp so both half-hp checks agree
            {146, 68, 0, 0, 8, 8, 8, 5, 0, 0, 120, 0, 0},
            // 武师: the duel
            {147, 11, 200, 0, 14, 15, 10, 10, 0, 0, 100, 50, 200},
            {148, 69, 1000, 0, 14, 14, 14, 10, 0, 0, 140, 40, 1000},
            {149, 69, 1000, 0, 14, 14, 14, 10, 0, 0, 140, 40, 1000},
            {150, 69, 1000, 0, 14, 14, 14, 10, 0, 0, 140, 40, 1000},
            // The two bosses on the mountain path, whose exp opens the weapon trial: a new character
            // who recovers (恢复) in time beats each. 151 pays enough money for one realm at the
            // realm desk.
            {151, 69, 1000, 0, 12, 12, 14, 10, 0, 0, 110, 40, 500000},
            {152, 69, 1000, 0, 14, 14, 14, 10, 0, 0, 140, 40, 1000},
            {153, 69, 1000, 0, 14, 14, 14, 10, 0, 0, 140, 40, 1000},
            {154, 69, 1000, 0, 14, 14, 14, 10, 0, 0, 140, 40, 1000},
            {155, 69, 1000, 0, 12, 12, 14, 10, 0, 0, 110, 40, 1000},
            {179, 70, 100, 0, 10, 10, 10, 5, 0, 0, 80, 0, 90},
    };

    static {
        for (int i = 0; i < 180; ++i) {
            actions[i] = new int[]{0, 0, 0, 0, 0, 10, 10, 10, 10, 0, 0, 50, 50, 0, 0, 50, 10, 0};
        }
        for (int id : scripted) {
            actions[id][0] = -1;
        }
        for (int[] f : rows) {
            int[] row = actions[f[0]];
            row[0] = f[1];
            System.arraycopy(f, 2, row, 3, 8);
            row[11] = row[12] = row[15] = f[10];
            row[13] = row[14] = f[11];
            row[16] = f[12];
        }
    }
}
