package cn.belrotor.lnx.gmud.simple.core;

/**
 * Skills 0..94: 0..9 basic (0 inner force, 1 unarmed, 2 parry, 3 weapon, 4 dodge, 5 reading, 7 and
 * 8 the arcade games), 10 长拳 and 44 铁掌 unarmed, 12 快剑 for swords, 38 吐纳功 inner force.
 */
class SkillTable {

    /** Basic skill of each weapon kind 0..9; kind 0 is unarmed */
    static final int[] baseSkillForKind = {1, 3, 3, 3, 3, 3, 3, 3, 3, 3};

    /** (special skill, move group) pairs, -1 = none */
    static final int[] specialMoveMap = {10, 2, 12, 3, 44, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /** (basic skill, move group) pairs, -1 = none */
    static final int[] basicMoveMap = {1, 0, 3, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /** First row of each group in moves, and the end of the last */
    static final int[] moveRowStart = {0, 2, 4, 7, 10, 12};

    /**
     * {required level, parry cut per level, unused, crit, hit, dodge, wound, damage}; the first row
     * of each group needs level 0 and the levels rise within a group.
     */
    static final int[][] moves = {
            {0, 0, 0, 5, 5, 5, 2, 5},
            {30, 0, 0, 8, 8, 5, 4, 10},
            {0, 0, 0, 5, 5, 5, 3, 6},
            {30, 0, 0, 8, 8, 5, 5, 12},
            {0, 0, 0, 6, 6, 6, 3, 6},
            {20, 0, 0, 8, 8, 6, 4, 10},
            {50, 0, 0, 10, 10, 8, 6, 15},
            {0, 0, 0, 6, 8, 6, 4, 8},
            {20, 0, 0, 8, 10, 6, 5, 12},
            {50, 0, 0, 10, 12, 8, 7, 18},
            {0, 0, 0, 8, 6, 4, 5, 10},
            {40, 0, 0, 12, 10, 6, 8, 20},
    };

    /**
     * 0 unarmed, 1 weapon, 2 parry, 3 inner force, 4 dodge; 5..7 other basics. Every id gets a
     * real pair, since the battle indexes by it.
     */
    static final int[] types = new int[95];

    /** Weapon kind a type-1 skill needs; 0 elsewhere, since it indexes baseSkillForKind */
    static final int[] weaponKinds = new int[95];

    /** Basic skills in cells 46..61; [2..7] are read: inner force, parry, dodge, the two games, reading */
    static final int[] basicSkills = {1, 3, 0, 2, 4, 7, 8, 5};

    static {
        int[] basic = {3, 0, 2, 1, 4, 5, 5, 6, 7, 5};
        System.arraycopy(basic, 0, types, 0, 10);
        types[12] = 1;
        types[38] = 3;
        weaponKinds[12] = 1;
    }
}
