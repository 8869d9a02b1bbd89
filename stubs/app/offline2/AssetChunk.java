// Stand-in for androidx.profileinstaller.DexProfileData (renamed app.offline2.AssetChunk): one dex
// file's part of a baseline profile, as AssetLoader (DeviceProfileWriter) holds them. No member is
// used.
package app.offline2;

public final class AssetChunk {
}
