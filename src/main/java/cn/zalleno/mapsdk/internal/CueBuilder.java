/*
 * Builds an ordered list of spoken navigation cues along one route and estimates when each would
 * be spoken, then answers runtime questions about what to say at a given travelled distance. The
 * constructor first merges tightly packed turn steps and builds the cumulative-distance table. It
 * then adds cues in passes: turn pairs, straight cues, detected sharp bends, cruise fillers
 * between turn cues, arrival and handoff. Finally it sorts the cues by anchor and groups their
 * estimated speaking windows into segments. The runtime methods read `cues`, `cumulativeMeters`,
 * `skippedIndices` and `distanceByIndex`, so they depend on the constructor having finished every
 * pass.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 沿路线预先生成播报点，并按当前位置生成播报文案与提前量。
 * <p>
 * 构造时依次：
 * <ol>
 *   <li>合并路线里紧挨着的转向（{@link #mergeTurnSteps}）</li>
 *   <li>为转向、直行、急弯、巡航、到达与交接生成播报点 {@link NavStep}（{@link #addCue}）</li>
 *   <li>按时间估算各条播报的口播区间</li>
 * </ol>
 * 构造后所有内部状态只读。
 */
public final class CueBuilder {
  /** 原始路线数据。 */
  public final ZallenoRoute route;
  /** {@link #mergeTurnSteps} 处理后的 step 列表（合并了复合转向）。 */
  public final List<ZallenoRouteStep> steps;
  /** 沿 geometry 的累积路程——索引 i 是「从起点到第 i 个 geometry 点的累计米数」。 */
  public final double[] cumulativeMeters;
  /** 全程总长（米），用于边界判定。 */
  public final double totalMeters;
  /** 非直行 step 的 geometryIndex → 上一个非直行 step 处的累计路程（触发点的下限）。 */
  public final HashMap<Integer, Double> distanceByIndex = new HashMap<>();
  /** 交接点处的累计路程；没有交接点时为正无穷。 */
  public final double handoffMeters;
  /** 建完排好序的播报点列表（只读）。 */
  public final List<NavStep> cues;
  /** 前面 200 米内已有需播报步骤的岔路口（geometryIndex），不算作关键转向点。 */
  public final HashSet<Integer> skippedIndices = new HashSet<>();
  public final RouteComplexity routeContext;
  /** 按口播开始时间排序的播报区间（只读）。 */
  public final List<GuidanceSegment> guidanceSegments;

  /**
   * Derives the route context from the route itself and then runs the full construction.
   */
  public CueBuilder(ZallenoRoute route) {
    this(route, RouteComplexity.fromRoute(route, false));
  }

