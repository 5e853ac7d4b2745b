/*
 * Maps skill ids 0..94 to display names. Every slot is first filled with 无, so an id without its
 * own name shows that instead of null.
 */
package cn.belrotor.lnx.gmud.simple.core;

import java.util.Arrays;

/** Skill names by skill id 0..94 */
class Names {

    static final String[] strings = new String[95];

    static {
        Arrays.fill(strings, "无");
        strings[0] = "基本内功";
        strings[1] = "基本拳脚";
        strings[2] = "基本招架";
        strings[3] = "基本兵器";
        strings[4] = "基本轻功";
        strings[5] = "读书写字";
        strings[7] = "跳舞";
        strings[8] = "投铅球";
        strings[10] = "长拳";
        strings[12] = "快剑";
        strings[38] = "吐纳功";
        strings[44] = "铁掌";
    }
}
