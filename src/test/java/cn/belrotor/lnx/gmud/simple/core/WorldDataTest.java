/*
 * Tests read the static tables that the game core indexes and check their lengths, value ranges
 * and cross-references, without running a game thread. Maps are loaded through MapLoader to show
 * each referenced id loads, and the image files that tiles name are looked up under
 * src/main/assets/img. These paths are relative to the working directory, so the tests must run
 * from the module root.
 */
package cn.belrotor.lnx.gmud.simple.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The rules the core reads the world's tables by; not what the world holds. */
public class WorldDataTest {

    /**
     * The failure message names the missing image's path.
     */
    private static void assertImage(int id) {
        assertTrue("img/" + id + ".png", new File("src/main/assets/img/" + id + ".png").isFile());
    }

    @Test
    public void npcRowsCoverEveryIdAndComeBackFromTheTemplate() {
        // The four NPC tables must have one row for each of the 180 ids.
        assertEquals(180, MonsterData.names.length);
        assertEquals(180, MonsterData.attributes.length);
        assertEquals(180, ActionTable.actions.length);
        assertEquals(180, MonsterData.items.length);
        SpanBuffer buf = new SpanBuffer();
        for (int id = 0; id < 180; ++id) {
            assertNotNull(MonsterData.names[id]);
            assertEquals(18, ActionTable.actions[id].length);
            // attributes must be a separate array with the same values as the template in
            // ActionTable, so changing it at run time leaves the template alone.
            assertNotSame(ActionTable.actions[id], MonsterData.attributes[id]);
            assertArrayEquals(ActionTable.actions[id], MonsterData.attributes[id]);
            assertEquals(5, MonsterData.items[id].length);
            assertTrue("max hp of " + id, ActionTable.actions[id][15] >= 10);
            assertTrue("strength of " + id, ActionTable.actions[id][5] >= 1);
            // loadSkills fills buf.data as a count followed by id and level pairs. For example, a
            // count of 3 gives a length of 7, and each pair must match getSkillLevel.
            MonsterData.loadSkills(buf, id);
            int count = buf.data[0];
            assertTrue(count <= 24);
            assertEquals(count * 2 + 1, buf.data.length);
            for (int i = 0; i < count; ++i) {
                assertEquals(buf.data[i * 2 + 2], MonsterData.getSkillLevel(id, buf.data[i * 2 + 1]));
            }
            for (int item : MonsterData.items[id]) {
                assertTrue(item >= 0 && item < NameTable.entries.length);
            }
        }
        // redrawCell copies row 8 back from the template after a change.
        MonsterData.attributes[8][11] = 0;
        MonsterData.redrawCell(8);
        assertArrayEquals(ActionTable.actions[8], MonsterData.attributes[8]);
    }

    @Test
    public void itemAndSkillTablesReachTheLargestIdRead() {
        assertEquals(92, NameTable.names.length);
        assertEquals(92, NameTable.entries.length);
        for (int[] e : NameTable.entries) {
            assertEquals(5, e.length);
            // An entry of kind 2 uses column 1 as an index into baseSkillForKind, and an entry of
            // kind 3 uses a value below 15.
            assertTrue(e[0] != 2 || e[1] < SkillTable.baseSkillForKind.length);
            assertTrue(e[0] != 3 || e[1] < 15);
        }
        assertEquals(95, SkillTable.types.length);
        assertEquals(95, SkillTable.weaponKinds.length);
        assertEquals(95, Names.strings.length);
        for (int id = 0; id < 95; ++id) {
            assertTrue(SkillTable.types[id] >= 0 && SkillTable.types[id] < 8);
            // Weapon kinds below 10 are valid indexes into the ten entries of baseSkillForKind.
            assertTrue(SkillTable.weaponKinds[id] >= 0 && SkillTable.weaponKinds[id] < 10);
        }
        assertEquals(10, SkillTable.baseSkillForKind.length);
        for (int basic : SkillTable.baseSkillForKind) {
            assertTrue(basic >= 0 && basic < 10);
        }
        assertEquals(8, SkillTable.basicSkills.length);
        assertEquals(4, SkillTable.basicSkills[4]);
        Set<Integer> rated = new HashSet<>();
        for (int i = 2; i < 8; ++i) {
            rated.add(SkillTable.basicSkills[i]);
        }
        // Slots 2 to 7 of basicSkills must include skills 0, 7 and 8.
        assertTrue(rated.contains(0) && rated.contains(7) && rated.contains(8));
    }