  public CueBuilder(ZallenoRoute route, RouteComplexity routeContext) {
    this.routeContext = routeContext;
    this.route = route;
    // The merged list drives the turn and straight passes below, while the bend pass reads the
    // route's raw steps for junction positions.
    this.steps = mergeTurnSteps(route);
    // Index 0 keeps Java's default 0; each later entry adds one haversine hop. For example, hops
    // of 10 m and 15 m give [0, 10, 25].
    this.cumulativeMeters = new double[route.getGeometry().size()];
    for (int i = 1; i < cumulativeMeters.length; i++) {
      cumulativeMeters[i] = cumulativeMeters[i - 1] + MapUtils.haversineDistance(
          route.getGeometry().get(i - 1), route.getGeometry().get(i));
    }
    // An empty geometry yields a zero-length route instead of an out-of-range read.
    this.totalMeters = cumulativeMeters.length == 0 ? 0d : cumulativeMeters[cumulativeMeters.length - 1];
    int handoff = MapUtils.findLastGeometryIndex(route);
    // With no handoff index, infinity lets every bend pass the `bend.end < handoffMeters` filter
    // and keeps `buildGuidance` out of its handoff branch.
    this.handoffMeters = handoff >= 0 ? cumulativeMeters[handoff] : Double.POSITIVE_INFINITY;

    // 第一轮：把步骤按「非直行 / 直行」两类收集。
    List<ZallenoRouteStep> nonStraightSteps = new ArrayList<>();
    List<ZallenoRouteStep> straightSteps = new ArrayList<>();
    for (ZallenoRouteStep step : steps) {
      // Steps whose index lies outside the geometry are dropped here, so every later
      // `cumulativeMeters[step.getGeometryIndex()]` read in these passes is in range.
      if (step.getGeometryIndex() < 0
          || step.getGeometryIndex() >= cumulativeMeters.length) continue;
      String first = GuidanceCodec.firstClause(step.getInstruction());
      // Steps whose first clause begins with 沿当前道路向 produce no cue at all.
      if (first.startsWith("沿当前道路向")) continue;
      // A step is a straight candidate by its first clause. Otherwise it counts as a turn only if
      // a guidance code exists for its full instruction or its first clause; anything else is
      // ignored.
      if (GuidanceCodec.isStraightAction(first)) straightSteps.add(step);
      else if (GuidanceCodec.guidanceCode(step.getInstruction()) != null
          || GuidanceCodec.guidanceCode(first) != null) nonStraightSteps.add(step);
    }
    // Both lists are sorted by geometry index, so the neighbour gaps and the `prev` floor below
    // follow route order.
    nonStraightSteps.sort(java.util.Comparator.comparingInt(ZallenoRouteStep::getGeometryIndex));
    straightSteps.sort(java.util.Comparator.comparingInt(ZallenoRouteStep::getGeometryIndex));

    // 第二轮：非直行步骤。每个候选点生成 ADVANCE（远期预告）+ CRITICAL（近处触发）一对；
    // 连续两个转向相距 1~80 米时，前一条附上「，随后 X 米……」。
    ArrayList<NavStep> cueList = new ArrayList<>();
    // Anchor of the previous non-straight step; it is the lowest point any trigger for the current
    // step may move back to.
    double prev = 0d;
    for (int i = 0; i < nonStraightSteps.size(); i++) {
      ZallenoRouteStep step = nonStraightSteps.get(i);
      double groupEnd = cumulativeMeters[step.getGeometryIndex()];
      String groupCommand = step.getInstruction();
      // Roundabout entries keep their whole instruction so the exit detail survives; other
      // commands are cut to their first clause.
      if (!groupCommand.startsWith("驶入环岛")) groupCommand = GuidanceCodec.firstClause(groupCommand);
      // Recorded so the segment pass can clamp the moved-back trigger of this step's ADVANCE and
      // CRITICAL cues. A repeated geometry index overwrites the earlier floor.
      distanceByIndex.put(step.getGeometryIndex(), prev);
      String merged = "";
      if (i + 1 < nonStraightSteps.size()) {
        ZallenoRouteStep next = nonStraightSteps.get(i + 1);
        double gap = cumulativeMeters[next.getGeometryIndex()] - groupEnd;
        String nextCommand = next.getInstruction();
        if (!nextCommand.startsWith("驶入环岛")) nextCommand = GuidanceCodec.firstClause(nextCommand);
        if (gap >= 1d && gap <= 80d && isTurn(groupCommand) && isTurn(nextCommand)) {
          // The gap is rounded to tens, with a floor of 10. A 43 m gap gives round(4.3)·10 = 40,
          // so the suffix is "，随后40米" plus the next command; a 3 m gap rounds to 0 and becomes 10.
          merged = "，随后" + Math.max(10L, Math.round(gap / 10d) * 10L) + "米" + nextCommand;
        }
      }
      if (i > 0 && groupEnd - prev <= 80d) {
        String previousCommand = nonStraightSteps.get(i - 1).getInstruction();
        if (!previousCommand.startsWith("驶入环岛")) previousCommand = GuidanceCodec.firstClause(previousCommand);
        if (isTurn(previousCommand)) isTurn(groupCommand);
      }
      // Only exact fork commands are checked. A fork is skipped as a key point when an
      // announceable step lies within 200 m before it.
      if (groupCommand.equals("岔路口向左前方行驶") || groupCommand.equals("岔路口向右前方行驶")) {
        // 岔路口：前面 200 米内已有需播报的转向或直行时标记为跳过
        double lastInteresting = 0d;
        for (ZallenoRouteStep candidate : steps) {
          int idx = candidate.getGeometryIndex();
          if (idx < 0 || idx >= step.getGeometryIndex()) continue;
          String first = GuidanceCodec.firstClause(candidate.getInstruction());
          // A prior step counts if it is an announceable classified straight (or one starting
          // 直行通过), or any step with a guidance code that is not straight. Steps starting 沿当前道路向
          // never count.
          boolean counts = !first.startsWith("沿当前道路向")
              && ((GuidanceCodec.isStraightAction(first) && candidate.shouldAnnounceStraight()
              && (candidate.hasStraightClassification() || first.startsWith("直行通过")))
              || (GuidanceCodec.guidanceCode(first) != null && !GuidanceCodec.isStraightAction(first)));
          if (counts) lastInteresting = Math.max(lastInteresting, cumulativeMeters[idx]);
        }
        // Example: a fork at 500 m with the last counting step at 350 m gives 150 < 200, so it is
        // skipped. With nothing before it, the reference is 0, so any fork in the first 200 m is
        // skipped too.
        if (cumulativeMeters[step.getGeometryIndex()] - lastInteresting < 200d) {
          skippedIndices.add(step.getGeometryIndex());
        }
      }
      // The ADVANCE window opens up to 150 m ahead, but no earlier than 8 m past the previous
      // turn. With prev 100 and anchor 200 it opens at 108.
      addCue(cueList, step.getGeometryIndex(), NavPhase.ADVANCE,
          Math.max(8d + prev, groupEnd - 150d), groupEnd, groupEnd, groupCommand, merged);
      // The CRITICAL window opens 25 m ahead, or at the previous turn if that is closer, and stays
      // open until 3 m past the anchor.
      addCue(cueList, step.getGeometryIndex(), NavPhase.CRITICAL,
          Math.max(prev, groupEnd - 25d), groupEnd, groupEnd + 3d, groupCommand, merged);
      prev = groupEnd;
    }

    // 第三轮：直行步骤；附近已有非直行候选点时不单独播报。
    HashSet<Integer> seenStraight = new HashSet<>();
    for (ZallenoRouteStep step : straightSteps) {
      double anchor = cumulativeMeters[step.getGeometryIndex()];
      // Straight points within 3 m of either route end are not announced.
      if (anchor <= 3d || anchor >= totalMeters - 3d) continue;
      if (!step.shouldAnnounceStraight()
          || !(step.hasStraightClassification() || step.getInstruction().startsWith("直行通过"))) continue;
      // Only the first straight step at a given geometry index is used.
      if (!seenStraight.add(step.getGeometryIndex())) continue;
      boolean deferred = false;
      // 30 米内有非直行候选点 → 不单独播直行
      for (ZallenoRouteStep nonStand : nonStraightSteps)
        if (Math.abs(cumulativeMeters[nonStand.getGeometryIndex()] - anchor) < 30d) deferred = true;
      if (deferred) continue;
      // 未分类的直行先加远处预告，再加近处的 STRAIGHT
      if (!step.hasStraightClassification())
        addCue(cueList, step.getGeometryIndex(), NavPhase.STRAIGHT_ADVANCE,
            Math.max(0d, anchor - 150d), anchor, anchor, "直行", "");
      addCue(cueList, step.getGeometryIndex(), NavPhase.STRAIGHT,
          Math.max(0d, anchor - 25d), anchor, anchor + 3d, "直行", "");
    }

    // ── 第四轮：急弯 cue ──
    // 每 10 米取前后 30/60/100/160 米处的航向差，≥ 50° 且远离路口时记为急弯；
    // 70 米内同向的合并为一段，间距 ≤ 180 米且中间无路口的记为连续急弯。
    List<BendSpan> bends = new ArrayList<>();
    // At least four geometry points are needed before bends are looked for; shorter routes get no
    // BEND cues.
    int bendLen = cumulativeMeters.length;
    if (bendLen >= 4) {
      List<ZallenoLatLng> geom = route.getGeometry();
      TreeSet<Double> junctions = new TreeSet<>();
      // Junction positions come from the route's junction indices plus every raw step that has a
      // non-straight guidance code. Bends near any of these are ignored.
      for (Integer j : route.getJunctionIndices())
        if (j >= 0 && j < bendLen) junctions.add(cumulativeMeters[j]);
      for (ZallenoRouteStep stepForJunction : route.getSteps()) {
        int idx = stepForJunction.getGeometryIndex();
        String first = GuidanceCodec.firstClause(stepForJunction.getInstruction());
        if (idx >= 0 && idx < bendLen && !first.startsWith("沿当前道路向")
            && !GuidanceCodec.isStraightAction(first) && GuidanceCodec.guidanceCode(first) != null)
          junctions.add(cumulativeMeters[idx]);
      }
      // A starting debounce of −1000 ensures the first detected bend always opens a new span.
      double debounce = -1000d, prevSign = 0d;
      // The route is sampled every 10 m, keeping 30 m clear of each end so the smallest window
      // fits.
      for (double position = 30d; position < cumulativeMeters[cumulativeMeters.length - 1] - 30d; position += 10d) {
        double halfLen = 0d, cornerAngle = 0d;
        // Radii are tried from smallest to largest; the first that passes every check sets the
        // half-length and angle for this sample.
        for (double radius : new double[]{30d, 60d, 100d, 160d}) {
          if (position < radius
              || position + radius >= cumulativeMeters[cumulativeMeters.length - 1]) continue;
          // 路口 35 米范围内不判急弯
          Double nearbyJunction = junctions.ceiling(position - radius - 35d);
          if (nearbyJunction != null && nearbyJunction <= position + radius + 35d) continue;
          ZallenoLatLng entry = MapUtils.interpolateAtDistance(geom, cumulativeMeters, position - radius);
          ZallenoLatLng apex = MapUtils.interpolateAtDistance(geom, cumulativeMeters, position);
          ZallenoLatLng exit = MapUtils.interpolateAtDistance(geom, cumulativeMeters, position + radius);
          double bearingIn = MapRouteUtils.bearingBetween(entry, apex);
          double bearingOut = MapRouteUtils.bearingBetween(apex, exit);
          // Normalises the heading change into [−180, 180). Headings of 350° in and 20° out give
          // (20 − 350 + 540) % 360 − 180 = 30.
          double corner = ((bearingOut - bearingIn + 540d) % 360d) - 180d;
          // 航向变化不足 50° 不算急弯
          if (Math.abs(corner) < 50d) continue;
          // 覆盖的 geometry 点太少则跳过
          int endIndex = Arrays.binarySearch(cumulativeMeters, position + radius + 5d);
          if (endIndex < 0) endIndex = -endIndex - 1;
          int startIndex = Arrays.binarySearch(cumulativeMeters, position - radius - 5d);
          if (startIndex < 0) startIndex = -startIndex - 1;
          if (endIndex - startIndex < 3) continue;
          halfLen = radius;
          cornerAngle = corner;
          break;
        }
        // No radius qualified, so this sample is not part of a bend.
        if (halfLen == 0d) continue;
        // 70 米内同向的急弯合并为一段
        if (position - debounce < 70d && Math.signum(cornerAngle) == prevSign) {
          if (!bends.isEmpty()) {
            BendSpan last = bends.remove(bends.size() - 1);
            bends.add(new BendSpan(1, last.start, Math.max(last.end, position + halfLen)));
          }
        } else bends.add(new BendSpan(1, Math.max(0d, position - halfLen), position + halfLen));
        prevSign = Math.signum(cornerAngle);
        debounce = position;
      }
      // 间距 ≤ 180 米且中间无路口的急弯合并，计数加一
      List<BendSpan> merged = new ArrayList<>();
      // Adjacent spans merge when the gap is at most 180 m and the first junction at or after the
      // earlier span's end lies beyond the later span's start. Spans [100, 160] and [300, 360]
      // with no junction between become [100, 360] with count 2.
      for (BendSpan b : bends) {
        if (!merged.isEmpty()) {
          BendSpan prev2 = merged.get(merged.size() - 1);
          Double ceiling = junctions.ceiling(prev2.end);
          if (b.start - prev2.end <= 180d && (ceiling == null || ceiling > b.start)) {
            // Each merge adds one to the running span's count, regardless of the absorbed span's
            // own count.
            merged.set(merged.size() - 1, new BendSpan(prev2.count + 1, prev2.start, b.end));
            continue;
          }
        }
        merged.add(b);
      }
      bends = merged;
    }
    // Bends ending at or after the handoff point are not announced. Index −3 marks bend cues,
    // which are spoken up to 200 m before the bend begins.
    for (BendSpan bend : bends) if (bend.end < handoffMeters)
      addCue(cueList, -3, NavPhase.BEND, Math.max(0d, bend.start - 200d), bend.start, bend.start + 3d,
          bend.count > 1 ? "前方道路连续急转弯，请减速慢行" : "前方急转弯，请减速慢行", "");
    // ── 第五轮：巡航播报——相邻 CRITICAL 之间空白超过 80 米时补一条「沿当前道路继续行驶」───
    TreeSet<Double> criticals = new TreeSet<>();
    // Starting from 0 lets the stretch before the first turn receive a cruise cue as well.
    criticals.add(0d);
    for (NavStep standCue : cueList)
      if (standCue.phase == NavPhase.CRITICAL && !isSkipped(standCue)) criticals.add(standCue.anchorMeters);
    // For each turn anchor, the closest later non-skipped turn more than 3 m ahead ends the gap,
    // or the route end does. With turns at 300 and 350 on a 1000 m route, cruise cues cover [0,
    // 297] and [365, 997]; the 50 m gap gets none.
    for (Double startCrit : criticals) {
      double startPos = startCrit;
      double endPos = totalMeters;
      for (NavStep s : cueList)
        if (s.phase == NavPhase.CRITICAL && !isSkipped(s) && s.anchorMeters > startPos + 3d)
          endPos = Math.min(endPos, s.anchorMeters);
      if (endPos - startPos > 80d)
        addCue(cueList, -2, NavPhase.LEG, startPos == 0d ? 0d : startPos + 15d, startPos, endPos - 3d,
            "沿当前道路继续行驶", "");
    }

    // ── 第六轮：到达终点 / 到达 handoff 区域 ──
    if (totalMeters > 40d) addCue(cueList, cumulativeMeters.length - 1, NavPhase.ARRIVAL,
        Math.max(0d, totalMeters - 150d), totalMeters, totalMeters - 20d, "即将到达目的地", "");
    // A handoff cue is added only when a handoff index exists and the route counts as long; it
    // covers the stretch from the handoff point to the route end.
    if (handoff >= 0 && MapUtils.isLongRoute(route)) addCue(cueList, handoff, NavPhase.HANDOFF,
        handoffMeters, handoffMeters, totalMeters,
        "目的地在您附近，离您还有一段距离，请步行到达", "");

    // 按锚点距离升序排序
    cueList.sort(java.util.Comparator.comparingDouble(cue -> cue.anchorMeters));
    // Ids were assigned in insertion order before this stable sort, so an id is not a cue's
    // position in `cues`.
    this.cues = Collections.unmodifiableList(cueList);

    // ── 第七轮：按时间估算每条播报的口播区间 ──
    // 关键播报（CRITICAL / ADVANCE / HANDOFF）吞并与之重叠的区间；其他播报与已有区间重叠时不计入。
    List<GuidanceSegment> segments = new ArrayList<>();
    // The duration is floored at 1 s to avoid dividing by zero. Speed is clamped to 1.2–55 m/s;
    // for example, 6000 m in 600 s gives 10 m/s.
    double durationSeconds = Math.max(1L, this.route.getDurationSeconds());
    double routeMeters = this.totalMeters;
    double averageSpeed = Math.max(1.2d, Math.min(55d, routeMeters / durationSeconds));
    // 按全程平均速度构造估算用的定位
    LocationFix estimateFix = new LocationFix(averageSpeed, 0d, 5d, true, true);
    List<NavStep> ordered = new ArrayList<>(this.cues);
    // Cues are placed phase by phase in NavPhase declaration order, then by window start, so
    // earlier phases claim speaking time first.
    ordered.sort(java.util.Comparator.comparingInt((NavStep s) -> s.phase.ordinal())
        .thenComparingDouble(s -> s.startMeters));
    for (NavStep s : ordered) {
      boolean key = s.phase == NavPhase.CRITICAL || s.phase == NavPhase.ADVANCE || s.phase == NavPhase.HANDOFF;
      double triggerMeters = s.startMeters;
      if (key && s.phase != NavPhase.HANDOFF) {
        double floor = distanceByIndex.get(s.geometryIndex) != null ? distanceByIndex.get(s.geometryIndex) : 0d;
        // 按提前量前移触发点，但不早于上一个转向点
        double lead = s.phase == NavPhase.CRITICAL
            ? DistanceEstimator.estimateDistance(estimateFix, true, s.text)
            : computeLeadMeters(s, triggerMeters, estimateFix);
        // The trigger moves back by the lead but never before the previous turn. Anchor 500, lead
        // 120 and floor 420 give 420.
        triggerMeters = Math.max(floor, s.anchorMeters - lead);
      }
      double startSeconds;
      if (cumulativeMeters.length >= 2) {
        // The route's time value for the whole route is taken first. The time value from the
        // trigger onward is then subtracted, using the segment containing the trigger, the
        // fraction of that segment left, and the metres remaining; the result is clamped at zero.
        // A trigger past the last point keeps the full value.
        startSeconds = this.route.remainingSeconds(0, 1d, this.totalMeters);
        for (int k = 1; k < cumulativeMeters.length; k++) {
          double pointMeters = cumulativeMeters[k];
          if (triggerMeters <= pointMeters) {
            int prevIndex = k - 1;
            startSeconds = Math.max(0d, startSeconds - this.route.remainingSeconds(prevIndex,
                (pointMeters - Math.max(cumulativeMeters[prevIndex], triggerMeters))
                    / Math.max(0.001d, cumulativeMeters[k] - cumulativeMeters[prevIndex]),
                routeMeters - triggerMeters));
            break;
          }
        }
      } else {
        startSeconds = 0d;
      }
      // The window ends at the estimated speaking time plus a fixed 3.5 s margin.
      double endSeconds = MapUtils.spokenDuration(
          buildCueText(s, triggerMeters, estimateFix, Phrasing.UNKNOWN), estimateFix.label)
          + startSeconds + 3.5d;
      List<Integer> cueIds = new ArrayList<>();
      cueIds.add(s.id);
      boolean overlaps = false;
      for (GuidanceSegment segment : segments) {
        if (startSeconds < segment.spokenEndSeconds && endSeconds > segment.spokenStartSeconds) {
          overlaps = true;
          break;
        }
      }
      // A non-key cue whose window collides with an existing segment is left out of the segments;
      // it stays in `cues`.
      if (overlaps && !key) continue;
      if (key) {
        boolean mergedAny;
        // Absorbing one segment widens the window, which can then overlap segments already passed
        // in this sweep, so the sweep repeats until nothing merges.
        do {
          mergedAny = false;
          Iterator<GuidanceSegment> iterator = segments.iterator();
          while (iterator.hasNext()) {
            GuidanceSegment segment = iterator.next();
            if (startSeconds < segment.spokenEndSeconds && endSeconds > segment.spokenStartSeconds) {
              startSeconds = Math.min(startSeconds, segment.spokenStartSeconds);
              endSeconds = Math.max(endSeconds, segment.spokenEndSeconds);
              cueIds.addAll(segment.cueIds);
              iterator.remove();
              mergedAny = true;
            }
          }
        } while (mergedAny);
      }
      segments.add(new GuidanceSegment(startSeconds, endSeconds, cueIds));
    }
    segments.sort(java.util.Comparator.comparingDouble(e -> e.spokenStartSeconds));
    this.guidanceSegments = Collections.unmodifiableList(segments);
  }

