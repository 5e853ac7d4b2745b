/*
 * Draws text boxes and menus on the board through Effects, and blocks the game thread on keys
 * through GameState.waitKey. show wraps a text to the box width with wrap, pages it through
 * drawBox and returns the last key. showLine and showEvent draw one page and return at once.
 * choose redraws a cursor menu on every key until enter or exit, and showItem uses it either to
 * run an NPC's talk action or to start a fight.
 */
package cn.belrotor.lnx.gmud.simple.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Text boxes on the board, the choices answered with keys, and the game's text table. A box is
 * inset from the board's edges; text is wrapped to its width and shown a page at a time.
 */
class Messages {
    /**
     * Pixel height of one text row, used for the row spacing in drawBox and choose and for the
     * page size in show.
     */
    static final int LINE = 13;
    /**
     * Option lists for showItem: index 0 is talk and index 1 is fight, which is why its choice
     * numbers map straight to those actions.
     */
    private static final String[] TALK = {"交谈"};
    private static final String[] TALK_FIGHT = {"交谈", "战斗"};

    /** The name of the NPC the player faces; it replaces $o in texts. */
    static String title;
    /** The image of the tile the player faces, the portrait of a fight started from its menu. */
    static int anchor;
    static int index;

    /**
     * Looked up by the id in each entry's trailing comment; showId, showEvent and textOf index it
     * directly, so an id above 197 throws ArrayIndexOutOfBoundsException.
     */
    static final String[] texts = {
            "$o说道:\n今天天气不错。", // 0
            "$o对你点了点头。", // 1
            "$o笑道:\n$n，近来可好?", // 2
            "$o说道:\n镇上挺太平的。", // 3
            "$o打了个哈欠。", // 4
            "你拜见了此人，\n拜访完成了，\n回去复命吧!", // 5
            "$o说道:\n$n，东边田野里\n常有泼皮出没，\n小心些。", // 6
            "$o斜眼看着你:\n看什么看?", // 7
            "$o说道:\n没有山门令，\n谁也别想过去!", // 8
            "$o喝道:\n要过此路，\n先打赢我!", // 9
            "$o冷笑道:\n小子，你还嫩\n得很。", // 10
            "$o说道:\n想比武就上\n擂台来。", // 11
            "你的信还没\n送到呢!", // 12
            "你阅历太浅，\n这差事还办\n不了。", // 13
            "你名气太大，\n这点小事不敢\n劳烦你。", // 14
            "你身上放不下\n东西了。", // 15
            "刚送完一趟，\n歇会儿再来吧。", // 16
            "请把这封书信\n交给驿卒。", // 17
            "我这儿没有\n你的信。", // 18
            "信呢?丢了?\n这趟差事算你\n办砸了。", // 19
            "信送到了，\n辛苦你了!", // 20
            "你参透了残卷\n上的奥秘!", // 21
            "提升一层境界\n要五十万金钱，\n你的钱不够。", // 22
            "你的境界提升\n了一层!", // 23
            "欢迎来到\n平安镇!", // 24
            "口渴了就去\n井边喝水。", // 25
            "我是郎中，\n两株草药能换\n一颗药丸。", // 26
            "最近采药的人\n少了。", // 27
            "用两株草药换\n一颗药丸?", // 28
            "", // 29
            "给我一块铁矿，\n我打把铁锤\n给你。", // 30
            "交出一块铁矿?", // 31
            "铁锤打好了，\n拿去吧!", // 32
            "三十条鲜鱼换\n一包鱼干。", // 33
            "交出三十条\n鲜鱼?", // 34
            "鱼干给你。", // 35
            "听说山道上\n有守卫拦路。", // 36
            "厅堂里能玩\n游戏。", // 37
            "要打兵器，\n去厅堂找铁砧。", // 38
            "", // 39
            "药丸给我，\n我炼成灵药。", // 40
            "交出一颗药丸?", // 41
            "灵药炼成了!", // 42
            "", // 43
            "", // 44
            "我是木匠，\n有木料吗?", // 45
            "交出一块木料?", // 46
            "木盒做好了。", // 47
            "我是陶匠，\n缺陶土。", // 48
            "陶土越细越好。", // 49
            "交出一块陶土?", // 50
            "花瓶烧好了。", // 51
            "", // 52
            "", // 53
            "好玉石可以\n雕成玉佩。", // 54
            "我只收玉石。", // 55
            "交出一块玉石?", // 56
            "玉佩雕好了。", // 57
            "", // 58
            "十张兽皮能\n做一件皮甲。", // 59
            "兽皮要整张的。", // 60
            "皮甲结实耐穿。", // 61
            "交出十张兽皮?", // 62
            "皮甲做好了!", // 63
            "好茶叶难得。", // 64
            "拿茶叶来，\n我给你泡茶。", // 65
            "交出一包茶叶?", // 66
            "香茶泡好了。", // 67
            "$o说道:\n来考兵器吗?", // 68
            "$o狞笑一声。", // 69
            "$o瞪了你一眼:\n滚开!", // 70
            "", // 71
            "", // 72
            "", // 73
            "", // 74
            "", // 75
            "", // 76
            "", // 77
            "你走上擂台，\n四下张望...", // 78
            "台下无人应战，\n你只好下台。", // 79
            "你站在台上\n等人挑战...", // 80
            "一个人影晃过，\n又走开了。", // 81
            "守台人认出了\n你。", // 82
            "请进比武场!", // 83
            "一位武师跳上\n擂台!", // 84
            "比武开始!", // 85
            "你赢了比武，\n被请进比武场!", // 86
            "要上擂台比武\n吗?", // 87
            "莫邪道:\n刀剑杖鞭，\n各考一场。", // 88
            "你身上放不下\n兵器了。", // 89
            "第一场:刀", // 90
            "第二场:剑", // 91
            "第三场:杖", // 92
            "第四场:鞭", // 93
            "四场全过!\n请进剑阁。", // 94
            "你输了这一场。", // 95
            "这场过了，\n下一场!", // 96
            "你带的兵器\n不是这一种。", // 97
            "铁匠手一滑，\n兵器打坏了。", // 98
            "火候不对，\n白费了功夫。", // 99
            "铁料裂了，\n没打成。", // 100
            "", // 101
            "打造何种兵器?\n上:剑 下:刀\n左:杖 右:鞭", // 102
            "", // 103
            "上件兵器才打\n不久，过些日子\n再来。", // 104
            "你的钱不够。", // 105
            "", // 106
            "你订的兵器\n还在打造中。", // 107
            "好，兵器过些\n日子来取。", // 108
            "你的经验不足\n十万，还不能\n考试。", // 109
            "要进游戏厅\n玩玩吗?", // 110
            "", // 111
            "", // 112
            "", // 113
            "", // 114
            "", // 115
            "", // 116
            "", // 117
            "", // 118
            "", // 119
            "", // 120
            "", // 121
            "", // 122
            "你拿起扫帚。", // 123
            "你扫了扫院子。", // 124
            "你扫得满头\n大汗。", // 125
            "院子干净了。", // 126
            "你挑起水桶。", // 127
            "你走到井边。", // 128
            "你打满两桶水。", // 129
            "水缸挑满了。", // 130
            "你拿起斧头。", // 131
            "你劈开一根\n木头。", // 132
            "你劈了一大堆。", // 133
            "柴码好了。", // 134
            "活干完了!", // 135
            "你太累了，\n干不动了。", // 136
            "没有钓竿，\n怎么钓鱼?", // 137
            "钓一次四十文，\n你的钱不够。", // 138
            "你交了四十文。", // 139
            "你甩出钓线...", // 140
            "等了半天，\n什么也没钓到。", // 141
            "浮漂一沉，\n有鱼上钩了!", // 142
            "可惜没有鱼饵，\n鱼跑了。", // 143
            "你钓到一条\n鲜鱼!", // 144
            "", // 145
            "", // 146
            "", // 147
            "", // 148
            "", // 149
            "", // 150
            "", // 151
            "", // 152
            "", // 153
            "", // 154
            "", // 155
            "", // 156
            "", // 157
            "你名气不小了，\n这块金令送你。", // 158
            "", // 159
            "", // 160
            "", // 161
            "", // 162
            "", // 163
            "", // 164
            "", // 165
            "", // 166
            "", // 167
            "", // 168
            "", // 169
            "", // 170
            "", // 171
            "", // 172
            "", // 173
            "", // 174
            "", // 175
            "", // 176
            "", // 177
            "", // 178
            "", // 179
            "", // 180
            "", // 181
            "", // 182
            "", // 183
            "", // 184
            "", // 185
            "", // 186
            "", // 187
            "", // 188
            "", // 189
            "", // 190
            "", // 191
            "", // 192
            "", // 193
            "", // 194
            "你已通过考试，\n请进剑阁。", // 195
            "莫邪道:\n欢迎来考兵器。", // 196
            "台下一阵喧哗...", // 197
    };

