package cn.belrotor.lnx.gmud.simple.core;

import java.util.Arrays;

/**
 * The maps, as (tile, event) pairs from left to right. A tile is an image id, or 0x8000000 | w for
 * a blank w pixels wide. An event is 255 (nothing), an NPC id 0..179, 256 + a map action, 512 + an
 * id that blocks the way right (Tiles.blocksWay), or an exit: -n to map n, -(n + 256) to its right
 * end, -255 back, -65535 home.
 */
class MapLoader {

    /** Rooms: the player stands at the door and leaves by it; -1 = none */
    static final int[] mapIds = new int[64];

    private static final int SP8 = 0x8000008, SP16 = 0x8000010, SP24 = 0x8000018;
    private static final int SIGN = 1, BOARD = 2, WELL = 3, DOOR = 4, ROAD = 5, TREE = 6, POND = 7, BROOM = 8,
            ARCADE = 9, STAGE = 10, ANVIL = 11, FOLK = 12, FIGHTER = 13, BRUTE = 14, GUARD = 22, KEEPER = 23,
            BOSS = 24, RACK = 25, PLATFORM = 26, BUCKET = 27, WOOD = 28, TRADER = 29;

    private static final int[] worldIds = {0, 1, 2, 3, 87, 89};
    private static final int[][] maps = {
            // 0 平安镇: notices, the well, the hall's door, townsfolk, traders, the road east
            {SIGN, 256, SP8, 255, BOARD, 257, SP8, 255, BOARD, 263, SP8, 255, WELL, 261, SP8, 255, DOOR, -2, SP16, 255,
                    FOLK, 0, SP8, 255, FOLK, 3, SP8, 255, FOLK, 7, SP8, 255, FOLK, 6, SP8, 255, FOLK, 157, SP8, 255,
                    FOLK, 24, SP8, 255, FOLK, 5, SP8, 255, FOLK, 9, SP8, 255, FOLK, 25, SP8, 255, FOLK, 30, SP8, 255,
                    FOLK, 2, SP8, 255, FOLK, 13, SP8, 255, FOLK, 14, SP8, 255, FOLK, 27, SP8, 255, FOLK, 110, SP8, 255,
                    FOLK, 156, SP8, 255, TRADER, 1, SP8, 255, TRADER, 29, SP8, 255, TRADER, 4, SP8, 255,
                    TRADER, 19, SP8, 255, TRADER, 36, SP8, 255, TRADER, 46, SP8, 255, TRADER, 63, SP8, 255,
                    TRADER, 67, SP8, 255, TRADER, 89, SP16, 255, ROAD, -257},
            // 1 东郊田野, entered at its right end: the way back, fighters weakest first, chores, the
            // pond, the tree and the mountain pass at the left end; bandits turn up at the right end
            {ROAD, -3, SP16, 255, TREE, 267, SP8, 255, POND, 262, SP8, 255, BROOM, 258, BUCKET, 259,
                    SP8, 255, WOOD, 260, SP16, 255, BRUTE, 10, SP16, 255, FIGHTER, 18, SP8, 255, FIGHTER, 17, SP8, 255,
                    FIGHTER, 16, SP8, 255, FIGHTER, 15, SP8, 255, FIGHTER, 12, SP8, 255, FIGHTER, 11, SP8, 255,
                    FIGHTER, 8, SP16, 255, ROAD, -255},
            // 2 厅堂 (a room): the arcade, the duel, the smithy, the realm desk, the weapon trial
            {SP8, 255, ARCADE, 264, SP8, 255, STAGE, 265, SP8, 255, ANVIL, 266, SP8, 255, FOLK, 136, SP8, 255,
                    FOLK, 145, SP16, 255},
            // 3 山道: a guard to beat, a gate that wants item 90, two bosses, the way home
            {ROAD, -255, SP24, 255, GUARD, 512 + 158, SP24, 255, KEEPER, 512 + 126, SP24, 255, BOSS, 151, SP16, 255,
                    BOSS, 155, SP24, 255, ROAD, -65535},
            // 87 剑阁, after the weapon trial
            {ROAD, -65535, SP24, 255, RACK, 255},
            // 89 比武场, after a won duel
            {ROAD, -65535, SP24, 255, PLATFORM, 255},
    };

    static {
        Arrays.fill(mapIds, -1);
        mapIds[0] = 2;
    }

    static void loadLayer(TileLayer t, int mapId) {
        load(t, mapId, 0);
    }

    static void loadEvents(TileLayer e, int mapId) {
        load(e, mapId, 1);
    }

    /**
     * Fresh copies of one column, with a spare last slot (a blank, no event) that Tiles.loadMap
     * drops or fills with the bandit.
     */
    private static void load(TileLayer layer, int mapId, int column) {
        int index = 0;
        while (worldIds[index] != mapId) {
            ++index;
        }
        int[] map = maps[index];
        layer.count = map.length / 2 + 1;
        layer.data = new int[layer.count];
        for (int i = 0; i < map.length / 2; ++i) {
            layer.data[i] = map[i * 2 + column];
        }
        layer.data[layer.count - 1] = column == 0 ? SP16 : 255;
    }
}