  /** 以当前列表长度为编号追加一个播报点。 */
  public static void addCue(ArrayList<NavStep> list, int geometryIndex, NavPhase phase, double startMeters,
      double anchorMeters, double endMeters, String text, String suffix) {
    // The id equals the list size before adding, so ids run 0, 1, 2… in the order cues are added.
    list.add(new NavStep(list.size(), geometryIndex, phase, startMeters, anchorMeters, endMeters, text, suffix));
  }

  public static boolean isTurn(String command) {
    // Exact matches only; longer commands such as a turn with a road name are not counted as
    // turns.
    return command.equals("左转") || command.equals("右转") || command.equals("掉头");
  }

  /** 「沿当前道路继续行驶」+ 取整后的距离（≥ 1000 米按公里，否则按 10 米取整）。 */
  public static String formatDistance(double meters) {
    double max = Math.max(0d, meters);
    StringBuilder builder;
    String unit;
    if (max >= 1000d) {
      builder = new StringBuilder();
      builder.append(String.format(Locale.CHINA, "%.1f", Double.valueOf(Math.floor(max / 100d) / 10d))
          .replaceAll("\\.0$", ""));
      unit = "公里";
    } else {
      builder = new StringBuilder();
      builder.append(Math.max(10, (int) Math.floor(max / 10d) * 10));
      unit = "米";
    }
    return "沿当前道路继续行驶" + builder.append(unit).toString();
  }

