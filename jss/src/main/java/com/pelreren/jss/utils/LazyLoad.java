/*
 * Caches the result of a loader callback per key object, so later calls with an equal key return
 * the cached value instead of loading again. A shared WeakHashMap maps each key to an instance
 * that holds the loaded value through a WeakReference, so entries vanish once the key or value is
 * collected. The collection and map overloads fill the passed container in place and register it
 * as its own key. Calling expire drops an entry so the next get loads again.
 */
package com.pelreren.jss.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

public class LazyLoad<T> {
    private static final Logger log = Logger.getLogger(LazyLoad.class);
    private static final Map<Object, LazyLoad> loaders = new WeakHashMap<Object, LazyLoad>();

    public static <T> T get(T t, LazyLoader<T> lazyLoader) {
        log.fatal("Lazily Loading Object " + t);
        // A null key cannot be cached, so load runs on every such call.
        if (t == null) {
            return lazyLoader.load();
        }
        // get and put are separate steps with no lock, so concurrent callers may each run
        // load.
        LazyLoad<T> loader = loaders.get(t);
        T value = loader == null ? null : loader.target.get();
        if (value == null) {
            value = lazyLoader.load();
            loaders.put(t, new LazyLoad<T>(value));
        }


        log.fatal("Lazily Loaded Object " + value);
        // A cleared WeakReference causes a reload above, so the value is held strongly here.
        return value;
    }

    public static <T, C extends Collection<T>> C get(C c, LazyLoader<C> lazyLoader) {
        log.fatal("Lazily Loading Collection " + c);

        // Only the first call for an equal key clears and refills the container; later calls
        // return it untouched.
        if (!loaders.containsKey(c)) {
            c.clear();
            c.addAll(lazyLoader.load());

            loaders.put(c, new LazyLoad<C>(c));
        }

        LazyLoad<C> loader = loaders.get(c);

        log.fatal("Lazily Loaded Collection " + loader.target.get());
        return loader.target.get();
    }

    public static <T, U, M extends Map<T, U>> M get(M m, LazyLoader<M> lazyLoader) {
        log.fatal("Lazily Loading Map " + m);

        if (!loaders.containsKey(m)) {
            m.clear();
            m.putAll(lazyLoader.load());

            loaders.put(m, new LazyLoad<M>(m));
        }

        LazyLoad<M> loader = loaders.get(m);


        log.fatal("Lazily Loaded Map" + loader.target.get());
        return loader.target.get();
    }


    private LazyLoad(T target) {
        this.target = new WeakReference<T>(target);
    }

    public static abstract class LazyLoader<T> {
        protected abstract T load();
    }

    private final WeakReference<T> target;

    public static <T> boolean expire(T t) {
        return loaders.remove(t) != null;
    }

    /**
     * Source retention means this marker is discarded at compile time and cannot be read by
     * reflection.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.METHOD})
    public static @interface Lazy {
    }
}
