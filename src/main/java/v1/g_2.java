package v1;

import kotlin.random.Random;

/**
 * Each method forwards its arguments unchanged to the same-named static method of i_2 and returns
 * its result.
 */
public final class g_2 extends i_2 {

    public static int a(int a, int b) {
        return i_2.a(a, b);
    }

    public static int b(int a, int b) {
        return i_2.b(a, b);
    }

    public static int c(int value, int min, int max) {
        return i_2.c(value, min, max);
    }

    public static d_2 d(int first, int last) {
        return i_2.d(first, last);
    }

    public static int e(f_2 seq, Random random) {
        return i_2.e(seq, random);
    }

    public static f_2 f(int first, int last) {
        return i_2.f(first, last);
    }
}
