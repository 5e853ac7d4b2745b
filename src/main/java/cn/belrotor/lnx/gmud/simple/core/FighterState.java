/*
 * Runs a two-sided, turn-based fight between the player and one monster. Each side keeps its
 * numbers in a 256-cell stats row, and every change is staged as a (side, cell, value) triple in a
 * pending queue. A turn starts in checkTurn or advanceTurn, which build the queue through
 * chooseAction, performTurn and the set/reduce helpers. endTurn then seals the queue with a count
 * and checksum, copies it to actionQueue, replays it into stats with animations, ticks timed
 * effects and flips currentSide. startBattle loads both sides through reload and loops these turns
 * while canContinue holds; finishBattle then pays out drops and rewards and writes results back
 * through saveState.
 */
package cn.belrotor.lnx.gmud.simple.core;

class FighterState {
    /**
     * Per-side skill ids filled from outside; advanceTurn calls EnemyAi.chooseSkills before
     * countSkills reads them, and countSkills counts only the leading ids in 0..39.
     */
    int[][] skillSlots;
    /**
     * Per-side current move. Columns 0..7 are copied from a SkillTable.moves row by selectMoveRow,
     * and column 8 holds that row index, or -1 when no move group matched. performTurn reads
     * column 1 (defender reduction scale), 3 (crit), 4 (hit), 5 (dodge), 6 (wound) and 7 (power).
     */
    int[][] effects;
    /**
     * Two stat rows, side 0 and side 1, laid out as refreshFromGame and loadCharacter fill them.
     * Cells 0..13 are fighter numbers (1 hp, 2 and 3 hp ceilings, 4 inner force, 8 strength, 9
     * agility, 11 constitution, 12/13 attack and defense bonus). Cells 14..29 hold equipment with
     * the weapon at 29, and 30..45 and 46..61 hold eight (skill id, level) pairs each. Cell 62 is
     * the rating, 64 exp, and 70..109 are eight five-cell timed effect slots.
     */
    int[][] stats;
    /**
     * Item ids that finishBattle collects from the monster's remaining gear, at most five, with
     * unused places set to 0.
     */
    private short[] drops;
    /**
     * Staging for the monster's 16 equipment cells, filled by loadEquipped and copied into
     * stats[1][14..29].
     */
    int[] equipped;
    /**
     * Eight (skill id, level) pairs built by loadMoveEffects, indexed by skill type; loadCharacter
     * copies them into stats[1][30..45].
     */
    int[] effectSlots;
    int[] actionQueue;
    /**
     * The turn being built: setPendingValue and the set*Info helpers write here, and endTurn
     * copies it to actionQueue.
     */
    int[] pending;
    /**
     * Per-turn replacements read only by performTurn(true): move row, added damage, added crit
     * chance, weapon id; a negative row or weapon means no replacement. endTurn resets them to (0,
     * 0, 0, -1).
     */
    private int[] overrides;
    int characterId;
    int portraitId;
    /**
     * With 0 the fight ends when either hp reaches 0; with 1 it ends when either hp falls below
     * half of cell 3. Other values stop only through the finished flag. Only mode 0 pays rewards
     * or runs the defeat path in finishBattle.
     */
    private int mode;
    /**
     * Side the player controls: checkTurn acts only when currentSide equals it, and advanceTurn
     * only when it does not.
     */
    int localSide;
    /**
     * Side whose turn it is; endTurn flips it between 0 and 1 after replaying the queue.
     */
    int currentSide;
    /**
     * Number of ints used in pending's triple area from cell 32, always a multiple of 3 and at
     * most 224 because setPendingValue refuses to grow past that.
     */
    private int pendingCount;
    /**
     * When true, canContinue returns false and finishBattle skips both the defeat and the reward
     * handling.
     */
    boolean finished;
    String enemyName;
    String playerName;
    static FighterState current;

    public FighterState(int charId, int portraitId, int mode) {
        this.skillSlots = new int[2][10];
        this.effects = new int[2][9];
        this.stats = new int[2][256];
        this.drops = new short[5];
        this.equipped = new int[16];
        this.effectSlots = new int[16];
        // Both queues hold 256 ints. Cells 0..12 are the header: count, checksum, side, area
        // index, and three (kind, value, count) effect triples. Up to 224 ints of (side, slot,
        // value) triples follow from cell 32.
        this.actionQueue = new int[256];
        this.pending = new int[256];
        this.overrides = new int[4];
        this.characterId = charId;
        this.portraitId = portraitId;
        this.mode = mode;
        this.localSide = 0;
        this.currentSide = 0;
        this.pendingCount = 0;

        // Only pending is filled with -1 here, so its header triples read as no effect;
        // actionQueue stays zero until clearPending or endTurn overwrites it.
        for (int slot = 0; slot < 256; ++slot) {
            this.pending[slot] = -1;
            this.stats[0][slot] = 0;
            this.stats[1][slot] = 0;
        }

    }

    // Integer square root, computed bit by bit
    int sqrt(int val) {
        int result = 0;
        if (val >= 1) {
            // The bit starts at 4^15, the largest power of four an int holds, and drops two bits
            // per step; each accepted bit removes result + bit from val. Example: 10 gives 3 and
            // 100 gives 10. A value of 0 or below returns 0.
            for (int bit = 1073741824; bit > 0; bit >>= 2) {
                if (val >= result + bit) {
                    val -= result + bit;
                    result = (result >> 1) + bit;
                } else {
                    result >>= 1;
                }
            }
        }

        return result;
    }

    /**
     * Picks the skill whose move-level frame is shown when side lands a hit, then delegates to
     * computeMoveLevel with the opponent's cell 3 as the hp scale. Unarmed uses cell 30, or skill
     * 1 when that cell holds 255 (kind stays 0). Armed uses the weapon's kind from NameTable
     * column 1 and cell 32, or that kind's base skill when cell 32 holds 255.
     */
    private final int calcAttack(int side, int damage) {
        int kind = 0;
        int skillId = 1;
        int opponent;
        if (side == 0) {
            opponent = 1;
        } else {
            opponent = 0;
        }

        int maxHp = this.stats[opponent][3];
        int weaponId = this.stats[side][29];
        if (weaponId == 0) {
            int chosen = this.stats[side][30];
            if (chosen != 255) {
                skillId = chosen;
            }
        } else {
            kind = NameTable.entries[weaponId][1];
            int chosen = this.stats[side][32];
            if (chosen == 255) {
                skillId = SkillTable.baseSkillForKind[kind];
            } else {
                skillId = chosen;
            }
        }

        return this.computeMoveLevel(kind, damage, maxHp, skillId);
    }

    /**
     * Level of skillId in side's row: ids below 10 are searched in the pairs at 46..61, others in
     * 30..45, and the first matching pair's level wins. Ids outside 0..94, or not found, give 0,
     * so the 255 'no skill' marker contributes nothing to recomputeRating.
     */
    private int lookupSlotValue(int side, int skillId) {
        int level = 0;
        int[] slots = this.stats[side];
        if (skillId >= 0 && skillId <= 94) {
            int i;
            if (skillId < 10) {
                for (i = 0; i < 8; ++i) {
                    if (slots[i * 2 + 46] == skillId) {
                        level = slots[i * 2 + 46 + 1];
                        break;
                    }
                }
            } else {
                for (i = 0; i < 8; ++i) {
                    if (slots[i * 2 + 30] == skillId) {
                        level = slots[i * 2 + 30 + 1];
                        break;
                    }
                }
            }
        }

        return level;
    }

    /**
     * Finds the move group for skillId, first among the 26 pairs of specialMoveMap and then among
     * the 8 pairs of basicMoveMap. It picks a random row among the group's leading rows whose
     * column 0 requirement is at most skillLevel, copies the row's 8 columns into effects[side]
     * and returns its absolute index. When no group matches it returns -1 and leaves columns 0..7
     * zero.
     */
    private int selectMoveRow(int side, int skillId, int skillLevel) {
        for (int i = 0; i < 8; ++i) {
            this.effects[side][i] = 0;
        }

        int row = -1;
        int i = 0;

        int group;
        while (true) {
            if (i >= 52) {
                group = -1;
                break;
            }

            if (SkillTable.specialMoveMap[i] == skillId) {
                group = SkillTable.specialMoveMap[i + 1];
                break;
            }

            i += 2;
        }

        if (group == -1) {
            for (i = 0; i < 16; i += 2) {
                if (SkillTable.basicMoveMap[i] == skillId) {
                    group = SkillTable.basicMoveMap[i + 1];
                    break;
                }
            }
        }

        if (group != -1) {
            int start = SkillTable.moveRowStart[group];
            int rowCount = SkillTable.moveRowStart[group + 1] - start;
            int unlocked;
            // Counting stops at the first row that needs more than skillLevel, so only rows before
            // it can be picked. Example: requirements 0, 20 and 40 with level 25 give 2 unlocked
            // rows, so the pick is start or start + 1.
            for (unlocked = 0; unlocked < rowCount && skillLevel >= SkillTable.moves[start + unlocked][0]; ++unlocked) {
            }

            int pick = Random.nextInt(unlocked);
            row = pick + start;

            for (int col = 0; col < 8; ++col) {
                this.effects[side][col] = SkillTable.moves[row][col];
            }
        }

        return row;
    }

