/*
 * Runs the scripted side of talking to NPCs. runAction chooses how an NPC answers from column 0 of
 * ActionTable. dispatchEvent runs per-NPC scripts: item trades, paid upgrades, an item-87
 * delivery, a weapon trial and setting up a bandit. Quest progress lives in the shared static
 * state array, with three five-entry quest slots from index 8 (visit, item fetch, star quest).
 * Each quest giver refuses new work while findDoneSlot reports a finished slot, and
 * claimTaskReward pays and clears that slot. spawnBandit writes a generated opponent into NPC slot
 * 179 of MonsterData and its skill pairs into slots.
 */
package cn.belrotor.lnx.gmud.simple.core;

import java.util.Arrays;

public class EventScript {
    /**
     * Each quest slot holds target, active flag, progress flag, done flag and reward, in that
     * order. The bandit uses indices 0 to 5 and 34, the elder's chores 23 and 24, and the item-87
     * delivery 25 to 29.
     */
    static final int[] state = new int[40];
    /**
     * The 27 entries match the Random.nextInt(27) draw in assignQuest, which uses this pool only
     * below 3000 exp.
     */
    private static final int[] questItemIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 16, 17, 18, 19, 35, 40, 42, 43, 46, 48, 49, 72, 73, 74, 76};
    /**
     * Indexed by the chore number stored in state[23]; its three entries match the nextInt(3) draw
     * in assignElderQuest.
     */
    private static final String[] chores = new String[]{"扫地", "挑水", "劈柴"};
    /**
     * Combined with numerals, this gives 8 × 8 = 64 possible bandit names in spawnBandit.
     */
    private static final String[] surnames = new String[]{"赵", "钱", "孙", "李", "周", "吴", "郑", "王"};
    private static final String[] numerals = new String[]{"一", "二", "三", "四", "五", "六", "七", "八"};
    /**
     * slots[0] holds the bandit's skill count, and pair i sits at 2i+1 (skill id) and 2i+2
     * (level).
     */
    static final int[] slots = new int[50];
    /**
     * Holds -1 until spawnBandit picks a non-zero map entry, and again after resetSlots.
     */
    static int banditMapId = -1;
    /**
     * Parallel to weaponNames: index i names trialWeaponIds[i] in runWeaponTrial's wrong-weapon
     * message.
     */
    private static final int[] trialWeaponIds = {11, 17, 21, 22};
    private static final String[] weaponNames = {"刀", "剑", "杖", "鞭"};

    /**
     * Only the bandit's skill pairs and map are cleared; the bandit counters in state are left as
     * they are.
     */
    static void resetSlots() {
        Arrays.fill(slots, 0);
        banditMapId = -1;
    }

    /**
     * An open visit quest aimed at this NPC takes priority over the table entry, and NPC 179, the
     * bandit slot, always gets a fixed threat line.
     */
    static void runAction(int npcId) {
        // The visit counts only once, while the quest is active and not yet visited;
        // assignVisitQuest later turns state[10] into the done flag state[11].
        if (state[9] == 1 && state[10] == 0 && npcId == state[8]) {
            GameState.Panel.scrollTo(-1);
            Messages.showId(5);
            state[10] = 1;
        } else if (npcId == 179) {
            GameState.Panel.scrollTo(-1);
            Messages.show("小兔崽子儿，我看你是不想活了！！");
        } else {
            // Column 0 picks the handling: 0 shows a random greeting, a positive value is a text
            // id with $o and $n substituted, and a negative value runs the scripted event for this
            // npc.
            int kind = ActionTable.actions[npcId][0];
            if (kind == 0) {
                showRandomMessage();
            } else if (kind > 0) {
                GameState.Panel.scrollTo(-1);
                Messages.show(Messages.textOf(kind).replaceAll("\\$o", Messages.title).replaceAll("\\$n", GameState.player.name));
            } else if (kind < 0) {
                GameState.Panel.scrollTo(-1);
                dispatchEvent(npcId);
            }
        }
    }


    /**
     * Pays for a chore from assignElderQuest, but only when choreIndex equals the stored chore and
     * the chore is still open. It shows the four texts from firstTextId onward with a 900 delay
     * between them, then grants fixed rewards.
     */
    static void claimReward(int choreIndex, int firstTextId, int cost) {
        if (state[23] == choreIndex && state[24] != 0) {
            // The player needs cost + 10 energy but loses only cost; for example, cost 20 needs 30
            // energy and leaves 10.
            if (GameState.player.energy < cost + 10) {
                Messages.showId(136);
            } else {
                for (int i = 0; i < 4; i++) {
                    Messages.showLine(Messages.textOf(firstTextId + i));
                    GameState.refresh();
                    GameState.delay(900);
                }
                Messages.showId(135);
                GameState.player.exp += 20;
                GameState.player.potential += 10;
                GameState.player.money += 50;
                GameState.player.energy -= cost;
                Messages.show("你被奖励了：20点实战经验 10点潜能 50金钱");
            }
            // This runs after both branches, so a chore ends after one attempt even when energy
            // fell short.
            state[24] = 0;
        }
    }

    // Asks for confirmation and, if accepted, takes the items from the player.
    private static final boolean tryRemoveItem(int itemId, int count, boolean exactCount, int textId) {
        boolean removed = false;
        // A negative index is treated as "not carried", and then nothing is asked or removed.
        int itemIndex = GameState.player.findItem(itemId, count);
        // With exactCount set, the found stack must hold exactly count items.
        if (itemIndex >= 0 && (!exactCount || GameState.player.items[itemIndex][2] == count)) {
            Messages.show(Messages.textOf(textId) + "\n([输入]确认 [跳出]放弃)\n",
                    6, 0);
            // Only input with bit 2 set confirms; any other answer keeps the items and returns
            // false.
            if ((GameState.pollInput(3) & 2) != 0) {
                GameState.player.removeItem(itemIndex, count);
                removed = true;
            }
        }
        return removed;
    }


    /**
     * Item-fetch quest in slot 1 (state 13 to 17). A finished slot sends the player to claim it
     * first. An active quest takes one target item if it is carried and marks the quest done.
     * Otherwise a new target and reward are drawn.
     */
    static void assignQuest() {
        String text;
        if (findDoneSlot() >= 0) {
            text = "看你红光满面，还是先去顾炎武处领赏吧！";
        } else if (state[14] != 0) {
            int target = state[13];
            int itemIndex = GameState.player.findItem(target, 1);
            if (itemIndex >= 0) {
                GameState.player.removeItem(itemIndex, 1);
                // Setting the done flag at 16 makes findDoneSlot report slot 1.
                state[15] = 1;
                state[16] = 1;
                text = "你完成了任务，去顾炎武处领赏吧！";
            } else {
                text = "妾身还盼着您的o呢！".replaceAll("o", NameTable.names[target]);
            }
        } else {
            int target;
            // Below 3000 exp the target comes from questItemIds; otherwise it is any id from 1 to
            // 75.
            if (GameState.player.exp < 3000) {
                target = questItemIds[Random.nextInt(27)];
            } else {
                target = Random.nextInt(75) + 1;
            }
            state[13] = target;
            state[14] = 1;
            state[15] = 0;
            state[16] = 0;
            // The reward is nextInt(power * 3 + 20) raised to at least 5; with power 10 the draw
            // is 0..49, so a draw of 3 becomes 5.
            state[17] = Random.nextInt((GameState.player.power() * 3 + 20));
            if (state[17] < 5) {
                state[17] = 5;
            }
            text = "今天妾身正准备请人去找o,能否帮个忙？".replaceAll("o", NameTable.names[target]);
        }
        Messages.show(text);
    }
    /**
     * Reached from runAction when column 0 is negative. Most trade cases show an intro text, call
     * tryRemoveItem and, on success, give a new item and a follow-up text. Where the default label
     * sits among the cases has no effect.
     */
    static void dispatchEvent(int npcId) {
        switch (npcId) {
            case 0:
                Messages.showId(Random.nextInt(2) + 24);
                break;
            case 1:
                Messages.showId(Random.chance(80) ? 26 : 27);
                // Uses the exact-count check, so the trade goes through only when the found stack
                // of item 6 holds exactly two.
                if (tryRemoveItem(6, 2, true, 28)) {
                    GameState.player.acquire(40);
                }
                break;
            case 2:
                spawnBandit();
                break;
            default:
                break;
            case 4:
                Messages.showId(30);
                if (tryRemoveItem(5, 1, false, 31)) {
                    GameState.player.acquire(12);
                    GameState.Panel.scrollTo(-1);
                    Messages.showId(32);
                }
                break;
            case 5:
                assignVisitQuest();
                break;
            case 6:
                showRandomMessage();
                break;
            case 9:
                assignQuest();
                break;
            // Starts the item-87 delivery. The checks run in order: exp between 1000 and 20000, no
            // open delivery, and a wait while state[29] is below 240 after at least one run. The
            // first exp reward is 40 and the first potential reward 20; later runs add random
            // amounts. For example, power + realm of 30 adds nextInt(25) + 1, that is 1..25, to
            // the exp reward.
            case 13:
                int result;
                if (GameState.player.exp < 1000) {
                    result = 13;
                } else if (GameState.player.exp > 20000) {
                    result = 14;
                } else if (state[25] == 1) {
                    result = 12;
                } else if (state[29] < 240 && state[26] > 0) {
                    result = 16;
                } else if (GameState.player.acquire(87)) {
                    result = 17;
                    state[25] = 1;
                    state[26]++;
                    if (state[27] < 40) {
                        state[27] = 40;
                    } else {
                        state[27] += Random.nextInt((GameState.player.power() + GameState.player.realm) / 2 + 10) + 1;
                    }
                    if (state[28] < 20) {
                        state[28] = 20;
                    } else {
                        state[28] += Random.nextInt((GameState.player.power() + GameState.player.realm) / 2 + 5) + 1;
                    }
                    state[29] = 0;
                } else {
                    // acquire returned false, so no item was handed over and the delivery stays
                    // closed.
                    result = 15;
                    state[25] = 0;
                }

                Messages.showId(result);
                break;
            // Closes the delivery. state[25] is cleared whether or not item 87 is found, while the
            // reward totals in state[27] and state[28] carry on to the next run.
            case 14:
                if (state[25] == 0) {
                    result = 18;
                } else {
                    int itemIndex = GameState.player.findItem(87, 1);
                    if (itemIndex >= 0) {
                        GameState.player.removeItem(itemIndex, 1);
                        GameState.player.exp += state[27];
                        GameState.player.potential += state[28];
                        result = 20;
                    } else {
                        result = 19;
                    }

                    state[25] = 0;
                }

                Messages.showId(result);
                if (result == 20) {
                    Messages.show("你被奖励了：\n" + state[27] + " 点经验 " + state[28] + " 点潜能 ");
                }
                break;
            case 19:
                Messages.showId(33);
                // Needs 30 of item 74; the found stack need not hold exactly 30.
                if (tryRemoveItem(74, 30, false, 34)) {
                    GameState.player.acquire(33);
                    GameState.Panel.scrollTo(-1);
                    Messages.showId(35);
                }
                break;
            case 24:
                assignElderQuest();
                break;
            case 25:
                assignStarQuest();
                break;
            case 27:
                Messages.showId(Random.nextInt(3) + 36);
                break;
            case 29:
                Messages.showId(40);
                if (tryRemoveItem(40, 1, false, 41)) {
                    GameState.player.acquire(43);
                    GameState.Panel.scrollTo(-1);
                    Messages.showId(42);
                }
                break;
            case 30:
                claimTaskReward();
                break;
            case 36:
                Messages.showId(45);
                if (tryRemoveItem(10, 1, false, 46)) {
                    GameState.player.acquire(62);
                    GameState.Panel.scrollTo(-1);
                    Messages.showId(47);
                }
                break;
            case 46:
                Messages.showId(Random.chance(80) ? 48 : 49);
                if (tryRemoveItem(69, 1, false, 50)) {
                    GameState.player.acquire(68);
                    GameState.Panel.scrollTo(-1);
                    Messages.showId(51);
                }
                break;
            case 63:
                Messages.showId(Random.nextInt(2) + 64);
                if (tryRemoveItem(72, 1, false, 66)) {
                    GameState.player.acquire(71);
                    GameState.Panel.scrollTo(-1);
                    Messages.showId(67);
                }
                break;
            case 67:
                Messages.showId(Random.nextInt(2) + 54);
                if (tryRemoveItem(29, 1, false, 56)) {
                    GameState.player.acquire(28);
                    GameState.Panel.scrollTo(-1);
                    Messages.showId(57);
                }
                break;
            case 89:
                Messages.showId(Random.nextInt(3) + 59);
                if (tryRemoveItem(2, 10, false, 62)) {
                    GameState.player.acquire(70);
                    GameState.Panel.scrollTo(-1);
                    Messages.showId(63);
                }
                break;
            case 110:
                // All four conditions must hold; only then is item 88 consumed and flags[0] set,
                // and otherwise the NPC gives a random greeting.
                int itemIndex = GameState.player.findItem(88, 1);
                if (itemIndex >= 0 && GameState.player.hasTrait(6) && GameState.player.getSkillLevel(38) >= 150 && GameState.player.getSkillLevel(2) > 60) {
                    Messages.showId(21);
                    GameState.player.removeItem(itemIndex, 1);
                    GameState.player.flags[0] = 1;
                } else {
                    showRandomMessage();
                }
                break;
            case 136:
                // Each purchase costs 500000 money and raises realm by one, clamped to 90 after
                // the increment.
                if (GameState.player.money >= 500000) {
                    GameState.player.money -= 500000;
                    GameState.player.realm++;
                    if (GameState.player.realm > 90) {
                        GameState.player.realm = 90;
                    }

                    result = 23;
                } else {
                    result = 22;
                }

                Messages.showId(result);
                break;
            case 145:
                // Once a passed trial has set flags[2], this NPC sends the player straight to map
                // 87 at (0, 4), the same spot runWeaponTrial uses for a winner.
                if (GameState.player.flags[2] != 0) {
                    Messages.showId(195);
                    GameState.Panel.loadMap(87);
                    GameState.Panel.setPosition(0, 4);
                    GameState.Panel.scrollTo(0);
                } else {
                    if (GameState.player.exp < 100000) {
                        Messages.showId(109);
                        break;
                    }

                    Messages.showId(196);
                    Messages.showId(88);
                    runWeaponTrial();
                }
                break;
            case 156:
                // Three refusals are checked in order: trait 8, fewer than six skills, and
                // flags[6] equal to zero. When all three pass, only the option list is shown here.
                if (GameState.player.hasTrait(8)) {
                    Messages.show("茅山一派属方外之士，岂能再动凡心？");
                    break;
                } else if (6 > GameState.player.getSkillCount()) {
                    Messages.show("这么嫩的小伢仔也要结婚？早恋可不好呦！");
                    break;
                } else if (GameState.player.flags[6] == 0) {
                    Messages.show("房子都没有就想结婚？我可不能眼看你们婚后露宿街头！");
                    break;
                }

                Messages.show("请选择下列选项: 结婚: 1.求婚 2.允婚 离婚: 3.分道 4.扬镳");
                break;
            case 157:
                showRandomMessage();
        }

    }

    /**
     * Star quest in slot 2 (state 18 to 22). An active quest becomes done only once state[20] is
     * non-zero, and this method never sets state[20] itself.
     */
    static void assignStarQuest() {
        String text;
        if (findDoneSlot() >= 0) {
            text = "看你红光满面，还是先去顾炎武处领赏吧！";
        } else if (state[19] != 0) {
            if (state[20] != 0) {
                state[21] = 1;
                text = "你完成了任务，去顾炎武处领赏吧！";
            } else {
                int target = state[18];
                text = "老夫不是让你解决o吗？".replaceAll("o", MonsterData.names[target]);
            }
        } else {
            // The pool size comes from findArea on (level sum + 5) / 5; for example, a level sum
            // of 42 gives 47 / 5 = 9. A result of 0 assigns nothing and shows nothing, because the
            // branch returns before Messages.show.
            int area = AreaData.findArea((GameState.player.getLevelSum() + 5) / 5);
            if (area != 0) {
                int index = Random.nextInt(area);
                int target = AreaData.mapIds[index];
                state[18] = target;
                state[19] = 1;
                state[20] = 0;
                state[21] = 0;
                // Unlike the other two quests, this reward has no minimum of 5.
                state[22] = Random.nextInt(GameState.player.power() * 4 + GameState.player.getSpirit() * 2);
                Messages.show("老夫夜观天象，o阳寿已尽，你去解决他!".replaceAll("o", MonsterData.names[target]));
            }
            return;
        }

        Messages.show(text);
    }

    /**
     * A one-time grant of item 79 takes precedence over the visit quest when exp exceeds 80000,
     * flags[1] is zero and the item is not carried.
     */
    static void assignVisitQuest() {
        String text;
        if (GameState.player.exp > 80000 && GameState.player.flags[1] == 0 && GameState.player.findItem(79, 1) < 0) {
            GameState.player.acquire(79);
            Messages.showId(158);
        } else {
            if (findDoneSlot() >= 0) {
                text = "看你红光满面，还是先去顾炎武处领赏吧！";
            } else {
                if (state[9] != 0) {
                    if (state[10] != 0) {
                        state[11] = 1;
                        text = "你完成了任务，去顾炎武处领赏吧！";
                    } else {
                        text = "老夫不是说过请去拜见o吗！".replaceAll("o", MonsterData.names[state[8]]);
                    }
                } else {
                    int range;
                    int exp = GameState.player.exp;
                    // Treating zero exp as 100 keeps the 1000 / exp division below from dividing
                    // by zero.
                    if (exp == 0) {
                        exp = 100;
                    }

                    if (exp > 1000) {
                        range = 146;
                    } else {
                        // The range grows with exp through integer division: exp 100 gives 37 / 10
                        // = 3, exp 500 gives 37 / 2 = 18, and exp 1000 gives 37.
                        range = 37 / (1000 / exp);
                    }

                    // Small exp values give a range of 0; for example, exp 20 gives 1000 / 20 = 50
                    // and 37 / 50 = 0. Forcing the range to 1 makes NPC 0 the only target.
                    if (range == 0) {
                        range = 1;
                    }

                    int target;
                    // The draw skips NPCs 5, 9 and 30, which dispatchEvent routes to
                    // assignVisitQuest, assignQuest and claimTaskReward. With a range of 1 the
                    // only draw is 0, so the loop still ends.
                    do {
                        target = Random.nextInt(range);
                    } while (target == 5 || target == 9 || target == 30);

                    state[8] = target;
                    state[9] = 1;
                    state[10] = 0;
                    state[11] = 0;
                    // The reward is floored at 5, just like the item quest's reward.
                    state[12] = Random.nextInt(GameState.player.power() * 3 + 20);
                    if (state[12] < 5) {
                        state[12] = 5;
                    }

                    text = "请速去拜见o".replaceAll("o", MonsterData.names[state[8]]);
                }
            }

            Messages.show(text);
        }
    }


    /**
     * Chores are offered only up to 5000 exp, and a pending chore (state[24] == 1) is reported
     * until claimReward clears it.
     */
    static void assignElderQuest() {
        String text;
        if (GameState.player.exp > 5000) {
            text = "唉！你也小有名气了，老身使唤不动你了！";
        } else if (state[24] == 1) {
            text = "老身吩咐你的事做完了么？";
        } else {
            int choice = Random.nextInt(3);
            // Stores the chore index 0..2 that claimReward compares with its choreIndex.
            state[23] = choice;
            state[24] = 1;
            text = "老身年事已高，有好心人帮帮我『o』吗？".replaceAll("o", chores[choice]);
        }

        Messages.show(text);
    }
    // Sets up the bandit in NPC slot 179, scaled to the player.
    static void spawnBandit() {
        // state[0] marks an assigned bandit, and state[5] is compared against limits: below 600
        // the old bandit is still expected, and below 300 after at least one bandit no new one is
        // offered.
        if (state[0] != 0 && state[5] < 600) {
            Messages.show("在下不是叫你去收服o吗？".replaceAll("o", MonsterData.names[179]));
        } else if (state[5] < 300 && state[1] > 0) {
            Messages.show("本镇治安良好");
        } else {
            // state[34] cycles through 0..9 and scales the bandit's bonus. It resets to 0 when
            // state[5] / 30 equals 49, that is state[5] from 1470 to 1499, while a bandit is
            // assigned.
            state[34]++;
            state[34] = state[34] % 10;
            if (49 == state[5] / 30 && 1 == state[0]) {
                state[34] = 0;
            }

            // The area index is kept in state[2] because the announcement later looks up its
            // title.
            int area = Random.nextInt(9);
            state[2] = area;

            // Zero entries in the area's 16-entry row are skipped by drawing again.
            do {
                banditMapId = AreaData.table[area][Random.nextInt(16)];
            } while (banditMapId == 0);

            int surnameIndex = Random.nextInt(8);
            int numeralIndex = Random.nextInt(8);
            MonsterData.names[179] = surnames[surnameIndex] + numerals[numeralIndex];
            int rowIndex = Random.nextInt(20);
            int monsterId = AreaData.monsterIds[rowIndex];

            int level;
            int i;
            // The loop body is empty; its update clause zeroes items[179][0] through
            // items[179][4].
            for(level = 0; level < 5; MonsterData.items[179][level++] = 0) {
            }

            MonsterData.items[179][0] = 42;
            MonsterData.items[179][1] = AreaData.levels[rowIndex];

            // Copies the chosen monster's 18 table columns as base values, which the lines below
            // partly overwrite with player-scaled values.
            for(level = 0; level < 18; level++) {
                MonsterData.attributes[179][level] = ActionTable.actions[monsterId][level];
            }

            // This temporary fighter supplies the attack, parry and rating values and is cleared
            // again before the span level is set.
            FighterState.current = new FighterState(0, 0, 1);
            FighterState.current.refreshFromGame();
            // level briefly holds the bonus state[34] * state[1], using the bandit count before it
            // is incremented. For example, count 2 and cycle 3 give 6, so column 5 becomes hp - 5
            // + 6 + 2 = hp + 3.
            level = state[34] * state[1];
            MonsterData.attributes[179][5] = GameState.player.getHp() - 5 + level + state[1];
            MonsterData.attributes[179][6] = GameState.player.getMp() - 5 + level / 2 + state[1] / 2;
            MonsterData.attributes[179][7] = GameState.player.power() - 5 + level + state[1];
            MonsterData.attributes[179][8] = GameState.player.getDefense() - 5 + level + state[1];
            MonsterData.attributes[179][9] = FighterState.current.getAttackBonus(0);
            MonsterData.attributes[179][10] = FighterState.current.getParryBonus(0);
            MonsterData.attributes[179][13] = GameState.player.dexterity / 2 + state[1] * GameState.player.dexterity / 5;
            MonsterData.attributes[179][14] = GameState.player.dexterity / 2 + state[1] * GameState.player.dexterity / 5;
            // Column 16 is 90 plus a draw below count * 300 + cycle * count * 200; count 2 and
            // cycle 3 give a bound of 1800.
            MonsterData.attributes[179][16] = Random.nextInt(state[1] * 300 + state[34] * state[1] * 200) + 90;
            // Incremented before columns 3 and 4 are set, so both use the new count; for example,
            // count 3 and exp 5000 give 3 * 500 + 100 = 1600 in column 3.
            state[1]++;
            MonsterData.attributes[179][3] = state[1] * (GameState.player.exp / 10) + 100;
            if (GameState.player.dexterity > 0) {
                MonsterData.attributes[179][4] = state[1] + state[34] * state[1];
            } else {
                MonsterData.attributes[179][4] = 0;
            }

            MonsterData.attributes[179][1] = 0;
            MonsterData.attributes[179][0] = 77;
            // A single speed-based value fills columns 11, 12 and 15; for example, speed 20 at
            // count 3 gives 10 + 15 = 25.
            level = GameState.player.speed / 2 + state[1] * GameState.player.speed / 4;
            MonsterData.attributes[179][15] = level;
            MonsterData.attributes[179][12] = level;
            MonsterData.attributes[179][11] = level;
            // Starts from getMaxHp, and 10 is taken off when stats[0][62] of the temporary fighter
            // exceeds 20 after recomputeRating.
            int topSkillLevel = GameState.player.getMaxHp();
            FighterState.current.recomputeRating(0);
            if (FighterState.current.stats[0][62] > 20) {
                topSkillLevel -= 10;
            }

            FighterState.current = null;
            // For example, a start of 100 with count 3 and cycle 3 gives 100 + 9 / 2 + 6 = 110.
            // Above count 7 another 5 is taken off, and the result is clamped to 0..250.
            level = topSkillLevel + state[34] * state[1] / 2 + (state[1] - 1) * 3;
            if (state[1] > 7) {
                level -= 5;
            }

            if (level > 250) {
                level = 250;
            }

            if (level < 0) {
                level = 0;
            }

            // loadSkills leaves the pair count in data[0] and the skill ids at the odd indices;
            // each copied pair gets the computed level in place of the loaded one.
            SpanBuffer buffer = new SpanBuffer();
            MonsterData.loadSkills(buffer, monsterId);
            int count = buffer.data[0];
            slots[0] = count;

            for(i = 0; i < count; ++i) {
                slots[i * 2 + 1] = buffer.data[i * 2 + 1];
                slots[i * 2 + 1 + 1] = level;
            }

            // The two rewards draw from player-scaled bounds plus a floor of count * 100 and count
            // * 50.
            state[3] = Random.nextInt(GameState.player.realm * 6 + GameState.player.power() * 2 + GameState.player.getSpirit() * 4 + state[1] * 40) + state[1] * 100;
            state[4] = Random.nextInt(GameState.player.realm * 3 + GameState.player.power() + GameState.player.getSpirit() * 2 + state[1] * 20) + state[1] * 50;
            Messages.show("近有恶人『o』在m为非作歹，请速去为民除害！".replaceAll("o", MonsterData.names[179]).replaceAll("m", AreaData.titles[state[2]]));
            // This is the same condition as the state[34] reset above, and it is checked before
            // state[5] is zeroed below.
            if (49 == state[5] / 30 && 1 == state[0]) {
                state[3] |= 1566;
                state[4] |= 783;
            }

            // Marks the bandit as assigned and restarts state[5], so the reminder branch applies
            // until state[5] reaches 600 again.
            state[5] = 0;
            state[0] = 1;
            Tiles.flags[179] = 0;
        }

    }

    /**
     * Picks one of texts 0..4 and fills $o with Messages.title and $n with the player name, in the
     * same way runAction fills table texts.
     */
    private static void showRandomMessage() {
        GameState.Panel.scrollTo(-1);
        Messages.show(Messages.textOf(Random.nextInt(5)).replaceAll("\\$o", Messages.title).replaceAll("\\$n", GameState.player.name));
    }

    /**
     * Fights NPC 146 four times, once with each trial weapon in order. Any failed round ends the
     * trial, while passing all four sets flags[2] and moves the player to map 87. The weapon id
     * from getSkillSlot is saved first and handed back at the end through dropItem.
     */
    private static void runWeaponTrial() {
        PlayerState player = GameState.player;
        FighterState fighter = new FighterState(146, 231, 1);

        int savedWeapon = player.getSkillSlot();

        FighterState.current = fighter;

        for (int i = 0; i < 4; i++) {
            int weaponId = trialWeaponIds[i];

            // When a weapon cannot be acquired, text 89 is shown and the trial stops without a
            // battle.
            if (player.acquire(weaponId)) {
                Messages.showId(i + 90);
                player.dropItem(player.findItem(weaponId, 1));

                MonsterData.redrawCell(146);
                fighter.startBattle();

                KeyHandler.clearState();
                GameState.Panel.scrollTo(-1);

                int result;
                // A round fails while attributes[146][11] is still at least half of
                // actions[146][12], for example 200 or more out of 400. It also fails when
                // equipment[15] does not hold the round's weapon.
                if (MonsterData.attributes[146][11] >= ActionTable.actions[146][12] / 2) {
                    Messages.showId(95);
                    result = 1;
                } else if (player.equipment[15] != weaponId) {
                    Messages.show(Random.replaceWord("莫邪哼了一声：我们考的是SW，你这算什么", "SW", weaponNames[i]));
                    result = 1;
                } else {
                    result = 0;
                }

                // 恢复角色状态
                player.restore();

                // The trial weapon is removed after every round, pass or fail.
                int weaponIndex = player.findItem(weaponId, 1);
                if (weaponIndex != -1) {
                    player.removeItem(weaponIndex);
                }

                // Breaking here skips both the final-pass and the next-round messages.
                if (result != 0) {
                    break;
                }

                if (i == 3) {
                    Messages.showId(94);
                    player.flags[2] = 1;
                    GameState.Panel.loadMap(87);
                    GameState.Panel.setPosition(0, 4);
                    GameState.Panel.scrollTo(0);
                } else {
                    Messages.showId(96);
                }
            } else {
                Messages.showId(89);
                break;
            }
        }

        FighterState.current = null;

        // The weapon held before the trial is looked up and put back in hand here.
        int savedIndex = player.findItem(savedWeapon, 1);
        if (savedIndex != -1) {
            player.dropItem(savedIndex);
        }
    }

    /**
     * Checks the done flags state[11], state[16] and state[21] for slots 0, 1 and 2, and returns
     * the lowest slot set to 1, or -1 when none is set.
     */
    private static int findDoneSlot() {
        for (int i = 0; i < 3; ++i) {
            if (state[i * 5 + 11] == 1) {
                return i;
            }
        }

        return -1;
    }
    /**
     * Pays the lowest finished slot and clears entries base + 8 to base + 11, which frees the slot
     * for its quest giver. The reward entry is left in place, and each giver overwrites it when it
     * starts a new quest.
     */
    private static void claimTaskReward() {
        String text;
        int slot = findDoneSlot();
        if (slot >= 0) {
            int baseIndex = slot * 5;
            // Slot 2 pays its stored reward plus 0..realm-1. Slots 0 and 1 pay their stored reward
            // alone.
            int reward = state[baseIndex + 12] + Random.nextInt(GameState.player.realm);
            if (slot < 2) {
                reward = state[baseIndex + 12];
            }

            // Exp is paid with a 75 percent chance; for example, slot 2 with a stored 30 and realm
            // 4 pays 30..33.
            if (Random.chance(75)) {
                GameState.player.exp += reward;
                text = "你被奖励了：\n" + reward + " 点经验 ";
            } else {
                // Potential gets an extra nextInt(realm / 2) on top of reward.
                GameState.player.potential += Random.nextInt(GameState.player.realm / 2) + reward;
                text = "你被奖励了：\n" + reward + " 点潜能 ";
            }

            state[baseIndex + 8] = 0;
            state[baseIndex + 9] = 0;
            state[baseIndex + 10] = 0;
            state[baseIndex + 11] = 0;
        } else {
            text = "努力吧，干活去吧！";
        }

        Messages.show(text);
    }


}
