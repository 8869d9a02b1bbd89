/*
 * Opens packaged assets as file-descriptor streams and reports results to a LoadCallback. The
 * constructor picks a per-API-level key table. Results travel through postResult, which wraps them
 * in a kind-0 TaskRunnable and hands it to the supplied Executor, so onResult runs on whatever
 * thread that executor uses.
 */
package app.offline2;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetLoader {
    public final Executor executor;
    public final LoadCallback listener;
    public final String fileName;
    public final File file;
    /**
     * Stays null when the device API level is below 24 or above 34. Levels inside that range share
     * tables in groups, e.g. 29 and 30 get the same table as 28.
     */
    public final byte[] cacheKey;
    public AssetChunk[] chunks;
    public byte[] buffer;
    public boolean loaded = false;

    public AssetLoader(AssetManager assetManager, Executor executor, LoadCallback listener, String fileName, File file) {
        byte[] keyBytes = null;
        this.executor = executor;
        this.listener = listener;
        this.fileName = fileName;
        this.file = file;
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 24 && apiLevel <= 34) {
            switch (apiLevel) {
                case 24:
                case 25:
                    keyBytes = AssetKeys.forApi24;
                    break;
                case 26:
                    keyBytes = AssetKeys.forApi26;
                    break;
                case 27:
                    keyBytes = AssetKeys.forApi27;
                    break;
                case 28:
                case 29:
                case 30:
                    keyBytes = AssetKeys.forApi28;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    keyBytes = AssetKeys.forApi31;
                    break;
                default:
                    break;
            }
        }
        this.cacheKey = keyBytes;
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened as a descriptor, while
     * other IOExceptions still propagate. openFd only works for assets stored uncompressed in the
     * package, so a failure message mentioning compression calls onCompressedAsset before null is
     * returned.
     */
    public final FileInputStream openAssetStream(AssetManager assetManager, String str) throws IOException {
        FileInputStream fileInputStream;
        try {
            fileInputStream = assetManager.openFd(str).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                this.listener.onCompressedAsset();
            }
            fileInputStream = null;
        }
        return fileInputStream;
    }

    /**
     * The index and payload reach onResult unchanged, on the executor's thread.
     */
    public final void postResult(int i, Serializable serializable) {
        executor.execute(new TaskRunnable(this, i, serializable, 0));
    }
}