    /**
     * Rebuilds the monster's equipment from its five item ids. Item kind 2 (NameTable column 0)
     * goes to cell 15, the weapon cell, and kind 3 goes to the cell named by column 1; other kinds
     * are ignored. An id outside 0..179 leaves equipped untouched.
     */
    private void loadEquipped(int charId) {
        if (charId < 0 || charId > 179) {
            return;
        }

        for (int slot = 0; slot < 16; ++slot) {
            this.equipped[slot] = 0;
        }

        for (int i = 0; i < 5; ++i) {
            int itemId = MonsterData.items[charId][i];
            if (itemId != 0) {
                if (NameTable.entries[itemId][0] == 2) {
                    this.equipped[15] = itemId;
                } else if (NameTable.entries[itemId][0] == 3) {
                    int slotKind = NameTable.entries[itemId][1];
                    this.equipped[slotKind] = itemId;
                }
            }
        }

    }

    /**
     * Fills effectSlots from the monster's skill list (EventScript.slots for id 179,
     * MonsterData.loadSkills otherwise), read as a count followed by (id, param) pairs. Each skill
     * lands in the pair numbered by its SkillTable type, except that types 0 and 1 also fill pair
     * 4 when they fit the weapon state. The weapon state is read from equipped, so loadEquipped
     * must run first.
     */
    private void loadMoveEffects(int charId) {
        if (charId < 0 || charId > 179) {
            return;
        }

        int[] data;
        if (charId == 179) {
            data = EventScript.slots;
        } else {
            SpanBuffer buf = new SpanBuffer();
            MonsterData.loadSkills(buf, charId);
            data = buf.data;
        }

        int count = data[0];
        // A negative count returns before the reset below, leaving effectSlots as it was.
        if (count < 0) {
            return;
        }

        // Every pair starts as (255, 0), the 'no skill' marker tested elsewhere.
        for (int i = 0; i < 8; ++i) {
            this.effectSlots[i * 2] = 255;
            this.effectSlots[i * 2 + 1] = 0;
        }

        int equippedWeapon = this.equipped[15];

        for (int i = 0; i < count; ++i) {
            int effectId = data[i * 2 + 1];
            int param = data[i * 2 + 1 + 1];
            // Ids below 10 belong to the basic pairs at 46..61, which loadCharacter fills
            // separately.
            if (effectId < 10) {
                continue;
            }

            int effectType = SkillTable.types[effectId];
            if (effectType < 2) {
                // Type 0 is an unarmed skill: it always fills pair 0, and fills pair 4 only when
                // no weapon is held. Type 1 counts only when a weapon is held and the skill's
                // weapon kind matches that weapon's kind.
                if (effectType == 0) {
                    this.effectSlots[0] = effectId;
                    this.effectSlots[1] = param;
                    if (equippedWeapon == 0) {
                        this.effectSlots[8] = effectId;
                        this.effectSlots[9] = param;
                    }
                } else if (effectType == 1 && equippedWeapon > 0) {
                    int weaponKind = NameTable.entries[equippedWeapon][1];
                    if (weaponKind == SkillTable.weaponKinds[effectId]) {
                        this.effectSlots[2] = effectId;
                        this.effectSlots[3] = param;
                        this.effectSlots[8] = effectId;
                        this.effectSlots[9] = param;
                    }
                }
            } else {
                // A later skill of the same type replaces an earlier one.
                this.effectSlots[effectType * 2] = effectId;
                this.effectSlots[effectType * 2 + 1] = param;
            }
        }

    }

    private int getWeaponId(int side) {
        return this.stats[side][29];
    }

    /**
     * The checksum covers only the pendingCount ints from cell 32, so this must run after the
     * turn's last setPendingValue.
     */
    private void writePendingHeader() {
        this.pending[0] = this.pendingCount;
        if (this.pendingCount > 0) {
            this.pending[1] = this.checksum(this.pending);
        } else {
            this.pending[1] = 0;
        }

        this.pending[2] = this.currentSide;
    }

    /**
     * Replays actionQueue into stats. After a checksum match it plays the first header triple,
     * applies each (side, cell, value) triple, marks the hit side, and plays the attack and
     * defense triples. It then ticks every active timed slot of both sides. A mismatch skips all
     * of this, including the tick.
     */
    private void runPendingActions() {
        int[] queue = this.actionQueue;
        if (this.checksum(queue) != queue[1]) {
            return;
        }

        this.playEffect(queue[4], queue[5], queue[6]);
        int count = queue[0];
        // The triple area spans cells 32..255, so at most 224 ints are read.
        if (count > 224) {
            count = 224;
        }

        for (int i = 0; i < count; i += 3) {
            int side = queue[i + 32];
            int slot = queue[i + 1 + 32];
            int value = queue[i + 2 + 32];
            // -123 in an equipment slot means the item there was destroyed
            if (value == -123 && slot >= 14 && slot - 14 < 16) {
                int itemId = this.stats[side][slot];
                // Only the player's own side touches GameState: cell 29 unequips the weapon, any
                // other cell unequips armor slot slot - 14, and one matching item is removed from
                // the inventory if found.
                if (side == this.localSide) {
                    if (slot == 29) {
                        GameState.player.unequipWeapon();
                    } else {
                        GameState.player.unequipArmor(slot - 14);
                    }

                    int index = GameState.player.findItem(itemId, 1);
                    if (index >= 0) {
                        GameState.player.removeItem(index);
                    }
                }

                this.stats[side][slot] = 0;
            } else {
                this.stats[side][slot] = value;
            }
        }

        int savedSide = this.currentSide;
        int other;
        if (savedSide != 0) {
            other = 0;
        } else {
            other = 1;
        }

        // hitSide is set only when this turn queued an hp value (cell 1) for the side opposite
        // currentSide. endTurn has not flipped sides yet, so that side is the defender. Queued hp
        // is never below 0, so any such write counts.
        if (this.findPendingValue(other, 1) >= 0) {
            BattleView.hitSide = other;
        }

        this.playEffect(queue[7], queue[8], queue[9]);
        Effects.flush();
        this.playEffect(queue[10], queue[11], queue[12]);
        Effects.flush();

        // A timed slot is active while its turn count is 1..19. Slot 7 drains its cell 0 value
        // from hp on every tick, holding hp at 0. When the count reaches 0, the cell 3 animation
        // plays once. These writes go straight to stats and are not queued; currentSide is set per
        // side for the tick and restored afterwards.
        for (int slotIdx = 0; slotIdx < 8; ++slotIdx) {
            for (int side = 0; side < 2; ++side) {
                this.currentSide = side;
                int turns = this.getSlotValue(side, slotIdx, 4);
                if (turns > 0 && turns < 20) {
                    if (slotIdx == 7) {
                        int anim = this.getSlotValue(side, slotIdx, 2);
                        if (anim >= 0) {
                            this.playEffect(1, anim, 1);
                        }

                        int drain = this.getSlotValue(side, slotIdx, 0);
                        this.stats[side][1] -= drain;
                        if (this.stats[side][1] < 0) {
                            this.stats[side][1] = 0;
                        }
                    }

                    if (--turns == 0) {
                        int anim = this.getSlotValue(side, slotIdx, 3);
                        if (anim >= 0) {
                            this.playEffect(1, anim, 1);
                        }
                    }

                    this.setSlotValue(side, slotIdx, 4, turns);
                }
            }
        }

        this.currentSide = savedSide;
        BattleView.redraw();
        Effects.flush();
    }

    /**
     * Counting stops at the first id outside 0..39. Example: ids 3, 17, 255 give 2.
     */
    int countSkills(int side) {
        int[] skills = this.skillSlots[side];
        int n = 0;

        for (int sk = 0; sk < 10; ++sk) {
            int skillId = skills[sk];
            if (skillId < 0 || skillId >= 40) {
                break;
            }

            ++n;
        }

        return n;
    }

    /**
     * When (side, slot) is already queued, its value is replaced, so each cell appears once and
     * the last write wins; otherwise a triple is appended. Once the 224-int area is full, new
     * writes are dropped silently.
     */
    void setPendingValue(int side, int slot, int value) {
        int[] q = this.pending;

        int i;
        for (i = 0; i < this.pendingCount; i += 3) {
            if (q[i + 32] == side && q[i + 1 + 32] == slot) {
                q[i + 2 + 32] = value;
                return;
            }
        }

        if (this.pendingCount + 3 > 224) {
            return;
        }

        q[this.pendingCount + 32] = side;
        q[this.pendingCount + 1 + 32] = slot;
        q[this.pendingCount + 2 + 32] = value;
        this.pendingCount += 3;
    }

