// Stands in for the real map service's data: a small town data set that the replacement server
// (ReplacementServer) ships and computes every answer from. Not part of the product.
package replacement.server;

import java.util.*;
import java.util.function.Predicate;

/** The town around the demo's default points (21.67623, 100.02228) and (21.6775, 100.024). */
final class TownData {
    final String datasetId = "town", version = "2026.12-1", generatedAt = "2026-12-01T00:00:00Z", language = "zh-CN";
    final String attribution = "Replacement town data", town = "示例镇";
    /** Country, province, city and township the whole data set lies in. */
    final Map<String, String> admin = new LinkedHashMap<>();

    /** Nodes "id:lat,lng". */
    static final String NODES = "11:21.6745,100.0195 12:21.6745,100.0210 13:21.6745,100.0223 14:21.6745,100.0240 15:21.6745,100.0260"
            + " 21:21.6762,100.0195 22:21.6762,100.0210 23:21.6762,100.0223 24:21.6762,100.0240 25:21.6762,100.0260"
            + " 31:21.6775,100.0195 32:21.6775,100.0210 33:21.6775,100.0223 34:21.6775,100.0240 35:21.6775,100.0260"
            + " 41:21.6790,100.0195 42:21.6791,100.0210 43:21.6790,100.0223 44:21.6790,100.0240 46:21.6800,100.0252 50:21.6782,100.0233";
    /** Roads "id name class oneWay(1) speedKph nodes [closure]". */
    static final String[] ROADS = {"1 南街 residential 0 30 11,12,13,14,15", "2 中心大道 primary 0 50 21,22,23,24,25",
            "3 北街 secondary 0 40 31,32,33,34,35", "4 湖滨路 tertiary 0 30 41,42,43,44", "5 西环路 secondary 0 40 11,21,31,41",
            "6 学府路 residential 1 30 12,22,32", "7 市场街 residential 0 25 13,23,33", "8 市场街 residential 0 25 33,43 CONSTRUCTION",
            "9 人民路 primary 0 50 14,24,34,44", "10 东环路 secondary 1 40 35,25,15", "11 寺前巷 service 0 20 44,46",
            "12 公园步道 footway 0 5 33,50,44"};
    /** Banned turns "node road type": arriving at the node along the road in its node order. */
    static final String[] RESTRICTIONS = {"24 2 no_left", "34 9 no_right"};
    /**
     * "poi id name category lat lng", "building id name class levels south west north east",
     * "water id name type lat,lng..." and "area id name type lat,lng..." (maps/region's areas). A name "-" is no name.
     */
    static final String[] PLACES = {"poi 101 中心市场 购物 21.6768 100.0230", "poi 102 示例镇卫生院 医疗 21.6755 100.0250",
            "poi 103 第一小学 教育 21.6783 100.0202", "poi 104 汽车客运站 交通 21.6758 100.0205", "poi 105 邮政所 生活服务 21.6770 100.0245",
            "poi 106 城南银行 金融 21.6750 100.0230", "poi 107 孔雀宾馆 住宿 21.6767 100.0252", "poi 108 南街加油站 交通 21.6741 100.0200",
            "poi 109 白塔寺 宗教 21.6802 100.0256", "poi 110 湖滨公园 公园 21.6786 100.0230", "poi 111 老街米线店 餐饮 21.6764 100.02215",
            "poi 112 北街咖啡馆 餐饮 21.6773 100.0238",
            "building 201 中心市场大楼 retail 2 21.6765 100.0226 21.6771 100.0234", "building 202 卫生院门诊楼 hospital 3 21.6752 100.0246 21.6758 100.0254",
            "building 203 第一小学教学楼 school 3 21.6780 100.0199 21.6786 100.0206", "building 204 白塔 temple 1 21.6800 100.0254 21.6804 100.0258",
            "building 205 - house 1 21.6748 100.0214 21.6752 100.0219",
            "water 301 翠湖 lake 21.6794,100.0200 21.6795,100.0236 21.6806,100.0238 21.6810,100.0215 21.6803,100.0199",
            "area 401 南城社区 neighborhood 21.6747,100.0211 21.6747,100.0222 21.6756,100.0222 21.6756,100.0211"};

    static final class Node {
        final long id; final double lat, lng; final List<Edge> out = new ArrayList<>();
        Node(long id, double lat, double lng) { this.id = id; this.lat = lat; this.lng = lng; }
    }
    static final class Road {
        long id; String name, roadClass, closure; boolean oneWay; double speedKph; List<Node> nodes = new ArrayList<>();
    }
    /** One direction of one road segment; against is true when it runs against a one-way road. */
    static final class Edge {
        int id; Road road; Node from, to; double meters; boolean against; Edge reverse;
        boolean drivable() { return !against && !road.roadClass.equals("footway"); }
        double seconds(boolean walking) { return meters / ((walking ? 5 : road.speedKph) / 3.6); }
    }
    /** A POI, building, water or area; kind is "poi", "building", "water" or "area". */
    static final class Place {
        long id; String kind, name, category, type; int levels; double lat, lng;
        List<double[]> outline = new ArrayList<>(); double[] entrance; Road entranceRoad;
        /** An area's key is a UUID-style id ("area-" and the id as a UUID), as the client accepts. */
        String key() { return kind.equals("poi") ? Long.toString(id) : kind.equals("area") ? "area-" + new UUID(0, id) : kind + "-" + id; }
    }
    record Restriction(Node node, Road fromRoad, String type) {}