    static String textOf(int id) {
        return texts[id];
    }

    /**
     * Uses the default 4-pixel inset and waits for a key on every page.
     */
    static void showId(int id) {
        show(texts[id]);
    }

    /**
     * Shows a text without waiting; the caller waits.
     */
    static void showEvent(int id) {
        // Only the first page of a long text appears, because showLine never pages.
        showLine(texts[id]);
    }

    static void show(String s) {
        show(s, 4, 4);
    }

    /**
     * Shows s in a box inset x and y from the board's edges, each page waiting for a key. Returns
     * the key that closed the last page; it stays set, so pollInput can take it as the answer.
     */
    static int show(String s, int x, int y) {
        // The text area is the box width less 6: the 3-pixel left padding used by drawBox plus a
        // right margin. With x = 4 this is WIDTH - 14, the same width showLine uses.
        List<String> lines = wrap(s, Effects.WIDTH - 2 * x - 6);
        // Rows per page are the box height less 3 pixels of padding, divided by LINE. For example,
        // a 64-pixel board with y = 4 gives (64 - 11) / 13 = 4 rows. The floor of 1 keeps the loop
        // advancing on a very small box.
        int perPage = Math.max(1, (Effects.HEIGHT - 2 * y - 3) / LINE);
        int keys = 0;
        // wrap yields at least one line, so keys stays 0 only if KeyHandler stops being active
        // before the first wait.
        for (int first = 0; first < lines.size() && KeyHandler.active; first += perPage) {
            drawBox(lines, first, perPage, x, y);
            // waitKey drops keys held from earlier, so each page needs a fresh press.
            keys = GameState.waitKey();
        }
        return keys;
    }