    @Test
    public void moveGroupsStartAtLevelZeroAndMapsPadWithNone() {
        // moveRowStart holds group boundaries: group g covers rows start[g] up to start[g + 1] -
        // 1, and the last entry equals the number of rows. For example, {0, 3, 5} describes two
        // groups.
        int[] start = SkillTable.moveRowStart;
        int groups = start.length - 1;
        assertEquals(SkillTable.moves.length, start[groups]);
        assertTrue(SkillTable.moves.length < 243);
        for (int g = 0; g < groups; ++g) {
            assertTrue(start[g] < start[g + 1]);
            // Each group starts at level 0 and its levels never fall.
            assertEquals(0, SkillTable.moves[start[g]][0]);
            for (int row = start[g] + 1; row < start[g + 1]; ++row) {
                assertTrue(SkillTable.moves[row - 1][0] <= SkillTable.moves[row][0]);
            }
        }
        assertEquals(52, SkillTable.specialMoveMap.length);
        assertEquals(16, SkillTable.basicMoveMap.length);
        for (int[] map : new int[][]{SkillTable.specialMoveMap, SkillTable.basicMoveMap}) {
            for (int i = 0; i < map.length; i += 2) {
                // The maps are read in pairs: a pair is either -1, -1 or has a group index as its
                // second value.
                assertTrue(map[i] == -1 ? map[i + 1] == -1 : map[i + 1] >= 0 && map[i + 1] < groups);
            }
        }
    }

    @Test
    public void areasHaveABanditMapAndNoneInUnusedSlots() {
        assertEquals(9, AreaData.table.length);
        assertEquals(9, AreaData.titles.length);
        for (int[] row : AreaData.table) {
            assertEquals(16, row.length);
            int found = 0;
            for (int map : row) {
                // A value of 0 marks an unused slot; every other slot must load as a map.
                if (map != 0) {
                    MapLoader.loadLayer(new TileLayer(), map);
                    ++found;
                }
            }
            assertTrue(found > 0);
        }
        assertEquals(20, AreaData.monsterIds.length);
        assertEquals(20, AreaData.levels.length);
        assertEquals(11, AreaData.npcIds.length);
        assertEquals(11, AreaData.npcTexts.length);
        assertEquals(8, AreaData.itemIds.length);
        assertEquals(8, AreaData.itemTexts.length);
        assertTrue(AreaData.findArea(1) >= 1 && AreaData.findArea(1000) <= AreaData.mapIds.length);
        assertTrue(AreaData.entries.length >= 1);
        assertEquals(64, MapLoader.mapIds.length);
        for (int[] ids : new int[][]{MapLoader.mapIds, AreaData.npcIds, AreaData.itemIds}) {
            for (int map : ids) {
                // Here -1 means no map. Loading each other id must not throw.
                if (map != -1) {
                    MapLoader.loadLayer(new TileLayer(), map);
                }
            }
        }
    }

    @Test
    public void mapsEncodeExitsAndTheSpareSlotAsTilesReadsThem() {
        // Walks the map graph breadth-first from maps 0, 87 and 89, following the exit codes in
        // the event layer; seen keeps each map from loading twice.
        Deque<Integer> todo = new ArrayDeque<>();
        Set<Integer> seen = new HashSet<>();
        todo.add(0);
        todo.add(87);
        todo.add(89);
        while (!todo.isEmpty()) {
            int map = todo.remove();
            if (!seen.add(map)) {
                continue;
            }
            TileLayer tiles = new TileLayer();
            TileLayer events = new TileLayer();
            MapLoader.loadLayer(tiles, map);
            MapLoader.loadEvents(events, map);
            assertEquals(tiles.count, events.count);
            assertTrue(map != 5 || events.count >= 12);
            // The last event cell is the spare slot, which holds 255.
            assertEquals("spare slot of " + map, 255, events.data[events.count - 1]);
            for (int i = 0; i < tiles.count; ++i) {
                int t = tiles.data[i];
                // A tile with bit 0x8000000 clear is an image id below 0xf4 with a png file.
                if ((t & 0x8000000) == 0) {
                    assertTrue(t >= 0 && t < 0xf4);
                    assertImage(t);
                }
                int e = events.data[i];
                // Codes of 512 and up name NPC e - 512; for example, 520 is NPC 8, and its low
                // byte must stay below 185.
                if (e >= 512) {
                    assertTrue((e & 0xff) < 185 && e - 512 < 180);
                } else if (e == -65535) {
                    todo.add(0);
                } else if (e < -255) {
                    todo.add(-e - 256);
                } else if (e < 0 && e != -255) {
                    todo.add(-e);
                } else {
                    assertTrue(e == 255 || e >= -255 && e < 180 || e >= 256 && e < 268);
                }
            }
        }
        // These images are read by id outside the map layers.
        for (int id : new int[]{186, 187, 231, 244, 245, 246, 247, 249, 250, 251, 252, 253, 254}) {
            assertImage(id);
        }
        for (int id = 74; id < 92; ++id) {
            assertImage(id);
        }
    }
}