    /**
     * Same search as findPending but over actionQueue, still bounded by pendingCount.
     * runPendingActions uses it after endTurn's copy and before pendingCount is reset.
     */
    int findPendingValue(int side, int slot) {
        int[] q = this.actionQueue;

        int i;
        for (i = 0; i < this.pendingCount; i += 3) {
            if (q[i + 32] == side && q[i + 1 + 32] == slot) {
                return q[i + 2 + 32];
            }
        }

        return -1;
    }

    /**
     * Returns the value queued this turn for (side, slot), or -1 when none; callers then fall back
     * to stats. The hp, force, vigor and hp-ceiling values queued in this class are held at 0 or
     * above, so -1 cannot be mistaken for one of them.
     */
    int findPending(int side, int slot) {
        int[] q = this.pending;

        for (int i = 0; i < this.pendingCount; i += 3) {
            if (q[i + 32] == side && q[i + 1 + 32] == slot) {
                return q[i + 2 + 32];
            }
        }

        return -1;
    }

    /**
     * Timed slot slotIdx occupies cells 70 + 5 * slotIdx through +4: +0 is the magnitude, +2 the
     * per-tick animation, +3 the expiry animation and +4 the remaining turns. Offsets 5 and up
     * read as 0. Example: slot 4 offset 4 is cell 94.
     */
    int getSlotValue(int side, int slotIdx, int offset) {
        return offset < 5 ? this.stats[side][slotIdx * 5 + 70 + offset] : 0;
    }

    void setSlotValue(int side, int slotIdx, int offset, int value) {
        // Offsets 5 and up are ignored, so a write cannot spill into the next slot.
        if (offset < 5) {
            this.stats[side][slotIdx * 5 + 70 + offset] = value;
        }

    }

    /**
     * Amount taken off an incoming hit in performTurn: slot 6's magnitude while that slot is
     * active, plus a random bonus per armor item from getPassiveBonus.
     */
    int getDamageReduction(int side) {
        int turns = this.getSlotValue(side, 6, 4);
        int penalty = 0;
        if (turns > 0 && turns < 20) {
            penalty += this.getSlotValue(side, 6, 0);
        }

        penalty += this.getPassiveBonus(side);
        return penalty;
    }

    /**
     * Rating from skill levels. Skills chosen in cell 30 or 32, 34, 36 and 38 weigh 2; the
     * matching base skill and basic skills 0, 7 and 8 weigh 1. The sum is divided by 12, raised to
     * the next multiple of 5 when the remainder is 3 or 4, and held to 0..255 in cell 62. Example:
     * a sum of 276 gives 23, which becomes 25; a sum of 264 gives 22, which stays.
     */
    void recomputeRating(int side) {
        boolean armed = true;
        int raw = 0;
        int weaponId = this.getWeaponId(side);
        if (weaponId == 0) {
            raw += this.lookupSlotValue(side, this.stats[side][30]) * 2;
            raw += this.lookupSlotValue(side, 1);
            armed = false;
        } else {
            int kind = NameTable.entries[weaponId][1];
            int sub = this.stats[side][32];
            // The chosen weapon skill counts only if it belongs to the held weapon's kind; that
            // kind's base skill counts either way.
            if (sub != 255 && kind == SkillTable.weaponKinds[sub]) {
                raw += this.lookupSlotValue(side, sub) * 2;
            }

            raw += this.lookupSlotValue(side, SkillTable.baseSkillForKind[kind]);
        }

        int dodgeSkill = this.stats[side][38];
        // The cell 38 skill counts only when its type is 1 while armed or 0 while unarmed, the
        // same rule loadMoveEffects uses for pair 4.
        if (dodgeSkill != 255 && SkillTable.types[dodgeSkill] == (armed ? 1 : 0)) {
            raw += this.lookupSlotValue(side, dodgeSkill) * 2;
        }

        raw += this.lookupSlotValue(side, 8);
        raw += this.lookupSlotValue(side, this.stats[side][36]) * 2;
        raw += this.lookupSlotValue(side, 0);
        raw += this.lookupSlotValue(side, this.stats[side][34]) * 2;
        raw += this.lookupSlotValue(side, 7);
        raw /= 3;
        raw /= 4;
        if (raw % 5 > 2) {
            raw = raw / 5 * 5 + 5;
        }

        if (raw > 255) {
            raw = 255;
        }

        if (raw < 0) {
            raw = 0;
        }

        this.stats[side][62] = raw;
    }

    void playEffect(int eff_char, int eff_start, int eff_count) {
        // A -1 character or start frame means no effect, which is what cleared queue cells hold. A
        // count outside 0..5 becomes 1, and frames start, start + 1, ... are played in order.
        if (eff_char != -1 && eff_start != -1) {
            if (eff_count > 5 || eff_count < 0) {
                eff_count = 1;
            }

            for (int i = 0; i < eff_count; ++i) {
                BattleView.playAnimation(eff_char, eff_start + i);
            }

        }
    }

    /**
     * Queues a defense frame for a hit without changing hp. Damage of 0 or less shows frame 247;
     * otherwise the value is an hp band frame times 256 plus the move level. Example: cell 3 200
     * and hp 50 give 9 - 50/20 = 7, so 44 unarmed or 54 armed, giving 44 * 256 + moveLevel.
     */
    void applyDamage(int kind, int damage, int side, int skillId) {
        if (damage <= 0) {
            this.setDefenseInfo(0, 247, 1);
        } else {
            int maxHp = this.stats[side][3];
            int moveLevel = this.computeMoveLevel(kind, damage, maxHp, skillId);
            // Queued hp is preferred so that several hits in one turn stack.
            int hp = this.findPending(side, 1);
            if (hp < 0) {
                hp = this.stats[side][1];
            }

            int roll = 9 - hp / (maxHp / 10);
            roll = Random.clamp(roll, 0, 9);
            if (kind != 0) {
                // When armed and the target is in the lowest band, half the time band 10 is used
                // instead of 9.
                if (roll == 9 && Random.nextInt(2) == 1) {
                    roll = 10;
                }

                roll += 47;
            } else {
                roll += 37;
            }

            this.setDefenseInfo(2, roll * 256 + moveLevel, 1);
        }
    }

    /**
     * Subtracts damage from the target's queued or stored hp, holds it at 0 and queues it. It then
     * shows frame base + count, where count is hp's band among steps equal parts of cell 3.
     * Example: steps 4, cell 3 200 and hp 120 after the hit give 120/50 = 2, so base + 2.
     */
    void applyHitEffect(int base, int steps, int damage, int side) {
        if (damage <= 0) {
            this.setDefenseInfo(0, 247, 1);
        } else {
            int hp = this.findPending(side, 1);
            if (hp < 0) {
                hp = this.stats[side][1];
            }

            if (damage < 0) {
                damage = 0;
            }

            hp -= damage;
            if (hp < 0) {
                hp = 0;
            }

            this.setPendingValue(side, 1, hp);
            int count = Random.clamp(hp / (this.stats[side][3] / steps), 0, steps - 1);
            this.setDefenseInfo(1, base + count, 1);
        }
    }

    void setDefenseInfo(int kind, int value, int count) {
        // Cells 10..12, played last by runPendingActions, after hitSide has been set.
        this.pending[10] = kind;
        this.pending[11] = value;
        this.pending[12] = count;
    }

    void setAttackInfo(int kind, int value, int count) {
        // Cells 7..9, played between the first triple and the defense triple.
        this.pending[7] = kind;
        this.pending[8] = value;
        this.pending[9] = count;
    }

    void setCurrentTarget(int kind, int value, int count) {
        // Cells 4..6, played before any stat write is applied. (1, 99, 1) is what a side with an
        // active slot 4 queues in place of an action.
        this.pending[4] = kind;
        this.pending[5] = value;
        this.pending[6] = count;
    }

    void reduceForce(int side, int amount) {
        // Starts from the force value already queued this turn, so several costs in one turn
        // accumulate; the result is held at 0.
        int val = this.findPending(side, 4);
        if (val < 0) {
            val = this.stats[side][4];
        }

        val -= amount;
        if (val < 0) {
            val = 0;
        }

        this.setPendingValue(side, 4, val);
    }

    void reduceVigor(int side, int amount) {
        // Same accumulation as reduceForce, applied to cell 6.
        int val = this.findPending(side, 6);
        if (val < 0) {
            val = this.stats[side][6];
        }

        val -= amount;
        if (val < 0) {
            val = 0;
        }

        this.setPendingValue(side, 6, val);
    }

    void setOverrides(int moveRow, int damageBonus, int critBonus, int weaponId) {
        // Read only by a performTurn(true) call in the same turn; endTurn resets them.
        this.overrides[0] = moveRow;
        this.overrides[1] = damageBonus;
        this.overrides[2] = critBonus;
        this.overrides[3] = weaponId;
    }

