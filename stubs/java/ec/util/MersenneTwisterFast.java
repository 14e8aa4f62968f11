/*
 * Stand-in for ec.util.MersenneTwisterFast (not available from any reachable repository): own
 * implementation of the MT19937 generator with the members the game calls. A given seed gives the
 * same sequence on every device.
 */
package ec.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * MT19937 pseudo-random generator (not synchronized). A long seed is fed to the generator's
 * array seeding as two 32-bit words (low word first).
 */
public class MersenneTwisterFast {
    private static final int N = 624;
    private static final int M = 397;
    private static final int MATRIX_A = 0x9908b0df;
    private static final int UPPER_MASK = 0x80000000;
    private static final int LOWER_MASK = 0x7fffffff;
    private static final AtomicLong SEED_COUNTER = new AtomicLong();

    private final int[] mt = new int[N];
    private int index;

    /** Seeded from the clock (and a counter, so generators made together differ). */
    public MersenneTwisterFast() {
        this(System.nanoTime() ^ (SEED_COUNTER.incrementAndGet() * 0x9E3779B97F4A7C15L));
    }

    public MersenneTwisterFast(long seed) {
        seed(new int[] { (int) seed, (int) (seed >>> 32) });
    }

    private void seed(int[] key) {
        mt[0] = 19650218;
        for (int i = 1; i < N; i++) {
            mt[i] = 1812433253 * (mt[i - 1] ^ (mt[i - 1] >>> 30)) + i;
        }
        int i = 1;
        int j = 0;
        for (int k = Math.max(N, key.length); k > 0; k--) {
            mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1664525)) + key[j] + j;
            i++;
            j++;
            if (i >= N) {
                mt[0] = mt[N - 1];
                i = 1;
            }
            if (j >= key.length) {
                j = 0;
            }
        }
        for (int k = N - 1; k > 0; k--) {
            mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1566083941)) - i;
            i++;
            if (i >= N) {
                mt[0] = mt[N - 1];
                i = 1;
            }
        }
        mt[0] = 0x80000000;
        index = N;
    }

    /** The next 32 random bits. */
    private int next32() {
        if (index >= N) {
            for (int k = 0; k < N; k++) {
                int y = (mt[k] & UPPER_MASK) | (mt[(k + 1) % N] & LOWER_MASK);
                mt[k] = mt[(k + M) % N] ^ (y >>> 1) ^ ((y & 1) != 0 ? MATRIX_A : 0);
            }
            index = 0;
        }
        int y = mt[index++];
        y ^= y >>> 11;
        y ^= (y << 7) & 0x9d2c5680;
        y ^= (y << 15) & 0xefc60000;
        y ^= y >>> 18;
        return y;
    }

    /** Uniform in [0, n). */
    public int nextInt(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive: " + n);
        }
        if ((n & -n) == n) {
            return (int) ((n * (long) (next32() >>> 1)) >> 31);
        }
        int bits;
        int value;
        do {
            // reject the top partial range so every value is equally likely
            bits = next32() >>> 1;
            value = bits % n;
        } while (bits - value + (n - 1) < 0);
        return value;
    }

    /** Uniform in [0, 1) with 53 random bits. */
    public double nextDouble() {
        long high = next32() >>> 5;
        long low = next32() >>> 6;
        return ((high << 26) + low) / (double) (1L << 53);
    }

    public boolean nextBoolean() {
        return next32() < 0;
    }
}
