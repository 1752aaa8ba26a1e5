// Stand-in for the host platform: a named lock, held within this process.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;

    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String lockKey) {
        return new DLock(lockKey);
    }

    public boolean tryLock() {
        locked = HELD.add(key);
        return locked;
    }

    /** Waits until the lock is free, then holds it. */
    public void lock() {
        synchronized (HELD) {
            while (!HELD.add(key)) {
                try {
                    HELD.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for " + key, e);
                }
            }
            locked = true;
        }
    }

    /** Releases the lock if this instance holds it; harmless otherwise. */
    public void unlock() {
        if (locked) {
            locked = false;
            synchronized (HELD) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }
}