    final Map<Long, Node> nodes = new LinkedHashMap<>();
    final List<Road> roads = new ArrayList<>();
    final List<Edge> edges = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    final List<Restriction> restrictions = new ArrayList<>();

    TownData() {
        for (String[] a : new String[][]{{"country", "示例国"}, {"province", "示例省"}, {"city", "示例县"}, {"township", town}}) admin.put(a[0], a[1]);
        for (String n : NODES.split(" ")) {
            String[] f = n.split("[:,]");
            nodes.put(Long.parseLong(f[0]), new Node(Long.parseLong(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2])));
        }
        for (String line : ROADS) {
            String[] f = line.split(" ");
            Road r = new Road();
            r.id = Long.parseLong(f[0]); r.name = f[1]; r.roadClass = f[2]; r.oneWay = f[3].equals("1"); r.speedKph = Double.parseDouble(f[4]);
            for (String n : f[5].split(",")) r.nodes.add(nodes.get(Long.parseLong(n)));
            r.closure = f.length > 6 ? f[6] : null;
            roads.add(r);
            for (int i = 0; i + 1 < r.nodes.size(); i++) {
                Edge a = edge(r, r.nodes.get(i), r.nodes.get(i + 1), false), b = edge(r, r.nodes.get(i + 1), r.nodes.get(i), r.oneWay);
                a.reverse = b; b.reverse = a;
            }
        }
        for (String line : RESTRICTIONS) {
            String[] f = line.split(" ");
            restrictions.add(new Restriction(nodes.get(Long.parseLong(f[0])), roads.stream().filter(r -> r.id == Long.parseLong(f[1])).findFirst().get(), f[2]));
        }
        for (String line : PLACES) {
            String[] f = line.split(" ");
            Place p = new Place();
            p.kind = f[0]; p.id = Long.parseLong(f[1]); p.name = f[2].equals("-") ? "" : f[2]; p.type = f[3];
            p.category = p.kind.equals("poi") ? f[3] : p.kind.equals("building") ? "建筑" : p.kind.equals("water") ? "水域" : "区域";
            if (p.kind.equals("poi")) { p.lat = Double.parseDouble(f[4]); p.lng = Double.parseDouble(f[5]); }
            else if (p.kind.equals("building")) {
                p.levels = Integer.parseInt(f[4]);
                double s = Double.parseDouble(f[5]), w = Double.parseDouble(f[6]), n = Double.parseDouble(f[7]), e = Double.parseDouble(f[8]);
                p.outline.addAll(List.of(new double[]{s, w}, new double[]{s, e}, new double[]{n, e}, new double[]{n, w}));
            } else for (int i = 4; i < f.length; i++) p.outline.add(Arrays.stream(f[i].split(",")).mapToDouble(Double::parseDouble).toArray());
            for (double[] c : p.outline) { p.lat += c[0] / p.outline.size(); p.lng += c[1] / p.outline.size(); }
            // The entrance is the nearest point on a road that cars may use.
            Snap s = snap(p.lat, p.lng, Edge::drivable);
            p.entrance = new double[]{s.lat, s.lng}; p.entranceRoad = s.edge.road;
            places.add(p);
        }
    }

    private Edge edge(Road road, Node a, Node b, boolean against) {
        Edge e = new Edge();
        e.id = edges.size() + 1; e.road = road; e.from = a; e.to = b; e.against = against;
        e.meters = meters(a.lat, a.lng, b.lat, b.lng);
        edges.add(e); a.out.add(e);
        return e;
    }

    Place place(String key) { return places.stream().filter(p -> p.key().equals(key)).findFirst().orElse(null); }

    /** The nearest point of the edges that pass the filter, t its fraction along the edge. */
    static final class Snap { Edge edge; double t, lat, lng, meters; }

    Snap snap(double lat, double lng, Predicate<Edge> usable) {
        Snap best = null;
        for (Edge e : edges) {
            double[] p = project(lat, lng, e.from, e.to);
            if (usable.test(e) && (best == null || p[3] < best.meters - 1e-9)) {
                best = new Snap(); best.edge = e; best.t = p[0]; best.lat = p[1]; best.lng = p[2]; best.meters = p[3];
            }
        }
        return best;
    }

    /** The point of segment a-b nearest to (lat, lng): {fraction, lat, lng, meters}. */
    static double[] project(double lat, double lng, Node a, Node b) {
        double k = Math.cos(Math.toRadians(lat)), dx = (b.lng - a.lng) * k, dy = b.lat - a.lat, len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((lng - a.lng) * k * dx + (lat - a.lat) * dy) / len));
        double pLat = a.lat + t * (b.lat - a.lat), pLng = a.lng + t * (b.lng - a.lng);
        return new double[]{t, pLat, pLng, meters(lat, lng, pLat, pLng)};
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Ray casting over [lat, lng] vertices. */
    static boolean inside(List<double[]> ring, double lat, double lng) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = ring.get(i), b = ring.get(j);
            if ((a[0] > lat) != (b[0] > lat) && lng < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) in = !in;
        }
        return in;
    }

    /** Eight-way compass name of a bearing. */
    static String compass(double bearing) {
        return new String[]{"北", "东北", "东", "东南", "南", "西南", "西", "西北"}[(int) Math.round(bearing / 45) % 8];
    }
}