  /** 关键转向播报的提前量（米），限制在 15~200 米之间。 */
  public static double criticalLeadMeters(NavStep cue, LocationFix fix) {
    // Roundabout entries are timed as the short 驶入环岛 phrase; other text is first passed through
    // `normalizeKeepLeft`.
    String text = cue.text;
    double speechSeconds = MapUtils.spokenDuration(
        !text.startsWith("驶入环岛") ? GuidanceCodec.normalizeKeepLeft(text) : "驶入环岛", fix.label);
    double accuracyLead = Math.max(3d, Math.min(20d, fix.accuracyMeters * 0.5d));
    double speed = Math.max(0d, Math.min(55d, fix.speedMps));
    // Example: age 1 s, smoothing 1 s, speech 2 s, speed 10 m/s and accuracy 10 m give (1 + 3 + 1
    // + 2)·10 + 5 = 75 m. At speed 0, the result is the 15 m floor.
    return Math.max(15d, Math.min(200d,
        (Math.max(0d, fix.ageSeconds) + 3d + fix.smoothing + speechSeconds) * speed + accuracyLead));
  }

  /** 不在路线首尾、且是左转 / 右转 / 直行 / 岔路口的 step 才可参与合并。 */
  public static boolean isMergeableTurn(ZallenoRouteStep step, int geometrySize) {
    int geometryIndex = step.getGeometryIndex();
    boolean mergeable = false;
    // Steps on the first or last geometry point are never merged, since no bearing can be measured
    // on one side.
    if (geometryIndex > 0 && step.getGeometryIndex() < geometrySize - 1) {
      String first = GuidanceCodec.firstClause(step.getInstruction());
      if (first.equals("左转") || first.equals("右转") || GuidanceCodec.isStraightAction(first)
          || first.equals("岔路口向左前方行驶")
          || first.equals("岔路口向右前方行驶")) {
        mergeable = true;
      }
    }
    return mergeable;
  }

