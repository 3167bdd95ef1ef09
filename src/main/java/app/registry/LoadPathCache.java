/*
 * Caches load paths by the triple of data, resource and transcode class, storing a shared sentinel
 * when a path is missing. get returns null for a triple never put and the sentinel for one put as
 * null, so callers use isEmptyPath to tell the two apart. Lookups borrow one pooled key to avoid
 * allocating per call, while put always stores a fresh key.
 */
package app.registry;

import androidx.collection.ArrayMap;

import com.bumptech.glide.load.resource.transcode.UnitTranscoder;
import com.bumptech.glide.util.MultiClassKey;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class LoadPathCache {
    // Stored in place of a null path, so that a missing path is cached as well.
    private static final LoadPath EMPTY_PATH = new LoadPath(
            Object.class,
            Object.class,
            Object.class,
            Collections.singletonList(
                    new DecodePath(
                            Object.class,
                            Object.class,
                            Object.class,
                            Collections.emptyList(),
                            UnitTranscoder.get(),
                            null)),
            null);
    private final ArrayMap cache = new ArrayMap<>();
    private final AtomicReference reusableKey = new AtomicReference<>();

    private MultiClassKey getKey(Class dataClass, Class resourceClass, Class transcodeClass) {
        // getAndSet(null) hands the pooled key to one caller only; a concurrent caller finds null
        // and builds its own, so no two threads fill the same key.
        MultiClassKey key = (MultiClassKey) this.reusableKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }

    public LoadPath get(Class dataClass, Class resourceClass, Class transcodeClass) {
        MultiClassKey key = getKey(dataClass, resourceClass, transcodeClass);
        LoadPath path;
        synchronized (this.cache) {
            path = (LoadPath) this.cache.get(key);
        }
        // The key goes back to the pool only after the locked lookup has finished with it.
        this.reusableKey.set(key);
        return path;
    }

    public boolean isEmptyPath(LoadPath loadPath) {
        return EMPTY_PATH.equals(loadPath);
    }

    public void put(Class dataClass, Class resourceClass, Class transcodeClass, LoadPath loadPath) {
        synchronized (this.cache) {
            ArrayMap arrayMap = this.cache;
            // A new key, because the pooled one is refilled by later lookups and would change
            // under the map if stored.
            MultiClassKey key = new MultiClassKey(dataClass, resourceClass, transcodeClass);
            if (loadPath == null) {
                loadPath = EMPTY_PATH;
            }
            arrayMap.put(key, loadPath);
        }
    }
}
