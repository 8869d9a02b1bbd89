/*
 * Holds the arguments of one diagnostic record and, when run, passes them unchanged to
 * NavigationTrackRecorder.writeSpeech. Any Exception from the write is logged as a warning under
 * the tag "NavigationTrack" and not rethrown.
 */
package cn.zalleno.mapsdk.internal;

import android.util.Log;

import java.util.Map;

public final class DiagnosticRecordTask implements Runnable {
    public final long timestamp;
    public final String category;
    public final String label;
    public final LocationFix payload;
    public final int code;
    public final String extra;
    public final Map properties;
    public final Double value;
    public final NavigationTrackRecorder writer;
    /**
     * The parameter names differ from the fields: stage is stored in code, item in extra, fix in
     * payload and val in value; props is kept by reference, so changes made to it before run() are
     * written.
     */
    public DiagnosticRecordTask(NavigationTrackRecorder writer, long ts, String cat, String label, int stage, String item, LocationFix fix, Double val, Map props) {
        this.writer = writer; this.timestamp=ts; this.category=cat; this.label=label; this.code=stage; this.extra=item; this.payload=fix; this.value=val; this.properties=props;
    }
    @Override
    public void run() {
        long ts = this.timestamp;
        String cat = this.category;
        String label = this.label;
        int stage = this.code;
        String item = this.extra;
        LocationFix fix = this.payload;
        Double val = this.value;
        Map props = this.properties;
        // Catching Exception keeps a failed write from escaping run() and ending the thread that
        // runs this task.
        try {
            writer.writeSpeech(ts, cat, label, stage, item, fix, val, props);
        } catch (Exception exception) {
            Log.w("NavigationTrack", "\u8bca\u65ad\u5199\u5165\u5931\u8d25", exception);
        }
    }
}
