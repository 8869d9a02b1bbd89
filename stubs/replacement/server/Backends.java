// Stands in for the real collection backend ({server}/api/collections...), the navigation-track
// upload ({server}/api/navigation-tracks/upload) and the overview tiles' manifest (/overview/v1/...):
// posted records are kept in memory and served back. Not part of the product.
package replacement.server;

import static replacement.server.TownData.*;
import static replacement.server.ReplacementServer.bad;
import static replacement.server.ReplacementServer.obj;

import com.google.gson.*;
import java.io.*;
import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;

import replacement.server.ReplacementServer.Call;
import replacement.server.ReplacementServer.Fail;

final class Backends {
    final ReplacementServer server;
    final TownData d;
    /** Submissions by requestId; editable POIs (guarded by itself) and inspections by id; photos by SHA-256; tracks by id. */
    final Map<String, JsonObject> records = new ConcurrentHashMap<>(), tracks = new ConcurrentHashMap<>();
    final Map<Long, JsonObject> pois = new TreeMap<>(), inspections = new ConcurrentHashMap<>();
    final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    final AtomicLong nextId = new AtomicLong(1000);

    Backends(ReplacementServer server) {
        this.server = server; this.d = server.data;
        for (Place p : d.places) if (p.kind.equals("poi")) pois.put(p.id, obj("id", p.id, "name", p.name, "category", p.category, "latitude", p.lat, "longitude", p.lng, "updatedAt", "0"));
    }

    Object handle(Call c) {
        if (c.path.equals("/api/navigation-tracks/upload") && c.method.equals("POST")) {
            JsonObject b = c.json();
            if (!b.has("id") || b.get("id").getAsString().isBlank()) throw bad("id required");
            tracks.put(b.get("id").getAsString(), b);
            return obj("status", "stored", "id", b.get("id"));
        }
        if (c.path.startsWith("/overview/v1/")) return overview(c.path.substring(13));
        if (!c.path.startsWith("/api/collections")) throw new Fail(404, "NOT_FOUND", "No such path");
        String path = c.path.substring(16);
        boolean post = c.method.equals("POST");
        if (path.equals("/options")) {
            JsonObject catalog = server.maps.catalog();
            JsonArray poi = new JsonArray(), building = new JsonArray(), road = new JsonArray();
            for (JsonElement e : catalog.getAsJsonArray("poi")) poi.add(e.getAsJsonObject().get("value"));
            // Building and road types are {value, label}, as CaptureSaveTask reads them.
            for (JsonElement e : catalog.getAsJsonArray("building")) building.add(obj("value", e.getAsJsonObject().get("value"), "label", e.getAsJsonObject().get("label")));
            d.roads.stream().map(r -> r.roadClass).distinct().forEach(rc -> road.add(obj("value", rc, "label", rc)));
            return obj("poiCategories", poi, "buildingTypes", building, "roadTypes", road, "categoryCatalog", catalog, "datasetVersion", d.version);
        }
        if (path.equals("/region-language"))
            return obj("defaultLanguage", d.snap(c.number("latitude"), c.number("longitude"), e -> true).meters < 20_000 ? d.language : "en-US");
        String user = signedIn(c);
        if (path.isEmpty() && post) return intake(c.json(), user);
        if (path.equals("/account")) return obj("username", user, "canInspect", true, "canEditPois", true);
        if (path.equals("/mine")) return mine(c, user);
        if (path.startsWith("/mine/")) {
            JsonObject r = records.get(path.substring(6));
            if (r == null || !r.get("user").getAsString().equals(user)) throw new Fail(404, "NOT_FOUND", "没有这条采集记录");
            if (post) synchronized (r) { for (Map.Entry<String, JsonElement> e : c.json().entrySet()) if (!e.getKey().equals("requestId")) r.add(e.getKey(), e.getValue()); }
            return r;
        }
        if (path.equals("/photos") && post) {
            byte[] bytes;
            try { bytes = Base64.getDecoder().decode(c.json().get("data").getAsString()); }
            catch (RuntimeException e) { throw bad("data must be Base64"); }
            if (bytes.length == 0 || bytes.length > 4 * 1024 * 1024) throw bad("照片为空或过大");
            String id = ReplacementServer.sha256(bytes);
            photos.put(id, bytes);
            return obj("id", id);
        }
        if (path.startsWith("/photos/")) {
            byte[] bytes = photos.get(path.substring(8));
            if (bytes == null) throw new Fail(404, "NOT_FOUND", "No such photo");
            return bytes;
        }
        if (path.equals("/pois")) return page(c, pois.values(), false);
        if (path.equals("/building-inspections")) {
            List<JsonObject> items = new ArrayList<>();
            for (Place p : d.places) if (p.kind.equals("building")) items.add(inspection(p));
            return page(c, items, true);
        }
        if (path.matches("/pois/\\d+(/delete)?")) synchronized (pois) {
            long id = Long.parseLong(path.replaceAll("\\D", ""));
            JsonObject poi = pois.get(id);
            if (poi == null) throw new Fail(404, "NOT_FOUND", "没有这个地点");
            // A change names the updatedAt it was based on (PoiEditDialog.saveOrDelete); a stale one is refused.
            if (post && !poi.get("updatedAt").getAsString().equals(c.json().has("updatedAt") ? c.json().get("updatedAt").getAsString() : ""))
                throw new Fail(409, "CONFLICT", "地点已被修改，请重新核对");
            if (post) poi.addProperty("updatedAt", String.valueOf(System.currentTimeMillis()));
            if (post && path.endsWith("/delete")) pois.remove(id);
            else if (post) for (Map.Entry<String, JsonElement> e : c.json().entrySet())
                if (e.getKey().matches("name|category") && !e.getValue().getAsString().isBlank()) poi.addProperty(e.getKey(), e.getValue().getAsString().trim());
            JsonObject o = poi.deepCopy();
            o.addProperty("deleted", !pois.containsKey(id));
            return o;
        }
        if (path.matches("/buildings/\\d+/inspection")) {
            Place p = d.place("building-" + path.split("/")[2]);
            if (p == null) throw new Fail(404, "NOT_FOUND", "没有这栋建筑");
            if (post) {
                JsonObject b = c.json();
                // The save names the building's updatedAt it was based on (ClickActionHandler 7); a stale one is refused.
                if (!inspection(p).getAsJsonObject("building").get("updatedAt").getAsString().equals(b.has("updatedAt") ? b.get("updatedAt").getAsString() : ""))
                    throw new Fail(409, "CONFLICT", "建筑资料已被修改，请重新核对");
                if (!b.has("state")) b.addProperty("state", "OPEN");
                b.addProperty("updatedBy", user);
                b.addProperty("updatedAt", String.valueOf(System.currentTimeMillis()));
                inspections.put(p.id, b);
            }
            return inspection(p);
        }
        throw new Fail(404, "NOT_FOUND", "No such path");
    }

