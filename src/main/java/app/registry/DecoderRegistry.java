/*
 * Keeps decoders grouped into named buckets and answers lookups by walking the buckets in priority
 * order. append files each decoder under its bucket; on first use it creates the bucket and puts
 * the bucket's name at the end of the priority list. setBucketPriorityList reorders names without
 * touching the decoders. Every public method and getOrAddBucket lock the same instance, so the
 * list and map always change together.
 */
package app.registry;

import com.bumptech.glide.load.ResourceDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecoderRegistry {
    private final List bucketPriorityList = new ArrayList();
    private final Map decodersByBucket = new HashMap();

    private static class Entry {
        private final Class dataClass;
        final ResourceDecoder decoder;
        final Class resourceClass;

        public Entry(Class dataClass, Class resourceClass, ResourceDecoder decoder) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.decoder = decoder;
        }

        /**
         * Matches when the requested data class is this entry's data class or a subtype, and the
         * requested resource class is this entry's resource class or a supertype; an entry for
         * InputStream to Bitmap serves a request for FileInputStream to Object.
         */
        public boolean handles(Class dataClass, Class resourceClass) {
            return this.dataClass.isAssignableFrom(dataClass) && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }

    private synchronized List getOrAddBucket(String bucket) {
        List list;
        if (!this.bucketPriorityList.contains(bucket)) {
            this.bucketPriorityList.add(bucket);
        }
        list = (List) this.decodersByBucket.get(bucket);
        if (list == null) {
            list = new ArrayList();
            this.decodersByBucket.put(bucket, list);
        }
        return list;
    }

    public synchronized void append(String bucket, ResourceDecoder decoder, Class dataClass, Class resourceClass) {
        getOrAddBucket(bucket).add(new Entry(dataClass, resourceClass, decoder));
    }

    public synchronized List getDecoders(Class dataClass, Class resourceClass) {
        ArrayList arrayList;
        arrayList = new ArrayList();
        for (String bucket : (List<String>) this.bucketPriorityList) {
            // Buckets named in the priority list but never given a decoder have no map entry and
            // are skipped.
            List<Entry> list = (List) this.decodersByBucket.get(bucket);
            if (list != null) {
                for (Entry entry : list) {
                    if (entry.handles(dataClass, resourceClass)) {
                        arrayList.add(entry.decoder);
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns resource classes rather than decoders, each listed once, in first-seen priority
     * order.
     */
    public synchronized List getUniqueDecoders(Class dataClass, Class resourceClass) {
        ArrayList arrayList;
        arrayList = new ArrayList();
        for (String bucket : (List<String>) this.bucketPriorityList) {
            List<Entry> list = (List) this.decodersByBucket.get(bucket);
            if (list != null) {
                for (Entry entry : list) {
                    if (entry.handles(dataClass, resourceClass) && !arrayList.contains(entry.resourceClass)) {
                        arrayList.add(entry.resourceClass);
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Puts the given names first in their given order, then the earlier names the caller left out,
     * in their earlier order: old a, b, c with new c, x gives c, x, a, b.
     */
    public synchronized void setBucketPriorityList(List list) {
        ArrayList arrayList = new ArrayList(this.bucketPriorityList);
        this.bucketPriorityList.clear();
        for (String bucket : (List<String>) list) {
            this.bucketPriorityList.add(bucket);
        }
        for (String previousBucket : (List<String>) arrayList) {
            if (!list.contains(previousBucket)) {
                this.bucketPriorityList.add(previousBucket);
            }
        }
    }
}
