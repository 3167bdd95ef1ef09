/*
 * A Glide model loader that turns a String into a Uri and delegates loading to a wrapped Uri
 * loader. Absolute paths and strings without a scheme become file Uris, and other strings keep
 * their parsed Uri. An empty string, or a Uri the wrapped loader refuses, yields null load data.
 * The three nested factories wrap Uri loaders for InputStream, ParcelFileDescriptor or
 * AssetFileDescriptor data.
 */
package app.loader;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.File;
import java.io.InputStream;

public class StringPathLoader implements ModelLoader {
    private final ModelLoader loader;

    public StringPathLoader(ModelLoader loader) {
        this.loader = loader;
    }

    private static Uri toUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        } else if (path.charAt(0) == 47) {
            return fromPath(path);
        } else {
            Uri uri = Uri.parse(path);
            String scheme = uri.getScheme();
            return scheme == null ? fromPath(path) : uri;
        }
    }

    private static Uri fromPath(String path) {
        return Uri.fromFile(new File(path));
    }

    @Override
    public boolean handles(Object model) {
        // A non-String model throws ClassCastException on this cast.
        return this.handles((String)model);
    }

    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return this.loadString((String)model, width, height, options);
    }

    public LoadData loadString(String path, int width, int height, Options options) {
        Uri uri = toUri(path);
        // The wrapped loader must accept the Uri before load data is built; otherwise the result
        // is null.
        return uri != null && this.loader.handles(uri) ? this.loader.buildLoadData(uri, width, height, options) : null;
    }

    public boolean handles(String path) {
        // Claims every string, so empty or unsupported input is filtered out only in loadString.
        return true;
    }

    public static class StringInputStreamFactory implements ModelLoaderFactory {
        public StringInputStreamFactory() {
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new StringPathLoader(multiFactory.build(Uri.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }

    public static class StringParcelFileDescriptorFactory implements ModelLoaderFactory {
        public StringParcelFileDescriptorFactory() {
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new StringPathLoader(multiFactory.build(Uri.class, ParcelFileDescriptor.class));
        }

        @Override
        public void teardown() {
        }
    }

    public static final class StringAssetFileDescriptorFactory implements ModelLoaderFactory {
        public StringAssetFileDescriptorFactory() {
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new StringPathLoader(multiFactory.build(Uri.class, AssetFileDescriptor.class));
        }

        @Override
        public void teardown() {
        }
    }
}
