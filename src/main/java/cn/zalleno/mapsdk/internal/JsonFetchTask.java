/*
 * Runs a CollectionSession request for owner's title and posts the result or the failure to
 * owner.mainHandler as a new task; kind selects which request is made and which tasks are posted.
 */
package cn.zalleno.mapsdk.internal;

import android.os.Handler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class JsonFetchTask implements Runnable {
    public final int kind;
    public final CollectionPageView2 owner;
    public final String title;
    public final int category;

    public JsonFetchTask(CollectionPageView2 owner, String title, int category, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.title = title;
        this.category = category;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 0 requests "/mine/" plus the title URL-encoded; URLEncoder turns spaces into
            // "+", so they are rewritten as %20, e.g. "a b" becomes "a%20b".
            case 0:
                int token = category;
                CollectionPageView2 manager = owner;
                String path = title;
                Handler handler = manager.mainHandler;
                String groupName = manager.title;
                try {
                    JSONObject json = CollectionSession.request(
                            groupName,
                            "/mine/" + URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20"),
                            null,
                            false);
                    // Options are fetched after the request; a failure in either one posts
                    // DeferredCallback with code 2 instead.
                    JSONObject options = CollectionSession.fetchOptions(manager.getContext(), groupName);
                    handler.post(new app.navigation2.MapBackgroundTask(manager, token, path, json, options));
                } catch (Exception e) {
                    handler.post(new DeferredCallback(manager, token, 2));
                }
                break;
            // Any other kind uses title as the request path unchanged and posts TaskRunnable kind
            // 7 with the JSON, or kind 8 with the exception.
            default:
                int requestId = category;
                CollectionPageView2 view = owner;
                String token2 = title;
                Handler handler2 = view.mainHandler;
                try {
                    JSONObject result = CollectionSession.request(
                            view.title, token2, null, false);
                    handler2.post(new app.offline2.TaskRunnable(
                            view, requestId, result, 7));
                } catch (Exception e2) {
                    handler2.post(new app.offline2.TaskRunnable(
                            view, requestId, e2, 8));
                }
                break;
        }
    }
}
