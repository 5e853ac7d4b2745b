/*
 * Robolectric tests that reach NPC talk, trades, quests, chores, the bandit, the hall desks, map
 * exits and the arcade games by walking and pressing keys through GameDriver. TOWN gives the x of
 * each townsperson by NPC id. shows() checks the open text box by redrawing candidate texts over
 * it and comparing pixels, and source() scripts the rolls that Random.source hands out. The last
 * tests skip the game thread and call EventScript.dispatchEvent, Tiles.blocksWay or private
 * WaveGame members directly, after setting a fresh player and zeroing the shared static state they
 * read.
 */
package cn.belrotor.lnx.gmud.simple.core;

import static cn.belrotor.lnx.gmud.simple.core.GameDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NPC talk, trades, quests, chores, the bandit, the desks, the map actions and the arcade, each
 * reached as a player reaches it, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest {
    /** Where the town's people stand, by NPC id. */
    private static final int[] TOWN = new int[180];

    static {
        // NPCs stand 24 apart from x 144 in the listed order, so id 0 is at 144, id 3 at 168 and
        // id 4, the 19th, at 144 + 24 * 18 = 576. Ids not listed keep x 0.
        int[] ids = {0, 3, 7, 6, 157, 24, 5, 9, 25, 30, 2, 13, 14, 27, 110, 156, 1, 29, 4};
        for (int i = 0; i < ids.length; i++) {
            TOWN[ids[i]] = 144 + 24 * i;
        }
    }

    @After
    public void tearDown() throws Exception {
        stop();
    }

    /**
     * Whether the open text box reads one of texts: drawing it again over the box changes no
     * pixel. The game thread is waiting for a key meanwhile.
     */
    private static boolean shows(String... texts) {
        // Takes a snapshot of the screen first. Redrawing the text that is already shown leaves
        // every pixel the same, so the first candidate whose redraw matches the snapshot returns
        // true, and the result is false when no candidate matches.
        int[] before = screen();
        for (String text : texts) {
            Messages.showLine(text);
            if (Arrays.equals(before, screen())) {
                return true;
            }
        }
        return false;
    }

    private static int[] screen() {
        // Copies the whole screen row by row, using WIDTH as the stride, into an array that can be
        // compared.
        int[] pixels = new int[Effects.WIDTH * Effects.HEIGHT];
        Effects.screen.getPixels(pixels, 0, Effects.WIDTH, 0, 0, Effects.WIDTH, Effects.HEIGHT);
        return pixels;
    }

    private static String text(int id) {
        return Messages.textOf(id);
    }

    /** Picks talk in the menu of the person standing at x. */
    private static void talk(int x) throws Exception {
        walkTo(x);
        press(ENTER);
        press(ENTER);
    }

    private static void fight() {
        // Opens the menu and moves to its fight entry. i == 0 forces the first ENTER, because
        // FighterState.current is still null until that press starts the fight; after that,
        // presses go on while the fight lasts, up to 300.
        press(ENTER);
        press(DOWN);
        for (int i = 0; i < 300 && (i == 0 || FighterState.current != null); i++) {
            press(ENTER);
        }
    }

    private static void toFields() throws Exception {
        walkTo(750);
        press(UP);
        // Checks the map id right away, so a missed exit fails here rather than later in the test.
        assertEquals(1, GameState.Panel.getMapId());
    }

    /** Random numbers taken from values in turn, each kept below the bound asked, then 0. */
    private static java.util.Random source(int... values) {
        return new java.util.Random() {
            int next;

            @Override
            public int nextInt(int bound) {
                // Each value is clamped below the bound asked. For example, source(99, 4) gives 9
                // and then 4 from nextInt(10), and 0 from then on; source() with no values always
                // gives 0.
                return next < values.length ? Math.min(values[next++], bound - 1) : 0;
            }
        };
    }

    private static int count(int item) {
        int i = GameState.player.findItem(item, 1);
        // Returns 0 when the item isn't held, because findItem then gives a negative index.
        return i < 0 ? 0 : GameState.player.items[i][2];
    }

    @Test
    public void noticesAndTalkShowTheirTexts() throws Exception {
        start("阿青");
        press(ENTER);
        assertTrue(shows(AreaData.npcTexts[0]));
        press(ENTER);
        walkTo(24);
        press(ENTER);
        assertTrue(shows("本镇治安良好"));
        press(ENTER);
        walkTo(54);
        press(ENTER);
        assertTrue(shows(AreaData.itemTexts[0]));
        press(ENTER);
        talk(TOWN[0]);
        assertTrue(shows(text(24), text(25)));
        press(ENTER);
        talk(TOWN[3]);
        assertTrue(shows("老汉说道:\n阿青，东边田野里\n常有泼皮出没，\n小心些。"));
        press(ENTER);
        talk(TOWN[7]);
        String[] greetings = new String[5];
        for (int i = 0; i < 5; i++) {
            // The peddler's greeting is one of texts 0 to 4, with $o replaced by the speaker's
            // name and $n by the player's, so all five filled-in texts are tried.
            greetings[i] = text(i).replace("$o", "货郎").replace("$n", "阿青");
        }
        assertTrue(shows(greetings));
    }

    @Test
    public void tradesTakeTheAskedItemsOnlyOnConfirm() throws Exception {
        start("阿青");
        PlayerState player = GameState.player;
        // Too few, then a stack of three where exactly two are asked: no prompt, nothing taken.
        for (int n : new int[]{1, 3}) {
            while (count(6) < n) {
                player.acquire(6);
            }
            talk(TOWN[1]);
            assertTrue(shows(text(26), text(27)));
            press(ENTER);
            assertEquals(n, count(6));
        }
        // Brings the stack down to exactly the two that are asked. EXIT at the prompt keeps both,
        // and ENTER confirms the trade, taking both and giving one of item 40.
        player.removeItem(player.findItem(6, 1), 1);
        talk(TOWN[1]);
        press(ENTER);
        press(EXIT);
        assertEquals(2, count(6));
        talk(TOWN[1]);
        press(ENTER);
        press(ENTER);
        assertEquals(0, count(6));
        assertEquals(1, count(40));
        // The smith takes one ore from a larger stack.
        player.acquire(5);
        player.acquire(5);
        talk(TOWN[4]);
        press(ENTER);
        press(ENTER);
        assertTrue(shows(text(32)));
        assertEquals(1, count(5));
        assertEquals(1, count(12));
    }

    @Test
    public void aVisitIsDoneByTalkingToItsTargetAndBlocksNewQuestsUntilPaid() throws Exception {
        start("阿青");
        talk(TOWN[5]);
        // The visit target is one of NPCs 0 to 2. Talking to that NPC marks the quest done in
        // state[11]. While a reward is unpaid, the NPC at TOWN[9] refuses a new quest and leaves
        // state[14] at 0. Collecting at TOWN[30] pays state[12] as exp plus potential and clears
        // state[9] and state[11].
        int target = EventScript.state[8];
        assertTrue(target >= 0 && target < 3);
        press(ENTER);
        talk(TOWN[target]);
        assertTrue(shows(text(5)));
        press(ENTER);
        talk(TOWN[5]);
        assertEquals(1, EventScript.state[11]);
        press(ENTER);
        talk(TOWN[9]);
        assertTrue(shows("看你红光满面，还是先去顾炎武处领赏吧！"));
        assertEquals(0, EventScript.state[14]);
        press(ENTER);
        int reward = EventScript.state[12];
        talk(TOWN[30]);
        assertEquals(reward, GameState.player.exp + GameState.player.potential);
        assertEquals(0, EventScript.state[9] + EventScript.state[11]);
    }

    @Test
    public void anItemQuestIsDoneByHandingTheItem() throws Exception {
        start("阿青");
        talk(TOWN[9]);
        press(ENTER);
        // state[13] names the item asked for. Handing it over removes it from the pack, and
        // state[17] is paid at TOWN[30].
        int item = EventScript.state[13];
        GameState.player.acquire(item);
        talk(TOWN[9]);
        assertTrue(shows("你完成了任务，去顾炎武处领赏吧！"));
        assertEquals(0, count(item));
        press(ENTER);
        talk(TOWN[30]);
        assertEquals(EventScript.state[17], GameState.player.exp + GameState.player.potential);
    }

    @Test
    public void aStarQuestIsDoneByBeatingItsTarget() throws Exception {
        start("阿青");
        talk(TOWN[25]);
        press(ENTER);
        int target = EventScript.state[18];
        // The star target must be one of these seven ids. Its index places it 24 further left per
        // step, so target 12 sits at index 2 and is found at x 348 - 48 = 300. After the fight,
        // the player walks to 378 and presses UP to go back before reporting.
        int at = Arrays.binarySearch(new int[]{8, 11, 12, 15, 16, 17, 18}, target);
        toFields();
        walkTo(348 - 24 * at);
        fight();
        assertEquals(1, EventScript.state[20]);
        walkTo(378);
        press(UP);
        talk(TOWN[25]);
        assertEquals(1, EventScript.state[21]);
        press(ENTER);
        talk(TOWN[30]);
        assertEquals(EventScript.state[22], GameState.player.exp + GameState.player.potential);
    }

    @Test
    public void choresPayAtTheirSpotAndNotWhenTooTired_thePondNeedsItsRod() throws Exception {
        start("阿青");
        PlayerState player = GameState.player;
        talk(TOWN[24]);
        press(ENTER);
        // Taking the chore sets state[24] to 1.
        assertEquals(1, EventScript.state[24]);
        // The sweeping, at the broom: it costs 30 energy and wants 40.
        EventScript.state[23] = 0;
        toFields();
        walkTo(102);
        // With 39 energy the chore is refused with text 136 and state[24] drops to 0, so it is set
        // back before the retry. At 100 energy the chore costs 30 and pays 20 exp, 10 potential
        // and 50 money.
        player.energy = 39;
        press(ENTER);
        assertTrue(shows(text(136)));
        press(ENTER);
        assertEquals(0, EventScript.state[24]);
        EventScript.state[24] = 1;
        player.energy = 100;
        press(ENTER);
        assertTrue(shows(text(135)));
        press(ENTER);
        assertEquals(70, player.energy);
        assertArrayEquals(new int[]{20, 10, 150}, new int[]{player.exp, player.potential, player.money});
        press(ENTER);
        // Without its items the pond gives text 137. With items 73 and 76 and fortune 50, four
        // presses end in text 144, with money going from 150 to 110 and one item 74 gained.
        walkTo(70);
        press(ENTER);
        assertTrue(shows(text(137)));
        press(ENTER);
        player.acquire(73);
        player.acquire(76);
        player.fortune = 50;
        press(ENTER, 4);
        assertTrue(shows(text(144)));
        assertEquals(110, player.money);
        assertEquals(1, count(74));
    }

    @Test
    public void theBanditIsPostedTurnsUpInItsAreaAndPaysWhenBeaten() throws Exception {
        start("阿青");
        talk(TOWN[2]);
        press(ENTER);
        // Posting the bandit sets state[0] to 1, and the notice at x 24 then names monster 179. On
        // the fields, 179 is the last event in the layer. Beating it clears state[0] and pays
        // state[3] as exp and state[4] as potential.
        assertEquals(1, EventScript.state[0]);
        walkTo(24);
        press(ENTER);
        assertTrue(shows("本镇正在缉拿人犯『" + MonsterData.names[179] + "』"));
        press(ENTER);
        toFields();
        TileLayer events = GameState.Panel.events;
        assertEquals(179, events.data[events.count - 1]);
        fight();
        assertEquals(0, EventScript.state[0]);
        assertEquals(EventScript.state[3], GameState.player.exp);
        assertEquals(EventScript.state[4], GameState.player.potential);
    }

    @Test
    public void theErrandGoesOutAndBack_theMarriageDeskRefuses() throws Exception {
        start("阿青");
        PlayerState player = GameState.player;
        talk(TOWN[14]);
        assertTrue(shows(text(18)));
        press(ENTER);
        talk(TOWN[13]);
        // With little exp, NPC 13 gives text 13. With 1000 exp it gives text 17 and one item 87,
        // and taking that item back to NPC 14 adds 40 exp and 20 potential and removes item 87.
        assertTrue(shows(text(13)));
        press(ENTER);
        player.exp = 1000;
        talk(TOWN[13]);
        assertTrue(shows(text(17)));
        assertEquals(1, count(87));
        press(ENTER);
        talk(TOWN[14]);
        assertTrue(shows(text(20)));
        press(ENTER);
        assertArrayEquals(new int[]{1040, 20, 0}, new int[]{player.exp, player.potential, count(87)});
        press(ENTER);
        // The marriage desk gives a different refusal for sect 8, for skills[5][0] at 255 and for
        // skills[5][0] at 10.
        player.sect = 8;
        talk(TOWN[156]);
        assertTrue(shows("茅山一派属方外之士，岂能再动凡心？"));
        press(ENTER);
        player.sect = 0;
        player.skills[5][0] = 255;
        talk(TOWN[156]);
        assertTrue(shows("这么嫩的小伢仔也要结婚？早恋可不好呦！"));
        press(ENTER);
        player.skills[5][0] = 10;
        talk(TOWN[156]);
        assertTrue(shows("房子都没有就想结婚？我可不能眼看你们婚后露宿街头！"));
    }

    @Test
    public void theHallsDesksDuelSmithyAndArcade() throws Exception {
        start("阿青");
        PlayerState player = GameState.player;
        walkTo(112);
        press(UP);
        // The first desk gives text 22 and leaves the 100 money as it is.
        talk(88);
        assertTrue(shows(text(22)));
        assertEquals(100, player.money);
        press(ENTER);
        talk(108);
        assertTrue(shows(text(109)));
        press(ENTER);
        walkTo(58);
        press(ENTER);
        assertTrue(shows(text(104)));
        press(ENTER);
        // The clock sets time from minutes on every tick.
        player.minutes = 1667;
        player.time = 100020;
        player.quest[3] = 1;
        // With 1 money the clock gives text 105. With 100 money and agility 30 it gives text 108,
        // moves quest[3] to at least time, sets quest[4] and quest[5] to 1 and costs 2 money.
        player.money = 1;
        press(ENTER);
        assertTrue(shows(text(105)));
        press(ENTER);
        player.money = 100;
        player.agility = 30;
        press(ENTER);
        press(UP);
        assertTrue(shows(text(108)));
        press(ENTER);
        assertTrue(player.quest[3] >= 100020);
        assertArrayEquals(new int[]{1, 1}, Arrays.copyOfRange(player.quest, 4, 6));
        assertEquals(98, player.money);
        press(ENTER);
        assertTrue(shows(text(107)));
        press(ENTER);
        walkTo(38);
        // EXIT leaves the machine's screen, and the test checks that the player is on map 2.
        press(ENTER);
        press(EXIT);
        assertEquals(2, GameState.Panel.getMapId());
        // Every round of the dance mat wants the arrow of target 0, the left key.
        Random.source = source();
        walkTo(8);
        press(ENTER, 2);
        press(LEFT);
        press(DOWN);
        press(LEFT, 2);
        press(EXIT);
        int[] dance = player.skills[player.findCharacter(7)];
        // Two rounds of the dance and the following shot-put round leave the skill values checked
        // here: 2 and 2 for the dance, 3 and 7 for the shot put.
        assertArrayEquals(new int[]{2, 2}, new int[]{dance[1], dance[2]});
        press(ENTER, 3);
        press(RIGHT);
        press(ENTER, 2);
        press(EXIT);
        int[] shot = player.skills[player.findCharacter(8)];
        assertArrayEquals(new int[]{3, 7}, new int[]{shot[1], shot[2]});
    }

    @Test
    public void questRewardsPayTheFirstDoneSlotInVisitItemStarOrder() {
        GameState.player = new PlayerState("阿青");
        // Event 30 pays the first done slot and clears it, so the three calls pay 7, then 5, then
        // 11: exp goes 7, 12, 23, and the fourth call adds nothing.
        Arrays.fill(EventScript.state, 0);
        int[] s = EventScript.state;
        s[12] = 7;
        s[17] = 5;
        s[22] = 11;
        s[11] = s[16] = s[21] = 1;
        Random.source = source();
        // Each slot pays its own reward.
        int[] exp = {7, 12, 23, 23};
        for (int paid : exp) {
            EventScript.dispatchEvent(30);
            assertEquals(paid, GameState.player.exp);
        }
        // Paid as potential, star adds 0..realm-1 and potential 0..realm/2-1 more.
        s[21] = 1;
        GameState.player.realm = 4;
        // The 99s are clamped to 3 below realm 4 and to 1 below realm / 2, so the star pays 11 + 3
        // + 1 = 15.
        Random.source = source(99, 99, 99);
        EventScript.dispatchEvent(30);
        assertEquals(15, GameState.player.potential);
    }

    @Test
    public void visitTargetsWidenWithExpAndSkipTheQuestGivers() {
        GameState.player = new PlayerState("阿青");
        // Each case gives exp, the first roll and the expected visit target in state[8], with 4 as
        // the second roll. state is zeroed before each case, so the earlier cases don't carry
        // over.
        int[][] cases = {{0, 99, 2}, {20, 99, 0}, {600, 99, 36}, {1001, 999, 145}, {166, 5, 4}};
        for (int[] c : cases) {
            Arrays.fill(EventScript.state, 0);
            GameState.player.exp = c[0];
            Random.source = source(c[1], 4);
            EventScript.dispatchEvent(5);
            assertEquals("exp " + c[0], c[2], EventScript.state[8]);
        }
    }

    @Test
    public void gatesOpenWithTheirTokenGuardsOnceBeaten() {
        GameState.player = new PlayerState("阿青");
        Arrays.fill(Tiles.flags, (byte) 0);
        // Gate 126 opens once item 90 is held, and guard 158 once flags[158] is set; events 8 and
        // 179 never block. The flag is cleared again at the end, because tearDown leaves
        // Tiles.flags as it is.
        assertTrue(Tiles.blocksWay(126));
        assertTrue(Tiles.blocksWay(158));
        assertFalse(Tiles.blocksWay(8));
        assertFalse(Tiles.blocksWay(179));
        GameState.player.acquire(90);
        Tiles.flags[158] = 1;
        assertFalse(Tiles.blocksWay(126));
        assertFalse(Tiles.blocksWay(158));
        Tiles.flags[158] = 0;
    }

    @Test
    public void theShotPutHitsOnlyAtHeights19To24() throws Exception {
        // height and isInRange are private statics, so they are reached through reflection with a
        // null receiver. The heights 18 and 25 on either side of the range test its two edges.
        Field height = WaveGame.class.getDeclaredField("height");
        Method inRange = WaveGame.class.getDeclaredMethod("isInRange");
        height.setAccessible(true);
        inRange.setAccessible(true);
        boolean[] hit = new boolean[4];
        int[] heights = {18, 19, 24, 25};
        for (int i = 0; i < 4; i++) {
            height.setInt(null, heights[i]);
            hit[i] = (Boolean) inRange.invoke(null);
        }
        assertArrayEquals(new boolean[]{false, true, true, false}, hit);
    }
}
