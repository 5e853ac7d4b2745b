package cn.belrotor.lnx.gmud.simple.core;

/******************************************************************************
 * Periodic game update. Advances the timer counters and the game clock,
 * refreshes flagged cells and regenerates the player's stats while no
 * scene is open.
 ******************************************************************************/
public class Ticker {

    // ── State ────────────────────────────────────────────────────────────────
    static int[][] primarySlots = new int[32][2];
    static int[][] secondarySlots = new int[20][2];
    private static int cursor = 0;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    static void resetSlots() {
        for (int i = 0; i < 32; i++) { primarySlots[i][0] = 0xFF; primarySlots[i][1] = 0; }
        for (int i = 0; i < 20; i++) { secondarySlots[i][0] = 0xFF; secondarySlots[i][1] = 0; }
    }

    static void resetPrimarySlots() {
        for (int i = 0; i < 32; i++) { primarySlots[i][0] = 0xFF; primarySlots[i][1] = 0; }
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    /**
     * Advances the timer counters, the clock, the cell refresh cursor
     * and the stat regeneration.
     */
    static void tick() {
        EventScript.state[5] += 5;
        EventScript.state[29] += 5;

        // Advance clock
        EventScript.state[30] += 5;
        EventScript.state[31] += 5;
        // Subtracts rather than resets, so only one minute carries per tick; 55 + 5 = 60 gives one
        // more minute and state[31] = 0.
        if (EventScript.state[31] >= 60) {
            GameState.player.minutes++;
            EventScript.state[31] -= 60;
        }
        GameState.setClock(GameState.player.minutes, EventScript.state[31]);
        EventScript.state[32] += 5;

        // Refresh up to two flagged cells per tick
        for (int i = 0; i < 2; i++) {
            if (cursor < 0 || cursor > 147) {
                Tiles.flags[156] = 0;
                MonsterData.redrawCell(156);
                Tiles.flags[157] = 0;
                MonsterData.redrawCell(157);
                cursor = 0;
            }
            if (Tiles.flags[cursor] == 1) {
                Tiles.flags[cursor] = 0;
                MonsterData.redrawCell(cursor);
            }
            cursor++;
            // Wraps after cell 147, so the next tick starts the scan again at cell 0.
            if (cursor > 147) {
                cursor = 0;
            }
        }

        // ── Stat regeneration ───────────────────────────────────────────────
        if (FighterState.current == null) {
            EventScript.state[33] += 5;
            // state[33] steps by 5 and passes 15 on the fourth tick (5, 10, 15, 20). It then goes
            // back to 0, so this block runs every fourth tick.
            if (EventScript.state[33] > 15) {
                // hpLimit is recomputed first because it caps maxHp below.
                GameState.player.hpLimit = GameState.player.calcHpLimit();
                int poisonTurns = GameState.player.poisonTurns;
                int burnTurns = GameState.player.burnTurns;
                // HP, MP and SP regenerate only while both poisonTurns and burnTurns are zero.
                if (poisonTurns == 0 && burnTurns == 0) {
                    int regenBase = GameState.player.calcRecovery();
                    // Integer division: a recovery of 47 restores 4 points to each stat, and a
                    // recovery below 10 restores none.
                    int regen = regenBase / 10;
                    int maxHp = GameState.player.maxHp;
                    // Regenerate HP
                    if (GameState.player.hp < maxHp) {
                        int newHp = GameState.player.hp + regen;
                        GameState.player.hp = (newHp > maxHp) ? maxHp : newHp;
                    }
                    // hp was capped by the old maxHp above, so it only benefits from this growth
                    // on a later pass.
                    if (maxHp < GameState.player.hpLimit) {
                        int newMax = maxHp + regen;
                        GameState.player.maxHp = (newMax > GameState.player.hpLimit) ? GameState.player.hpLimit : newMax;
                    }
                    // Regenerate MP, the inner force
                    int maxMp = GameState.player.maxInnerForce;
                    if (GameState.player.innerForce < maxMp) {
                        int newMp = GameState.player.innerForce + regen;
                        GameState.player.innerForce = (newMp > maxMp) ? maxMp : newMp;
                    }
                    // Regenerate SP, the energy
                    int maxSp = GameState.player.maxEnergy;
                    if (GameState.player.energy < maxSp) {
                        int newSp = GameState.player.energy + regen;
                        GameState.player.energy = (newSp > maxSp) ? maxSp : newSp;
                    }
                }
                // Each counter drops by one per pass and stops at 0. Both use the values read
                // before regeneration.
                if (poisonTurns > 0) {
                    GameState.player.poisonTurns = poisonTurns - 1;
                }
                if (burnTurns > 0) {
                    GameState.player.burnTurns = burnTurns - 1;
                }
                EventScript.state[33] = 0;
            }
        }

    }

}
