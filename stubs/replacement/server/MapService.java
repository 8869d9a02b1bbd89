// Stands in for the real map service's endpoints (/v1/{endpoint}?dataset=...): bootstrap,
// authorization, maps, places, geocode, routes and navigation, all computed from the replacement
// town data set (TownData). Not part of the product.
package replacement.server;

import static replacement.server.TownData.*;
import static replacement.server.ReplacementServer.bad;
import static replacement.server.ReplacementServer.obj;

import com.google.gson.*;
import java.nio.charset.*;
import java.util.*;

import replacement.server.ReplacementServer.Call;
import replacement.server.ReplacementServer.Fail;

final class MapService {
    static final int MAX_FEATURES = 500;
    final ReplacementServer server;
    final TownData d;

    MapService(ReplacementServer server) { this.server = server; this.d = server.data; }

    Object handle(Call c, String endpoint) {
        if (!d.datasetId.equals(c.q("dataset"))) throw new Fail(404, "DATASET_NOT_FOUND", "Unknown dataset");
        long expires = server.checkToken(c);
        boolean post = endpoint.matches("routes/(driving|walking)|navigation/(driving|traffic)");
        if (!c.method.equals(post ? "POST" : "GET")) throw new Fail(405, "METHOD_NOT_ALLOWED", (post ? "POST" : "GET") + " required");
        JsonObject body = post ? c.json() : null;
        String version = post ? (body.has("version") ? body.get("version").getAsString() : null) : c.q("version");
        if (version != null && !version.equals(d.version)) throw new Fail(404, "DATASET_VERSION_NOT_FOUND", "Dataset version " + version + " is not published");
        switch (endpoint) {
            case "bootstrap": return obj("datasetVersion", d.version, "datasetId", d.datasetId, "capabilities", capabilities(),
                    "categoryCatalog", catalog(), "generatedAt", d.generatedAt);
            case "authorization": return obj("datasetVersion", d.version, "capabilities", capabilities(), "expiresAt", expires);
            case "maps/region": return region(c, false);
            case "maps/features": return region(c, true);
            case "places/search": return search(c);
            case "places/suggest": return suggest(c);
            case "geocode/geo": return geo(c);
            case "geocode/regeo": return regeo(c);
            case "routes/driving": return route(body, false);
            case "routes/walking": return route(body, true);
            case "navigation/driving": return navigation(body);
            case "navigation/traffic": return traffic(body);
            case "navigation/offline-graph": return offlineGraph(c);
            default:
                if (endpoint.startsWith("places/")) return placeById(endpoint.substring(7));
                throw new Fail(404, "NOT_FOUND", "Unknown endpoint " + endpoint);
        }
    }

