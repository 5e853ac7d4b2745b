/*
 * Robolectric tests for fighting. The first tests play each fight the way a player does, using the
 * GameDriver helpers: start a game, walk to a tile by its event id, and press keys while the game
 * thread runs. The later tests build a FighterState directly with fighter(mode) and fix every
 * random roll with rolls(v), so that staging, timed effects, end conditions and roll limits can be
 * checked number by number. GameState.player, FighterState.current, Random.source and the
 * BattleView bitmaps are statics shared by every test, so each test sets what it needs and
 * tearDown resets what would leak.
 */
package cn.belrotor.lnx.gmud.simple.core;

import static cn.belrotor.lnx.gmud.simple.core.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Battle: the fights as a player reaches them, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
    @After
    public void tearDown() throws Exception {
        // Stops the driven game, then clears the fight and the scripted roll source, so the next
        // test starts with no active fight and with real randomness.
        stop();
        FighterState.current = null;
        Random.source = new java.util.Random();
    }

    /** Walks onto the middle of the tile whose event is ev. */
    private static void walkToEvent(int ev) throws Exception {
        // Adds up the widths of the tiles that come before the first tile carrying ev, then aims
        // at that tile's middle. For example, with widths 32 and 48 and ev on the second tile, the
        // target is 32 + (48 - 16) / 2 = 48. ev must appear in the layer; otherwise i runs past
        // the array and the lookup throws.
        TileLayer tiles = GameState.Panel.tiles;
        int x = 0;
        int i = 0;
        for (; GameState.Panel.events.data[i] != ev; i++) {
            x += width(tiles.data[i]);
        }
        walkTo(x + (width(tiles.data[i]) - 16) / 2);
    }

    private static int width(int tile) {
        // A tile with bit 0x8000000 set carries its width in its low 16 bits, so 0x8000040 is 64
        // wide. Any other tile is measured by loading its image.
        return (tile & 0x8000000) != 0 ? tile & 0xffff : ImageLoader.load(tile).getWidth();
    }

    private static void goToFields() throws Exception {
        walkToEvent(-257);
        press(UP);
    }

    private static void goToHall() throws Exception {
        walkToEvent(-2);
        press(UP);
    }

    /** Picks the second entry, 战斗, of the menu of the NPC at ev. */
    private static void fight(int ev) throws Exception {
        // ENTER opens the NPC's menu, DOWN moves to the second entry and ENTER picks it, so the
        // fight is running when this returns.
        walkToEvent(ev);
        press(ENTER);
        press(DOWN);
        press(ENTER);
    }

    /** Attacks, then closes the boxes after the fight. */
    private static void untilOver() {
        // The 300-press cap keeps a fight that never ends from hanging the test; the assertion
        // then fails instead.
        for (int i = 0; i < 300 && FighterState.current != null; i++) {
            press(ENTER);
        }
        assertNull(FighterState.current);
    }

    private static boolean menuOpen() {
        // The game thread is blocked inside Messages.choose exactly while a menu waits for input,
        // so its stack trace tells whether a menu is open.
        return Arrays.toString(game.getStackTrace()).contains("Messages.choose");
    }

    @Test
    public void aWinFromTheMenuPaysAndTheNpcIsGoneUntilItReturns() throws Exception {
        start("阿青");
        goToFields();
        fight(8);
        untilOver();
        PlayerState p = GameState.player;
        // After this win the player holds 120 money and two of item 6, and has gained items 90, 76
        // and 5.
        assertEquals(120, p.money);
        assertEquals(2, p.items[p.findItem(6, 1)][2]);
        for (int item : new int[]{90, 76, 5}) {
            assertTrue(p.findItem(item, 1) >= 0);
        }
        // With the beaten NPC gone, ENTER on its tile opens no menu. Ticking until Tiles.flags[8]
        // clears, capped at 100 ticks, brings the NPC back, and then ENTER opens its menu again.
        press(ENTER);
        assertFalse(menuOpen());
        for (int i = 0; i < 100 && Tiles.flags[8] != 0; i++) {
            Ticker.tick();
        }
        press(ENTER);
        assertTrue(menuOpen());
    }

    @Test
    public void aLossRunsTheDefeatPathAndPlayResumesAtHome() throws Exception {
        start("阿青");
        goToFields();
        fight(10);
        untilOver();
        // The defeat leaves 50 money and puts the player at x 0 on map 0. A RIGHT press that moves
        // the player shows that input is handled again.
        assertEquals(50, GameState.player.money);
        assertEquals(0, GameState.Panel.getMapId());
        assertEquals(0, x());
        press(RIGHT);
        assertTrue(x() > 0);
    }

    @Test
    public void bothSidesUseSpecialMoves() throws Exception {
        start("阿青");
        PlayerState p = GameState.player;
        // Sets all three hp values to 3000, so the player outlasts the enemy until the enemy uses
        // its special move.
        p.hp = p.maxHp = p.hpLimit = 3000;
        goToFields();
        fight(10);
        int[][] stats = FighterState.current.stats;
        // DOWN, ENTER, ENTER picks a special move, which leaves the player's stats[0][4] at 80.
        // The loop then keeps attacking until the enemy's stats[1][4] moves off 200; at that point
        // the battle text must announce the enemy's move.
        press(DOWN);
        press(ENTER);
        press(ENTER);
        assertEquals(80, stats[0][4]);
        for (int i = 0; i < 100 && stats[1][4] == 200; i++) {
            press(ENTER);
        }
        assertTrue(BattleView.text, BattleView.text.startsWith("黑虎使出「"));
    }

    @Test
    public void fleeingEndsTheFightWithoutReward() throws Exception {
        start("阿青");
        goToFields();
        fight(8);
        // RIGHT, DOWN, DOWN, ENTER picks flee. The fight ends with money still at 100, no item 90
        // and flag 8 still 0, so the NPC stays on its tile.
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(ENTER);
        assertNull(FighterState.current);
        assertEquals(100, GameState.player.money);
        assertEquals(-1, GameState.player.findItem(90, 1));
        assertEquals(0, Tiles.flags[8]);
    }

    @Test
    public void aWonDuelLeadsToTheArena() throws Exception {
        start("阿青");
        goToHall();
        walkToEvent(256 + 9);
        GameState.player.strength = 100;
        // Every roll succeeds until the fight is on: a challenger comes at once.
        Random.source = new java.util.Random() {
            @Override
            public int nextInt(int n) {
                return 0;
            }
        };
        press(ENTER, 2);
        // Once the fight has started, the rolls come from a fixed seed, so the outcome is the same
        // on every run: quest[6] becomes 1 and the player is moved to map 89.
        Random.source = new java.util.Random(7);
        untilOver();
        assertEquals(1, GameState.player.quest[6]);
        assertEquals(89, GameState.Panel.getMapId());
    }

    @Test
    public void aRoundOfTheWeaponTrial() throws Exception {
        start("阿青");
        goToHall();
        walkToEvent(145);
        PlayerState p = GameState.player;
        p.exp = 100000;
        press(ENTER, 5);
        // Five ENTER presses accept the trial, which sets equipment[15] to 11. The loop then
        // attacks until the opponent's attributes[146][11] moves off its starting value from
        // ActionTable. The test expects it below half of actions[146][12], with item 11 gone from
        // the pack and equipment[15] changed to 17.
        assertEquals(11, p.equipment[15]);
        int[] moye = MonsterData.attributes[146];
        for (int i = 0; i < 100 && moye[11] == ActionTable.actions[146][11]; i++) {
            press(ENTER);
        }
        assertTrue(moye[11] < ActionTable.actions[146][12] / 2);
        assertEquals(-1, p.findItem(11, 1));
        press(ENTER, 2);
        assertEquals(17, p.equipment[15]);
    }

    @Test
    public void theBanditPaysExpAndTheStarTargetFulfilsItsQuest() throws Exception {
        start("阿青");
        PlayerState p = GameState.player;
        p.strength = 100;
        // Talks to the NPCs at events 2 and 25 before going out. The bandit's payout must equal
        // EventScript.state[3] as exp and state[4] as potential, and it clears state[0]. state[18]
        // is then used as the event id of the star target, and beating it sets state[20].
        walkToEvent(2);
        press(ENTER, 3);
        walkToEvent(25);
        press(ENTER, 3);
        goToFields();
        fight(179);
        untilOver();
        assertEquals(EventScript.state[3], p.exp);
        assertEquals(EventScript.state[4], p.potential);
        assertTrue(p.exp > 0 && p.findItem(42, 1) >= 0);
        assertEquals(0, EventScript.state[0]);
        fight(EventScript.state[18]);
        untilOver();
        assertEquals(1, EventScript.state[20]);
    }

    /** A fighter with two plain sides, on a screen that can draw it. */
    private static FighterState fighter(int mode) {
        // A fresh player is installed first. Both sides get 100 in stats columns 1 to 3, one 16x24
        // bitmap stands in for every portrait and icon, and the pending queue is cleared so each
        // test starts from an empty batch.
        GameState.player = new PlayerState("甲");
        FighterState f = new FighterState(8, 13, mode);
        f.playerName = "甲";
        f.enemyName = "乙";
        for (int[] s : f.stats) {
            s[1] = s[2] = s[3] = 100;
        }
        BattleView.playerPortrait = BattleView.enemyPortrait = BattleView.icon244 = BattleView.icon245
                = BattleView.icon246 = BattleView.icon247 = Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888);
        FighterState.current = f;
        f.clearPending();
        return f;
    }

    /** Every roll gives v, or the most below its bound. */
    private static void rolls(int v) {
        Random.source = new java.util.Random() {
            @Override
            public int nextInt(int n) {
                // Clamps to the bound, so rolls(98) yields 98 from nextInt(100) but 9 from
                // nextInt(10).
                return Math.min(v, n - 1);
            }
        };
    }

    @Test
    public void aBatchIsStagedAndAppliedWholeOnlyWhenItsChecksumHolds() throws Exception {
        FighterState f = fighter(0);
        // A second write to the same (side, index) replaces the first, so 40 is staged. Nothing
        // reaches stats until endTurn applies the whole batch, which marks side 1 as hit, passes
        // the turn to side 1 and empties the queue.
        f.setPendingValue(1, 1, 50);
        f.setPendingValue(1, 1, 40);
        f.setPendingValue(0, 4, 7);
        assertEquals(40, f.findPending(1, 1));
        assertEquals(-1, f.findPending(1, 2));
        assertEquals(100, f.stats[1][1]);
        f.endTurn();
        assertEquals(40, f.stats[1][1]);
        assertEquals(7, f.stats[0][4]);
        assertEquals(1, BattleView.hitSide);
        assertEquals(1, f.currentSide);
        assertEquals(-1, f.findPending(1, 1));

        int[] batch = new int[256];
        batch[0] = 3;
        batch[32] = batch[33] = 1;
        batch[34] = 50;
        assertEquals(697, f.checksum(batch));
        // The header sum is set one below the 697 that checksum computes, so the private
        // runPendingActions, called here through reflection, applies nothing and stats[1][1] stays
        // 40.
        batch[1] = 696;
        System.arraycopy(batch, 0, f.actionQueue, 0, 256);
        Method run = FighterState.class.getDeclaredMethod("runPendingActions");
        run.setAccessible(true);
        run.invoke(f);
        assertEquals(40, f.stats[1][1]);

        // Of 80 staged values only the first 74 (indices 128 to 201) are kept. Rewriting a key
        // that is already staged still replaces its value when the queue is full.
        for (int i = 0; i < 80; i++) {
            f.setPendingValue(0, 128 + i, i);
        }
        assertEquals(73, f.findPending(0, 128 + 73));
        assertEquals(-1, f.findPending(0, 128 + 74));
        f.setPendingValue(0, 128, 99);
        assertEquals(99, f.findPending(0, 128));
    }

    @Test
    public void timedEffectsStartOnAnIdleSlotAndTickDownEachBatch() {
        FighterState f = fighter(0);
        // A move starting on an idle slot sets its counter (slot value 4) to 19. A second move on
        // that busy slot is refused and leaves values 0 and 5 as they were. A slot whose counter
        // is negative, such as -3, accepts a move.
        assertTrue(f.tryApplyMove(1, 7, 15, 0, -1, -1, 25));
        assertEquals(19, f.getSlotValue(1, 7, 4));
        assertFalse(f.tryApplyMove(1, 7, 1, 1, 1, 1, 3));
        assertEquals(15, f.getSlotValue(1, 7, 0));
        assertEquals(0, f.getSlotValue(1, 7, 5));
        f.setSlotValue(0, 0, 4, -3);
        assertTrue(f.tryApplyMove(0, 0, 4, 0, -1, -1, 1));
        // One batch takes the 7th slot's counter from 19 to 18 and applies its 15 to stats[1][1]
        // (100 to 85), and it takes the first slot's counter to 0. Applying 15 to 10 stops at 0
        // rather than going negative, and the first slot is idle again afterwards.
        f.endTurn();
        assertEquals(18, f.getSlotValue(1, 7, 4));
        assertEquals(85, f.stats[1][1]);
        assertEquals(0, f.getSlotValue(0, 0, 4));
        f.stats[1][1] = 10;
        f.endTurn();
        assertEquals(0, f.stats[1][1]);
        assertTrue(f.tryApplyMove(0, 0, 4, 0, -1, -1, 1));
    }

    @Test
    public void eachModeEndsTheFightItsOwnWay() {
        // In mode 0 the fight stops when side 1's stats[1][1] reaches 0. In mode 1 it stops when
        // stats[1][1] drops to 49 of 100. In mode 2 it goes on even at 0 hp and stops only when
        // finished is set.
        FighterState f = fighter(0);
        assertTrue(f.canContinue());
        f.stats[1][1] = 0;
        assertFalse(f.canContinue());
        f = fighter(1);
        f.stats[0][3] = 201;
        assertTrue(f.canContinue());
        f.stats[1][1] = 49;
        assertFalse(f.canContinue());
        f = fighter(2);
        f.stats[0][1] = 0;
        assertTrue(f.canContinue());
        f.finished = true;
        assertFalse(f.canContinue());
    }

    @Test
    public void hitRollsStayWithinTheirBounds() {
        FighterState f = fighter(0);
        // These two stats put side 0 far ahead of side 1. A positive performTurn result means a
        // hit and 0 means a miss.
        f.stats[0][64] = 1000000;
        f.stats[0][9] = 200;
        // Side 0 far ahead: who starts is held to 95 in 100, a hit to 99.
        rolls(94);
        assertTrue(f.rollSuccess());
        rolls(95);
        assertFalse(f.rollSuccess());
        rolls(98);
        assertTrue(f.performTurn(false) > 0);
        rolls(99);
        assertEquals(0, f.performTurn(false));
        // Side 1 far behind: held to 10 and to 1.
        f.currentSide = 1;
        rolls(9);
        assertTrue(f.rollSuccess());
        rolls(10);
        assertFalse(f.rollSuccess());
        rolls(0);
        assertTrue(f.performTurn(false) > 0);
        rolls(1);
        assertEquals(0, f.performTurn(false));
    }

    @Test
    public void aHitShowsTheAttackersWeaponFrame() {
        FighterState f = fighter(0);
        f.stats[0][64] = 1000000;
        // With weapon 17 in stats[0][29], the frame is the high part of pending[11]. For example,
        // 12800 / 256 = 50, which lies inside 47 to 57.
        f.stats[0][29] = 17;
        rolls(98);
        assertTrue(f.performTurn(false) > 0);
        int frame = f.pending[11] / 256;
        assertTrue(frame >= 47 && frame <= 57);
    }

    @Test
    public void moveLevelsStayInTheirRanges() {
        FighterState f = fighter(0);
        // Fixed cases come first: damage 500 gives 18, negative damage gives 12, and type 1 with
        // zero base gives 30. The seeded loop then checks each move type's range for damage from
        // -20 to 297 in steps of 3; type 3 always gives 7.
        assertEquals(18, f.computeMoveLevel(0, 500, 100, 44));
        assertEquals(12, f.computeMoveLevel(0, -5, 100, 44));
        assertEquals(30, f.computeMoveLevel(1, 100, 0, 1));
        Random.source = new java.util.Random(1);
        for (int damage = -20; damage < 300; damage += 3) {
            int unarmed = f.computeMoveLevel(0, damage, 100, 10);
            int sword = f.computeMoveLevel(1, damage, 100, 1);
            int blade = f.computeMoveLevel(6, damage, 100, 1);
            assertTrue(unarmed >= 0 && unarmed <= 25);
            assertTrue(sword >= 26 && sword <= 30);
            assertTrue(blade >= 26 && blade <= 34);
            assertTrue(f.computeMoveLevel(9, damage, 100, 1) <= 6 && f.computeMoveLevel(7, damage, 100, 1) >= 0);
            assertEquals(7, f.computeMoveLevel(3, damage, 100, 1));
        }
    }
}
