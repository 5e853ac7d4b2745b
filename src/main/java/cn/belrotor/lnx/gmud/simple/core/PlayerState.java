package cn.belrotor.lnx.gmud.simple.core;

import java.util.Arrays;

/**
 * The character. Skill rows are {id, level, points, 0, points needed} with id 255 for an empty
 * row; inventory rows are {item id, 0, count} with id 0 for an empty row. equipment holds item ids
 * by slot, slot 15 being the weapon.
 */
class PlayerState {
    String name;
    int gender;
    int spriteSet;
    int sect;
    int realm;
    int minutes;
    int time;
    int hp;
    /** The hp that hp regrows to; wounds lower it. */
    int maxHp;
    /** What maxHp regrows to. */
    int hpLimit;
    int innerForce;
    int maxInnerForce;
    int energy;
    int maxEnergy;
    int forceBoost;
    int attackBonus;
    int defenseBonus;
    int strength;
    int agility;
    int wisdom;
    int constitution;
    int dexterity;
    int speed;
    int fortune;
    int bloodlust;
    int exp;
    int potential;
    int money;
    int water;
    /** Regeneration waits until both counts run out; each pass takes one from each. */
    int poisonTurns;
    int burnTurns;
    /** The npc id of the player's master. */
    int location = 255;
    int[] flags = new int[10];
    int[] quest = new int[7];
    int[] equipment = new int[16];
    int[] skillChoices = new int[8];
    int[][] skills = new int[32][5];
    int[][] items = new int[32][3];

    PlayerState(String name) {
        this.name = name;
        this.strength = 20;
        this.agility = 20;
        this.wisdom = 20;
        this.constitution = 20;
        this.dexterity = 20;
        this.speed = 20;
        this.fortune = 20;
        this.money = 100;
        this.water = 10;
        for (int[] row : this.skills) {
            row[0] = 255;
        }
        learn(0, 10);
        learn(1, 10);
        learn(4, 10);
        learn(7, 1);
        learn(8, 1);
        learn(10, 10);
        Arrays.fill(this.skillChoices, 255);
        this.skillChoices[0] = 10;
        this.skillChoices[3] = 0;
        this.hpLimit = calcHpLimit();
        this.maxHp = this.hpLimit;
        this.hp = this.maxHp;
        this.maxInnerForce = 100;
        this.innerForce = 100;
        this.maxEnergy = 100;
        this.energy = 100;
    }

    private void learn(int skillId, int level) {
        int i = findCharacter(255);
        this.skills[i][0] = skillId;
        this.skills[i][1] = level;
        refreshCharacter(i);
    }

    int calcHpLimit() {
        return 60 + this.constitution * 2 + this.exp / 1000;
    }

    int calcRecovery() {
        return this.constitution * 2 + getSkillLevel(0);
    }

    int getStrength() {
        return this.strength + getSkillLevel(1) / 10;
    }

    int getAgility() {
        return this.agility + getSkillLevel(4) / 10;
    }

    int getWisdom() {
        return this.wisdom;
    }

    int getConstitution() {
        return this.constitution + getSkillLevel(0) / 10;
    }

    // The innate attributes, without skill bonuses: the bandit is scaled on them.

    int getHp() {
        return this.strength;
    }

    int getMp() {
        return this.agility;
    }

    int power() {
        return this.wisdom;
    }

    int getDefense() {
        return this.constitution;
    }

    int getSpirit() {
        return this.maxInnerForce / 10;
    }

    /**
     * The highest skill level; the bandit's skills are set from it.
     */
    int getMaxHp() {
        int max = 0;
        for (int[] row : this.skills) {
            if (row[0] != 255 && row[1] > max) {
                max = row[1];
            }
        }
        return max;
    }

    int getSect() {
        return this.sect;
    }

    boolean hasTrait(int sectId) {
        return this.sect == sectId;
    }

    int getAge() {
        return 14 + this.minutes / 1440;
    }

    /**
     * FighterState.recomputeRating replaces this value, so it starts from 0.
     */
    int getRating() {
        return 0;
    }

    int luck() {
        return this.fortune;
    }

    int maxWater() {
        return this.constitution + 10;
    }

    int findCharacter(int skillId) {
        for (int i = 0; i < this.skills.length; i++) {
            if (this.skills[i][0] == skillId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the points the next level needs: the square of that level.
     */
    void refreshCharacter(int idx) {
        int next = this.skills[idx][1] + 1;
        this.skills[idx][4] = next * next;
    }

    int getSkillLevel(int skillId) {
        int i = skillId == 255 ? -1 : findCharacter(skillId);
        return i < 0 ? 0 : this.skills[i][1];
    }

    int getSkillCount() {
        int n = 0;
        for (int[] row : this.skills) {
            if (row[0] != 255) {
                n++;
            }
        }
        return n;
    }

    int getLevelSum() {
        int sum = 0;
        for (int[] row : this.skills) {
            if (row[0] != 255) {
                sum += row[1];
            }
        }
        return sum;
    }

    /**
     * Returns the inventory row holding at least minCount of the item, or -1.
     */
    int findItem(int itemId, int minCount) {
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i][0] == itemId && this.items[i][2] >= minCount) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds one of the item to its stack or to a free row; 0 is no item, and a full inventory
     * refuses. Armour is worn at once when its slot is free, as there is no other way to put it on.
     */
    boolean acquire(int itemId) {
        if (itemId <= 0) {
            return false;
        }
        int i = findItem(itemId, 1);
        if (i < 0) {
            i = findItem(0, 0);
        }
        if (i < 0) {
            return false;
        }
        this.items[i][0] = itemId;
        this.items[i][2]++;
        if (NameTable.entries[itemId][0] == 3 && this.equipment[NameTable.entries[itemId][1]] == 0) {
            equip(itemId);
        }
        return true;
    }

    void removeItem(int idx, int n) {
        this.items[idx][2] -= n;
        if (this.items[idx][2] <= 0) {
            removeItem(idx);
        }
    }

    /**
     * Removes the whole row; an item that is worn comes off too.
     */
    void removeItem(int idx) {
        int itemId = this.items[idx][0];
        for (int slot = 0; slot < 16; slot++) {
            if (this.equipment[slot] == itemId) {
                this.equipment[slot] = 0;
            }
        }
        this.items[idx][0] = 0;
        this.items[idx][2] = 0;
    }

    /**
     * Puts the item in the inventory row to use: weapons and armour are worn.
     */
    void dropItem(int idx) {
        equip(this.items[idx][0]);
    }

    void equip(int itemId) {
        if (itemId <= 0) {
            return;
        }
        int[] entry = NameTable.entries[itemId];
        if (entry[0] == 2) {
            this.equipment[15] = itemId;
        } else if (entry[0] == 3) {
            this.equipment[entry[1]] = itemId;
        }
    }

    void unequipWeapon() {
        this.equipment[15] = 0;
    }

    void unequipArmor(int slot) {
        this.equipment[slot] = 0;
    }

    /**
     * The weapon in hand, so that it can be taken up again later.
     */
    int getSkillSlot() {
        return this.equipment[15];
    }

    /**
     * Heals the character fully.
     */
    void restore() {
        this.maxHp = this.hpLimit;
        this.hp = this.maxHp;
        this.innerForce = this.maxInnerForce;
        this.energy = this.maxEnergy;
    }

    /**
     * A beaten player loses half the money carried.
     */
    void applyDefeat() {
        this.money /= 2;
    }
}