    /**
     * Shows the first page of s without waiting.
     */
    static void showLine(String s) {
        // A fixed 5 rows at inset 4, whatever the board height, and no wait.
        drawBox(wrap(s, Effects.WIDTH - 14), 0, 5, 4, 4);
    }

    private static void drawBox(List<String> lines, int first, int count, int x, int y) {
        int w = Effects.WIDTH - 2 * x;
        int h = Effects.HEIGHT - 2 * y;
        // Clearing first wipes whatever was under the box before the border and text are drawn
        // over it.
        Effects.clearRect(x, y, w, h);
        Effects.drawRect(x, y, w, h);
        for (int i = 0; i < count && first + i < lines.size(); i++) {
            // Text starts 3 pixels in and 2 pixels down, and each row sits LINE pixels below the
            // one before.
            Effects.drawText(lines.get(first + i), x + 3, y + 2 + i * LINE);
        }
        // Flushing here makes the page visible before the caller waits for a key.
        Effects.flush();
    }

    /**
     * Breaks s at its newlines and wherever a line would pass width; trailing empty lines go.
     */
    static List<String> wrap(String s, int width) {
        List<String> lines = new ArrayList<>();
        // split drops trailing empty strings, so "a\n\n" gives one line, while an empty line in
        // the middle stays as an empty row.
        for (String part : s.split("\n")) {
            do {
                // Paint.breakText counts how many characters fit in width. Raising that count to
                // at least 1 keeps the loop moving when a single character is wider than the box,
                // so it cannot stall.
                int n = Math.max(1, Effects.paint.breakText(part, true, width, null));
                // The min is needed when an empty part made n 1: for "" the line becomes
                // substring(0, 0), one empty row.
                lines.add(part.substring(0, Math.min(n, part.length())));
                // The do-while runs at least once, so an empty part still adds its single empty
                // row and then stops.
                part = part.substring(Math.min(n, part.length()));
            } while (!part.isEmpty());
        }
        return lines;
    }