  /**
   * 把 2 米内相连、其中有 0.5 米内左右转相接的转向步骤合并为一步，
   * 并按进出两侧的航向差重新判定动作。
   */
  public static List<ZallenoRouteStep> mergeTurnSteps(ZallenoRoute route) {
    List<ZallenoRouteStep> steps = route.getSteps();
    List<ZallenoLatLng> geometry = route.getGeometry();
    // Routes with fewer than four steps or four points are returned untouched.
    if (steps.size() >= 4 && geometry.size() >= 4) {
      int size = geometry.size();
      double[] cumulative = new double[size];
      for (int i = 1; i < size; i++) {
        int previous = i - 1;
        double previousMeters = cumulative[previous];
        cumulative[i] = MapUtils.haversineDistance(geometry.get(previous), geometry.get(i)) + previousMeters;
      }
      // geometryIndex 须单调不减且在范围内，否则原样返回
      int lastIndex = -1;
      for (ZallenoRouteStep step : steps) {
        int geometryIndex = step.getGeometryIndex();
        if (geometryIndex >= lastIndex && geometryIndex >= 0 && geometryIndex < geometry.size()) {
          lastIndex = geometryIndex;
          continue;
        }
        return steps;
      }
      ArrayList<ZallenoRouteStep> mergedSteps = new ArrayList<>();
      int i = 0;
      boolean changed = false;
      while (i < steps.size()) {
        ZallenoRouteStep step = steps.get(i);
        int groupEnd = i;
        boolean hasQuickTurnPair = false;
        // The group grows while each next step is mergeable and lies within 2 m of the group's
        // first step, not of the step before it.
        if (isMergeableTurn(step, geometry.size())) {
          while (true) {
            int next = groupEnd + 1;
            if (next >= steps.size() || !isMergeableTurn(steps.get(next), geometry.size())
                || !(cumulative[steps.get(next).getGeometryIndex()]
                - cumulative[step.getGeometryIndex()] <= 2d)) {
              break;
            }
            ZallenoRouteStep current = steps.get(groupEnd);
            ZallenoRouteStep following = steps.get(next);
            String currentAction = GuidanceCodec.firstClause(current.getInstruction());
            String followingAction = GuidanceCodec.firstClause(following.getInstruction());
            // Merging happens only if some consecutive pair in the group is a left or right turn
            // followed by another left or right turn within 0.5 m.
            if ((currentAction.equals("左转") || currentAction.equals("右转"))
                && (followingAction.equals("左转") || followingAction.equals("右转"))
                && cumulative[following.getGeometryIndex()] - cumulative[current.getGeometryIndex()] <= 0.5d) {
              hasQuickTurnPair = true;
            }
            groupEnd = next;
          }
        }
        if (hasQuickTurnPair) {
          double groupStartMeters = cumulative[step.getGeometryIndex()];
          double groupEndMeters = cumulative[steps.get(groupEnd).getGeometryIndex()];
          // Bearings are measured from points up to 12 m outside the group, but never beyond the
          // neighbouring steps. Both sides need at least 4 m; otherwise only this step is kept and
          // the next one is examined on its own.
          double before = Math.max(0d, groupStartMeters - 12d);
          double after = Math.min(cumulative[size - 1], groupEndMeters + 12d);
          if (i > 0) {
            before = Math.max(before, cumulative[steps.get(i - 1).getGeometryIndex()]);
          }
          int next = groupEnd + 1;
          if (next < steps.size()) {
            after = Math.min(after, cumulative[steps.get(next).getGeometryIndex()]);
          }
          if (groupStartMeters - before >= 4d && after - groupEndMeters >= 4d) {
            double bearingIn = MapRouteUtils.bearingBetween(pointAtDistance(geometry, cumulative, before),
                geometry.get(step.getGeometryIndex()));
            // Incoming heading runs from the `before` point to the first step's vertex; outgoing
            // runs from the last step's vertex to the `after` point. The difference is normalised
            // into [−180, 180).
            double turn = (MapRouteUtils.bearingBetween(geometry.get(steps.get(groupEnd).getGeometryIndex()),
                pointAtDistance(geometry, cumulative, after)) - bearingIn + 540d) % 360d - 180d;
            String action;
            // Under 30° the group becomes a straight-through; over 150° it becomes a U-turn;
            // otherwise a positive angle maps to 右转 and a negative one to 左转.
            if (Math.abs(turn) < 30d) {
              action = "直行通过岔路口";
            } else if (Math.abs(turn) > 150d) {
              action = "掉头";
            } else if (turn > 0d) {
              action = "右转";
            } else {
              action = "左转";
            }
            String instruction = steps.get(groupEnd).getInstruction();
            // A "，进入…" tail on the group's last instruction is kept for turn actions, so the road
            // name is still announced.
            int commaIndex = instruction.indexOf('，');
            if (!action.startsWith("直行") && commaIndex >= 0
                && instruction.substring(commaIndex).startsWith("，进入")) {
              action = action + instruction.substring(commaIndex);
            }
            double distanceMeters = 0d;
            // Sums the group's distances and advances `i` past the group, leaving it equal to
            // `next`.
            for (; i <= groupEnd; i++) {
              distanceMeters += steps.get(i).getDistanceMeters();
            }
            ZallenoRouteStep mergedStep = new ZallenoRouteStep(action, distanceMeters, step.getGeometryIndex());
            // The merged step's straight notice is taken from the group's first step, and only
            // when that step carries a straight classification.
            if (GuidanceCodec.isStraightAction(action) && step.hasStraightClassification()) {
              mergedStep = mergedStep.withStraightNotice(step.shouldAnnounceStraight());
            }
            mergedSteps.add(mergedStep);
            changed = true;
            i = next;
            continue;
          }
        }
        mergedSteps.add(step);
        i++;
      }
      // Only an actual merge replaces the list; otherwise the route's own list is returned.
      if (changed) {
        steps = Collections.unmodifiableList(mergedSteps);
      }
    }
    return steps;
  }

