/*
 * A Glide model loader that turns an Integer resource id into an android.resource Uri and
 * delegates loading to a wrapped Uri loader. toResourceUri builds the Uri from the id's package,
 * type and entry names. An id that Resources cannot resolve yields a null Uri and therefore null
 * load data. The four nested factories differ only in the wrapped loader: one built from the
 * MultiModelLoaderFactory for InputStream, ParcelFileDescriptor or AssetFileDescriptor data, or
 * UnitModelLoader.
 */
package app.loader;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.UnitModelLoader;

import java.io.InputStream;

public class ResourceLoader implements ModelLoader {
    private final Resources resources;
    private final ModelLoader loader;

    public ResourceLoader(Resources resources, ModelLoader loader) {
        this.resources = resources;
        this.loader = loader;
    }

    private Uri toResourceUri(Integer resourceId) {
        try {
            return Uri.parse("android.resource://" + this.resources.getResourcePackageName(resourceId) + '/' + this.resources.getResourceTypeName(resourceId) + '/' + this.resources.getResourceEntryName(resourceId));
        } catch (Resources.NotFoundException e) {
            // Level 5 is Log.WARN, so the warning is written only when that level is enabled for
            // this tag; the id is rejected either way.
            if (Log.isLoggable("ResourceLoader", 5)) {
                Log.w("ResourceLoader", "Received invalid resource id: " + resourceId, e);
            }

            return null;
        }
    }

    @Override
    public boolean handles(Object model) {
        // Glide calls the Object overloads; a model that is not an Integer throws
        // ClassCastException here.
        return this.handles((Integer)model);
    }

    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return this.loadResource((Integer)model, width, height, options);
    }

    public LoadData loadResource(Integer resourceId, int width, int height, Options options) {
        Uri resourceUri = this.toResourceUri(resourceId);
        // The wrapped loader's own handles is not consulted, unlike StringPathLoader.loadString.
        return resourceUri == null ? null : this.loader.buildLoadData(resourceUri, width, height, options);
    }

    /**
     * Claims every id, valid or not; an unresolvable id shows up only later, as null load data.
     */
    public boolean handles(Integer resourceId) {
        return true;
    }

    public static class InputStreamResourceFactory implements ModelLoaderFactory {
        private final Resources resources;

        public InputStreamResourceFactory(Resources resources) {
            this.resources = resources;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new ResourceLoader(this.resources, multiFactory.build(Uri.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }

    public static class ParcelFileDescriptorResourceFactory implements ModelLoaderFactory {
        private final Resources resources;

        public ParcelFileDescriptorResourceFactory(Resources resources) {
            this.resources = resources;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new ResourceLoader(this.resources, multiFactory.build(Uri.class, ParcelFileDescriptor.class));
        }

        @Override
        public void teardown() {
        }
    }

    public static final class AssetFileDescriptorResourceFactory implements ModelLoaderFactory {
        private final Resources resources;

        public AssetFileDescriptorResourceFactory(Resources resources) {
            this.resources = resources;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new ResourceLoader(this.resources, multiFactory.build(Uri.class, AssetFileDescriptor.class));
        }

        @Override
        public void teardown() {
        }
    }

    public static class ResourceLoaderFactory implements ModelLoaderFactory {
        private final Resources resources;

        public ResourceLoaderFactory(Resources resources) {
            this.resources = resources;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            // UnitModelLoader returns the model itself as data, so this loader yields the resource
            // Uri rather than its contents.
            return new ResourceLoader(this.resources, UnitModelLoader.getInstance());
        }

        @Override
        public void teardown() {
        }
    }
}
