package cn.belrotor.lnx.gmud.simple.core;

/** Areas: where bandits turn up, star-quest targets and the notices of the towns */
class AreaData {

    /** Map ids a bandit of each area may turn up in; 0 entries are rolled again */
    static final int[][] table = new int[9][16];
    /** Area names in the bandit notice; every area is the fields east of town */
    static final String[] titles = {"东郊田野", "东郊田野", "东郊田野", "东郊田野", "东郊田野", "东郊田野", "东郊田野",
            "东郊田野", "东郊田野"};
    /** NPC rows a bandit takes its skills from */
    static final int[] monsterIds = {8, 11, 12, 15, 16, 8, 11, 12, 15, 16, 8, 11, 12, 15, 16, 8, 11, 12, 15, 16};
    /** The item each bandit carries besides item 42 */
    static final int[] levels = {1, 3, 4, 7, 8, 9, 13, 16, 18, 35, 46, 48, 49, 1, 3, 4, 7, 8, 9, 13};
    /** Star-quest targets (NPC ids), weakest first */
    static final int[] mapIds = {8, 11, 12, 15, 16, 17, 18};
    /** Towns (map ids, -1 = none): entering one clears the way back; action 0 shows its text */
    static final int[] npcIds = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final String[] npcTexts = {"平安镇\n镇口有厅堂，\n往东是田野。", "", "", "", "", "", "", "", "", "", ""};
    /** Maps with an item notice (action 7), -1 = none */
    static final int[] itemIds = {0, -1, -1, -1, -1, -1, -1, -1};
    static final String[] itemTexts = {"告示:\n田野里的贼人\n身上有草药、\n兽皮、鱼饵。", "", "", "", "", "", "", ""};
    /** Only the length is read: a random index kept with each battle turn */
    static final int[] entries = {0};

    static {
        for (int[] row : table) {
            row[0] = 1;
        }
    }

    /** How many leading star targets a player of this level may get */
    static int findArea(int level) {
        return level < mapIds.length ? level : mapIds.length;
    }
}
