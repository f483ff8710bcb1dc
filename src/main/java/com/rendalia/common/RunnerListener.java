/*
 * Callback base for GlobalRunner; onTick receives the milliseconds GlobalRunner measured for that
 * tick.
 */
package com.rendalia.common;

abstract class RunnerListener {
    public abstract void onTick(long delay);
}