    /** Basic credentials with a non-blank user and password, or a session cookie; else 401. */
    private static String signedIn(Call c) {
        String auth = c.header("Authorization"), cookie = c.header("Cookie");
        if (auth != null && auth.startsWith("Basic ")) try {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            if (pair.length == 2 && !pair[0].isBlank() && !pair[1].isEmpty()) return pair[0];
        } catch (IllegalArgumentException ignored) { }
        if (cookie != null && !cookie.isBlank() && "1".equals(c.header("X-Life-Request"))) return "session";
        throw new Fail(401, "LOGIN_REQUIRED", "请先登录");
    }

    /** Keeps a submission once per requestId and answers with its receipt; a new POI joins the editable POIs. */
    private JsonObject intake(JsonObject body, String user) {
        if (!body.has("requestId") || body.get("requestId").getAsString().isBlank()) throw bad("requestId required");
        JsonObject r = body.deepCopy();
        r.addProperty("id", nextId.incrementAndGet());
        r.addProperty("state", "received");
        r.addProperty("user", user);
        r.addProperty("receivedAt", System.currentTimeMillis());
        if (!r.has("kind")) r.addProperty("kind", "poi");
        JsonObject had = records.putIfAbsent(body.get("requestId").getAsString(), r);
        if (had != null) r = had;
        else if (r.get("kind").getAsString().equals("poi") && r.has("name") && r.has("picked")) synchronized (pois) {
            JsonObject at = r.getAsJsonObject("picked");
            pois.put(r.get("id").getAsLong(), obj("id", r.get("id"), "name", r.get("name"), "category", r.has("category") ? r.get("category") : "其他",
                    "latitude", at.get("latitude"), "longitude", at.get("longitude"), "updatedAt", r.get("receivedAt").getAsString()));
        }
        return obj("id", r.get("id"), "kind", r.get("kind"), "requestId", r.get("requestId"), "state", r.get("state"), "receivedAt", r.get("receivedAt"));
    }

