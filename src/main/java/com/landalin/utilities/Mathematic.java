package com.landalin.utilities;

import java.util.Random;

public class Mathematic {
    private static final Random random = new Random();

    /**
     * A random whole number from min to max, both included.
     */
    public static int rnd(int min, int max) {
        // Needs max >= min, or nextInt throws. For example, rnd(3, 5) gives nextInt(3) + 3, which
        // is 3..5.
        return min + random.nextInt(max - min + 1);
    }
}
