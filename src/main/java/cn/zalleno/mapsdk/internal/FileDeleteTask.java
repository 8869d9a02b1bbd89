/*
 * Deletes one file when run. Mode 0 removes the plain file; any other mode goes through
 * AtomicFile, whose delete also removes its backup copy. The result of the delete is ignored.
 */
package cn.zalleno.mapsdk.internal;

import android.util.AtomicFile;

import java.io.File;

public final class FileDeleteTask implements Runnable {
    public final File f;
    public final int n;

    public FileDeleteTask(File file, int i) {
        this.n = i;
        this.f = file;
    }

    @Override
    public final void run() {
        int n = this.n;
        switch (n) {
            case 0:
                f.delete();
                return;
            default:
                new AtomicFile(f).delete();
                return;
        }
    }
}
