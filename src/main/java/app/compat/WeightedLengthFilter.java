/*
 * Input filter that caps text at a weighted length, where each char above 128 counts twice and
 * every other char once. filter weighs the inserted range against the text left after the replaced
 * range is removed. It then accepts the insertion whole, rejects it, or keeps the longest prefix
 * that fits.
 */
package app.compat;

import android.text.InputFilter;
import android.text.Spanned;

public class WeightedLengthFilter implements InputFilter {

    private int maxLength;

    public WeightedLengthFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    private static int calculateWeightedLength(CharSequence text) {
        int length = text.length();
        // Adds one per char above 128 to the plain length; two ASCII chars and one char above 128
        // weigh 3 + 1 = 4.
        for (int i = length - 1; i >= 0; --i) {
            if (isNonAscii(text.charAt(i)))
                ++length;
        }
        return length;
    }

    private static CharSequence truncateByWeight(CharSequence text, int start,
                                                 int limit) {
        int length = 0;
        int i = start;
        for (; length < limit; ++length, ++i) {
            // Stops before a char that would pass limit: with limit 2, "a" followed by a char
            // above 128 would reach 3, so only "a" is kept.
            if (isNonAscii(text.charAt(i)) && ++length >= limit)
                break;
        }
        return text.subSequence(start, i);
    }

    private static boolean isNonAscii(char c) {
        return c < 0 || c > 128;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        int increment = calculateWeightedLength(source.subSequence(start, end));
        int originalLength = calculateWeightedLength(dest);
        // Replaced chars are subtracted by their weight; e.g. max 10, dest weighing 8, replacing
        // one char above 128 leaves 10 - (8 - 2) = 4.
        int weightLeft = maxLength - (originalLength - calculateWeightedLength(dest.subSequence(dstart, dend)));
        if (weightLeft <= 0)
            return "";
        else if (weightLeft >= increment)
            return null;
        // This line is reached only when the whole range outweighs weightLeft, so the walk above
        // stops before end.
        int limit = start + truncateByWeight(source, start, weightLeft).length();
        int prevLimit = limit - 1;
        // Drops a trailing high surrogate so a surrogate pair is never split; an empty result
        // rejects the input.
        if (limit == start || Character.isHighSurrogate(source.charAt(prevLimit))
                && --limit == start)
            return "";
        return source.subSequence(start, limit);
    }
}
