/*
 * Keeps reusable objects in two concurrent maps, active and idle, each keyed by the object and
 * holding the time of its last move between them. checkOut scans the idle entries and expires any
 * that have been idle longer than timeoutMillis or that fail validate. It hands out the first
 * valid one, or calls create(param) when none is left. checkIn moves an object back to idle with a
 * fresh timestamp. Subclasses supply create, validate and expire, and every public method
 * synchronizes on the pool.
 */
package com.talvaria.android.wunelliutilities;

import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ObjectPool<T, P> {
    /**
     * Set to 30000 by the constructor. The idle age must exceed it, not just equal it: an object
     * idle since 1000 is kept at now 31000 and expired at now 31001.
     */
    private final long timeoutMillis;
    private final ConcurrentHashMap<T, Long> activeObjects;
    private final ConcurrentHashMap<T, Long> idleObjects;

    public ObjectPool() {
        timeoutMillis = 30000; //30 seconds

        activeObjects = new ConcurrentHashMap<>(0);
        idleObjects = new ConcurrentHashMap<>(0);
    }

    protected abstract T create(P param);

    public abstract boolean validate(T object);

    public abstract void expire(T object);

    public synchronized void checkIn(T object) {

        activeObjects.remove(object);
        idleObjects.put(object, Calendar.INSTANCE.currentTime());

    }

    public synchronized T checkOut(P param) {

        long now = Calendar.INSTANCE.currentTime();
        T object;

        if (idleObjects.size() > 0) {

            Enumeration<T> e = idleObjects.keys();

            while (e.hasMoreElements()) {

                object = e.nextElement();

                if ((now - idleObjects.get(object)) > timeoutMillis) {

                    idleObjects.remove(object);
                    expire(object);
                    object = null;

                } else {

                    if (validate(object)) {

                        idleObjects.remove(object);
                        activeObjects.put(object, now);

                        return (object);

                    } else {

                        idleObjects.remove(object);
                        expire(object);
                        object = null;

                    }

                }

            }

        }

        object = create(param);
        activeObjects.put(object, now);

        return (object);

    }

    /**
     * Returns the map's live key view rather than a copy, so later check-ins and check-outs show
     * through it.
     */
    public synchronized Set<T> getActive() {

        return activeObjects.keySet();

    }


}