    static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object i : items) if (i instanceof JsonElement e) a.add(e); else if (i instanceof Number n) a.add(n); else a.add(String.valueOf(i));
        return a;
    }

    private static JsonArray capabilities() { return arr("map", "placeSearch", "navigation", "drivingPreview"); }

    private static final String[][] BUILDING_LABELS = {{"yes", "建筑"}, {"house", "住宅"}, {"retail", "商业"}, {"hospital", "医院"}, {"school", "学校"}, {"temple", "寺庙"}};

    /** The categories the data set uses: POI categories and building classes. */
    JsonObject catalog() {
        JsonArray poi = new JsonArray(), building = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (Place p : d.places) if (p.kind.equals("poi") && seen.add(p.category)) poi.add(obj("value", p.category, "label", p.category));
        for (String[] b : BUILDING_LABELS) building.add(obj("value", b[0], "label", b[1]));
        return obj("poi", poi, "building", building);
    }

    static JsonArray lngLat(double lat, double lng) { return arr(round(lng), round(lat)); }

    static JsonObject latLng(double lat, double lng) { return obj("latitude", round(lat), "longitude", round(lng)); }

    static double round(double v) { return Math.round(v * 1e7) / 1e7; }

    static double tenth(double v) { return Math.round(v * 10) / 10.0; }

    private static int integer(Call c, String key, int fallback, int min, int max) {
        try {
            int n = c.q(key) == null ? fallback : Integer.parseInt(c.q(key));
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException ignored) { }
        throw bad(key + " must be " + min + " to " + max);
    }

    /** bbox "west,south,east,north" as four numbers; 400 when it is not one. */
    static double[] bbox(Call c) {
        String[] parts = String.valueOf(c.q("bbox")).split(",");
        double[] b = new double[4];
        try { for (int i = 0; i < 4; i++) b[i] = Double.parseDouble(parts[i]); }
        catch (RuntimeException e) { throw bad("bbox must be west,south,east,north"); }
        if (parts.length != 4 || !(b[0] < b[2] && b[1] < b[3] && b[0] >= -180 && b[2] <= 180 && b[1] >= -85 && b[3] <= 85)) throw bad("Invalid bbox");
        return b;
    }

    private JsonObject region(Call c, boolean all) {
        double[] b = bbox(c);
        String layer = all ? "all" : String.valueOf(c.q("layer"));
        if (!all && !layer.equals("roads") && !layer.equals("details")) throw bad("layer must be roads or details");
        integer(c, "zoom", 16, 0, 24);
        JsonArray roads = new JsonArray(), pois = new JsonArray(), buildings = new JsonArray(), waters = new JsonArray(), areas = new JsonArray();
        if (!layer.equals("details")) for (Road r : d.roads) {
            List<double[]> pts = new ArrayList<>();
            for (Node n : r.nodes) pts.add(new double[]{n.lat, n.lng});
            if (overlaps(pts, b)) roads.add(roadJson(r));
        }
        if (!layer.equals("roads")) for (Place p : d.places)
            if (overlaps(p.outline.isEmpty() ? List.of(new double[]{p.lat, p.lng}) : p.outline, b))
                (p.kind.equals("poi") ? pois : p.kind.equals("building") ? buildings : p.kind.equals("area") ? areas : waters).add(featureJson(p));
        boolean truncated = false;
        for (JsonArray a : new JsonArray[]{roads, pois, buildings, waters, areas}) while (a.size() > MAX_FEATURES) { a.remove(a.size() - 1); truncated = true; }
        JsonObject content = obj("roads", roads, "pois", pois, "buildings", buildings, "waters", waters, "areas", areas);
        String hash = ReplacementServer.sha256((d.version + content).getBytes(StandardCharsets.UTF_8));
        JsonObject o = obj("datasetVersion", d.version, "contentHash", hash, "generatedAt", d.generatedAt, "truncated", truncated);
        // Only an untruncated answer equal to the client's copy is "not modified".
        boolean same = !truncated && hash.equals(c.q("cachedHash"));
        o.addProperty("notModified", same);
        if (same) return o;
        for (String k : content.keySet()) o.add(k, content.get(k));
        o.add("attributions", arr(d.attribution));
        o.add("categoryCatalog", catalog());
        return o;
    }

    /** True when the box around the points meets the bbox (west, south, east, north). */
    private static boolean overlaps(List<double[]> pts, double[] b) {
        double s = 90, n = -90, w = 180, e = -180;
        for (double[] p : pts) { s = Math.min(s, p[0]); n = Math.max(n, p[0]); w = Math.min(w, p[1]); e = Math.max(e, p[1]); }
        return w <= b[2] && e >= b[0] && s <= b[3] && n >= b[1];
    }

    JsonObject roadJson(Road r) {
        JsonArray points = new JsonArray(), turns = new JsonArray();
        for (Node n : r.nodes) points.add(latLng(n.lat, n.lng));
        // A banned turn names the node, the bearing of arrival along the road, and the type.
        for (Restriction x : d.restrictions) if (x.fromRoad() == r) {
            Node before = r.nodes.get(r.nodes.indexOf(x.node()) - 1);
            JsonObject t = latLng(x.node().lat, x.node().lng);
            t.addProperty("bearing", Math.round(bearing(before.lat, before.lng, x.node().lat, x.node().lng)) % 360);
            t.addProperty("type", x.type());
            turns.add(t);
        }
        return obj("id", r.id, "name", r.name, "roadClass", r.roadClass, "oneWay", r.oneWay, "speedKph", r.speedKph,
                "isolated", false, "nameHidden", false, "points", points,
                "navigationRules", turns.size() == 0 ? null : obj("turns", turns, "noUTurn", false).toString());
    }

    /** A POI, building, water or area as maps/region lists it. */
    JsonObject featureJson(Place p) {
        if (p.kind.equals("area")) return obj("id", p.key(), "name", p.name, "type", p.type, "location", lngLat(p.lat, p.lng), "geometry", polygon(p),
                "style", obj("nameMinZoom", 12, "lineMinZoom", 12, "fillMinZoom", 12));
        JsonArray outline = new JsonArray();
        for (double[] c : p.outline) outline.add(latLng(c[0], c[1]));
        JsonObject o = obj("id", p.id, "name", p.name, "display", new JsonObject()), e;
        if (p.kind.equals("building")) e = obj("buildingClass", p.type, "levels", p.levels, "fieldVerified", false, "manuallyVerified", false, "points", outline);
        else e = (p.kind.equals("poi") ? obj("category", p.category, "latitude", round(p.lat), "longitude", round(p.lng), "entranceRoadId", p.entranceRoad.id)
                : obj("type", p.type, "geometry", polygon(p), "labelLatitude", round(p.lat), "labelLongitude", round(p.lng)));
        if (!p.kind.equals("building")) { e.addProperty("entranceLatitude", round(p.entrance[0])); e.addProperty("entranceLongitude", round(p.entrance[1])); }
        for (String k : e.keySet()) o.add(k, e.get(k));
        return o;
    }

    private static JsonObject polygon(Place p) {
        JsonArray ring = new JsonArray();
        for (double[] c : p.outline) ring.add(lngLat(c[0], c[1]));
        ring.add(lngLat(p.outline.get(0)[0], p.outline.get(0)[1]));
        return obj("type", "Polygon", "coordinates", arr(ring));
    }

    /** A place as places/* and geocode/regeo list it. */
    JsonObject placeJson(Place p) {
        String name = p.name.isEmpty() ? "未命名" + p.category : p.name;
        JsonArray admin = new JsonArray();
        d.admin.values().stream().skip(1).forEach(v -> admin.add(obj("name", v)));
        return obj("id", p.key(), "placeId", p.key(), "name", name, "type", p.category, "kind", p.kind, "location", lngLat(p.lat, p.lng),
                "navigable", true, "searchLabel", name, "searchAreaLabel", d.town, "searchParentUnmatched", false,
                "address", d.town + p.entranceRoad.name, "entrance", lngLat(p.entrance[0], p.entrance[1]), "entranceRoadId", p.entranceRoad.id,
                "geometry", p.outline.isEmpty() ? null : polygon(p), "adminPath", admin);
    }

    /** 0 exact name, 1 prefix, 2 part of the name, 3 the category; -1 no match. */
    private static int match(Place p, String keywords) {
        String k = keywords.toLowerCase(Locale.ROOT), n = p.name.toLowerCase(Locale.ROOT);
        return n.isEmpty() ? (p.category.equals(keywords) ? 3 : -1)
                : n.equals(k) ? 0 : n.startsWith(k) ? 1 : n.contains(k) ? 2 : p.category.equals(keywords) ? 3 : -1;
    }

    private JsonObject search(Call c) {
        String keywords = c.q("keywords"), type = c.q("type");
        if (keywords == null && type == null) throw bad("keywords or type required");
        int page = integer(c, "pageIndex", 1, 1, 100), size = integer(c, "pageSize", 20, 1, 50), radius = integer(c, "radius", 5000, 1, 50000);
        boolean near = c.q("latitude") != null || c.q("longitude") != null;
        double lat = near ? c.number("latitude") : 0, lng = near ? c.number("longitude") : 0;
        List<Place> hits = new ArrayList<>();
        for (Place p : d.places)
            if ((keywords == null || match(p, keywords) >= 0) && (type == null || List.of(type.split("[|,]")).contains(p.category))
                    && (!near || meters(lat, lng, p.lat, p.lng) <= radius)) hits.add(p);
        Comparator<Place> order = near ? Comparator.comparingDouble(p -> meters(lat, lng, p.lat, p.lng))
                : Comparator.<Place>comparingInt(p -> keywords == null ? 0 : match(p, keywords)).thenComparingInt(p -> p.name.length());
        hits.sort(order.thenComparingLong(p -> p.id));
        JsonArray pois = new JsonArray(), names = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) pois.add(placeJson(hits.get(i)));
        Set<String> seen = new LinkedHashSet<>();
        if (keywords != null) for (Road r : d.roads)
            if (r.name.toLowerCase(Locale.ROOT).contains(keywords.toLowerCase(Locale.ROOT)) && seen.add(r.name)) names.add(obj("id", r.id, "name", r.name, "type", "道路"));
        return obj("datasetVersion", d.version, "pois", pois, "count", hits.size(), "nameMatches", names);
    }

    private JsonObject suggest(Call c) {
        String keywords = c.q("keywords");
        if (keywords == null) throw bad("keywords required");
        JsonArray pois = new JsonArray();
        d.places.stream().filter(p -> match(p, keywords) >= 0 && match(p, keywords) < 3).sorted(Comparator.<Place>comparingInt(p -> match(p, keywords))
                .thenComparingInt(p -> p.name.length())).limit(integer(c, "pageSize", 10, 1, 20)).forEach(p -> pois.add(obj("id", p.key(), "name", p.name,
                "type", p.category, "address", d.town + p.entranceRoad.name, "location", lngLat(p.lat, p.lng))));
        return obj("datasetVersion", d.version, "pois", pois);
    }

    /** N, building-N, water-N, area-{UUID}, or {dataset}:(poi|building|water):N. */
    private JsonObject placeById(String id) {
        int colon = id.indexOf(':');
        if (colon > 0) id = id.substring(0, colon).equals(d.datasetId) ? id.substring(colon + 1).replace(':', '-').replaceFirst("^poi-", "") : "";
        Place p = d.place(id);
        if (p == null) throw new Fail(404, "PLACE_NOT_FOUND", "No place " + id);
        JsonObject o = placeJson(p);
        o.addProperty("datasetVersion", d.version);
        return o;
    }

    private JsonObject geo(Call c) {
        String address = c.q("address");
        if (address == null) throw bad("address required");
        List<JsonObject> found = new ArrayList<>();
        for (Place p : d.places) if (!p.name.isEmpty() && (address.contains(p.name) || p.name.contains(address)))
            found.add(obj("formattedAddress", d.town + p.name, "name", p.name, "level", "兴趣点", "location", lngLat(p.lat, p.lng)));
        Set<String> seen = new LinkedHashSet<>();
        for (Road r : d.roads) if ((address.contains(r.name) || r.name.contains(address)) && seen.add(r.name)) {
            Node m = r.nodes.get(r.nodes.size() / 2);
            found.add(obj("formattedAddress", d.town + r.name, "name", r.name, "level", "道路", "location", lngLat(m.lat, m.lng)));
        }
        // The longest name contained in the address is the most precise answer.
        found.sort(Comparator.comparingInt(f -> address.contains(f.get("name").getAsString()) ? -f.get("name").getAsString().length() : 0));
        JsonArray list = new JsonArray();
        found.forEach(list::add);
        return obj("datasetVersion", d.version, "coordinateSystem", "WGS84", "count", list.size(), "geocodes", list);
    }

    /** Nearest point of a road to (lat, lng): {fraction, lat, lng, meters}. */
    static double[] nearest(Road r, double lat, double lng) {
        double[] best = null;
        for (int i = 0; i + 1 < r.nodes.size(); i++) {
            double[] p = project(lat, lng, r.nodes.get(i), r.nodes.get(i + 1));
            if (best == null || p[3] < best[3]) best = p;
        }
        return best;
    }

    private JsonObject regeo(Call c) {
        double lat = c.number("latitude"), lng = c.number("longitude");
        if (Math.abs(lat) > 85 || Math.abs(lng) > 180) throw bad("Coordinate out of range");
        // The client sends the radius as a float ("1000.0").
        double radius = c.q("radius") == null ? 1000 : c.number("radius");
        if (radius < 1 || radius > 5000) throw bad("radius must be 1 to 5000");
        List<Place> near = new ArrayList<>();
        JsonArray areas = new JsonArray(), pois = new JsonArray(), roads = new JsonArray();
        for (Place p : d.places) {
            if (!p.outline.isEmpty() && inside(p.outline, lat, lng)) areas.add(placeJson(p));
            if (p.kind.equals("poi") && meters(lat, lng, p.lat, p.lng) <= radius) near.add(p);
        }
        near.sort(Comparator.comparingDouble(p -> meters(lat, lng, p.lat, p.lng)));
        for (Place p : near.subList(0, Math.min(10, near.size())))
            pois.add(obj("id", p.key(), "name", p.name, "type", p.category, "location", lngLat(p.lat, p.lng), "distance", Math.round(meters(lat, lng, p.lat, p.lng))));
        List<Road> close = new ArrayList<>();
        for (Road r : d.roads) if (nearest(r, lat, lng)[3] <= radius) close.add(r);
        close.sort(Comparator.comparingDouble(r -> nearest(r, lat, lng)[3]));
        for (Road r : close.subList(0, Math.min(5, close.size()))) {
            double[] n = nearest(r, lat, lng);
            roads.add(obj("id", r.id, "name", r.name, "direction", compass(bearing(lat, lng, n[1], n[2])), "distance", tenth(n[3]), "location", lngLat(n[1], n[2])));
        }
        String street = close.isEmpty() ? "" : close.get(0).name;
        boolean poiHere = !near.isEmpty() && meters(lat, lng, near.get(0).lat, near.get(0).lng) <= 30;
        String place = areas.size() > 0 ? areas.get(0).getAsJsonObject().get("name").getAsString() : near.isEmpty() ? "" : near.get(0).name + "附近";
        JsonObject component = obj("street", street);
        d.admin.forEach(component::addProperty);
        JsonObject g = obj("formattedAddress", d.admin.get("province") + d.admin.get("city") + d.town + street + place,
                "matched", areas.size() > 0 || poiHere,
                "matchType", areas.size() > 0 ? areas.get(0).getAsJsonObject().get("kind").getAsString() : poiHere ? "poi" : close.isEmpty() ? "none" : "road",
                "addressSource", "dataset",
                "addressComponent", component, "pois", pois, "roads", roads);
        return obj("datasetVersion", d.version, "coordinateSystem", "WGS84", "areas", areas, "regeocode", g);
    }

    private static double[] point(JsonElement e, String what) {
        try {
            double lat = e.getAsJsonObject().get("latitude").getAsDouble(), lng = e.getAsJsonObject().get("longitude").getAsDouble();
            if (Math.abs(lat) <= 85 && Math.abs(lng) <= 180) return new double[]{lat, lng};
        } catch (RuntimeException ignored) { }
        throw bad("Invalid " + what);
    }

    /** Routes origin, the stops between and destination; 422 when no route exists. */
    private List<Router.Piece> plan(JsonObject b, boolean walking, String viaKey) {
        List<double[]> stops = new ArrayList<>(), ring;
        stops.add(point(b.get("origin"), "origin"));
        JsonElement v = b.get(viaKey);
        JsonArray via = v != null && v.isJsonArray() ? v.getAsJsonArray() : v != null && v.isJsonObject() ? arr(v) : new JsonArray();
        if (via.size() > 16) throw bad("At most 16 waypoints");
        for (JsonElement w : via) stops.add(point(w, "waypoint"));
        stops.add(point(b.get("destination"), "destination"));
        List<List<double[]>> avoid = new ArrayList<>();
        if (b.has("avoidPolygons")) for (JsonElement poly : b.getAsJsonArray("avoidPolygons")) {
            avoid.add(ring = new ArrayList<>());
            for (JsonElement p : poly.getAsJsonArray()) ring.add(point(p, "avoid polygon"));
            if (ring.size() < 3 || ring.size() > 16 || avoid.size() > 32) throw bad("Invalid avoid polygon");
        }
        String avoidRoad = b.has("avoidRoad") ? b.get("avoidRoad").getAsString().trim() : "";
        boolean byTime = !(b.has("policy") && b.get("policy").getAsString().equals("DISTANCE"));
        List<Router.Piece> pieces = new Router(d, walking, byTime, e -> {
            if (!avoidRoad.isEmpty() && e.road.name.equals(avoidRoad)) return true;
            for (List<double[]> r : avoid) if (inside(r, (e.from.lat + e.to.lat) / 2, (e.from.lng + e.to.lng) / 2)) return true;
            return false;
        }).route(stops);
        if (pieces == null || pieces.isEmpty()) throw new Fail(422, "NO_ROUTE", "没有可用路线");
        return pieces;
    }

    private static JsonArray path(List<Router.Piece> pieces) {
        JsonArray path = arr(lngLat(pieces.get(0).a[0], pieces.get(0).a[1]));
        for (Router.Piece p : pieces) path.add(lngLat(p.b[0], p.b[1]));
        return path;
    }

    private JsonObject route(JsonObject b, boolean walking) {
        List<Router.Piece> pieces = plan(b, walking, "waypoints");
        JsonArray path = path(pieces), steps = new JsonArray();
        double meters = 0, seconds = 0;
        for (Router.Piece p : pieces) { meters += p.meters; seconds += p.seconds + p.delay; }
        for (Router.Step s : Router.steps(pieces))
            steps.add(obj("startIndex", s.start, "endIndex", s.end, "roadName", s.road, "distanceMeters", tenth(s.meters), "roundabout", false,
                    "instruction", s.instruction, "duration", tenth(s.seconds)));
        String id = (walking ? "walk-" : "drive-") + ReplacementServer.sha256(path.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        return obj("datasetVersion", d.version, "routeId", id, "path", path, "steps", steps, "distance", tenth(meters), "time", Math.round(seconds));
    }

    private JsonObject navigation(JsonObject b) {
        List<Router.Piece> pieces = plan(b, false, "via");
        JsonArray maneuvers = new JsonArray(), junctions = new JsonArray(), moving = new JsonArray(), delays = new JsonArray();
        double meters = 0, seconds = 0;
        for (Router.Piece p : pieces) {
            meters += p.meters; seconds += p.seconds + p.delay;
            moving.add(Math.round(p.seconds * 100) / 100.0); delays.add(p.delay);
        }
        for (Router.Step s : Router.steps(pieces))
            maneuvers.add(obj("geometryIndex", s.start, "instruction", s.instruction, "distanceMeters", tenth(s.meters)));
        // Path points that are nodes where three or more segments meet.
        for (int i = 1; i < pieces.size(); i++) {
            double[] p = pieces.get(i).a;
            for (Node n : d.nodes.values()) if (n.lat == p[0] && n.lng == p[1] && n.out.size() >= 3) junctions.add(i);
        }
        return obj("datasetVersion", d.version, "coordinateSystem", "WGS84", "path", path(pieces), "maneuvers", maneuvers,
                "junctionIndices", junctions, "distance", tenth(meters), "time", Math.round(seconds), "movingSeconds", moving, "entryDelays", delays);
    }

    /** Closures and works the data set marks, as stretches along the posted route. */
    private JsonObject traffic(JsonObject b) {
        if (!b.has("path") || !b.get("path").isJsonArray()) throw bad("path required");
        List<double[]> pts = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("path")) pts.add(point(e, "path point"));
        JsonArray events = new JsonArray();
        double along = 0;
        JsonObject open = null;
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i), z = pts.get(i + 1);
            double len = meters(a[0], a[1], z[0], z[1]);
            Road hit = null;
            for (Road r : d.roads) if (r.closure != null && len > 0 && nearest(r, a[0], a[1])[3] < 5 && nearest(r, z[0], z[1])[3] < 5) hit = r;
            if (hit == null) open = null;
            else if (open != null && open.get("id").getAsLong() == hit.id) open.addProperty("endAlongMeters", tenth(along + len));
            else events.add(open = obj("kind", hit.closure, "id", hit.id, "warningId", hit.id, "roadName", hit.name,
                    "alongMeters", tenth(along), "endAlongMeters", tenth(along + len)));
            along += len;
        }
        return obj("datasetVersion", d.version, "events", events);
    }

    /** The car network in one 0.025-degree cell, as a JSON text with its SHA-256. */
    private JsonObject offlineGraph(Call c) {
        int x = integer(c, "x", Integer.MIN_VALUE, -7200, 7199), y = integer(c, "y", Integer.MIN_VALUE, -3600, 3599);
        Router car = new Router(d, false, true, e -> false);
        JsonArray edges = new JsonArray(), turns = new JsonArray();
        for (Edge e : d.edges) {
            if (!e.drivable() || !(inCell(e.from, x, y) || inCell(e.to, x, y))) continue;
            double s = Math.round(e.seconds(false) * 100) / 100.0;
            edges.add(obj("id", e.id, "from", e.from.id, "to", e.to.id, "weight", s, "seconds", s,
                    "points", arr(arr(e.from.lat, e.from.lng), arr(e.to.lat, e.to.lng)), "roadClass", e.road.roadClass));
            for (Edge out : e.to.out)
                if (out.drivable() && car.allowed(e, out)) turns.add(obj("in", e.id, "out", out.id, "weight", car.turnSeconds(e, out), "seconds", car.turnSeconds(e, out)));
        }
        String payload = obj("schema", 1, "datasetVersion", d.version, "routingRevision", c.q("routingRevision") == null ? "" : c.q("routingRevision"),
                "profile", "car-turns-service04-track02-foot-v1", "x", x, "y", y, "edges", edges, "turns", turns).toString();
        return obj("payload", payload, "sha256", ReplacementServer.sha256(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean inCell(Node n, int x, int y) { return Math.floor(n.lng / 0.025) == x && Math.floor(n.lat / 0.025) == y; }
}
