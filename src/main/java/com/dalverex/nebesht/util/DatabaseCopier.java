package com.dalverex.nebesht.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a database file from the app's assets into a folder, reporting the progress.
 */
public class DatabaseCopier {

    /**
     * With a listener, calls start at 0, end at 100 and never repeat a value twice in a row, as
     * copied only grows.
     */
    public interface CopyListener {
        /**
         * @param progress percentage copied, 0..100
         */
        void onProgress(int progress);
    }

    /**
     * Copies the asset fileName to dir + fileName; dir ends with a separator and is created if
     * missing. The listener may be null. A copy error is thrown to the caller as a
     * RuntimeException wrapping the IOException.
     */
    public static void copyDatabase(Context ctx, String fileName, String dir, CopyListener listener) {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs())
            throw new RuntimeException("Cannot create folder " + dir);

        // A compressed asset has no file descriptor; its size is then taken from available().
        long total;
        // openFd fails for an asset stored compressed; total is then -1 and replaced from the
        // stream below.
        try (AssetFileDescriptor fd = ctx.getAssets().openFd(fileName)) {
            total = fd.getLength();
        } catch (IOException e) {
            total = -1;
        }

        try (InputStream in = ctx.getAssets().open(fileName);
             OutputStream out = new FileOutputStream(dir + fileName)) {
            // Also covers a zero length. If available() gives 0 too, nothing is reported between 0
            // and 100.
            if (total <= 0) total = in.available();
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int lastProgress = -1;
            int read;
            if (listener != null) {
                listener.onProgress(0);
                lastProgress = 0;
            }
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
                if (listener != null && total > 0) {
                    // Capped because available() may give less than the full size. E.g. 32768 of
                    // 131072 bytes copied gives 25.
                    int progress = (int) Math.min(100, copied * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        listener.onProgress(progress);
                    }
                }
            }
            out.flush();
            // Reached when total was unknown or larger than the bytes read, so the listener always
            // ends on 100.
            if (listener != null && lastProgress != 100)
                listener.onProgress(100);
        } catch (IOException e) {
            throw new RuntimeException("Cannot copy asset " + fileName, e);
        }
    }
}
