/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * a pool of factories and instances, one entry per key.
 */
package com.sap.b1i.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A pool of instances, one entry (factory plus instances) per key.
 * Keys are matched by compareTo; the first key object of an entry is kept as its key.
 * A shared pool hands the same instance of a key to every caller; any other pool hands an
 * instance out exclusively until releaseItem. Size limits of 0 mean no limit.
 * The pool-wide lock guards the map only; factories run under the lock of their entry.
 **/
public class LRUCachePool {

    /**
     * One key: its factory, and its shared instance or its idle and checked-out instances.
     * Locked while its factory runs.
     **/
    private static final class Entry extends ReentrantLock {

        private static final long serialVersionUID = 1L;

        LRUCachePoolItemFactory factory;
        boolean dead;
        long used;
        LRUCachePoolItem shared;
        // Instances are tracked by identity: the items' equals is not usable.
        final Set<LRUCachePoolItem> idle = Collections.newSetFromMap(new IdentityHashMap<>());
        final Map<LRUCachePoolItem, Integer> out = new IdentityHashMap<>();
    }

    private final String name;
    private final boolean isShared;
    private final int maxItems;
    private final int maxInst;
    private volatile LRUCachePoolFactoryProvider provider;
    private final TreeMap<Object, Entry> entries = new TreeMap<>();
    private long clock = 0;

    /**
     * Constructor
     * @param name      name of pool used in logging
     * @param shared    true: one instance per key for all callers, never released
     * @param i1        unused
     * @param sureItems entries guaranteed to exist (unused)
     * @param maxItems  max entries in the pool, least recently used are dropped (0 = no limit)
     * @param sureInst  instances guaranteed to exist (unused)
     * @param maxInst   max idle instances per entry (0 = no limit)
     * @param provider  the factory provider; may be null until registerFactoryProvider
     **/
    public LRUCachePool(final String name, final boolean shared, final int i1, final int sureItems,
        final int maxItems, final int sureInst, final int maxInst,
        final LRUCachePoolFactoryProvider provider) {
        this(name, shared, false, i1, sureItems, maxItems, sureInst, maxInst, 0, provider);
    }

    /**
     * Constructor, as above; i6 is unused.
     **/
    public LRUCachePool(final String name, final boolean shared, final int i1, final int sureItems,
        final int maxItems, final int sureInst, final int maxInst, final int i6,
        final LRUCachePoolFactoryProvider provider) {
        this(name, shared, false, i1, sureItems, maxItems, sureInst, maxInst, i6, provider);
    }

    /**
     * Constructor, as above; b2 and i6 are unused. Calls neither the provider nor a factory.
     **/
    public LRUCachePool(final String name, final boolean shared, final boolean b2, final int i1,
        final int sureItems, final int maxItems, final int sureInst, final int maxInst, final int i6,
        final LRUCachePoolFactoryProvider provider) {
        this.name = name;
        this.isShared = shared;
        this.maxItems = maxItems;
        this.maxInst = maxInst;
        this.provider = provider;
    }

    /**
     * @return the name given to the constructor.
     **/
    public String getName() {
        return name;
    }

    /**
     * Sets the provider used for all keys.
     * @param selector unused (always null)
     * @param provider the factory provider
     **/
    public void registerFactoryProvider(final Object selector,
        final LRUCachePoolFactoryProvider provider) {
        this.provider = provider;
    }

    /**
     * Returns an instance for the key: the shared one, an idle one, or a new one.
     * @param key  the key; kept as entry key and passed to provider and factory.
     * @param b1   unused
     * @param b2   unused
     * @return the instance, or null if the provider or the factory gives null.
     * @throws Exception from the provider or the factory.
     **/
    public LRUCachePoolItem getItem(final Object key, final boolean b1, final boolean b2)
        throws Exception {
        final Entry e = lockEntry(key);
        if (e == null) {
            return null;
        }
        try {
            LRUCachePoolItem item = isShared ? e.shared : null;
            if (item != null && !item.checkUsability()) {
                item.mustDestroy();
                item = e.shared = null;
            }
            for (Iterator<LRUCachePoolItem> it = e.idle.iterator(); item == null && it.hasNext();) {
                item = it.next();
                it.remove();
                if (!item.checkUsability()) {
                    item.mustDestroy();
                    item = null;
                }
            }
            if (item == null) {
                item = e.factory.createItem(key);
                if (item == null) {
                    return null;
                }
                item.afterCreate(this);
                if (isShared) {
                    e.shared = item;
                }
            }
            if (!isShared) {
                // One object may be checked out several times (a factory may return it again).
                e.out.merge(item, 1, Integer::sum);
            }
            return item;
        }
        finally {
            e.unlock();
        }
    }

    /**
     * Returns the factory for the key, creating the entry without an instance if needed.
     * @param key  the key; kept as entry key and passed to the provider.
     * @return the factory, or null if the provider gives null.
     * @throws Exception from the provider.
     **/
    public LRUCachePoolItemFactory getFactory(final Object key) throws Exception {
        final Entry e = lockEntry(key);
        if (e == null) {
            return null;
        }
        try {
            return e.factory;
        }
        finally {
            e.unlock();
        }
    }

