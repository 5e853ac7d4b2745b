/*
 * Tests drive the real game thread through GameDriver: start answers the name prompt and seeds
 * Random with a fixed seed so runs repeat, press and walkTo send keys and wait until the game
 * waits again, and the asserts read the static state in GameState, Tiles and PlayerState. Some
 * tests stop the thread first and then call Ticker, Messages, Random or PlayerState directly, so
 * no game thread changes the state between calls. All of this state is static and carries over
 * between tests, which is why each test begins with start or builds its own PlayerState.
 */
package cn.belrotor.lnx.gmud.simple.core;

import static cn.belrotor.lnx.gmud.simple.core.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game loop, the character, walking the maps, the map actions it joins and time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    /**
     * Stopping after each test clears KeyHandler.active and joins the game thread for up to five
     * seconds, so a thread left running does not change the next test's static state.
     */
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /**
     * A text box is open while the game thread's stack passes through Messages.show.
     */
    private static boolean showing() {
        return Arrays.toString(game.getStackTrace()).contains("Messages.show");
    }

    @Test
    public void aNewCharacterStandsInTheFirstMapAndHardwareKeysWalk() throws Exception {
        start("阿青");
        assertEquals("阿青", GameState.player.name);
        assertEquals(0, GameState.Panel.getMapId());
        assertEquals(0, x());
        // A hardware key goes down and up through handleKey instead of GameDriver.press, so the
        // test has to call awaitInput itself.
        KeyHandler.handleKey(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        KeyHandler.handleKey(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        awaitInput();
        // One step moves 5 pixels, from 0 to 5, so walkTo's tolerance of 4 is always within a
        // single step.
        assertEquals(5, x());
        assertEquals(4, GameState.Panel.getState());
    }

    @Test
    public void walkingScrollsBothWaysAndExitsLeadAwayAndBack() throws Exception {
        start("阿青");
        walkTo(400);
        // walkTo stops within 4 pixels of its target, which gives the 396 and 24 bounds.
        assertTrue(x() >= 396);
        walkTo(20);
        assertTrue(x() <= 24);
        // the hall's door, a room left by its door
        walkTo(110);
        press(UP);
        assertEquals(2, GameState.Panel.getMapId());
        press(DOWN);
        assertEquals(0, GameState.Panel.getMapId());
        assertEquals(110, x(), 4);
        // the road east arrives at the fields' right end; its sign leads back
        walkTo(752);
        press(UP);
        assertEquals(1, GameState.Panel.getMapId());
        assertTrue(x() > 350);
        press(UP);
        assertEquals(0, GameState.Panel.getMapId());
    }

    @Test
    public void aGuardBlocksUntilBeatenAndAGateUntilItsTokenIsHeld() throws Exception {
        start("阿青");
        // The player is placed at map 3's left end directly, without walking there.
        GameState.Panel.loadMap(3);
        GameState.Panel.setPosition(0, 4);
        GameState.Panel.scrollTo(0);
        walkTo(150);
        int atGuard = x();
        assertTrue(atGuard < 50);
        // With flag 158 set, the walk is expected to pass the guard's spot and stop later at the
        // gate.
        Tiles.setFlag(158, (byte) 1);
        walkTo(150);
        int atGate = x();
        assertTrue(atGate > atGuard && atGate < 90);
        // Holding item 90 lets the walk reach 150.
        GameState.player.acquire(90);
        walkTo(150);
        assertEquals(150, x(), 4);
    }

    @Test
    public void theSignAndTheWellAnswerAtTheirSpots() throws Exception {
        start("阿青");
        // At the start position ENTER opens the sign's text box, and the second ENTER closes it.
        press(ENTER);
        assertTrue(showing());
        press(ENTER);
        assertFalse(showing());
        walkTo(80);
        int water = GameState.player.water;
        // The first drink adds 20, and the later presses leave water at the same value, which is
        // also maxWater.
        press(ENTER);
        assertEquals(water + 20, GameState.player.water);
        press(ENTER);
        press(ENTER);
        assertEquals(water + 20, GameState.player.water);
        assertEquals(GameState.player.maxWater(), GameState.player.water);
    }

    @Test
    public void theRopeDeletesTheCharacterOnlyWhenHeldAndConfirmed() throws Exception {
        start("阿青");
        GameState.Panel.loadMap(1);
        GameState.Panel.setPosition(0, 4);
        GameState.Panel.scrollTo(0);
        walkTo(26);
        PlayerState first = GameState.player;
        // Without item 19 the two ENTERs leave the same character in place.
        press(ENTER);
        press(ENTER);
        assertSame(first, GameState.player);
        first.acquire(19);
        press(ENTER);
        // left is not an answer to the prompt; exit gives up
        KeyHandler.setState(LEFT);
        sleep(100);
        assertTrue(Arrays.toString(game.getStackTrace()).contains("pollInput"));
        press(EXIT);
        assertSame(first, GameState.player);
        press(ENTER);
        press(ENTER);
        // the next pass of the loop asks for a new name
        for (int i = 0; i < 100 && (GameState.player == null || GameState.player == first); i++) {
            sleep(20);
        }
        awaitInput();
        assertNotSame(first, GameState.player);
        assertEquals(0, GameState.Panel.getMapId());
    }

    @Test
    public void timeAdvancesTheClockRegeneratesAndBringsBeatenPeopleBack() throws Exception {
        start("阿青");
        // The game thread is stopped so only this test calls Ticker.tick.
        stop();
        PlayerState p = GameState.player;
        p.hp = 10;
        p.innerForce = 10;
        // Flag 8 and attribute 11 of row 8 are changed so the ticks can be seen putting them back.
        Tiles.setFlag(8, (byte) 1);
        MonsterData.attributes[8][11] = 0;
        for (int i = 0; i < 148; i++) {
            Ticker.tick();
        }
        assertEquals(12, p.minutes);
        // After 148 ticks time reads 12 * 60 + 20 = 740, matching 12 in minutes.
        assertEquals(12 * 60 + 20, p.time);
        assertTrue(p.hp > 10);
        assertTrue(p.innerForce > 10);
        assertEquals(0, Tiles.flags[8]);
        assertEquals(ActionTable.actions[8][11], MonsterData.attributes[8][11]);
        // Poison holds regeneration back for its turns, each pass of four ticks taking one.
        p.poisonTurns = 1;
        int hp = p.hp = 10;
        for (int i = 0; i < 4; i++) {
            Ticker.tick();
        }
        assertEquals(hp, p.hp);
        assertEquals(0, p.poisonTurns);
        for (int i = 0; i < 4; i++) {
            Ticker.tick();
        }
        assertTrue(p.hp > hp);
    }

    @Test
    public void textBoxesWrapToTheBoardAndPageOnKeys() throws Exception {
        start("阿青");
        // At width 146 the first line holds twelve characters and the thirteenth wraps. Each
        // newline starts a line, and the trailing empty lines give no entries.
        assertEquals(Arrays.asList("一二三四五六七八九十一二", "三", "四"),
                Messages.wrap("一二三四五六七八九十一二三\n四\n\n", 146));
        // The box runs on its own thread. KeyHandler is activated again because stop cleared it,
        // and GameDriver.game points at the box so awaitInput reads the box's stack.
        Thread box = new Thread(() -> Messages.show("1\n2\n3\n4\n5\n6\n7"));
        stop();
        KeyHandler.activate();
        game = box;
        box.start();
        awaitInput();
        press(RIGHT);
        assertTrue(box.isAlive());
        // RIGHT left the box open; ENTER is expected to end it within the two-second join.
        KeyHandler.setState(ENTER);
        box.join(2000);
        assertFalse(box.isAlive());
    }

    @Test
    public void randomStaysInItsBounds() {
        // A bound of zero or below yields 0 instead of an error.
        assertEquals(0, Random.nextInt(0));
        assertEquals(0, Random.nextInt(-3));
        for (int i = 0; i < 200; i++) {
            int n = Random.nextInt(3);
            assertTrue(n >= 0 && n < 3);
            assertFalse(Random.chance(0));
            assertTrue(Random.chance(100));
            assertTrue(Random.bonus(4) <= 4);
        }
        assertEquals(0, Random.bonus(0));
        assertEquals(5, Random.clamp(9, 0, 5));
        assertEquals("考的是刀", Random.replaceWord("考的是SW", "SW", "刀"));
    }

    @Test
    public void itemsStackAreTakenByCountAndArmourIsWorn() {
        // A PlayerState built directly needs no game thread.
        PlayerState p = new PlayerState("阿青");
        assertFalse(p.acquire(0));
        // Two acquires of item 6 stack into one row whose column 2 counts 2. findItem returns -1
        // when the row holds fewer than the count asked for.
        assertTrue(p.acquire(6));
        assertTrue(p.acquire(6));
        int i = p.findItem(6, 2);
        assertEquals(2, p.items[i][2]);
        assertEquals(-1, p.findItem(6, 3));
        p.removeItem(i, 1);
        assertEquals(1, p.items[i][2]);
        // Taking the last one removes the row, so findItem finds nothing.
        p.removeItem(i, 1);
        assertEquals(-1, p.findItem(6, 1));
        p.acquire(73);
        // Armour goes into the equipment slot named by column 1 of its NameTable entry.
        assertEquals(73, p.equipment[NameTable.entries[73][1]]);
        p.acquire(11);
        assertEquals(0, p.equipment[15]);
        p.dropItem(p.findItem(11, 1));
        assertEquals(11, p.getSkillSlot());
        p.removeItem(p.findItem(11, 1));
        assertEquals(0, p.equipment[15]);
        // Acquiring ids from 1 upward must fail before id 40.
        for (int n = 1; p.acquire(n); n++) {
            assertTrue(n < 40);
        }
    }

    @Test
    public void skillsLevelByPointsAndCountOnlyLearnedRows() {
        PlayerState p = new PlayerState("阿青");
        // Skill ids the character has not learned give level 0.
        assertEquals(0, p.getSkillLevel(255));
        assertEquals(0, p.getSkillLevel(38));
        assertEquals(6, p.getSkillCount());
        assertEquals(42, p.getLevelSum());
        int i = p.findCharacter(7);
        assertEquals(4, p.skills[i][4]);
        // Raising column 1 of row 7 to 3 and refreshing recomputes column 4 from 4 to 16.
        p.skills[i][1] = 3;
        p.refreshCharacter(i);
        assertEquals(16, p.skills[i][4]);
        assertEquals(10, p.getMaxHp());
    }
}