    /**
     * Chance for currentSide against the other side. It starts with the difference of square roots
     * of exp / 100, held to ±50, then adds 50 plus the agility and rating differences, held to
     * 10..95. Example: exp 10000 against 0 gives 10, agility 20 against 15 adds 5 and equal
     * ratings add 0, so 65.
     */
    boolean rollSuccess() {
        int opponent;
        if (this.currentSide != 0) {
            opponent = 0;
        } else {
            opponent = 1;
        }

        int[] own = this.stats[this.currentSide];
        int[] other = this.stats[opponent];
        int chance = this.sqrt(own[64] / 100) - this.sqrt(other[64] / 100);
        if (chance > 50) {
            chance = 50;
        } else if (chance < -50) {
            chance = -50;
        }

        chance += 50 + (own[9] - other[9]);
        chance += own[62] - other[62];
        if (chance < 10) {
            chance = 10;
        } else if (chance > 95) {
            chance = 95;
        }

        return Random.chance(chance);
    }

    /**
     * Copies the player's eight skill choices into the local cells 30..45 wherever they differ,
     * queuing each change so the replay writes the same values. A change to choice 1 (cell 32)
     * also refreshes the base-skill pair at 48/49 from that skill's weapon kind. Any change
     * recomputes and queues the rating.
     */
    void syncSkills() {
        int side = this.localSide;
        int[] slots = this.stats[side];

        for (int i = 0; i < 8; ++i) {
            int id = GameState.player.skillChoices[i];
            if (id != slots[i * 2 + 30]) {
                slots[i * 2 + 30] = id;
                int lv = GameState.player.getSkillLevel(id);
                slots[i * 2 + 30 + 1] = lv;
                this.setPendingValue(side, i * 2 + 30, id);
                this.setPendingValue(side, i * 2 + 30 + 1, lv);
                if (i == 1) {
                    int moveKind = 255;
                    lv = 0;
                    // Only ids below 54 have a weapon kind; any other id resets the pair to (255,
                    // 0).
                    if (id >= 0 && id < 54) {
                        moveKind = SkillTable.baseSkillForKind[SkillTable.weaponKinds[id]];
                        lv = GameState.player.getSkillLevel(moveKind);
                        slots[48] = moveKind;
                        slots[49] = lv;
                    } else {
                        this.stats[side][48] = 255;
                        this.stats[side][49] = 0;
                    }

                    this.setPendingValue(side, 48, moveKind);
                    this.setPendingValue(side, 49, lv);
                }

                this.recomputeRating(side);
                this.setPendingValue(side, 62, slots[62]);
            }
        }

    }

    /**
     * Queues cell 2 every time, then copies each changed equipment entry into cells 14..29 and
     * queues it. A change to entry 15, the weapon, is shown in BattleView at once.
     */
    void syncWeapon() {
        int side = this.localSide;
        int[] slots = this.stats[side];
        this.setPendingValue(side, 2, slots[2]);

        int target;
        for (int i = 0; i < 16; ++i) {
            target = GameState.player.equipment[i];
            if (target != slots[i + 14]) {
                slots[i + 14] = target;
                this.setPendingValue(side, i + 14, target);
                if (i == 15) {
                    BattleView.weapons[side] = target;
                }
            }
        }

    }

    /**
     * Reads stats, so queued changes count only after endTurn has applied them. Example for mode
     * 1: with cell 3 at 200, the fight stops once either hp drops below 100.
     */
    boolean canContinue() {
        if (this.finished) {
            return false;
        } else if (this.mode == 0) {
            return this.stats[0][1] > 0 && this.stats[1][1] > 0;
        } else {
            return this.mode != 1 ? true : this.stats[0][1] >= this.stats[0][3] / 2 && this.stats[1][1] >= this.stats[1][3] / 2;
        }
    }

    /**
     * Sums each int XOR 239 over data[0] ints from cell 32, so a count of 0 or below gives 0. Both
     * writePendingHeader and runPendingActions use it, so cell 0 must hold the count first.
     */
    int checksum(int[] data) {
        int sum = 0;
        int count = data[0];

        for (int i = 32; i < count + 32; ++i) {
            sum += data[i] ^ 239;
        }

        return sum;
    }

    /**
     * Setting both queues to -1 makes every header triple read as no effect and every lookup miss.
     */
    void clearPending() {
        this.pendingCount = 0;

        for (int slot = 0; slot < 256; ++slot) {
            this.actionQueue[slot] = -1;
            this.pending[slot] = -1;
        }

    }

    /**
     * Heals the current side with inner force and returns the message to show. It needs skill
     * choice 3 set and a nonzero level in skill 0; at or above full hp it only clamps hp to cell
     * 2. Otherwise, when the player's inner force and its maximum are both 50 or more, heal = 2 ×
     * missing hp, capped by cell 4 and paid from it. Example: cell 2 100, hp 60, force 50: heal 80
     * capped to 50, force 0, hp 110 clamped to 100.
     */
    String recover() {
        int side = this.currentSide;
        int[] values = this.stats[side];
        int innerLevel = GameState.player.getSkillLevel(0);
        String text;
        if (GameState.player.skillChoices[3] != 255 && innerLevel != 0) {
            if (values[1] >= values[2]) {
                values[1] = values[2];
                text = "\u4f60\u73b0\u5728\u4f53\u529b\u5145\u6c9b.";
            } else if (GameState.player.innerForce >= 50 && GameState.player.maxInnerForce >= 50) {
                int heal = (values[2] - values[1]) * 2;
                if (heal > values[4]) {
                    heal = values[4];
                }

                values[4] -= heal;
                values[1] += heal;
                if (values[1] > values[2]) {
                    values[1] = values[2];
                }

                this.setPendingValue(side, 4, values[4]);
                this.setPendingValue(side, 1, values[1]);
                text = "\u4f60\u6df1\u6df1\u5438\u4e86\u51e0\u53e3\u6c14,\u8138\u8272\u770b\u8d77\u6765\u597d\u591a\u4e86.";
            } else {
                text = "\u4f60\u7684\u5185\u529b\u4e0d\u591f.";
            }
        } else {
            text = "\u4f60\u5fc5\u987b\u5148\u9009\u62e9\u4f60\u8981\u7528\u7684\u5185\u529f\u5fc3\u6cd5.";
        }

        return text;
    }

    /**
     * Starts timed slot slotIdx only when it is idle (0 turns, with a negative count treated as
     * 0), so a running effect is never replaced. Turns are capped at 19 because the tick and the
     * getters treat only 1..19 as active. All five cells are written to stats and queued, and the
     * return tells whether the effect started.
     */
    boolean tryApplyMove(int side, int slotIdx, int value0, int value1, int value2, int value3, int turns) {
        int[] values = this.stats[side];
        int base = slotIdx * 5 + 70;
        if (values[base + 4] < 0) {
            values[base + 4] = 0;
        }

        int applied = 0;
        if (values[base + 4] == 0) {
            values[base] = value0;
            values[base + 1] = value1;
            values[base + 2] = value2;
            values[base + 3] = value3;
            values[base + 4] = turns;
            if (turns >= 20) {
                values[base + 4] = 19;
            }

            for (int i = 0; i < 5; ++i) {
                this.setPendingValue(side, base + i, values[base + i]);
            }

            applied = 1;
        }

        return applied != 0;
    }

    /**
     * Runs one fight to its end. reload must fill both stat rows before initialSide compares them
     * and before the weapon cells are shown. Each loop pass runs the local turn if it is the local
     * side's, then the other side's turn, checking canContinue after each.
     */
    void startBattle() {
        boolean keepFighting = true;
        BattleView.weapons[1] = 0;
        BattleView.weapons[0] = 0;
        this.reload();
        this.finished = false;
        BattleView.cursor = 0;
        this.currentSide = this.initialSide();
        BattleView.playerPortrait = ImageLoader.load(GameState.player.spriteSet * 6 + 74 + 4);
        BattleView.enemyPortrait = ImageLoader.load(this.portraitId);
        BattleView.icon244 = ImageLoader.load(244);
        BattleView.icon245 = ImageLoader.load(245);
        BattleView.icon246 = ImageLoader.load(246);
        BattleView.icon247 = ImageLoader.load(247);
        BattleView.weapons[0] = this.stats[0][29];
        BattleView.weapons[1] = this.stats[1][29];
        BattleView.hitSide = -1;
        BattleView.redraw();
        Effects.flush();

        while (true) {
            KeyHandler.clearIdle();
            if (!keepFighting) {
                break;
            }

            this.checkTurn();
            if (!this.canContinue()) {
                break;
            }

            this.advanceTurn();
            keepFighting = this.canContinue();
        }

        this.finishBattle();
        this.playerName = "";
        this.enemyName = "";
        GameState.delay(200);
    }

    /**
     * Seals pending, copies it to actionQueue and replays it. It then empties pending, resets the
     * overrides, refreshes the shown weapons from cell 29 and passes the turn. pendingCount is
     * reset only after runPendingActions, because findPendingValue there bounds its search by it.
     */
    void endTurn() {
        this.writePendingHeader();

        for (int i = 0; i < 256; ++i) {
            this.actionQueue[i] = this.pending[i];
        }

        this.runPendingActions();

        for (int i = 0; i < 256; ++i) {
            this.pending[i] = -1;
        }

        this.pendingCount = 0;
        this.setOverrides(0, 0, 0, -1);
        BattleView.weapons[0] = this.stats[0][29];
        BattleView.weapons[1] = this.stats[1][29];
        this.currentSide = this.currentSide != 0 ? 0 : 1;
    }