  /** 按累计路程在折线上线性插值取点。 */
  public static ZallenoLatLng pointAtDistance(List<ZallenoLatLng> points, double[] cumulative, double meters) {
    // An exact cumulative hit returns that vertex. Otherwise the position is interpolated linearly
    // in latitude and longitude between the bracketing vertices; at least two points are needed.
    int found = Arrays.binarySearch(cumulative, meters);
    if (found >= 0) {
      return points.get(found);
    }
    // Clamping the upper index to [1, size − 1] makes distances before the start or past the end
    // extrapolate along the first or last segment. For [0, 10, 25] and 16 m, lower is 1 and the
    // fraction is 6/15 = 0.4.
    int upper = Math.max(1, Math.min(points.size() - 1, -found - 1));
    int lower = upper - 1;
    double lowerMeters = cumulative[lower];
    double fraction = (meters - lowerMeters) / Math.max(1e-09, cumulative[upper] - lowerMeters);
    ZallenoLatLng from = points.get(lower);
    ZallenoLatLng to = points.get(upper);
    double latitude = from.getLatitude();
    double lat = latitude + (to.getLatitude() - latitude) * fraction;
    double longitude = from.getLongitude();
    double lng = longitude + (to.getLongitude() - longitude) * fraction;
    return new ZallenoLatLng(lat, lng);
  }

  /** 直行播报的提前量（米），限制在 20~200 米之间。 */
  public static double straightLeadMeters(LocationFix fix) {
    double speed = fix.speedMps;
    double lead = (MapUtils.spokenDuration("直行", fix.label) + fix.ageSeconds + fix.smoothing + 2.5d) * speed;
    // Example: speed 10 m/s, speech 1 s, age 1 s, smoothing 1 s and accuracy 8 m give 8 + (1 + 1 +
    // 1 + 2.5)·10 = 63 m, inside the 20–200 m range.
    return Math.max(20d, Math.min(200d, Math.min(12d, fix.accuracyMeters) + lead));
  }

  /** 播报点的提前量（米），不超过 200 米。 */
  public final double computeLeadMeters(NavStep s, double distance, LocationFix fix) {
    // The lead is the critical lead plus the distance covered while saying this cue's own text. It
    // is raised to the estimator's value for the described action if that is larger, then capped
    // at 200 m.
    double criticalLead = criticalLeadMeters(s, fix);
    double speak = MapUtils.spokenDuration(buildCueText(s, distance, fix, Phrasing.UNKNOWN), fix.label);
    double estimated = DistanceEstimator.estimateDistance(fix, false, describeCue(s, distance));
    double lead = (speak + 3.5d + fix.smoothing) * fix.speedMps + criticalLead;
    return Math.min(200d, Math.max(estimated, Math.min(20d, fix.accuracyMeters) + lead));
  }

  /** 到下一个播报点之前是否还有足够路程说完这句话。 */
  public final boolean hasRoomBeforeNextCue(double distance, LocationFix fix, String text) {
    // Room means the distance to the next turn, straight or bend anchor must exceed a straight
    // lead plus the distance covered while saying the text (at least 20 m).
    double room = distanceToNextCue(distance);
    double speed = fix.speedMps;
    double needed = Math.max(20d,
        (MapUtils.spokenDuration(text, fix.label) + fix.ageSeconds + fix.smoothing + 3.5d) * speed);
    return room > straightLeadMeters(fix) + needed;
  }

  /** 在前方急弯与下一个关键转向播报之前，是否来得及说完这句话。 */
  public final boolean canSpeakBeforeCritical(double distance, LocationFix fix, String text) {
    double speed = fix.speedMps;
    String label = fix.label;
    double speak = MapUtils.spokenDuration(text, label);
    double smoothing = fix.smoothing;
    double age = fix.ageSeconds;
    double needed = (speak + smoothing + age + 3.5d) * speed;
    // Any bend anchor ahead within max(80 m, 12 s of travel) plus the speaking distance blocks the
    // sentence outright.
    for (NavStep s : cues) {
      if (s.phase == NavPhase.BEND) {
        double anchor = s.anchorMeters;
        if (anchor >= distance && anchor - distance < Math.max(80d, speed * 12d) + needed) {
          return false;
        }
      }
    }
    NavStep critical = findCriticalAt(distance);
    if (critical == null) {
      return true;
    }
    double lead = computeLeadMeters(critical, distance, fix);
    // With no turn ahead, the sentence may be spoken. Otherwise, the time to reach the turn's
    // trigger (speed floored at 1.2 m/s) minus the fix age must exceed the speaking time plus
    // smoothing and 3.5 s.
    return (critical.anchorMeters - distance - lead) / Math.max(1.2d, speed) - age
        > MapUtils.spokenDuration(text, label) + smoothing + 3.5d;
  }

