// Stands in for the real map service's routing: shortest paths (Dijkstra over directed road
// segments, with one-way roads, banned turns and turn costs) on the replacement town data set.
package replacement.server;

import static replacement.server.TownData.*;

import java.util.*;
import java.util.function.*;

final class Router {
    /** One piece of a route: a straight run between two points on one road. */
    static final class Piece {
        final Road road; final double[] a, b; final double meters, seconds, delay;
        Piece(Road road, double[] a, double[] b, double meters, double seconds, double delay) {
            this.road = road; this.a = a; this.b = b; this.meters = meters; this.seconds = seconds; this.delay = delay;
        }
    }

    final TownData data;
    final boolean walking, byTime;
    final Predicate<Edge> blocked;

    Router(TownData data, boolean walking, boolean byTime, Predicate<Edge> blocked) {
        this.data = data; this.walking = walking; this.byTime = byTime; this.blocked = blocked;
    }

    boolean usable(Edge e) { return (walking || e.drivable()) && !blocked.test(e); }

    double weight(Edge e, double fraction) { return (byTime ? e.seconds(walking) : e.meters) * fraction; }

    /** Signed turn angle in degrees from edge a into edge b: negative left, positive right. */
    static double turn(double inBearing, double outBearing) {
        double d = (outBearing - inBearing + 540) % 360 - 180;
        return d == -180 ? 180 : d;
    }

    static double heading(Edge e) { return bearing(e.from.lat, e.from.lng, e.to.lat, e.to.lng); }

    /** Seconds a car loses at a turn; walkers lose none. */
    double turnSeconds(Edge in, Edge out) {
        if (walking || in == null) return 0;
        double a = Math.abs(turn(heading(in), heading(out)));
        return a < 20 ? 0 : a < 60 ? 2 : a < 120 ? (turn(heading(in), heading(out)) > 0 ? 5 : 8) : 20;
    }

    boolean allowed(Edge in, Edge out) {
        if (walking) return true;
        if (out == in.reverse) return in.to.out.stream().filter(this::usable).count() <= 1;
        double t = turn(heading(in), heading(out));
        for (Restriction r : data.restrictions) {
            if (r.node() != in.to || r.fromRoad() != in.road || in.road.nodes.indexOf(in.from) > in.road.nodes.indexOf(in.to)) continue;
            if (r.type().equals("no_left") && t < -45 || r.type().equals("no_right") && t > 45) return false;
        }
        return true;
    }