    /** The user's records, newest first, filtered by q (in the name) and kind, 10 a page: items and total. */
    private JsonObject mine(Call c, String user) {
        String q = c.query.getOrDefault("q", "").trim(), kind = c.query.getOrDefault("kind", "");
        int page;
        try { page = Math.max(0, Integer.parseInt(c.query.getOrDefault("page", "0"))); } catch (NumberFormatException e) { throw bad("page must be a number"); }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject r : records.values())
            if (r.get("user").getAsString().equals(user) && (kind.isEmpty() || kind.equals(r.get("kind").getAsString()))
                    && (q.isEmpty() || r.has("name") && r.get("name").getAsString().contains(q))) mine.add(r);
        mine.sort(Comparator.comparingLong((JsonObject r) -> r.get("receivedAt").getAsLong()).reversed());
        JsonArray items = new JsonArray();
        for (JsonObject r : mine.subList(Math.min(mine.size(), page * 10), Math.min(mine.size(), page * 10 + 10)))
            items.add(obj("requestId", r.get("requestId"), "kind", r.get("kind"), "name", r.get("name"), "names", r.get("names"),
                    "defaultLanguage", r.get("defaultLanguage"), "createdAt", java.time.Instant.ofEpochMilli(r.get("receivedAt").getAsLong()).toString(), "editable", true));
        return obj("items", items, "total", mine.size());
    }

    private JsonObject inspection(Place p) {
        JsonObject i = inspections.get(p.id);
        JsonObject building = server.maps.featureJson(p);
        building.addProperty("updatedAt", i == null ? "0" : i.get("updatedAt").getAsString());
        return obj("id", p.id, "building", building, "inspection", i == null ? obj("state", "UNCHECKED") : i);
    }

    /** Cursor paging by id over the items inside bbox: after, limit, hasMore, nextAfter. */
    private JsonObject page(Call c, Collection<JsonObject> all, boolean buildings) {
        double[] b = MapService.bbox(c);
        long after;
        int limit;
        try { after = Long.parseLong(c.query.getOrDefault("after", "0")); limit = Integer.parseInt(c.query.getOrDefault("limit", "100")); }
        catch (NumberFormatException e) { throw bad("after and limit must be numbers"); }
        if (limit < 1 || limit > 500) throw bad("limit must be 1 to 500");
        JsonArray items = new JsonArray();
        long last = after;
        boolean more = false;
        synchronized (pois) {
            for (JsonObject o : all) {
                JsonObject at = buildings ? o.getAsJsonObject("building").getAsJsonArray("points").get(0).getAsJsonObject() : o;
                double lat = at.get("latitude").getAsDouble(), lng = at.get("longitude").getAsDouble();
                if (o.get("id").getAsLong() <= after || lng < b[0] || lat < b[1] || lng > b[2] || lat > b[3]) continue;
                if (more = items.size() == limit) break;
                items.add(o.deepCopy());
                last = o.get("id").getAsLong();
            }
        }
        return obj("items", items, "hasMore", more, "nextAfter", more ? last : null);
    }

    /** The overview manifest: bounds and the town from the data set. */
    private Object overview(String rest) {
        double s = 90, n = -90, w = 180, e = -180;
        for (Node node : d.nodes.values()) { s = Math.min(s, node.lat); n = Math.max(n, node.lat); w = Math.min(w, node.lng); e = Math.max(e, node.lng); }
        if (rest.equals("manifest.json")) return obj("schema", 1, "version", "v1", "minZoom", 3, "terrainCredit", d.attribution,
                    "bounds", MapService.arr(MapService.round(w - 0.05), MapService.round(s - 0.05), MapService.round(e + 0.05), MapService.round(n + 0.05)),
                    "towns", MapService.arr(obj("zh", d.town, "lon", (w + e) / 2, "lat", (s + n) / 2, "city", true)));
        throw new Fail(404, "NOT_FOUND", "No such file");
    }
}
