/*
 * Lets Java callers clamp integers and build or sample integer ranges through Kotlin's standard
 * range helpers.
 */
package v1;

import kotlin.random.Random;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Each method forwards its arguments unchanged to Kotlin's range function of RangesKt and returns
 * its result.
 */
public final class g_2 {

    public static int a(int a, int b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    public static int b(int a, int b) {
        return RangesKt.coerceAtMost(a, b);
    }

    /**
     * coerceIn throws IllegalArgumentException when min exceeds max; e.g. c(15, 0, 10) returns 10.
     */
    public static int c(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static IntProgression d(int first, int last) {
        return RangesKt.downTo(first, last);
    }

    public static int e(IntRange seq, Random random) {
        return RangesKt.random(seq, random);
    }

    /**
     * The range excludes last, so f(0, 3) covers 0, 1 and 2, and f(3, 3) is empty.
     */
    public static IntRange f(int first, int last) {
        return RangesKt.until(first, last);
    }
}
