/*
 * Stand-in for JBox2D 2.0's org.jbox2d.pooling.SingletonPool: own small replacement (JBox2D 2.0
 * is not available); only the shared Distance the engine asks for.
 */
package org.jbox2d.pooling;

import org.jbox2d.collision.Distance;

public final class SingletonPool {
    private static final Distance DISTANCE = new Distance();

    private SingletonPool() {
    }

    public static Distance getDistance() {
        return DISTANCE;
    }
}
