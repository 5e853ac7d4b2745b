package cn.belrotor.lnx.gmud.simple.core;

import java.util.Arrays;

/** The NPCs as the game changes them: names, live rows, carried items and skills. */
class MonsterData {

    /** Display names; [179] is rewritten when a bandit spawns */
    static final String[] names = new String[180];
    /** Live copy of ActionTable.actions: battles write hp and force here */
    static final int[][] attributes = new int[180][];
    /** Five item ids per NPC, 0 = none; lost gear is zeroed, and the bandit's row is written */
    static final int[][] items = new int[180][5];

    /** {NPC, five item ids}: everything still worn or carried drops on a win */
    private static final int[][] drops = {
            {8, 6, 6, 90, 76, 5},
            {11, 1, 3, 4, 7, 8},
            {12, 9, 13, 16, 18, 19},
            {15, 35, 42, 46, 48, 49},
            {16, 72, 10, 29, 69, 88},
            {17, 11, 73, 2, 2, 74},
            {18, 17, 2, 2, 2, 2},
    };

    /** {NPC, skill, level, skill, level, ...}; NPCs not listed know only the basics */
    private static final int[][] skills = {
            {8, 10, 5, 1, 5, 4, 5},
            {10, 10, 60, 1, 60, 4, 40, 0, 40, 38, 40},
            {11, 10, 5, 1, 5, 4, 8},
            {12, 10, 8, 1, 5, 4, 5},
            {15, 10, 10, 1, 8, 4, 8},
            {16, 44, 8, 1, 8, 4, 8},
            {17, 3, 10, 1, 5, 4, 8},
            {18, 12, 10, 3, 10, 1, 5, 4, 8},
            {126, 10, 30, 1, 30, 4, 30, 0, 20},
            {146, 1, 10, 4, 5},
            {147, 44, 15, 1, 15, 4, 15, 0, 10},
            {148, 10, 20, 1, 20, 4, 20, 0, 20, 38, 20},
            {149, 44, 20, 1, 20, 4, 20, 0, 20, 38, 20},
            {150, 10, 20, 1, 20, 4, 20, 0, 20, 38, 20},
            {151, 10, 20, 1, 20, 4, 20, 0, 20, 38, 20},
            {152, 44, 20, 1, 20, 4, 20, 0, 20, 38, 20},
            {153, 10, 20, 1, 20, 4, 20, 0, 20, 38, 20},
            {154, 44, 20, 1, 20, 4, 20, 0, 20, 38, 20},
            {155, 44, 20, 1, 20, 4, 20, 0, 20, 38, 20},
            {158, 10, 10, 1, 10, 4, 10},
    };
    private static final int[] basics = {0, 1, 5, 4, 5};

    static {
        Arrays.fill(names, "路人");
        names[0] = "镇长";
        names[1] = "郎中";
        names[2] = "捕头";
        names[3] = "老汉";
        names[4] = "铁匠";
        names[5] = "老夫子";
        names[6] = "孩童";
        names[7] = "货郎";
        names[8] = "泼皮";
        names[9] = "绣娘";
        names[10] = "黑虎";
        names[11] = "小贼";
        names[12] = "流氓";
        names[13] = "掌柜";
        names[14] = "驿卒";
        names[15] = "山贼";
        names[16] = "毛贼";
        names[17] = "刀客";
        names[18] = "剑客";
        names[19] = "鱼贩";
        names[24] = "王婆婆";
        names[25] = "算命先生";
        names[27] = "闲汉";
        names[29] = "药师";
        // EventScript sends the player to 顾炎武 for quest rewards
        names[30] = "顾炎武";
        names[36] = "木匠";
        names[46] = "陶匠";
        names[63] = "茶娘";
        names[67] = "玉匠";
        names[89] = "皮匠";
        names[110] = "隐士";
        names[126] = "守门人";
        names[136] = "禅师";
        names[145] = "干将";
        names[146] = "莫邪";
        names[147] = "武师";
        names[148] = "大寨主";
        names[149] = "二寨主";
        names[150] = "三寨主";
        names[151] = "黑衣人";
        names[152] = "白衣人";
        names[153] = "红衣人";
        names[154] = "青衣人";
        names[155] = "老魔头";
        names[156] = "媒婆";
        names[157] = "乞丐";
        names[158] = "守卫";
        names[179] = "强盗";
        for (int i = 0; i < 180; ++i) {
            attributes[i] = ActionTable.actions[i].clone();
        }
        for (int[] d : drops) {
            System.arraycopy(d, 1, items[d[0]], 0, 5);
        }
    }

    private static int[] skillRow(int id) {
        for (int[] row : skills) {
            if (row[0] == id) {
                return row;
            }
        }
        return basics;
    }

    /** buf.data = {count, skill, level, ...} */
    static void loadSkills(SpanBuffer buf, int id) {
        int[] row = skillRow(id);
        buf.data = row.clone();
        buf.data[0] = (row.length - 1) / 2;
        buf.count = buf.data.length;
    }

    /** The NPC's level in the skill, 0 if it doesn't know it */
    static int getSkillLevel(int id, int skillId) {
        int[] row = skillRow(id);
        for (int i = 1; i < row.length; i += 2) {
            if (row[i] == skillId) {
                return row[i + 1];
            }
        }
        return 0;
    }

    /** Restores a returning NPC's live row, so it comes back at full hp */
    static void redrawCell(int id) {
        System.arraycopy(ActionTable.actions[id], 0, attributes[id], 0, 18);
    }
}
