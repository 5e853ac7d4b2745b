package cn.belrotor.lnx.gmud.simple.core;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The battle screen, drawn from FighterState.current: the names and hp bars on top, the portraits
 * below with the hp left and the weapon beside them, and at the bottom what the last turn did.
 * Side 0 is the player, on the left. The player's menu sits between the portraits, so that the
 * enemy's last move stays readable while the player chooses.
 */
class BattleView {
    private static final String[] ACTIONS = {"攻击", "绝招", "恢复", "兵器", "武功", "逃跑"};

    static int[] weapons = new int[2];
    static int cursor;
    /** The side the last batch hit, or -1. */
    static int hitSide = -1;
    static Bitmap playerPortrait;
    static Bitmap enemyPortrait;
    static Bitmap icon244;
    static Bitmap icon245;
    static Bitmap icon246;
    static Bitmap icon247;
    /** What the last turn did, in words. */
    static String text = "";

    /**
     * FighterState redraws after each batch, while pending still holds it, and once outside a
     * batch: when a battle starts, whose screen has no last turn yet.
     */
    static void redraw() {
        if (FighterState.current.pending[2] < 0) {
            text = "";
        }
        draw();
    }

    private static void draw() {
        FighterState f = FighterState.current;
        Effects.clear();
        Effects.drawText(f.playerName, 2, 0);
        drawRight(f.enemyName, 158, 0);
        drawBar(2, f.stats[0]);
        drawBar(118, f.stats[1]);
        Effects.drawBitmap(playerPortrait, 2, 20);
        int enemyX = 158 - enemyPortrait.getWidth();
        Effects.drawBitmap(enemyPortrait, enemyX, 20);
        Effects.drawText(String.valueOf(f.stats[0][1]), 21, 19);
        drawRight(String.valueOf(f.stats[1][1]), enemyX - 3, 19);
        if (weapons[0] != 0) {
            Effects.drawText(NameTable.names[weapons[0]], 21, 33);
        }
        if (weapons[1] != 0) {
            drawRight(NameTable.names[weapons[1]], enemyX - 3, 33);
        }
        if (hitSide == 0) {
            Effects.drawRect(0, 18, playerPortrait.getWidth() + 4, playerPortrait.getHeight() + 4);
        } else if (hitSide == 1) {
            Effects.drawRect(enemyX - 2, 18, enemyPortrait.getWidth() + 4, enemyPortrait.getHeight() + 4);
        }
        List<String> lines = Messages.wrap(text, 156);
        for (int i = 0; i < 2 && i < lines.size(); i++) {
            Effects.drawText(lines.get(i), 2, 54 + i * Messages.LINE);
        }
    }

    private static void drawRight(String s, int right, int y) {
        Effects.drawText(s, right - (int) Effects.paint.measureText(s), y);
    }

    /**
     * A 40 px bar of hp against max hp, 4 px high.
     */
    private static void drawBar(int x, int[] stats) {
        int len = stats[3] > 0 ? 40 * stats[1] / stats[3] : 0;
        Effects.drawRect(x, 14, 40, 4);
        for (int i = 0; i < 4 && len > 0; i++) {
            Effects.drawLine(x, 14 + i, x + len - 1, 14 + i);
        }
    }

    /**
     * Shows a frame of the batch between the fighters: the move (icon 244), a special move or an
     * effect (245), then the defender's frame, the batch's last: a hit (246) or a blow avoided
     * (247). That frame also puts the outcome into words, after a special move's name, and shows
     * it with the hp it left; frame 99 is a turn lost to an effect.
     */
    static void playAnimation(int kind, int frame) {
        FighterState f = FighterState.current;
        int[] q = f.actionQueue;
        String[] names = {f.playerName, f.enemyName};
        int side = q[2];
        int other = side == 0 ? 1 : 0;
        Bitmap icon = kind == 1 ? icon245 : icon244;
        if (kind == q[10] && frame == q[11]) {
            boolean hit = f.findPendingValue(other, 1) >= 0;
            hitSide = hit ? other : -1;
            icon = hit ? icon246 : icon247;
            String outcome = hit ? names[side] + "击中了" + names[other] + "！"
                    : names[other] + (kind == 0 && frame >= 248 ? "躲开了。" : "架开了这一招。");
            text = (q[7] == 1 ? text + "\n" : "") + outcome;
            draw();
        } else if (kind == 1 && frame == 99) {
            hitSide = -1;
            text = names[side] + "动弹不得！";
            draw();
        }
        Effects.drawBitmap(icon, 72, 24);
        GameState.delay(120);
    }

