/*
 * Serves an in-memory byte array to Android media playback through MediaDataSource, with nothing
 * to release on close.
 */
package cn.zalleno.mapsdk.internal;

import android.media.MediaDataSource;

public final class ByteArrayMediaDataSource extends MediaDataSource {
    public final byte[] data;
    public ByteArrayMediaDataSource(byte[] data){this.data=data;}
    @Override public long getSize(){return data.length;}
    /**
     * Returns -1 at or past the end; for example, 10 bytes, position 8 and len 4 copy 2 bytes.
     */
    @Override public int readAt(long position, byte[] dst, int offset, int len){ if(position<0 || position>=data.length)return -1; int n=Math.min(len,data.length-(int)position); System.arraycopy(data,(int)position,dst,offset,n); return n; }
    @Override public void close(){}
}
