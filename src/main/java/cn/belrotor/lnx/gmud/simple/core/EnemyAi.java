package cn.belrotor.lnx.gmud.simple.core;

/**
 * The special moves, one per special skill, for either side: chooseSkills lists those a side can
 * use, describeSkill carries one out for the side whose turn it is.
 */
class EnemyAi {
    /** Per move id: the skill it needs, the level it needs, its force cost and its vigor cost. */
    private static final int[][] MOVES = {
            {10, 1, 20, 0},
            {12, 1, 20, 0},
            {38, 1, 30, 0},
            {44, 1, 0, 30},
    };
    static final String[] NAMES = {"排山掌", "追风剑", "运气护体", "点穴手"};

    /**
     * Fills the side's skill slots with the moves its chosen skills give, ended by 255. The
     * weapon move needs a weapon in hand.
     */
    static void chooseSkills(int side) {
        FighterState f = FighterState.current;
        int n = 0;
        for (int move = 0; move < MOVES.length; move++) {
            if (level(f, side, MOVES[move][0]) >= MOVES[move][1] && (move != 1 || f.stats[side][29] != 0)) {
                f.skillSlots[side][n++] = move;
            }
        }
        f.skillSlots[side][n] = 255;
    }

    /**
     * The level of a skill among the side's chosen skill pairs (cells 30..45), or 0.
     */
    private static int level(FighterState f, int side, int skillId) {
        for (int i = 30; i < 46; i += 2) {
            if (f.stats[side][i] == skillId) {
                return f.stats[side][i + 1];
            }
        }
        return 0;
    }

    private static int valueOf(FighterState f, int side, int cell) {
        int value = f.findPending(side, cell);
        return value < 0 ? f.stats[side][cell] : value;
    }

    /**
     * Stages the move for the side whose turn it is and returns what it did, or "" when the side
     * lacks the force or vigor, or its timed effect still runs. Either way BattleView.text says
     * what came of it.
     */
    static String describeSkill(int move) {
        FighterState f = FighterState.current;
        int side = f.currentSide;
        int other = side == 0 ? 1 : 0;
        String name = side == 0 ? f.playerName : f.enemyName;
        int[] m = MOVES[move];
        BattleView.text = name + "使不出「" + NAMES[move] + "」。";
        if (valueOf(f, side, 4) < m[2] || valueOf(f, side, 6) < m[3]) {
            return "";
        }
        int level = level(f, side, m[0]);
        // The player's attack that follows keeps its own move row and weapon; endTurn leaves row 0.
        f.setOverrides(-1, 0, 0, -1);
        switch (move) {
            case 0:
                // A blow of force that lands before the attack.
                f.applyHitEffect(37, 10, level / 2 + f.getForceLevel(side) * 5 + 5, other);
                break;
            case 1:
                // The attack that follows cuts harder and more often critically; only the player's
                // attacks take overrides.
                f.setOverrides(-1, level, 20, -1);
                break;
            case 2:
                // Raises the side's hit for five turns.
                if (!f.tryApplyMove(side, 0, level / 5 + 5, 0, -1, -1, 5)) {
                    return "";
                }
                break;
            default:
                // The other side can't avoid the blow that follows and loses its next turn.
                if (!f.tryApplyMove(other, 4, 0, 0, -1, -1, 2)) {
                    return "";
                }
                break;
        }
        f.reduceForce(side, m[2]);
        f.reduceVigor(side, m[3]);
        f.setAttackInfo(1, move, 1);
        BattleView.text = name + "使出「" + NAMES[move] + "」！";
        return BattleView.text;
    }
}