    /**
     * (strength + cell 0 + the weapon's column 2) / 20, at most 5. Example: 30 + 40 with no weapon
     * gives 70 / 20 = 3.
     */
    int getForceLevel(int side) {
        int[] values = this.stats[side];
        int total = values[8] + values[0];
        int weaponId = values[29];
        int tier = (weaponId != 0 ? total + NameTable.entries[weaponId][2] : total) / 20;
        return tier > 5 ? 5 : tier;
    }

    /**
     * Strength plus inner force / 10, raised to at least 10 before any bonus. Slot 1's magnitude
     * is added while active, and a random bonus for each weapon-kind item among cells 14..29 with
     * id 1..91. Item 77's column 4 is added when cell 29 holds 77 and two player flags hold the
     * tested values. Example: strength 25 and force 100 give 35 before bonuses.
     */
    int getSpeed(int side) {
        int[] values = this.stats[side];
        int speed = values[8];
        speed += values[4] / 10;
        if (speed < 10) {
            speed = 10;
        }

        int turns = this.getSlotValue(side, 1, 4);
        if (turns > 0 && turns < 20) {
            speed += this.getSlotValue(side, 1, 0);
        }

        for (int i = 0; i < 16; ++i) {
            int itemId = values[i + 14];
            if (itemId > 0 && itemId < 92 && NameTable.entries[itemId][0] == 2) {
                speed += Random.bonus(NameTable.entries[itemId][2]);
            }
        }

        if (GameState.player.flags[9] != 0 && GameState.player.flags[8] / 256 == 0 && values[29] == 77) {
            speed += NameTable.entries[77][4];
        }

        return speed;
    }

    /**
     * Cell 12, plus slot 0 while active, plus a random bonus from column 3 of each equipped weapon
     * or armor item with id 1..91.
     */
    int getAttackBonus(int side) {
        int bonus = this.stats[side][12];
        int turns = this.getSlotValue(side, 0, 4);
        if (turns > 0 && turns < 20) {
            bonus += this.getSlotValue(side, 0, 0);
        }

        for (int i = 0; i < 16; ++i) {
            int itemId = this.stats[side][i + 14];
            if (itemId > 0 && itemId < 92 && (NameTable.entries[itemId][0] == 2 || NameTable.entries[itemId][0] == 3)) {
                bonus += Random.bonus(NameTable.entries[itemId][3]);
            }
        }

        return bonus;
    }

    /**
     * Parallel to getAttackBonus, using cell 13, slot 3 and column 4.
     */
    int getParryBonus(int side) {
        int bonus = this.stats[side][13];
        int turns = this.getSlotValue(side, 3, 4);
        if (turns > 0 && turns < 20) {
            bonus += this.getSlotValue(side, 3, 0);
        }

        for (int i = 0; i < 16; ++i) {
            int itemId = this.stats[side][i + 14];
            if (itemId > 0 && itemId < 92 && (NameTable.entries[itemId][0] == 2 || NameTable.entries[itemId][0] == 3)) {
                bonus += Random.bonus(NameTable.entries[itemId][4]);
            }
        }

        return bonus;
    }

    /**
     * Random bonus from column 2 of each armor item (kind 3). performTurn uses it both as damage
     * reduction and as the chance to cancel a wound.
     */
    int getPassiveBonus(int side) {
        int bonus = 0;

        for (int i = 0; i < 16; ++i) {
            int itemId = this.stats[side][i + 14];
            if (itemId > 0 && itemId < 92 && NameTable.entries[itemId][0] == 3) {
                bonus += Random.bonus(NameTable.entries[itemId][2]);
            }
        }

        return bonus;
    }

    /**
     * Local turn. Both queues are cleared first. With slot 4 active, the placeholder target is
     * queued; otherwise BattleView.chooseAction lets the player fill pending. endTurn applies the
     * result either way.
     */
    void checkTurn() {
        if (this.localSide != this.currentSide) {
            return;
        }

        this.clearPending();
        int turns = this.getSlotValue(this.currentSide, 4, 4);
        if (turns > 0 && turns < 20) {
            this.setCurrentTarget(1, 99, 1);
        } else {
            BattleView.cursor = 0;
            BattleView.chooseAction();
        }

        this.endTurn();
    }

    /**
     * The other side's turn. With slot 4 active it queues the placeholder. Otherwise EnemyAi picks
     * skills; if there is at least one, a 20% roll picks one at random and attacks only if
     * describeSkill gives non-empty text. With no skills, or when the roll fails, it simply
     * attacks.
     */
    void advanceTurn() {
        if (this.localSide == this.currentSide) {
            return;
        }

        int turns = this.getSlotValue(this.currentSide, 4, 4);
        if (turns > 0 && turns < 20) {
            this.setCurrentTarget(1, 99, 1);
        } else {
            EnemyAi.chooseSkills(this.currentSide);
            int count = this.countSkills(this.currentSide);
            if (count > 0 && Random.chance(20)) {
                int pick = Random.nextInt(count);
                if (EnemyAi.describeSkill(this.skillSlots[this.currentSide][pick]).length() > 0) {
                    this.performTurn(false);
                }
            } else {
                this.performTurn(false);
            }
        }

        this.endTurn();
    }

    /**
     * Side 0 starts when rollSuccess succeeds for whatever side currentSide holds at the call;
     * otherwise side 1 starts.
     */
    int initialSide() {
        byte side;
        if (this.rollSuccess()) {
            side = 0;
        } else {
            side = 1;
        }

        return side;
    }

