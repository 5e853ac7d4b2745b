package cn.belrotor.lnx.gmud.simple.core;

/**
 * Random numbers for the rules.
 */
class Random {
    static java.util.Random source = new java.util.Random();

    /**
     * Returns 0..n-1, and 0 for n <= 0: callers reach 0 with no unlocked move row, a realm of 0 or
     * a strength of 0.
     */
    static int nextInt(int n) {
        return n > 0 ? source.nextInt(n) : 0;
    }

    /**
     * True pct times in 100, so 0 or less never holds and 100 or more always does.
     */
    static boolean chance(int pct) {
        return nextInt(100) < pct;
    }

    /**
     * A random bonus of 0..value from a table value; a value of 0 or less gives 0.
     */
    static int bonus(int value) {
        return nextInt(value + 1);
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Replaces every occurrence of word in s, taken literally.
     */
    static String replaceWord(String s, String word, String repl) {
        return s.replace(word, repl);
    }
}