    /**
     * A menu at x in a box of the given width: up and down move the cursor, enter picks, exit
     * gives -1.
     */
    static int choose(String heading, String[] options, int x, int width) {
        // A heading takes the first row; the options move down by one row.
        int top = heading == null ? 0 : 1;
        // Each row is LINE high, plus 3 pixels. For example, a heading and two options give 3 * 13
        // + 3 = 42.
        int h = (options.length + top) * LINE + 3;
        int cursor = 0;
        while (KeyHandler.active) {
            // The whole menu is redrawn at the top of the board (y = 0) after every key, and the
            // cursor starts at 0 on every call.
            Effects.clearRect(x, 0, width, h);
            Effects.drawRect(x, 0, width, h);
            if (heading != null) {
                Effects.drawText(heading, x + 3, 1);
            }
            for (int i = 0; i < options.length; i++) {
                // The cursor row is marked with ">" and the other rows get a space, so all option
                // texts line up.
                Effects.drawText((i == cursor ? ">" : " ") + options[i], x + 3, 1 + (i + top) * LINE);
            }
            Effects.flush();
            int keys = GameState.waitKey();
            // Checked in order, so exit wins over enter when both bits are set. Left and right
            // fall through and only redraw.
            if ((keys & 1) != 0) {
                return -1;
            } else if ((keys & 2) != 0) {
                return cursor;
            } else if ((keys & 16) != 0) {
                // Adding length before subtracting keeps the result non-negative. With two
                // options, cursor 0 moves to (0 + 2 - 1) % 2 = 1, the last option.
                cursor = (cursor + options.length - 1) % options.length;
            } else if ((keys & 4) != 0) {
                // Down from the last option wraps back to the first.
                cursor = (cursor + 1) % options.length;
            }
        }
        // Reached when the game stops while the menu is open, which the caller treats the same as
        // exit.
        return -1;
    }

    /**
     * The menu of the NPC the player faces, beside it at x. Menus 4 and 6 (NPCs outside fights,
     * the player's master) only talk; the others can also fight to the end.
     */
    static void showItem(int npc, int menuType, int x) {
        String[] options = menuType == 4 || menuType == 6 ? TALK : TALK_FIGHT;
        // A box 60 pixels wide, with the NPC's name as heading. The x given is passed through
        // Random.clamp with bounds 0 and 100.
        int choice = choose(title, options, Random.clamp(x, 0, 100), 60);
        // A choice of -1 (exit) does nothing.
        if (choice == 0) {
            EventScript.runAction(npc);
        } else if (choice == 1) {
            // FighterState.current points at this fight only while startBattle runs, and is set
            // back to null once it returns.
            FighterState.current = new FighterState(npc, anchor, 0);
            FighterState.current.startBattle();
            FighterState.current = null;
        }
    }

    static void showDefeat() {
        show("你被打晕了……\n醒来时已躺在家中，\n身上的钱少了一半。");
    }

    static void showSpoils(int money, short[] drops) {
        // The money line is always written, even when money is 0.
        StringBuilder s = new StringBuilder("你得到了：\n" + money + " 金钱");
        for (short id : drops) {
            // Id 0 means no item in that slot, so it is skipped. Any id outside 0..91 would go
            // past NameTable.names and throw.
            if (id != 0) {
                s.append('\n').append(NameTable.names[id]);
            }
        }
        // All spoils go into one text box, paged by show if the list is longer than a page.
        show(s.toString());
    }
}
