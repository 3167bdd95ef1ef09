/*
 * A Glide encoder that copies an InputStream into a file through a 64 KB buffer borrowed from the
 * ArrayPool and reports whether the copy finished. The input stream is read to its end but is not
 * closed here.
 */
package app.loader;

import android.util.Log;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamEncoder implements Encoder {
    private final ArrayPool bytePool;

    public StreamEncoder(ArrayPool bytePool) {
        this.bytePool = bytePool;
    }

    @Override
    public boolean encode(Object data, File file, Options options) {
        return this.writeStream((InputStream)data, file, options);
    }

    public boolean writeStream(InputStream stream, File file, Options options) {
        // The borrowed buffer goes back to the pool in finally, on success or failure.
        byte[] buffer = (byte[])this.bytePool.get(65536, byte[].class);
        boolean success = false;
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);

            int read;
            while((read = stream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            // Closing inside try makes a failed final flush count as failure; the second close in
            // finally is then harmless.
            outputStream.close();
            success = true;
        } catch (IOException e) {
            // Level 3 is Log.DEBUG, so failures are logged only when debug logging is enabled for
            // this tag.
            if (Log.isLoggable("StreamEncoder", 3)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }

            this.bytePool.put(buffer);
        }

        return success;
    }
}