  /** 按播报点阶段和当前位置生成播报文案。 */
  public final String buildCueText(NavStep s, double distance, LocationFix fix, Phrasing sound) {
    // Handoff, cruise and arrival cues take fixed or computed text; cruise text comes from
    // `buildGuidance` at the current distance.
    if (s.phase == NavPhase.HANDOFF) return s.text;
    if (s.phase == NavPhase.LEG) return buildGuidance(distance, fix, false);
    if (s.phase == NavPhase.ARRIVAL) return ArrivalTracker.describePosition(sound);
    String inst = s.text;
    if (s.text.startsWith("驶入环岛") && s.phase == NavPhase.CRITICAL) inst = "驶入环岛";
    if (s.phase == NavPhase.CRUISE || s.phase == NavPhase.STRAIGHT || s.phase == NavPhase.BEND) return inst;
    if (s.phase == NavPhase.CRITICAL) {
      String spoken = GuidanceCodec.normalizeKeepLeft(inst);
      NavStep next = nextIdealTablePoint(s);
      // A roundabout exit followed within 30 m by a non-roundabout turn cue is spoken as one
      // chained sentence.
      if (inst.startsWith("驶出环岛") && next != null && next.phase == NavPhase.CRITICAL
          && next.anchorMeters - s.anchorMeters <= 30d) {
        if (!next.text.contains("环岛")) spoken = spoken + "，随后" + GuidanceCodec.normalizeKeepLeft(next.text);
      }
      return spoken;
    }
    double realDist = s.anchorMeters - distance;
    // Remaining ADVANCE-style cues read "前方N米，" plus an optional junction ordinal and the
    // instruction. N is picked by the distance estimator for the real distance left.
    String text = "前方" + DistanceEstimator.matchTableIndex(realDist, fix, "") + "米，"
        + junctionPrefix(s, distance) + inst, filler = inst;
    if (s.phase == NavPhase.CRITICAL && fix.speedMps > 5d) {
      double actual = realDist / fix.speedMps;
      if (actual - fix.ageSeconds
          <= MapUtils.spokenDuration(text, fix.label) + fix.smoothing + 3d) return filler;
    }
    NavStep next = nextIdealTablePoint(s);
    // Chaining applies only when the next turn or straight cue is within 200 m of the current
    // position and neither text mentions a roundabout.
    if ((s.phase == NavPhase.ADVANCE || s.phase == NavPhase.STRAIGHT_ADVANCE) && next != null
        && next.anchorMeters - distance <= 200d
        && !filler.contains("环岛") && !next.text.contains("环岛")) {
      double followingGap = next.anchorMeters - s.anchorMeters;
      double speak = MapUtils.spokenDuration(text, fix.label);
      double nextSpeak = MapUtils.spokenDuration(next.text, fix.label);
      double longLead = nextSpeak + speak + fix.smoothing + 3d;
      String following = text + "，随后前方" + MapUtils.roundSearchRadius(followingGap) + "米，"
          + GuidanceCodec.normalizeKeepLeft(next.text);
      // A straight preview is kept short when there isn't time to say 直行 plus the full chained
      // sentence before reaching the straight point; this check is skipped below 1.2 m/s.
      if (s.phase == NavPhase.STRAIGHT_ADVANCE && !(fix.speedMps < 1.2d)
          && !(realDist / fix.speedMps - fix.ageSeconds
          > MapUtils.spokenDuration("直行", fix.label)
          + (MapUtils.spokenDuration(following, fix.label) + fix.smoothing) + 1.5d))
        return text;
      // Widely spaced cues over 120 m apart, whose travel time exceeds both sentences' speaking
      // time, are announced separately.
      if (followingGap > 120d && followingGap / Math.max(1.2d, fix.speedMps) > longLead) return text;
      // If the full chained sentence would not finish before the next anchor, the distance to the
      // next action is dropped and only its action is appended.
      if (fix.speedMps >= 1.2d
          && (next.anchorMeters - distance) / fix.speedMps - fix.ageSeconds
          <= MapUtils.spokenDuration(following, fix.label) + fix.smoothing + 0.5d)
        return text + "，随后" + GuidanceCodec.normalizeKeepLeft(next.text);
      return following;
    }
    return text;
  }

  /**
   * A null cue counts as not skipped.
   */
  public final boolean isSkipped(NavStep s) { return s != null && skippedIndices.contains(s.geometryIndex); }

  /**
   * Finds the closest turn or straight cue more than 0.1 m past the given anchor, so cues sharing
   * that anchor are excluded.
   */
  public final NavStep nextIdealTablePoint(NavStep s) {
    NavStep best = null;
    for (NavStep candidateStand : cues) if (candidateStand.phase == NavPhase.CRITICAL
        || candidateStand.phase == NavPhase.STRAIGHT)
      if (candidateStand.anchorMeters > s.anchorMeters + 0.1d
          && (best == null || candidateStand.anchorMeters < best.anchorMeters)) best = candidateStand;
    return best;
  }

  /**
   * Like `nextIdealTablePoint`, but only turn cues, and any anchor strictly further on counts.
   */
  public final NavStep nextIdealTableTurn(NavStep s) {
    NavStep found = null;
    for (NavStep nextCue : cues) if (nextCue.phase == NavPhase.CRITICAL && nextCue.anchorMeters > s.anchorMeters
        && (found == null || nextCue.anchorMeters < found.anchorMeters)) found = nextCue;
    return found;
  }

  /**
   * Counts route junctions more than 3 m ahead, up to and including the cue's vertex. If the cue's
   * vertex is not a junction itself, it is added as one more. Junctions ahead at indices 10 and 20
   * with the cue at 30 give 第3个路口，. Counts of 1 or above 10 give no prefix, as do cues with
   * negative indices.
   */
  public final String junctionPrefix(NavStep s, double distance) {
    int junctions = 0, confirmed = 0;
    for (int index : route.getJunctionIndices())
      if (index >= 0 && index < cumulativeMeters.length
          && cumulativeMeters[index] > distance + 3d && index <= s.geometryIndex) {
        junctions++;
        if (index == s.geometryIndex) confirmed++;
      }
    if (confirmed == 0) junctions++;
    return junctions > 1 && junctions <= 10 ? "第" + junctions + "个路口，" : "";
  }