    /**
     * Gives back an instance taken by getItem.
     * @param key      a key equal to the one given to getItem
     * @param item     the instance
     * @param destroy  true: do not pool the instance again
     **/
    public void releaseItem(final Object key, final LRUCachePoolItem item, final boolean destroy) {
        final Entry e;
        synchronized (entries) {
            e = entries.get(key);
        }
        if (e != null) {
            e.lock();
            try {
                final Integer n = e.out.remove(item);
                if (n != null && n > 1) {
                    e.out.put(item, n - 1);
                }
                // Instances of an entry invalidated meanwhile are not in its successor's list.
                if (n != null && !destroy && !e.dead && (maxInst <= 0 || e.idle.size() < maxInst)) {
                    if (n == 1) {
                        e.idle.add(item);
                    }
                    return;
                }
            }
            finally {
                e.unlock();
            }
        }
        item.mustDestroy();
    }

    /**
     * Removes the entry of the key; its idle instances and its factory are destroyed, its
     * checked-out instances when they come back.
     * @param key  the key
     **/
    public void invalidateKey(final Object key) {
        final Entry e;
        synchronized (entries) {
            e = entries.remove(key);
        }
        destroy(e);
    }

    /**
     * Removes the entries of the keys, as invalidateKey does.
     * @param keys  the keys; an empty array invalidates every entry.
     **/
    public void invalidateKeys(final Object[] keys) {
        if (keys.length == 0) {
            kill();
        }
        for (Object key : keys) {
            invalidateKey(key);
        }
    }

    /**
     * Removes every entry, as invalidateKey does. The pool stays usable.
     **/
    public void kill() {
        final List<Entry> all;
        synchronized (entries) {
            all = new ArrayList<>(entries.values());
            entries.clear();
        }
        for (Entry e : all) {
            destroy(e);
        }
    }

    /**
     * Releases the pool, as kill does.
     **/
    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() {
        try {
            kill();
        }
        catch (Throwable th) {
            // nothing can handle it here
        }
    }

    /**
     * Finds or adds the entry of the key and creates its factory if it has none yet
     * (provider.createFactory, then factory.afterCreate).
     * @return the entry, locked by the caller's thread, or null if the provider gives null.
     **/
    private Entry lockEntry(final Object key) throws Exception {
        while (true) {
            Entry e;
            List<Entry> victims = List.of();
            synchronized (entries) {
                e = entries.get(key);
                if (e == null) {
                    e = new Entry();
                    entries.put(key, e);
                    victims = evict(e);
                }
                e.used = ++clock;
            }
            for (Entry v : victims) {
                destroy(v);
                v.unlock();
            }
            e.lock();
            if (e.dead) {
                // invalidated while waiting: look up again
                e.unlock();
                continue;
            }
            if (e.factory != null) {
                return e;
            }
            try {
                final LRUCachePoolItemFactory f = provider.createFactory(key);
                if (f != null) {
                    f.afterCreate(this);
                    e.factory = f;
                    return e;
                }
            }
            finally {
                if (e.factory == null) {
                    // nothing stored for a key that cannot be served
                    e.dead = true;
                    synchronized (entries) {
                        if (entries.get(key) == e) {
                            entries.remove(key);
                        }
                    }
                    e.unlock();
                }
            }
            return null;
        }
    }

    /**
     * Removes the least recently used entries beyond maxItems, preferring those with no
     * instance checked out. Called under the map lock; skips entries locked by a thread.
     * @param keep  the entry just added
     * @return the removed entries, locked by this thread, to be destroyed outside the map lock.
     **/
    private List<Entry> evict(final Entry keep) {
        final List<Entry> victims = new ArrayList<>();
        while (maxItems > 0 && entries.size() > maxItems) {
            Map.Entry<Object, Entry> lru = null;
            for (Map.Entry<Object, Entry> me : entries.entrySet()) {
                final Entry c = me.getValue();
                // out is read without the entry lock: it is only a preference
                if (c != keep && !c.isLocked() && (lru == null
                    || Boolean.compare(!c.out.isEmpty(), !lru.getValue().out.isEmpty()) * 2
                    + Long.compare(c.used, lru.getValue().used) < 0)) {
                    lru = me;
                }
            }
            if (lru == null || !lru.getValue().tryLock()) {
                break;
            }
            victims.add(lru.getValue());
            entries.remove(lru.getKey());
        }
        return victims;
    }

    /**
     * Destroys a removed entry: its idle or shared instances, then its factory.
     * Waits for a factory still running on it.
     **/
    private void destroy(final Entry e) {
        if (e == null) {
            return;
        }
        e.lock();
        try {
            e.dead = true;
            for (LRUCachePoolItem item : e.idle) {
                item.mustDestroy();
            }
            e.idle.clear();
            if (e.shared != null) {
                e.shared.mustDestroy();
                e.shared = null;
            }
            if (e.factory != null) {
                e.factory.mustDestroy();
                e.factory = null;
            }
        }
        finally {
            e.unlock();
        }
    }
}