    /**
     * Resolves one attack from currentSide, queues its result and returns the damage, 0 on a miss,
     * parry, dodge or block. Both sides pick a move row, then the hit is rolled; for a hit, parry,
     * dodge and shield are tried in that order before damage. With true, the overrides replace
     * weapon, row, damage and crit for this call, and the weapon cell is restored on every branch.
     */
    int performTurn(boolean useOverrides) {
        int[] weaponLevels = new int[2];
        // Random area index, kept in header cell 3.
        this.pending[3] = Random.nextInt(AreaData.entries.length);
        int attacker = this.currentSide;
        int defender;
        if (this.currentSide != 0) {
            defender = 0;
        } else {
            defender = 1;
        }

        // The local side gets 10 more points of base hit chance.
        int baseChance = 50;
        if (this.currentSide == this.localSide) {
            baseChance = 60;
        }

        int expDiff = this.sqrt(this.stats[attacker][64] / 100) - this.sqrt(this.stats[defender][64] / 100);
        if (expDiff < -100) {
            expDiff = -100;
        }

        if (expDiff > 100) {
            expDiff = 100;
        }

        int savedWeapon = this.stats[attacker][29];
        if (useOverrides && this.overrides[3] >= 0) {
            // Temporary weapon swap; savedWeapon holds the real one.
            this.stats[attacker][29] = this.overrides[3];
        }

        int agilityDiff = this.stats[attacker][9] - this.stats[defender][9];
        int buffTurns = this.getSlotValue(attacker, 2, 4);
        if (buffTurns > 0 && buffTurns < 20) {
            agilityDiff += this.getSlotValue(attacker, 2, 0);
        }

        // After the loop this holds the attacker's weapon
        int weaponId = 0;

        // Both sides pick a move for their current weapon. A side without a usable skill falls
        // back to skill 1 unarmed or the kind's base skill, at level 1 and with weaponLevels left
        // 0, so its move column 1 adds no reduction.
        for (int side = 0; side < 2; ++side) {
            weaponId = this.stats[side][29];
            int skillId;
            int skillLevel;
            if (weaponId == 0) {
                skillId = this.stats[side][30];
                if (skillId != 255) {
                    skillLevel = this.stats[side][31];
                    weaponLevels[side] = skillLevel;
                } else {
                    skillId = 1;
                    skillLevel = 1;
                }
            } else {
                int kind = NameTable.entries[weaponId][1];
                skillId = this.stats[side][32];
                if (skillId != 255 && SkillTable.weaponKinds[skillId] == kind) {
                    skillLevel = this.stats[side][33];
                    weaponLevels[side] = skillLevel;
                } else {
                    skillId = SkillTable.baseSkillForKind[kind];
                    skillLevel = 1;
                }
            }

            this.effects[side][8] = this.selectMoveRow(side, skillId, skillLevel);
        }
        weaponId = this.stats[attacker][29];

        // An override row replaces the attacker's random pick entirely.
        if (useOverrides && this.overrides[0] >= 0) {
            int row = this.overrides[0];

            for (int i = 0; i < 8; ++i) {
                this.effects[attacker][i] = SkillTable.moves[row][i];
            }

            this.effects[attacker][8] = row;
        }

        int moveBonus = Random.bonus(this.effects[attacker][4]);
        // Each 5 rating points is worth 12, held to ±60. Example: 45 against 20 gives (9 - 4) * 12
        // = 60.
        int ratingDiff = (this.stats[attacker][62] / 5 - this.stats[defender][62] / 5) * 12;
        if (ratingDiff < -60) {
            ratingDiff = -60;
        }

        if (ratingDiff > 60) {
            ratingDiff = 60;
        }

        // Sum of a base of 50 (60 for the local side), the experience difference held to ±100, the
        // agility difference, the rating term, the attacker's attack bonus and the move bonus, held
        // to 1..99.
        int hitChance = baseChance + (expDiff + (agilityDiff + (ratingDiff + this.getAttackBonus(attacker) + moveBonus)));
        if (hitChance > 99) {
            hitChance = 99;
        }

        if (hitChance < 1) {
            hitChance = 1;
        }

        // An active slot 4 on the defender makes the hit certain and sets the parry and dodge
        // chances to 0; the shield roll still applies.
        int stunTurns = this.getSlotValue(defender, 4, 4);
        boolean stunned = stunTurns > 0 && stunTurns < 20;
        int damage;
        if (Random.chance(stunned ? 100 : hitChance)) {
            // Parry chance is the defender's parry bonus plus the square root of its parry skill
            // level (cells 34 and 35).
            int parryChance = this.getParryBonus(defender);
            int parrySkill = this.stats[defender][34];
            int parryLevel = this.stats[defender][35];
            // Example: a parry bonus of 5 and level 49 give 5 + 7 = 12.
            if (parrySkill > 0 && parrySkill < 94) {
                parryChance += this.sqrt(parryLevel);
            }

            if (Random.chance(stunned ? 0 : parryChance)) {
                this.setCurrentTarget(0, this.effects[attacker][8], 1);
                // With a parry skill, the defense frame is a row from its move group; without one
                // it is a random frame in 243..247.
                this.setDefenseInfo(0, parrySkill != 255 ? this.selectMoveRow(defender, parrySkill, parryLevel) : Random.nextInt(5) + 243, 1);
                this.stats[attacker][29] = savedWeapon;
                damage = 0;
            } else {
                // Dodge draws on strength, half of cell 55 when cell 54 holds a skill, the cell 39
                // level when cell 38 holds one, and a random bonus from the defender's move column
                // 5; the chance is the square root. Example: a total of 64 gives 8.
                int dodge = this.stats[defender][8];
                if (this.stats[defender][54] != 255) {
                    dodge += this.stats[defender][55] / 2;
                }

                if (this.stats[defender][38] != 255) {
                    dodge += this.stats[defender][39];
                }

                int dodgeChance = this.sqrt(dodge + Random.bonus(this.effects[defender][5]));
                if (Random.chance(stunned ? 0 : dodgeChance)) {
                    this.setCurrentTarget(0, this.effects[attacker][8], 1);
                    this.setDefenseInfo(0, weaponId == 0 ? 252 : Random.nextInt(4) + 248, 1);
                    this.stats[attacker][29] = savedWeapon;
                    damage = 0;
                } else {
                    int shieldTurns = this.getSlotValue(defender, 5, 4);
                    // Slot 5 blocks with a chance equal to its magnitude and shows its cell 2
                    // frame.
                    if (shieldTurns > 0 && shieldTurns < 20 && Random.chance(this.getSlotValue(defender, 5, 0))) {
                        this.setCurrentTarget(0, this.effects[attacker][8], 1);
                        this.setDefenseInfo(1, this.getSlotValue(defender, 5, 2), 1);
                        this.stats[attacker][29] = savedWeapon;
                        damage = 0;
                    } else {
                        // Restored before getSpeed so speed uses the real weapon, while weaponId
                        // still holds any override.
                        this.stats[attacker][29] = savedWeapon;
                        int speed = this.getSpeed(attacker);
                        int power = speed + this.effects[attacker][7];
                        int woundBase = this.effects[attacker][6];
                        if (this.stats[attacker][29] > 800 || this.stats[attacker][30] > 800) {
                            Effects.trigger(1);
                        }

                        // The force boost in cell 0 is paid from inner force, queued or stored.
                        // When force is short, only what remains is used and force drops to 0; an
                        // attacker with no force gets no boost.
                        int boost = this.stats[attacker][0];
                        if (this.stats[attacker][4] > 0) {
                            int force = this.findPending(attacker, 4);
                            if (force < 0) {
                                force = this.stats[attacker][4];
                            }

                            int remaining;
                            if (force >= boost) {
                                remaining = force - boost;
                            } else {
                                remaining = 0;
                                boost = force;
                            }

                            this.setPendingValue(attacker, 4, remaining);
                        } else {
                            boost = 0;
                        }

                        // Armed attackers get half the boost. The reduction is getDamageReduction,
                        // plus the defender's move column 1 times its weapon-skill level, plus a
                        // tenth of its inner force.
                        int raw = (weaponId != 0 ? boost / 2 : boost) + power;
                        int hit = (useOverrides ? raw + this.overrides[1] : raw) - this.getDamageReduction(defender)
                                - this.effects[defender][1] * weaponLevels[defender] - this.stats[defender][4] / 10;
                        // A weak hit ends between 8 and 15: a negative value becomes 1 and then 9,
                        // and 0..7 gain 8.
                        if (hit < 0) {
                            hit = 1;
                        }

                        if (hit < 8) {
                            hit += 8;
                        }

                        // Crit chance is a random bonus from move column 3 plus 10, plus the
                        // override when used; it is at least 1 and rolled at no more than 70. A
                        // crit adds Random.nextInt(strength) to hit, and an unarmed crit also
                        // makes the wound equal to the hit.
                        int critChance = Random.bonus(this.effects[attacker][3]) + 10;
                        if (useOverrides) {
                            critChance += this.overrides[2];
                        }

                        if (critChance < 1) {
                            critChance = 1;
                        }

                        int wound;
                        if (Random.chance(critChance > 70 ? 70 : critChance)) {
                            hit += Random.nextInt(this.stats[attacker][8]);
                            if (weaponId == 0) {
                                damage = hit;
                                wound = hit;
                            } else {
                                damage = hit;
                                wound = woundBase;
                            }
                        } else {
                            damage = hit;
                            wound = woundBase;
                        }

                        // Constitution × 2 percent chance to take a third off the damage, raising
                        // the wound to the reduced damage.
                        if (Random.chance(this.stats[defender][11] * 2)) {
                            damage -= damage / 3;
                            if (damage > wound) {
                                wound = damage;
                            }
                        }

                        // The armor bonus is the chance to cancel the wound; either way the wound
                        // never exceeds the damage.
                        if (Random.chance(this.getPassiveBonus(defender))) {
                            wound = 0;
                        }

                        if (wound > damage) {
                            wound = damage;
                        }

                        // Damage of at most half speed is replaced by half speed plus
                        // Random.nextInt(half speed). Example: speed 40 and damage 15 give 20 +
                        // nextInt(20).
                        if (damage <= speed / 2) {
                            damage = speed / 2 + Random.nextInt(speed / 2);
                        }

                        this.setCurrentTarget(0, this.effects[attacker][8], 1);
                        int moveLevel = this.calcAttack(attacker, damage);
                        int hp = this.findPending(defender, 1);
                        int newHp = (hp < 0 ? this.stats[defender][1] : hp) - damage;
                        if (newHp < 0) {
                            newHp = 0;
                        }

                        // hp and the cell 2 ceiling each start from their queued value when
                        // present and are held at 0; the wound lowers cell 2.
                        this.setPendingValue(defender, 1, newHp);
                        int hpLimit = this.findPending(defender, 2);
                        int newLimit = (hpLimit < 0 ? this.stats[defender][2] : hpLimit) - wound;
                        this.setPendingValue(defender, 2, newLimit < 0 ? 0 : newLimit);
                        // Same band frame as applyDamage. Example: cell 3 200 and newHp 50 give 7,
                        // plus 47 armed (with band 9 sometimes becoming 10) or 37 unarmed.
                        int frame = 9 - newHp / (this.stats[defender][3] / 10);
                        if (frame < 0) {
                            frame = 0;
                        }

                        if (weaponId != 0) {
                            if (frame == 9 && Random.nextInt(2) == 1) {
                                frame = 10;
                            }

                            frame += 47;
                        } else {
                            frame += 37;
                        }

                        this.setDefenseInfo(2, frame * 256 + moveLevel, 1);
                    }
                }
            }
        } else {
            // On a miss, 65% of the time a dodge frame is shown (252 unarmed, 248..251 armed);
            // otherwise a parry frame from the defender's cell 34 skill, or 243..247 without one.
            int row = this.effects[attacker][8];
            if (Random.chance(65)) {
                this.setCurrentTarget(0, row, 1);
                this.setDefenseInfo(0, weaponId == 0 ? 252 : Random.nextInt(4) + 248, 1);
            } else {
                this.setCurrentTarget(0, row, 1);
                this.setDefenseInfo(0, this.stats[defender][34] != 255
                        ? this.selectMoveRow(defender, this.stats[defender][34], this.stats[defender][35])
                        : Random.nextInt(5) + 243, 1);
            }

            this.stats[attacker][29] = savedWeapon;
            damage = 0;
        }

        return damage;
    }