  public final String buildGuidance(double distance, LocationFix fix, boolean startFix) {
    if (distance >= handoffMeters) {
      return MapUtils.isLongRoute(route) ? "目的地在您附近，离您还有一段距离，请步行到达"
        : "请沿规划路线步行。";
    }
    // This may return a skipped turn; the branch below checks skipping before announcing it.
    NavStep s = findCriticalAt(distance);
    if (!startFix) {
      ConcurrentHashMap<?, ?> cache = DistanceEstimator.cache;
      double speed = fix.speedMps;
      Math.max(0d, fix.ageSeconds);
    }
    String base = startFix ? "" : "沿当前道路直行，";
    if (s != null && !isSkipped(s)) {
      double real = s.anchorMeters - distance;
      if (real <= 200d) {
        // A first fix uses plain rounding with no "沿当前道路直行，" lead-in; later fixes use the
        // estimator's table distance.
        return base + "前方"
            + (startFix ? MapUtils.roundSearchRadius(real) : DistanceEstimator.matchTableIndex(real, fix, base))
            + "米，" + junctionPrefix(s, distance) + s.text;
      }
    }
    double cruiseEnd = 0d;
    // `cruiseEnd` becomes the latest start among cruise cues covering the current position, or 0
    // when none do.
    for (NavStep s2 : cues) if (s2.phase == NavPhase.LEG && s2.startMeters <= distance && s2.endMeters >= distance)
      cruiseEnd = Math.max(cruiseEnd, s2.startMeters);
    double nextCritical = distanceToCritical(distance);
    // The distance to the next unskipped turn is reduced by what is travelled during smoothing and
    // the fix's age.
    double oldIdealTableDistance = Math.max(0d, nextCritical - fix.speedMps
        * (fix.smoothing + Math.max(0d, fix.ageSeconds)));
    String old = formatDistance(oldIdealTableDistance);
    // 报出的距离要扣除念这句话期间走过的路程：迭代找出与「说完时剩余距离」最接近的取整文案。
    double phase = oldIdealTableDistance;
    double bestScore = Double.POSITIVE_INFINITY;
    // Up to 12 rounds try the current estimate and one rounding step either side (10 m, or 100 m
    // from 1 km). The kept text is the one whose number best matches the distance left once it is
    // spoken. For 600 m at 10 m/s with 2 s speech, the target is 580: 590 is kept, then the
    // estimate moves to 580 and 580米 matches exactly.
    for (int x = 0; x < 12; x++) {
      double speedMeters = phase >= 1000d ? 100d : 10d;
      for (int offset = -1; offset <= 1; offset++) {
        String oldString = old;
        old = formatDistance(offset * speedMeters + phase);
        Matcher matcher = Pattern.compile("继续行驶(\\d+(?:\\.\\d)?)(公里|米)").matcher(old);
        // `formatDistance` always emits this pattern, so `find` succeeds and groups 1 and 2 are
        // present.
        matcher.find();
        double residual = Math.abs(Double.parseDouble(matcher.group(1))
            * (matcher.group(2).equals("公里") ? 1000 : 1)
            - Math.max(0d, oldIdealTableDistance - MapUtils.spokenDuration(old, fix.label) * fix.speedMps));
        if (residual < bestScore) {
          bestScore = residual;
        } else {
          old = oldString;
        }
      }
      // The estimate is moved to the distance left after speaking the current text, and the loop
      // stops once that value stops changing.
      double startDistance = Math.max(0d, oldIdealTableDistance
          - MapUtils.spokenDuration(formatDistance(phase), fix.label) * fix.speedMps);
      if (Math.abs(startDistance - phase) < 0.001d) break;
      phase = startDistance;
    }
    // The upcoming turn is appended only when it is the nearest unskipped turn and the position is
    // within 150 m of the covering cruise cue's start. With no covering cruise cue, this limits it
    // to the first 150 m of the route.
    if (s != null && !isSkipped(s) && Math.abs(distanceToCritical(distance) - (s.anchorMeters - distance)) < 1d
        && distance - cruiseEnd <= 150d) {
      String legSegment = s.text;
      if (!legSegment.contains("环岛"))
        old += "，随后" + legSegment;
    }
    return old;
  }

  /** 到最近一个关键转向、直行或急弯播报点的距离（米），没有时取到终点的距离。 */
  public final double distanceToNextCue(double distance) {
    double nearest = totalMeters;
    // The 3 m tolerance keeps a just-passed anchor in play, giving a distance clamped to 0 rather
    // than jumping to the next cue.
    for (NavStep s : cues) if ((s.phase == NavPhase.CRITICAL || s.phase == NavPhase.STRAIGHT
        || s.phase == NavPhase.BEND) && s.anchorMeters >= distance - 3d) nearest = Math.min(nearest, s.anchorMeters);
    return Math.max(0d, nearest - distance);
  }

  /** 到最近一个未跳过的关键转向点的距离（米），没有时取到终点的距离。 */
  public final double distanceToCritical(double distance) {
    double nearest = totalMeters;
    // Skipped turns are ignored here; they are counted by `distanceToNextCritical`.
    for (NavStep s : cues) if (s.phase == NavPhase.CRITICAL && !isSkipped(s)
        && s.anchorMeters >= distance - 3d) nearest = Math.min(nearest, s.anchorMeters);
    return Math.max(0d, nearest - distance);
  }

  /** 当前位置之后（容差 3 米）最近的关键转向播报点。 */
  public final NavStep findCriticalAt(double distance) {
    NavStep found = null;
    // Skipped turns are included; callers filter them with `isSkipped`.
    for (NavStep s : cues)
      if (s.phase == NavPhase.CRITICAL && s.anchorMeters >= distance - 3d
          && (found == null || s.anchorMeters < found.anchorMeters)) found = s;
    return found;
  }

  /** 到最近一个关键转向点的距离（米），含已跳过的；没有时取到终点的距离。 */
  public final double distanceToNextCritical(double distance) {
    double nearest = totalMeters;
    for (NavStep s : cues)
      if (s.phase == NavPhase.CRITICAL && s.anchorMeters >= distance - 3d) nearest = Math.min(nearest, s.anchorMeters);
    return Math.max(0d, nearest - distance);
  }

  /** 播报点的动作文案（带路口序号）；关键转向时驶入环岛只说「驶入环岛」。 */
  public final String describeCue(NavStep s, double distance) {
    String inst = s.text;
    if (s.text.startsWith("驶入环岛") && s.phase == NavPhase.CRITICAL) inst = "驶入环岛";
    String action = s.phase == NavPhase.CRITICAL ? GuidanceCodec.normalizeKeepLeft(inst) : inst;
    return new StringBuilder().append(junctionPrefix(s, distance)).append(action).toString();
  }

  /**
   * Remaining distance is turned into travelled distance, clamped to [0, totalMeters]; 1200 m
   * remaining on a 1000 m route gives 0.
   */
  public final double traveledMeters(ZallenoNavigationProgress stepP) {
    return Math.max(0d, Math.min(totalMeters, totalMeters - stepP.getRemainingMeters()));
  }

}
