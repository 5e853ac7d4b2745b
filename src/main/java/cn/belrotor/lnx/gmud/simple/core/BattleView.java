package cn.belrotor.lnx.gmud.simple.core;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The battle screen, drawn from FighterState.current: names and hp bars on top, the portraits
 * with their weapons, the last move's text at the bottom. Side 0 is the player, on the left.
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
    /** What the last move did, in words. */
    static String text = "";

    static void redraw() {
        FighterState f = FighterState.current;
        Effects.clear();
        Effects.drawText(f.message, 2, 0);
        Effects.drawText(f.description, 158 - (int) Effects.paint.measureText(f.description), 0);
        drawBar(2, f.stats[0]);
        drawBar(118, f.stats[1]);
        Effects.drawBitmap(playerPortrait, 4, 22);
        int enemyX = 156 - enemyPortrait.getWidth();
        Effects.drawBitmap(enemyPortrait, enemyX, 22);
        if (weapons[0] != 0) {
            Effects.drawText(NameTable.names[weapons[0]], 24, 22);
        }
        if (weapons[1] != 0) {
            String name = NameTable.names[weapons[1]];
            Effects.drawText(name, enemyX - 2 - (int) Effects.paint.measureText(name), 22);
        }
        if (hitSide == 0) {
            Effects.drawRect(2, 20, 20, 28);
        } else if (hitSide == 1) {
            Effects.drawRect(enemyX - 2, 20, enemyPortrait.getWidth() + 4, 28);
        }
        List<String> lines = Messages.wrap(text, 156);
        for (int i = 0; i < 2 && i < lines.size(); i++) {
            Effects.drawText(lines.get(i), 2, 54 + i * Messages.LINE);
        }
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
     * Shows a frame of a move between the fighters: a hit (kind 2), an effect (kind 1), a miss
     * (frame 247) or the move itself.
     */
    static void playAnimation(int kind, int frame) {
        Bitmap icon = kind == 2 ? icon246 : kind == 1 ? icon245 : frame == 247 ? icon247 : icon244;
        Effects.drawBitmap(icon, 72, 28);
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
            redraw();
            cursor = Messages.choose(null, ACTIONS, 44, 72);
            if (cursor == 0) {
                text = "";
                f.performTurn(false);
                return;
            } else if (cursor == 1 && useMove(f)) {
                f.performTurn(true);
                return;
            } else if (cursor == 2) {
                text = f.getActionMessage();
                return;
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
                return;
            } else if (cursor == 4) {
                int next = nextSkill(player);
                player.skillChoices[0] = next;
                text = "你改用" + (next == 255 ? "空手" : Names.strings[next]) + "。";
                f.syncSkills();
                return;
            } else if (cursor == 5) {
                text = "你逃走了。";
                f.finished = true;
                return;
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
        int pick = Messages.choose(null, names, 44, 72);
        if (pick < 0) {
            return false;
        }
        if (EnemyAi.describeSkill(f.skillSlots[0][pick]).isEmpty()) {
            text = "你现在使不出这一招。";
            return false;
        }
        return true;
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