    /**
     * Maps damage to an animation index per weapon kind. Example: damage 30 against 200 gives
     * percent 15; kind 1 gives 15/25 + 26 = 26, and kind 7 gives 0. For kind 0, skill 44 gives 13;
     * otherwise 65% of the time 7, else one of four variants of step 1.
     */
    int computeMoveLevel(int kind, int damage, int maxHp, int skillId) {
        // Damage as a percentage of the target's maximum hp
        int percent = damage * 1000 / (maxHp == 0 ? 10 : maxHp * 10);
        // With a zero maximum the divisor is 10, as for a maximum of 1; the result is held to
        // 0..100.
        if (percent > 100) {
            percent = 100;
        }

        if (percent < 0) {
            percent = 0;
        }

        switch (kind) {
            case 0: {
                int step = percent / 12;
                if (step > 6) {
                    step = 6;
                }

                if (skillId == 44) {
                    return step + 12;
                }

                if (!Random.chance(65)) {
                    int frame;
                    // Step 6 (percent 72 and up) has no frame of its own for variants 0 and 1, so
                    // 5 is used; variants 2 and 3 use step itself.
                    if (step != 6) {
                        frame = step;
                    } else {
                        frame = 5;
                    }

                    int variant = Random.nextInt(4);
                    if (variant == 0) {
                        return frame;
                    }

                    if (variant == 1) {
                        return frame + 6;
                    }

                    if (variant == 2) {
                        return step + 12;
                    }

                    if (variant == 3) {
                        return step + 19;
                    }
                }

                return 7;
            }
            case 1:
                return percent / 25 + 26;
            case 6: {
                int frame = percent / 25;
                if (Random.chance(85)) {
                    frame += 30;
                } else {
                    frame += 26;
                }

                return frame;
            }
            case 7:
                return percent / 16;
            case 9:
                return percent / 16;
            default:
                return 7;
        }
    }

    void reload() {
        // The local side is loaded from the game first, then the monster into side 1.
        this.refreshFromGame();
        this.loadCharacter(this.characterId);
    }

    /**
     * Rebuilds the local row from GameState.player. Cells 0..127 are zeroed, then the numbers,
     * equipment and eight skill choices are copied. Skill 1 goes in cell 46, the weapon skill's
     * base skill in 48/49, and SkillTable.basicSkills[2..7] in 50..61. Cell 62 is recomputed at
     * the end.
     */
    void refreshFromGame() {
        int side = this.localSide;
        this.playerName = GameState.player.name;

        for (int i = 0; i < 128; ++i) {
            this.stats[side][i] = 0;
        }

        this.stats[side][66] = GameState.player.getSect();
        this.stats[side][0] = GameState.player.forceBoost;
        this.stats[side][1] = GameState.player.hp;
        this.stats[side][2] = GameState.player.maxHp;
        this.stats[side][3] = GameState.player.hpLimit;
        this.stats[side][4] = GameState.player.innerForce;
        this.stats[side][5] = GameState.player.maxInnerForce;
        this.stats[side][6] = GameState.player.energy;
        this.stats[side][7] = GameState.player.maxEnergy;
        this.stats[side][8] = GameState.player.getStrength();
        this.stats[side][9] = GameState.player.getAgility();
        this.stats[side][10] = GameState.player.getWisdom();
        this.stats[side][11] = GameState.player.getConstitution();
        this.stats[side][12] = GameState.player.attackBonus;
        this.stats[side][13] = GameState.player.defenseBonus;
        this.stats[side][67] = GameState.player.money;
        this.stats[side][68] = GameState.player.gender;
        this.stats[side][69] = GameState.player.getAge();

        int i;
        for (i = 0; i < 8; ++i) {
            this.stats[side][i * 2 + 30] = 255;
            this.stats[side][i * 2 + 30 + 1] = 0;
            this.stats[side][i * 2 + 46] = 255;
            this.stats[side][i * 2 + 46 + 1] = 0;
        }

        for (i = 0; i < 16; ++i) {
            this.stats[side][i + 14] = GameState.player.equipment[i];
        }

        for (i = 0; i < 8; ++i) {
            int skillId = GameState.player.skillChoices[i];
            this.stats[side][i * 2 + 30] = skillId;
            this.stats[side][i * 2 + 30 + 1] = GameState.player.getSkillLevel(skillId);
        }

        this.stats[side][46] = 1;
        this.stats[side][47] = GameState.player.getSkillLevel(1);
        int weaponSkill = this.stats[side][32];
        // Only ids below 54 have a weaponKinds entry; 255 and any other id leave the pair as (255,
        // 0).
        if (weaponSkill >= 0 && weaponSkill < 54) {
            int kind = SkillTable.weaponKinds[weaponSkill];
            int baseSkill = SkillTable.baseSkillForKind[kind];
            this.stats[side][48] = baseSkill;
            this.stats[side][49] = GameState.player.getSkillLevel(baseSkill);
        } else {
            this.stats[side][48] = 255;
            this.stats[side][49] = 0;
        }

        for (i = 2; i < 8; ++i) {
            int idx = SkillTable.basicSkills[i];
            this.stats[side][i * 2 + 46] = idx;
            this.stats[side][i * 2 + 46 + 1] = GameState.player.getSkillLevel(idx);
        }

        this.stats[side][62] = GameState.player.getRating();
        this.stats[side][63] = GameState.player.fortune;
        this.stats[side][64] = GameState.player.exp;
        this.stats[side][65] = GameState.player.bloodlust;
        this.recomputeRating(side);
    }

    /**
     * Builds side 1 from MonsterData, always side 1 whatever localSide holds. Cells 4 and 6 share
     * one attribute, as do 5 and 7, and a sect outside 0..8 becomes 0. loadEquipped runs before
     * loadMoveEffects because the latter reads the weapon.
     */
    void loadCharacter(int charId) {
        if (charId < 0 || charId > 179) {
            return;
        }

        this.enemyName = MonsterData.names[charId];

        for (int i = 0; i < 128; ++i) {
            this.stats[1][i] = 0;
        }

        for (int i = 0; i < 8; ++i) {
            this.stats[1][i * 2 + 30] = 255;
            this.stats[1][i * 2 + 30 + 1] = 0;
            this.stats[1][i * 2 + 46] = 255;
            this.stats[1][i * 2 + 46 + 1] = 0;
        }

        int[] attrs = MonsterData.attributes[charId];
        this.stats[1][66] = attrs[1];
        if (this.stats[1][66] > 8 || this.stats[1][66] < 0) {
            this.stats[1][66] = 0;
        }

        this.stats[1][0] = attrs[4];
        this.stats[1][1] = attrs[11];
        this.stats[1][2] = attrs[12];
        this.stats[1][3] = attrs[15];
        this.stats[1][4] = attrs[13];
        this.stats[1][5] = attrs[14];
        this.stats[1][6] = attrs[13];
        this.stats[1][7] = attrs[14];
        this.stats[1][8] = attrs[5];
        this.stats[1][9] = attrs[6];
        this.stats[1][10] = attrs[7];
        this.stats[1][11] = attrs[8];
        this.stats[1][12] = attrs[9];
        this.stats[1][13] = attrs[10];
        this.stats[1][63] = 0;
        this.stats[1][64] = attrs[3];
        this.stats[1][65] = 0;
        this.loadEquipped(charId);

        for (int i = 0; i < 16; ++i) {
            this.stats[1][i + 14] = this.equipped[i];
        }

        this.loadMoveEffects(charId);

        for (int i = 0; i < 16; ++i) {
            this.stats[1][i + 30] = this.effectSlots[i];
        }

        this.stats[1][46] = 1;
        this.stats[1][47] = MonsterData.getSkillLevel(charId, 1);
        int weaponId = this.stats[1][29];
        // The base-skill pair is filled only for an armed monster; otherwise it stays (255, 0)
        // from the reset above.
        if (weaponId > 0) {
            int kind = NameTable.entries[weaponId][1];
            int baseSkill = SkillTable.baseSkillForKind[kind];
            int lv = MonsterData.getSkillLevel(charId, baseSkill);
            this.stats[1][48] = baseSkill;
            this.stats[1][49] = lv;
        }

        for (int i = 2; i < 8; ++i) {
            int idx = SkillTable.basicSkills[i];
            this.stats[1][i * 2 + 46] = idx;
            this.stats[1][i * 2 + 46 + 1] = MonsterData.getSkillLevel(charId, idx);
        }

        this.recomputeRating(1);
    }