    /**
     * The player's turn: picks an action and stages it into FighterState.current; the turn ends
     * when an action is taken.
     */
    static void chooseAction() {
        FighterState f = FighterState.current;
        PlayerState player = GameState.player;
        while (KeyHandler.active) {
            draw();
            chooseFromMenu();
            hitSide = -1;
            if (cursor == 0) {
                text = "";
                f.performTurn(false);
            } else if (cursor == 1) {
                if (!useMove(f)) {
                    continue;
                }
                f.performTurn(true);
            } else if (cursor == 2) {
                text = f.recover();
            } else if (cursor == 3) {
                int next = nextWeapon(player);
                if (next == 0) {
                    player.unequipWeapon();
                    text = "你收起了兵器。";
                } else {
                    player.equip(next);
                    text = "你拿起了" + NameTable.names[next] + "。";
                }
                f.syncWeapon();
            } else if (cursor == 4) {
                int next = nextSkill(player);
                player.skillChoices[0] = next;
                text = "你改用" + (next == 255 ? "空手" : Names.strings[next]) + "。";
                f.syncSkills();
            } else {
                text = "你逃走了。";
                f.finished = true;
            }
            // The menu goes before the batch shows its frames.
            draw();
            return;
        }
        // The game stops, and the fight with it.
        f.finished = true;
    }

    /**
     * The actions in two columns of three between the portraits: up and down move the cursor,
     * left and right change the column, enter takes the action under it.
     */
    private static void chooseFromMenu() {
        while (KeyHandler.active) {
            Effects.clearRect(44, 10, 72, 42);
            Effects.drawRect(44, 10, 72, 42);
            for (int i = 0; i < ACTIONS.length; i++) {
                Effects.drawText((i == cursor ? ">" : " ") + ACTIONS[i], 47 + i / 3 * 34, 11 + i % 3 * Messages.LINE);
            }
            Effects.flush();
            int keys = GameState.waitKey();
            if ((keys & 2) != 0) {
                return;
            } else if ((keys & 16) != 0) {
                cursor = (cursor + 5) % 6;
            } else if ((keys & 4) != 0) {
                cursor = (cursor + 1) % 6;
            } else if ((keys & 40) != 0) {
                cursor = (cursor + 3) % 6;
            }
        }
    }

    /**
     * Lets the player pick a special move and carries it out; false when none was used.
     */
    private static boolean useMove(FighterState f) {
        EnemyAi.chooseSkills(0);
        int count = f.countSkills(0);
        if (count == 0) {
            text = "你还不会什么绝招。";
            return false;
        }
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = EnemyAi.NAMES[f.skillSlots[0][i]];
        }
        draw();
        int pick = Messages.choose(null, names, 44, 72);
        return pick >= 0 && !EnemyAi.describeSkill(f.skillSlots[0][pick]).isEmpty();
    }

    /**
     * The next weapon in the inventory after the one in hand, or 0 for bare hands.
     */
    private static int nextWeapon(PlayerState player) {
        int start = player.findItem(player.equipment[15], 1) + 1;
        for (int i = start; i < player.items.length; i++) {
            int id = player.items[i][0];
            if (id != 0 && NameTable.entries[id][0] == 2) {
                return id;
            }
        }
        return 0;
    }

    /**
     * The next unarmed special skill the player knows after the chosen one, or 255 for none.
     */
    private static int nextSkill(PlayerState player) {
        int chosen = player.skillChoices[0];
        int start = chosen == 255 ? 0 : player.findCharacter(chosen) + 1;
        for (int i = start; i < player.skills.length; i++) {
            int id = player.skills[i][0];
            if (id >= 10 && id < 95 && SkillTable.types[id] == 0) {
                return id;
            }
        }
        return 255;
    }
}
