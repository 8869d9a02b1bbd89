/*
 * Writes location diagnostic events as JSON lines in a private directory. Callers build events
 * with createEvent and pass them to enqueue. enqueue submits a case-0 TaskDispatcher to the
 * one-thread writeExecutor, and that worker calls appendLine, so queued writes never overlap. Only
 * current.jsonl and previous.jsonl are ever written.
 */
package app.navigation4;

import android.content.Context;
import android.util.Log;

import app.navigation2.NamedThreadFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounded local JSONL writer for location diagnostics with lossy asynchronous event submission. */
public final class DiagnosticLogger {
  /** 队列满时丢弃最旧的诊断，不阻塞调用线程。 */
  public static final ThreadPoolExecutor writeExecutor =
      new ThreadPoolExecutor(
          1,
          1,
          0L,
          TimeUnit.MILLISECONDS,
          new ArrayBlockingQueue<>(512),
          new NamedThreadFactory(14),
          new ThreadPoolExecutor.DiscardOldestPolicy());

  private static final int SCHEMA_VERSION = 1;

  public final File logDir;
  public int received;
  public int accepted;
  public final HashMap<String, Integer> rejections = new HashMap<>();

  public DiagnosticLogger(Context context) {
    logDir = new File(context.getFilesDir(), "location-diagnostics");
  }

  /**
   * Base event holding the type, the wall-clock time in milliseconds and schema version 1; callers
   * chain further put calls onto it.
   */
  public static JSONObject createEvent(String type) throws JSONException {
    return new JSONObject()
        .put("type", type)
        .put("time", System.currentTimeMillis())
        .put("schema", SCHEMA_VERSION);
  }

  // Appends one line to current.jsonl, rotating it to previous.jsonl beyond 2 MiB.
  public void appendLine(JSONObject event) {
    byte[] line = (event.toString() + "\n").getBytes(StandardCharsets.UTF_8);
    // A line over the 2 MiB limit is dropped, since it could not fit even after rotation.
    if (line.length > 2 * 1024 * 1024) return;
    try {
      File dir = logDir;
      if (!dir.exists() && !dir.mkdirs()) return;
      File current = new File(dir, "current.jsonl");
      // File.length is 0 for a missing file. Example: 2,097,000 existing bytes plus a 200-byte
      // line gives 2,097,200, which is above 2,097,152, so the file rotates first.
      if (current.length() + line.length > 2 * 1024 * 1024) {
        File previous = new File(dir, "previous.jsonl");
        // If the old backup can't be deleted or current can't be renamed, the event is dropped
        // instead of growing current past the limit.
        if (previous.exists() && !previous.delete()) return;
        if (current.exists() && !current.renameTo(previous)) return;
      }
      try (FileOutputStream stream = new FileOutputStream(current, true)) {
        stream.write(line);
      }
    } catch (IOException e) {
      Log.w("ZallenoLocation", "Diagnostic write failed", e);
    }
  }

  public void logLifecycle(String stage, String message) {
    try {
      // A JSONException here skips the event silently.
      enqueue(createEvent("lifecycle").put("stage", stage).put("message", message));
    } catch (JSONException ignored) {
    }
  }

  public void enqueue(JSONObject event) {
    writeExecutor.execute(new TaskDispatcher(this, 0, event));
  }
}