    /**
     * Writes the fight's results back. The local side's changed equipment is re-equipped, and
     * monster items no longer in the monster's matching cells are cleared from its item list.
     * Monster hp, hp ceiling and force are stored, as are the player's hp, ceiling, inner force
     * and energy.
     */
    void saveState() {
        int local = this.localSide;
        int opp;
        if (local != 0) {
            opp = 0;
        } else {
            opp = 1;
        }

        for (int slot = 0; slot < 16; ++slot) {
            if (this.stats[local][slot + 14] != GameState.player.equipment[slot]) {
                GameState.player.equip(this.stats[local][slot + 14]);
            }
        }

        int charId = this.characterId;

        int sk;
        for (sk = 0; sk < 5; ++sk) {
            int itemId = MonsterData.items[charId][sk];
            if (itemId != 0) {
                if (NameTable.entries[itemId][0] == 2) {
                    // A weapon or armor entry survives only while the monster still wears it in
                    // the matching cell; runPendingActions zeroes destroyed items.
                    if (this.stats[1][29] != itemId) {
                        MonsterData.items[charId][sk] = 0;
                    }
                } else if (NameTable.entries[itemId][0] == 3) {
                    int armorSlot = NameTable.entries[itemId][1];
                    if (this.stats[1][armorSlot + 14] != itemId) {
                        MonsterData.items[charId][sk] = 0;
                    }
                }
            }
        }

        MonsterData.attributes[charId][11] = this.stats[opp][1];
        MonsterData.attributes[charId][12] = this.stats[opp][2];
        MonsterData.attributes[charId][13] = this.stats[opp][4];
        GameState.player.hp = this.stats[local][1];
        GameState.player.maxHp = this.stats[local][2];
        GameState.player.innerForce = this.stats[local][4];
        GameState.player.energy = this.stats[local][6];
    }

    /**
     * Grants special rewards by monster id. Id 179 settles an event fight from EventScript.state,
     * and a fight matching state[18] while state[19] is 1 sets state[20]. Ids 148..155 each remove
     * one held quest item and add fixed exp, money, inner force, or +3 to every learned skill,
     * recording which in flags[1]. Other ids in 148..178 get nothing.
     */
    void handleReward(int charId) {
        if (charId == 179) {
            EventScript.banditMapId = -1;
            GameState.session.secondary.remaining--;
            GameState.session.primary.remaining--;
            EventScript.state[0] = 0;
            int exp = EventScript.state[3];
            int potential = EventScript.state[4];
            GameState.player.exp += exp;
            GameState.player.potential += potential;
            Messages.show(String.format("\u4f60\u88ab\u5956\u52b1\u4e86\uff1a\n%d \u70b9\u5b9e\u6218\u7ecf\u9a8c\n%d \u70b9\u6f5c\u80fd\n ",
                    exp, potential), 14, 12);
        } else if (EventScript.state[19] == 1 && EventScript.state[18] == charId) {
            EventScript.state[20] = 1;
        } else if (charId >= 148 && charId <= 178 && charId != 156 && charId != 157) {
            int index;
            String text;
            switch (charId) {
                case 148:
                    index = GameState.player.findItem(79, 1);
                    if (index >= 0) {
                        GameState.player.removeItem(index, 1);
                    }

                    GameState.player.exp += 50000;
                    text = "\u83b7\u5f97\u4e86\uff1a\n"
                            + "50000\u70b9\u7ecf\u9a8c\n";
                    GameState.player.flags[1] = 1;
                    Messages.show(text, 14, 12);
                    break;
                case 149:
                    index = GameState.player.findItem(86, 1);
                    if (index >= 0) {
                        GameState.player.removeItem(index, 1);
                    }

                    for (int i = 0; i < 32; ++i) {
                        // 255 marks an empty skill entry, which is left unchanged.
                        if (GameState.player.skills[i][0] != 255) {
                            GameState.player.skills[i][1] += 3;
                        }
                    }

                    GameState.player.maxInnerForce += 200;
                    text = "\u83b7\u5f97\u4e86\uff1a\n"
                            + "\u6b66\u529f\u7b49\u7ea7\u4e0a\u53473\u7ea7\n200\u70b9\u5185\u529b\u4fee\u4e3a\n";
                    GameState.player.flags[1] = 8;
                    Messages.show(text, 14, 12);
                    break;
                case 150:
                    index = GameState.player.findItem(81, 1);
                    if (index >= 0) {
                        GameState.player.removeItem(index, 1);
                    }

                    GameState.player.maxInnerForce += 150;
                    text = "\u83b7\u5f97\u4e86\uff1a\n"
                            + "150\u70b9\u5185\u529b\u4fee\u4e3a\n";
                    GameState.player.flags[1] = 3;
                    Messages.show(text, 14, 12);
                    break;
                case 151:
                    index = GameState.player.findItem(83, 1);
                    if (index >= 0) {
                        GameState.player.removeItem(index, 1);
                    }

                    GameState.player.maxInnerForce += 200;
                    GameState.player.exp += 60000;
                    text = "\u83b7\u5f97\u4e86\uff1a\n"
                            + "200\u70b9\u5185\u529b\u4fee\u4e3a\n60000\u70b9\u7ecf\u9a8c\n";
                    GameState.player.flags[1] = 5;
                    Messages.show(text, 14, 12);
                    break;
                case 152:
                    index = GameState.player.findItem(85, 1);
                    if (index >= 0) {
                        GameState.player.removeItem(index, 1);
                    }

                    for (int i = 0; i < 32; ++i) {
                        if (GameState.player.skills[i][0] != 255) {
                            GameState.player.skills[i][1] += 3;
                        }
                    }

                    GameState.player.exp += 60000;
                    text = "\u83b7\u5f97\u4e86\uff1a\n"
                            + "\u6b66\u529f\u7b49\u7ea7\u4e0a\u53473\u7ea7\n60000\u70b9\u7ecf\u9a8c\n";
                    GameState.player.flags[1] = 7;
                    Messages.show(text, 14, 12);
                    break;
                case 153:
                    index = GameState.player.findItem(84, 1);
                    if (index >= 0) {
                        GameState.player.removeItem(index, 1);
                    }

                    for (int i = 0; i < 32; ++i) {
                        if (GameState.player.skills[i][0] != 255) {
                            GameState.player.skills[i][1] += 3;
                        }
                    }

                    GameState.player.money += 60000;
                    text = "\u83b7\u5f97\u4e86\uff1a\n"
                            + "\u6b66\u529f\u7b49\u7ea7\u4e0a\u53473\u7ea7\n60000\u91d1\u94b1\n";
                    GameState.player.flags[1] = 6;
                    Messages.show(text, 14, 12);
                    break;
                case 154:
                    index = GameState.player.findItem(82, 1);
                    if (index >= 0) {
                        GameState.player.removeItem(index, 1);
                    }

                    GameState.player.maxInnerForce += 200;
                    GameState.player.money += 60000;
                    text = "\u83b7\u5f97\u4e86\uff1a\n"
                            + "200\u70b9\u5185\u529b\u4fee\u4e3a\n60000\u91d1\u94b1\n";
                    GameState.player.flags[1] = 4;
                    Messages.show(text, 14, 12);
                    break;
                case 155:
                    index = GameState.player.findItem(80, 1);
                    if (index >= 0) {
                        GameState.player.removeItem(index, 1);
                    }

                    GameState.player.exp += 50000;
                    GameState.player.money += 50000;
                    text = "\u83b7\u5f97\u4e86\uff1a\n"
                            + "50000\u70b9\u7ecf\u9a8c\n50000\u91d1\u94b1";
                    GameState.player.flags[1] = 2;
                    Messages.show(text, 14, 12);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Collects the monster's still-held items as drops. For a mode 0 fight not ended through
     * finished, it runs the defeat path when side 0's hp is 0, otherwise the reward path.
     * saveState runs in every case, after the drops have been read.
     */
    void finishBattle() {
        int charId = this.characterId;

        for (int i = 0; i < 5; ++i) {
            drops[i] = 0;
        }

        int count = 0;

        for (int i = 0; i < 5; ++i) {
            int itemId = MonsterData.items[charId][i];
            if (itemId != 0) {
                // Weapons and armor drop only while still in the monster's cells; items of any
                // other kind always drop.
                if (NameTable.entries[itemId][0] == 2) {
                    if (this.stats[1][29] != itemId) {
                        continue;
                    }
                } else if (NameTable.entries[itemId][0] == 3) {
                    int armorSlot = NameTable.entries[itemId][1];
                    if (this.stats[1][armorSlot + 14] != itemId) {
                        continue;
                    }
                }

                drops[count++] = (short) itemId;
            }
        }

        int reward = MonsterData.attributes[charId][16];
        if (this.mode == 0 && !this.finished) {
            // Side 0 is tested directly; it is the row refreshFromGame fills while localSide is 0.
            if (this.stats[0][1] <= 0) {
                GameState.player.applyDefeat();
                GameState.handleDefeat();
                Messages.showDefeat();
                GameState.resumeAfterDefeat();
            } else {
                this.handleReward(charId);
                Messages.showSpoils(reward, drops);

                for (int i = 0; i < 5; ++i) {
                    GameState.player.acquire(drops[i]);
                }

                GameState.player.money += reward;
                // A win also sets the monster's tile flag to 1.
                Tiles.setFlag(charId, (byte) 1);
            }
        }

        this.saveState();
    }
}
