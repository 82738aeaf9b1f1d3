/*
 * Stand-in for the host platform's distributed lock: a lock by key within this process.
 */
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {
    private static final Set<String> LOCKED = new HashSet<>();
    private final String key;
    private boolean held;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (LOCKED) {
            held = LOCKED.add(key);
            return held;
        }
    }

    /** Waits until the lock is free, then holds it. */
    public void lock() {
        synchronized (LOCKED) {
            while (!LOCKED.add(key)) {
                try {
                    LOCKED.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            held = true;
        }
    }

    public void unlock() {
        synchronized (LOCKED) {
            if (held) {
                LOCKED.remove(key);
                held = false;
                LOCKED.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
