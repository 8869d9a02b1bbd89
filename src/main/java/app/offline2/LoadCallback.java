/*
 * Receives AssetLoader results, plus a notice when an asset is stored compressed.
 */
package app.offline2;

import java.io.Serializable;

public interface LoadCallback {
    void onResult(int i, Serializable serializable);

    void onCompressedAsset();
}