    /** Shortest route from one point to the next, or null when none exists. */
    List<Piece> route(double[] from, double[] to) {
        Snap s = data.snap(from[0], from[1], this::usable), g = data.snap(to[0], to[1], this::usable);
        if (s == null || g == null || s.meters > 2000 || g.meters > 2000) return null;
        int n = data.edges.size() + 1;
        double[] dist = new double[n];
        Arrays.fill(dist, Double.POSITIVE_INFINITY);
        Edge[] prev = new Edge[n];
        PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
        double best = Double.POSITIVE_INFINITY;
        Edge bestLast = null; boolean direct = false;
        // Start on the snapped segment in either direction the mode allows.
        for (Edge e : new Edge[]{s.edge, s.edge.reverse}) {
            if (!usable(e)) continue;
            double f = e == s.edge ? 1 - s.t : s.t;
            dist[e.id] = weight(e, f);
            queue.add(new double[]{dist[e.id], e.id});
            // Same segment, heading the right way: the route never leaves it.
            double gt = g.edge == e ? g.t : g.edge.reverse == e ? 1 - g.t : -1;
            double st = e == s.edge ? s.t : 1 - s.t;
            if (gt >= st && weight(e, gt - st) < best) { best = weight(e, gt - st); direct = true; bestLast = e; }
        }
        while (!queue.isEmpty()) {
            double[] top = queue.poll();
            Edge e = data.edges.get((int) top[1] - 1);
            if (top[0] > dist[e.id] || top[0] >= best) continue;
            for (Edge o : e.to.out) {
                if (!usable(o) || !allowed(e, o)) continue;
                double base = dist[e.id] + (byTime ? turnSeconds(e, o) : 0);
                // Ending part-way along the goal segment.
                double gt = g.edge == o ? g.t : g.edge.reverse == o ? 1 - g.t : -1;
                if (gt >= 0 && base + weight(o, gt) < best) { best = base + weight(o, gt); bestLast = o; direct = false; prev[0] = e; }
                double d = base + weight(o, 1);
                if (d < dist[o.id]) { dist[o.id] = d; prev[o.id] = e; queue.add(new double[]{d, o.id}); }
            }
        }
        if (bestLast == null) return null;
        double[] start = {s.lat, s.lng}, goal = {g.lat, g.lng};
        if (direct) return List.of(piece(bestLast, start, goal, null));
        List<Edge> chain = new ArrayList<>();
        for (Edge e = prev[0]; e != null; e = prev[e.id]) chain.add(0, e);
        List<Piece> pieces = new ArrayList<>();
        Edge before = null;
        for (int i = 0; i < chain.size(); i++) {
            Edge e = chain.get(i);
            pieces.add(piece(e, i == 0 ? start : new double[]{e.from.lat, e.from.lng}, new double[]{e.to.lat, e.to.lng}, before));
            before = e;
        }
        pieces.add(piece(bestLast, new double[]{bestLast.from.lat, bestLast.from.lng}, goal, before));
        pieces.removeIf(p -> p.meters < 0.05);
        return pieces;
    }

    private Piece piece(Edge e, double[] a, double[] b, Edge before) {
        double m = meters(a[0], a[1], b[0], b[1]);
        return new Piece(e.road, a, b, m, m / ((walking ? 5 : e.road.speedKph) / 3.6), turnSeconds(before, e));
    }

    /** A guidance step over path indices start..end (piece i runs from point i to i + 1). */
    static final class Step {
        int start, end; String road = "", instruction; double meters, seconds;
    }

    /** Groups the pieces by road name and words each change in the client's phrases. */
    static List<Step> steps(List<Piece> pieces) {
        List<Step> steps = new ArrayList<>();
        Step cur = null;
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = pieces.get(i), last = i == 0 ? null : pieces.get(i - 1);
            double t = last == null ? 0 : turn(bearing(last.a[0], last.a[1], last.b[0], last.b[1]), bearing(p.a[0], p.a[1], p.b[0], p.b[1])), a = Math.abs(t);
            // A new step starts where the road name changes or the route turns back (at a stop).
            if (cur == null || !cur.road.equals(p.road.name) || a >= 150) {
                Step s = new Step();
                s.start = i; s.road = p.road.name;
                String name = s.road.isEmpty() ? "未命名道路" : s.road, side = t < 0 ? "左" : "右";
                s.instruction = cur == null ? "沿" + name + "出发" : (a < 20 ? "直行" : a < 60 ? "向" + side + "前方行驶" : a < 150 ? side + "转" : "掉头") + "，进入" + name;
                steps.add(cur = s);
            }
            cur.end = i + 1; cur.meters += p.meters; cur.seconds += p.seconds + p.delay;
        }
        Step arrive = new Step();
        arrive.start = arrive.end = pieces.size(); arrive.instruction = "到达目的地";
        if (cur != null) arrive.road = cur.road;
        steps.add(arrive);
        return steps;
    }

    /** Legs through every stop in order, joined; null when one leg has no route. */
    List<Piece> route(List<double[]> stops) {
        List<Piece> all = new ArrayList<>();
        for (int i = 0; i + 1 < stops.size(); i++) {
            List<Piece> leg = route(stops.get(i), stops.get(i + 1));
            if (leg == null) return null;
            all.addAll(leg);
        }
        return all;
    }
}
