/*
 * Decides which spoken navigation cue, if any, to give on each progress update, choosing among the
 * route's cues by phase, position and speech timing. The caller passes progress, time and an
 * optional location fix to nextPrompt, which returns a prompt or null. With no fix, it estimates
 * position from route progress alone, adding a short lookahead toward the current maneuver. With a
 * fix, it also uses speed, fix age and spoken durations to check that a cue can be finished in
 * time, and it feeds the speed model. The fields carry state between calls: the last prompt and
 * its time, skipped and reported cue ids, and the farthest progress reached.
 */
package cn.zalleno.mapsdk.internal;

import androidx.activity.m_2;
import app.input.CallbackDispatcher;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;

import java.util.HashSet;
import java.util.List;

public final class PromptPlanner {
    public final CueBuilder route;
    /**
     * Holds ids of cues that will no longer be offered. The fix path fills it with cues found
     * behind the user after a gap in fixes. Both selection loops and isPassed's reporting exclude
     * these ids.
     */
    public final HashSet<Integer> skippedIds = new HashSet<>();
    /**
     * This class only reads this set. It is checked by geometryIndex before an advance cue is
     * offered.
     */
    public final HashSet<Integer> shownIds = new HashSet<>();
    public HashSet<Integer> reportedIds = new HashSet<>();
    /**
     * May be null. In that case passed cues are still recorded in reportedIds but nothing is
     * reported.
     */
    public CallbackDispatcher reporter;
    /**
     * Each candidate cue is compared against this prompt so the same cue is not chosen twice in a
     * row. In force mode its step's phase and text also hold back later prompts.
     */
    public m_2 lastPrompt;
    /**
     * -1 means no prompt yet. Gap checks then treat the elapsed time as unlimited, for example
     * sinceLast becomes Long.MAX_VALUE.
     */
    public long lastPromptTime = -1L;
    public double progressDistance;
    /**
     * Only grows, and only from usable fixes, so a cue stays passed even when a later fix jitters
     * backwards.
     */
    public double maxProgress;
    /**
     * Added to spoken durations in the force-mode timing checks, widening each window by that many
     * seconds.
     */
    public double tolerance;
    /**
     * Only used as an offset from progressDistance: cruise cues wait until 35 m past it, and the
     * long-silence reminder needs 10000 m past it.
     */
    public double routeLength;
    /**
     * Prompts are held back until now reaches this time. In the fix path an urgent cue is the
     * exception.
     */
    public long startTimeMs;
    public boolean hasStarted;
    /**
     * Timestamp of the newest usable fix. Zero means none yet, which makes the next usable fix
     * mark passed cues as skipped.
     */
    public long lastUpdateTime;
    public boolean canRecover;
    /**
     * Fed on every call that has a fix, through onSample and updateMode. Its shouldRecord result
     * gates the continue-on-road prompt.
     */
    public RecordingStateTracker speedModel = new RecordingStateTracker(120.0, 1.2, 120_000L);

    public PromptPlanner(CueBuilder route) {
        this.route = route;
    }

    /**
     * anchorMeters is kept to a tenth of a metre, so 123.456 m becomes 1235. Cues of equal phase and
     * text within 0.05 m share a key.
     */
    public static String stepKey(NavStep q) {
        return q.phase + "|" + q.text + "|" + Math.round(q.anchorMeters * 10.0);
    }

    /**
     * Ranks cues for selection, with higher values winning. Null ranks 0. A HANDOFF cue with
     * exactly the walking-arrival text ranks 3, like CRITICAL, and any other HANDOFF ranks 2.
     */
    public static int priority(NavStep q) {
        if (q == null) return 0;
        return switch (q.phase) {
            case HANDOFF -> q.text.equals("目的地在您附近，离您还有一段距离，请步行到达") ? 3 : 2;
            case CRITICAL, STRAIGHT -> 3;
            case ADVANCE, STRAIGHT_ADVANCE, BEND -> 2;
            case LEG, ARRIVAL -> 1;
            default -> 0;
        };
    }

    /**
     * A cue counts as passed once maxProgress exceeds its endMeters. Each passed cue not
     * already skipped is reported at most once, because reportedIds.add returns false for repeats.
     * The sink's target must be a VoiceGuidance, or the cast throws.
     */
    public final boolean isPassed(NavStep q) {
        // The comparison is strict, so a cue whose endMeters equals maxProgress is not yet passed.
        boolean passed = maxProgress > q.endMeters;
        if (passed && !skippedIds.contains(q.id) && reportedIds.add(q.id)) {
            CallbackDispatcher sink = reporter;
            if (sink != null) {
                VoiceGuidance voice = (VoiceGuidance) sink.target;
                voice.reportDiagnostics("skipped", q.text, "已越过有效播报位置", q);
            }
        }
        return passed;
    }

    /**
     * Returns null whenever nothing should be said. With force set, only an urgent or just-in-time
     * prompt is returned. Without force, prompts are spaced by a minimum gap that depends on the
     * cue's phase. Fields such as progressDistance, skippedIds, maxProgress and canRecover are
     * updated as side effects before any return.
     */
    public final m_2 nextPrompt(
            ZallenoNavigationProgress progress,
            long now,
            boolean force,
            LocationFix fix,
            Phrasing side,
            boolean canRecover
    ) {
        // Without a fix there is no speed or fix age, so distances alone decide.
        if (fix == null) {
            // When arrived or off-route, the method falls through to the null at the end of this
            // branch.
            if (!progress.hasArrived() && !progress.isOffRoute()) {
                if (progress.isApproachingStart()) {
                    m_2 startPrompt = null;
                    // Force never produces the start prompt. It is also withheld once hasStarted
                    // is set or before startTimeMs.
                    if (!force && !hasStarted && now >= startTimeMs) {
                        startPrompt = new m_2(null, "请先到导航起始位置", false);
                    }
                    return startPrompt;
                }

                progressDistance = route.traveledMeters(progress);
                // Look a little ahead towards the current maneuver, at most 55 m.
                double ahead = route.traveledMeters(progress);
                int maneuverIndex = progress.getManeuverIndex();
                double[] maneuverDistances = route.cumulativeMeters;
                // The gap between the maneuver's cumulative distance and (traveled + distance to
                // maneuver) is added, clamped to 0..55 m. Example: cumulative 500, traveled 400,
                // remaining 80 gives a gap of 20 and ahead 420. With remaining 30 the gap of 70 is
                // clamped, giving ahead 455. An out-of-range index leaves ahead equal to traveled.
                if (maneuverIndex >= 0 && maneuverIndex < maneuverDistances.length) {
                    ahead += Math.max(0.0, Math.min(55.0,
                            maneuverDistances[maneuverIndex] - ahead - progress.getDistanceToManeuverMeters()));
                }

                List<NavStep> cues = route.cues;
                double handoff = route.handoffMeters;
                NavStep prompt = null;

                for (NavStep step : cues) {
                    if (step.phase == NavPhase.LEG || skippedIds.contains(step.id)) {
                        continue;
                    }

                    m_2 last = lastPrompt;
                    // The previous prompt's cue is not offered again immediately.
                    if (last != null && last.c == step) {
                        continue;
                    }

                    double traveled = progressDistance;
                    if (traveled > step.endMeters) {
                        continue;
                    }

                    NavPhase phase = step.phase;
                    // Within 12 m of the handoff point only HANDOFF and ARRIVAL cues remain.
                    // Example: handoff 1000 m means from 988 m on.
                    if (traveled >= handoff - 12.0 && phase != NavPhase.HANDOFF && phase != NavPhase.ARRIVAL) {
                        continue;
                    }

                    boolean nearTurn = phase == NavPhase.ADVANCE || phase == NavPhase.CRITICAL;
                    double position = step.anchorMeters;
                    // Advance and critical cues more than 200 m beyond the anchor are ignored.
                    if (nearTurn && position - traveled > 200.0) {
                        continue;
                    }

                    // Near-turn cues test their start window against the lookahead distance, the
                    // others against raw progress, with 0.01 m of slack.
                    if ((nearTurn ? ahead : traveled) + 0.01 < step.startMeters) {
                        continue;
                    }

                    // Once the lookahead is within 25 m of its anchor, an advance cue yields so
                    // the critical cue can follow.
                    if (phase == NavPhase.ADVANCE && ahead >= position - 25.0) {
                        continue;
                    }

                    // Other cues stay silent while the next critical point is within 180 m, except
                    // ARRIVAL and HANDOFF.
                    if (!nearTurn && route.distanceToNextCritical(traveled) <= 180.0
                            && phase != NavPhase.ARRIVAL && phase != NavPhase.HANDOFF) {
                        continue;
                    }

                    // The highest priority wins, and equal priorities go to the earlier anchor.
                    // Example: ADVANCE at 300 m (2) loses to CRITICAL at 320 m (3).
                    if (prompt == null || priority(step) > priority(prompt) || priority(step) == priority(prompt) && position < prompt.anchorMeters) {
                        prompt = step;
                    }
                }

                // Drop a critical prompt when an earlier critical cue still lies ahead.
                if (prompt != null && prompt.phase == NavPhase.CRITICAL) {
                    for (NavStep other : cues) {
                        if (other.phase == NavPhase.CRITICAL) {
                            double promptPosition = prompt.anchorMeters;
                            double otherPosition = other.anchorMeters;
                            // The 3 m margin ignores a critical cue the user is just passing, so
                            // it does not block the chosen one.
                            if (otherPosition < promptPosition && otherPosition > progressDistance + 3.0) {
                                prompt = null;
                                break;
                            }
                        }
                    }
                }

                // This check comes after selection, so progressDistance is still refreshed before
                // startTimeMs.
                if (now < startTimeMs) {
                    return null;
                }

                boolean urgent;
                if (prompt != null && prompt.phase == NavPhase.CRITICAL) {
                    double promptPosition = prompt.anchorMeters;
                    // A critical cue is urgent within 12 m by raw progress, or once the lookahead
                    // has reached its anchor.
                    urgent = promptPosition - progressDistance <= 12.0 || promptPosition - ahead <= 0.0;
                } else {
                    urgent = false;
                }

                // In force mode only an urgent critical cue is spoken. It is still withheld while
                // progress is within 3 m past a previously spoken critical anchor.
                if (force) {
                    if (!urgent) {
                        return null;
                    }
                    m_2 last = lastPrompt;
                    if (last != null) {
                        NavStep lastStep = (NavStep) last.c;
                        if (lastStep != null && lastStep.phase == NavPhase.CRITICAL && progressDistance <= lastStep.anchorMeters + 3.0) {
                            return null;
                        }
                    }
                } else if (prompt != null) {
                    // The minimum gap is 1000 ms for critical cues, 25000 ms for priority 0 and
                    // 2500 ms otherwise, and urgency overrides it. Example: 1800 ms after the last
                    // prompt, an advance cue is held back but a critical cue is allowed.
                    long sinceLast = lastPromptTime < 0L ? Long.MAX_VALUE : now - lastPromptTime;
                    long minGap = 2500L;
                    if (prompt.phase == NavPhase.CRITICAL) {
                        minGap = 1000L;
                    } else if (priority(prompt) < 1) {
                        minGap = 25000L;
                    }
                    if (sinceLast < minGap && !urgent) {
                        return null;
                    }
                }

                String text = "请沿规划路线步行。";
                if (prompt != null) {
                    double traveled = progressDistance;
                    NavPhase phase = prompt.phase;
                    String cueText = prompt.text;
                    // HANDOFF text is used unchanged, and CRUISE, STRAIGHT, ARRIVAL and BEND cues
                    // keep their own text.
                    if (phase != NavPhase.HANDOFF) {
                        if (phase == NavPhase.LEG) {
                            if (!(traveled >= handoff)) {
                                text = CueBuilder.formatDistance(route.distanceToCritical(traveled));
                            }
                            cueText = text;
                        } else if (phase != NavPhase.CRUISE && phase != NavPhase.STRAIGHT
                                && phase != NavPhase.ARRIVAL && phase != NavPhase.BEND) {
                            text = "驶入环岛";
                            if (!cueText.startsWith("驶入环岛")) {
                                // Round the distance to 5 m steps up to 25 m, else to 10 m steps, within 10..150 m.
                                double remaining = Math.max(0.0, prompt.anchorMeters - ahead);
                                // Worked values: remaining 23 gives round(4.6)=5 times 5 = 25.
                                // Remaining 87 gives 9 times 10 = 90. Remaining 3 gives 5, raised
                                // to 10. Remaining 180 gives 180, cut to 150.
                                int rounded = (int) Math.max(10L,
                                        Math.min(150L,
                                                Math.round(remaining / (remaining <= 25.0 ? 5 : 10)) * (!(remaining <= 25.0) ? 10 : 5)));
                                NavStep next = route.nextIdealTableTurn(prompt);
                                // The suffix is added only to an ADVANCE cue whose next turn lies
                                // within 200 m of current progress.
                                String suffix = phase == NavPhase.ADVANCE && next != null && next.anchorMeters - traveled <= 200.0
                                        ? prompt.suffix : "";
                                boolean counted = false;
                                int junctions = 0;
                                // Counts junctions more than 3 m ahead whose geometry index does
                                // not exceed the prompt's. If the prompt's own index is not among
                                // them, one more is added for the prompt itself. Example:
                                // junctions 4 and 7 ahead with prompt index 9 give 2 + 1 = 3. The
                                // ordinal phrase appears only for counts 2 to 10.
                                for (Integer junction : route.route.getJunctionIndices()) {
                                    int index = junction;
                                    if (index >= 0 && index < maneuverDistances.length && maneuverDistances[index] > traveled + 3.0) {
                                        int promptIndex = prompt.geometryIndex;
                                        if (index <= promptIndex) {
                                            junctions++;
                                            counted |= index == promptIndex;
                                        }
                                    }
                                }
                                if (!counted) {
                                    junctions++;
                                }
                                cueText = new StringBuilder("前方").append(rounded).append("米，")
                                        .append(junctions > 1 && junctions <= 10 ? "第" + junctions + "个路口，" : "")
                                        .append(cueText).append(suffix).toString();
                            } else {
                                // For cue text that already starts with the roundabout phrase,
                                // only ADVANCE gets a junction prefix. Other phases are replaced
                                // by the fixed text.
                                if (phase == NavPhase.ADVANCE) {
                                    text = "前方路口，".concat(cueText);
                                }
                                cueText = text;
                            }
                        }
                    }
                    return new m_2(prompt, cueText, false);
                }

                // Remind about the remaining distance after a long silent stretch.
                if (!force) {
                    long last = lastPromptTime;
                    // 600000 ms is ten minutes without a prompt. The reminder also needs at least
                    // 10 km past routeLength and over 1 km to the next critical point.
                    if (last >= 0L && now - last >= 600000L) {
                        double traveled = progressDistance;
                        if (traveled - routeLength >= 10000.0 && route.distanceToCritical(traveled) > 1000.0) {
                            double current = progressDistance;
                            String remainingText = !(current >= handoff)
                                    ? CueBuilder.formatDistance(route.distanceToCritical(current)) : text;
                            return new m_2(null, remainingText, false);
                        }
                    }
                }
            }
            return null;
        }

        // Stored before anything else so shouldContinueOnRoad sees this call's value.
        this.canRecover = canRecover;
        // The sample counts as usable only for a fresh, usable, valid fix while on route, not
        // arrived, not approaching the start, and with canRecover set.
        speedModel.onSample(
                now,
                route.traveledMeters(progress),
                fix.timestampMillis,
                fix.fresh && fix.usable && !progress.hasArrived() && !progress.isOffRoute() && !progress.isApproachingStart() && canRecover
                        && fix.valid,
                fix.speedMps
        );
        speedModel.updateMode(route.routeContext.classify(route.traveledMeters(progress)), now);
        // A stale fix, arrival or leaving the route falls through to the final null, after the
        // speed model has been updated.
        if (fix.fresh && !progress.hasArrived() && !progress.isOffRoute()) {
            if (progress.isApproachingStart()) {
                return !force && !hasStarted && now >= startTimeMs ? new m_2(null, "请先到导航起始位置", false) : null;
            }

            progressDistance = route.traveledMeters(progress);
            List<NavStep> cues = route.cues;
            if (fix.usable) {
                long timestamp = fix.timestampMillis;
                // On the first usable fix, or after more than 5000 ms between fix timestamps,
                // every cue already behind the user is marked skipped, apart from LEG, ARRIVAL and
                // HANDOFF. Late announcements are suppressed this way. Example: fixes at 10000 and
                // 16000 ms are 6000 ms apart, which triggers it.
                if (lastUpdateTime == 0L || timestamp - lastUpdateTime > 5000L) {
                    for (NavStep c : cues) {
                        if (c.anchorMeters < progressDistance && c.phase != NavPhase.LEG && c.phase != NavPhase.ARRIVAL && c.phase != NavPhase.HANDOFF) {
                            skippedIds.add(c.id);
                        }
                    }
                }
                // Taking the max keeps the timestamp from moving backwards when fixes arrive out
                // of order.
                lastUpdateTime = Math.max(lastUpdateTime, timestamp);
            }

            if (fix.usable) {
                maxProgress = Math.max(maxProgress, progressDistance);
            }

            double speed = fix.speedMps;
            // Without canRecover, only the opening LEG cue (anchor 0) can be spoken, at most every
            // 900 ms. Its text is built from guidance only at 1.2 m/s or more.
            if (!canRecover) {
                if (fix.usable && !force && now >= startTimeMs && (lastPromptTime < 0L || now - lastPromptTime >= 900L)) {
                    for (NavStep p : cues) {
                        if (p.phase == NavPhase.LEG && p.anchorMeters == 0.0 && !skippedIds.contains(p.id) && !isPassed(p)) {
                            String text = speed >= 1.2
                                    ? route.buildGuidance(progressDistance, fix, true)
                                    : "请沿导航线路行驶";
                            return new m_2(p, text, false);
                        }
                    }
                }
                return null;
            }

            if (!fix.usable) {
                return null;
            }

            double critical = route.distanceToNextCritical(progressDistance);
            double age = fix.ageSeconds;
            String level = fix.label;
            double margin = fix.smoothing;
            NavStep prompt = null;

            for (NavStep step : cues) {
                if (!skippedIds.contains(step.id)) {
                    m_2 last = lastPrompt;
                    if (last != null && last.c == step) {
                        continue;
                    }

                    // isPassed can report the cue as a side effect, even for cues later rejected
                    // here.
                    if (isPassed(step)) {
                        continue;
                    }

                    if (progressDistance >= route.handoffMeters - 12.0 && step.phase != NavPhase.HANDOFF && step.phase != NavPhase.ARRIVAL) {
                        continue;
                    }

                    double lead = step.anchorMeters - progressDistance;
                    NavPhase phase = step.phase;
                    // Unlike the fix-less path, STRAIGHT_ADVANCE counts as near-turn here.
                    boolean nearTurn = phase == NavPhase.ADVANCE || phase == NavPhase.STRAIGHT_ADVANCE || phase == NavPhase.CRITICAL;
                    double earliest = step.startMeters;
                    if (phase == NavPhase.HANDOFF) {
                        if (progressDistance < earliest) {
                            continue;
                        }
                    } else if (nearTurn) {
                        if (lead > 200.0 || !isReachable(step, fix)) {
                            continue;
                        }

                        // STRAIGHT_ADVANCE uses the straight lead. The others use the critical
                        // lead but at least 30 m.
                        double maxLead = phase == NavPhase.STRAIGHT_ADVANCE ? CueBuilder.straightLeadMeters(fix) : Math.max(30.0, CueBuilder.criticalLeadMeters(step, fix));
                        // A CRITICAL cue is offered only once it is within its lead distance.
                        if (phase != NavPhase.ADVANCE && phase != NavPhase.STRAIGHT_ADVANCE) {
                            if (lead > maxLead) {
                                continue;
                            }
                        } else {
                            // shownIds is keyed by geometryIndex, not cue id. An advance cue is
                            // only offered while its lead is above the critical window and within
                            // computeLeadMeters.
                            if (shownIds.contains(step.geometryIndex) || lead <= maxLead) {
                                continue;
                            }

                            if (lead > route.computeLeadMeters(step, progressDistance, fix)) {
                                continue;
                            }

                            // The timing checks run only at 1.2 m/s or more. Seconds until arrival
                            // are lead/speed minus fix age. A combined phrase needs time for the
                            // part before the following cue plus margin plus 1.5 s, and the
                            // following point must leave time for the whole phrase. Otherwise the
                            // cue must finish before the critical window. Example: lead 150,
                            // maxLead 50, speed 10, age 1 gives 9 s against 4 s speech plus 0.5
                            // margin, so it is allowed.
                            if (phase == NavPhase.ADVANCE && speed >= 1.2) {
                                String cueText = route.buildCueText(step, progressDistance, fix, side);
                                if (cueText.contains("，随后")) {
                                    NavStep after = route.nextIdealTablePoint(step);
                                    if (lead / speed
                                            - age
                                            <= SpeechTiming.durationBeforeFollowing(cueText, level) + margin + 1.5) {
                                        continue;
                                    }
                                    if (after != null && (after.anchorMeters - progressDistance) / speed - age <= MapUtils.spokenDuration(cueText, level) + margin + 0.5) {
                                        continue;
                                    }
                                } else if ((lead - maxLead) / speed - age <= MapUtils.spokenDuration(cueText, level) + margin + 0.1) {
                                    continue;
                                }
                            }

                            if (phase == NavPhase.STRAIGHT_ADVANCE && speed >= 1.2) {
                                double cueSeconds = MapUtils.spokenDuration(route.buildCueText(step, progressDistance, fix, side), level) + margin;
                                if (lead / speed
                                        - age
                                        <= MapUtils.spokenDuration("直行", level) + cueSeconds + 1.5) {
                                    continue;
                                }
                            }

                            // The advance cue is dropped when the next turn is within 80 m and
                            // closer than the distance covered while speaking it plus 3 s, while
                            // that turn is still over 200 m away.
                            NavStep later = route.nextIdealTableTurn(step);
                            if (later != null && !route.isSkipped(later)) {
                                double laterGap = later.anchorMeters - step.anchorMeters;
                                if (laterGap <= 80.0 && laterGap <= (MapUtils.spokenDuration(later.text, level) + margin + 3.0) * speed && later.anchorMeters - progressDistance > 200.0) {
                                    continue;
                                }
                            }
                        }
                    } else if (phase == NavPhase.BEND) {
                        // Example: speed 10, age 1, margin 0.5 gives a window of max(80, 135) =
                        // 135 m.
                        if (lead > Math.max(80.0, (age + 12.0 + margin) * speed)) {
                            continue;
                        }
                    } else if (phase == NavPhase.LEG) {
                        String legText = route.buildGuidance(progressDistance, fix, false);
                        // Only the opening LEG cue with a critical point within 200 m skips the
                        // room checks and is gated by its start distance alone.
                        boolean awayFromStart = step.anchorMeters > 0.0 || critical > 200.0;
                        if (awayFromStart && !route.hasRoomBeforeNextCue(progressDistance, fix, legText)
                                || progressDistance < earliest
                                || !route.canSpeakBeforeCritical(progressDistance, fix, legText) && awayFromStart) {
                            continue;
                        }
                    } else if (phase == NavPhase.ARRIVAL) {
                        if (lead > DistanceEstimator.estimateDistance(fix, false, "直行")
                                || !route.canSpeakBeforeCritical(progressDistance, fix, route.buildCueText(step, progressDistance, fix, side))) {
                            continue;
                        }
                    } else {
                        // Once any prompt has been given, cruise cues wait until progress is 35 m
                        // past routeLength.
                        if (phase == NavPhase.CRUISE && lastPromptTime >= 0L && progressDistance - routeLength < 35.0) {
                            continue;
                        }

                        if (phase == NavPhase.STRAIGHT) {
                            // For STRAIGHT, the earliest point becomes the anchor minus the
                            // straight lead, replacing startMeters.
                            earliest = step.anchorMeters - CueBuilder.straightLeadMeters(fix);
                            if (!isReachable(step, fix)) {
                                continue;
                            }

                            // Metres covered while the straight text is spoken, plus margin, fix
                            // age and 1 s.
                            double clearDistance = (MapUtils.spokenDuration(step.text, level) + margin + age + 1.0) * speed;
                            boolean followedByFast = false;

                            // A straight prompt must not collide with an upcoming critical cue.
                            for (NavStep other : cues) {
                                double otherPosition = other.anchorMeters;
                                // Any critical cue at or ahead of the user blocks the straight cue
                                // if it sits at or before the straight anchor. It also blocks it
                                // if both texts cannot be spoken in the distance left.
                                if (!(otherPosition < progressDistance) && other.phase == NavPhase.CRITICAL) {
                                    if (otherPosition <= step.anchorMeters) {
                                        followedByFast = true;
                                        break;
                                    }

                                    double otherClear = (MapUtils.spokenDuration(GuidanceCodec.normalizeKeepLeft(other.text), level) + margin) * speed;
                                    if (other.anchorMeters - progressDistance < otherClear + clearDistance) {
                                        followedByFast = true;
                                        break;
                                    }
                                }
                            }

                            if (followedByFast) {
                                continue;
                            }
                        } else if (!route.hasRoomBeforeNextCue(progressDistance, fix, step.text)) {
                            continue;
                        }

                        if (progressDistance < earliest) {
                            continue;
                        }
                    }

                    if (prompt == null || priority(step) > priority(prompt) || priority(step) == priority(prompt) && step.anchorMeters < prompt.anchorMeters) {
                        prompt = step;
                    }
                }
            }

            // With no candidate, the continue-on-road text may be offered, only without force and
            // only after startTimeMs.
            if (prompt == null) {
                return !force && now >= startTimeMs && shouldContinueOnRoad(progress, now, fix)
                        ? new m_2(null, "沿当前道路继续行驶", true)
                        : null;
            }

            String text = route.buildCueText(prompt, progressDistance, fix, side);
            double position = prompt.anchorMeters;
            // Speed is floored at 1.2 m/s so a stopped user still gives a finite time. Example:
            // anchor 100, progress 40, speed 10, age 1 gives 5 s.
            double eta = (position - progressDistance) / Math.max(1.2, speed) - age;
            NavPhase phase = prompt.phase;
            boolean urgent = phase == NavPhase.HANDOFF && prompt.text.equals("目的地在您附近，离您还有一段距离，请步行到达")
                    || (phase == NavPhase.CRITICAL || phase == NavPhase.BEND || phase == NavPhase.STRAIGHT)
                    && eta <= SpeechTiming.durationBeforeFollowing(text, level) + margin + 3.0;
            // In force mode a straight cue also becomes urgent when its whole text plus tolerance
            // would barely fit, unless the last prompt ranked 2 or more.
            if (phase == NavPhase.STRAIGHT && force) {
                m_2 last = lastPrompt;
                if (last == null || priority((NavStep) last.c) < 2) {
                    if (eta <= MapUtils.spokenDuration(text, level) + tolerance + margin + 3.0) {
                        urgent = true;
                    }
                }
            }

            if (now < startTimeMs && !urgent) {
                return null;
            }

            if (force) {
                // A critical cue right after a bend prompt waits until its eta comes within the
                // speaking threshold.
                if (phase == NavPhase.CRITICAL) {
                    m_2 last = lastPrompt;
                    if (last != null) {
                        NavStep lastStep = (NavStep) last.c;
                        if (lastStep != null && lastStep.phase == NavPhase.BEND
                                && eta > SpeechTiming.durationBeforeFollowing(text, level) + tolerance + margin + 1.5) {
                            return null;
                        }
                    }
                }

                int sameStep = prompt.geometryIndex;
                m_2 previous = lastPrompt;
                if (previous != null) {
                    NavStep previousStep = (NavStep) previous.c;
                    // If the last prompt was a combined phrase whose following point is this step,
                    // the step is not repeated while that point is more than tolerance seconds
                    // away.
                    if (previousStep != null
                            && (previousStep.phase == NavPhase.CRITICAL || previousStep.phase == NavPhase.ADVANCE)
                            && ((String) previous.d).contains("，随后")) {
                        NavStep connected = route.nextIdealTablePoint((NavStep) lastPrompt.c);
                        if (connected != null && connected.geometryIndex == sameStep
                                && tolerance < (connected.anchorMeters - progressDistance) / Math.max(1.2, speed) - age) {
                            return null;
                        }
                    }
                }

                // The earlier combined phrase already announced this step.
                previous = lastPrompt;
                if (previous != null) {
                    NavStep previousStep = (NavStep) previous.c;
                    if (previousStep != null && previousStep.geometryIndex == sameStep && ((String) previous.d).contains("，随后")) {
                        NavStep connected = route.nextIdealTablePoint((NavStep) lastPrompt.c);
                        boolean straightDue = phase == NavPhase.STRAIGHT
                                && eta <= MapUtils.spokenDuration(text, level) + tolerance + margin + 1.0;
                        if (!straightDue && connected != null
                                && connected.anchorMeters - progressDistance > (tolerance + age + margin) * speed) {
                            return null;
                        }
                    }
                }

                // An advance cue under force is allowed when its distance fits the spoken time at
                // current speed plus an estimated extra distance, and only if the last prompt
                // ranked below 2.
                boolean prepareAllowed = false;
                if (phase == NavPhase.ADVANCE) {
                    m_2 last = lastPrompt;
                    if (last == null || priority((NavStep) last.c) < 2) {
                        double traveled = progressDistance;
                        double extra = DistanceEstimator.estimateDistance(fix, true, route.describeCue(prompt, traveled));
                        prepareAllowed = position - traveled
                                <= (MapUtils.spokenDuration(text, level) + tolerance + margin + 3.5) * speed + extra;
                    }
                }

                if (!urgent && !prepareAllowed) {
                    return null;
                }

                m_2 last = lastPrompt;
                if (last != null) {
                    NavStep lastStep = (NavStep) last.c;
                    if (lastStep != null && lastStep.phase == NavPhase.CRITICAL && progressDistance <= lastStep.anchorMeters + 3.0) {
                        return null;
                    }
                }
            } else {
                // The opening LEG cue gets 900 ms, critical 1000 ms, priority 0 35000 ms, and
                // others 2500 ms. Urgency overrides all of these.
                long minGap = 2500L;
                if (phase == NavPhase.LEG && position == 0.0) {
                    minGap = 900L;
                } else if (phase == NavPhase.CRITICAL) {
                    minGap = 1000L;
                } else if (phase == NavPhase.STRAIGHT) {
                    minGap = phase != NavPhase.STRAIGHT && phase != NavPhase.STRAIGHT_ADVANCE ? 30000L : 2500L;
                } else if (priority(prompt) < 1) {
                    minGap = 35000L;
                }

                if (lastPromptTime >= 0L && now - lastPromptTime < minGap && !urgent) {
                    return null;
                }
            }

            return new m_2(prompt, text, false);
        }

        return null;
    }

    /**
     * Finds the nearest CRITICAL or STRAIGHT cue anchored more than 0.1 m before q. The cue is
     * reachable once progress plus 1 m reaches that anchor. When only extrapolation by speed times
     * fix age reaches it, the result is true only if that cue was skipped. With no earlier cue the
     * threshold is 0. Example: nearest at 200, progress 190, speed 8, age 2 gives 206, so the
     * result depends on skippedIds.
     */
    public final boolean isReachable(NavStep q, LocationFix fix) {
        NavStep nearest = null;
        List<NavStep> cues = route.cues;

        for (NavStep c : cues) {
            if (c.phase == NavPhase.CRITICAL || c.phase == NavPhase.STRAIGHT) {
                double beforeStep = q.anchorMeters - 0.1;
                if (c.anchorMeters < beforeStep && (nearest == null || c.anchorMeters > nearest.anchorMeters)) {
                    nearest = c;
                }
            }
        }

        double threshold = nearest == null ? 0.0 : nearest.anchorMeters;
        if (progressDistance + 1.0 >= threshold) {
            return true;
        } else {
            double speed = fix.speedMps;
            double ageSeconds = Math.max(0.0, fix.ageSeconds);
            return progressDistance + speed * ageSeconds >= threshold
                    ? nearest != null && skippedIds.contains(nearest.id)
                    : false;
        }
    }

    /**
     * Allows the continue-on-road prompt only with canRecover set, the speed model recording, and
     * a fresh, valid, usable fix at 1.2 m/s or more and at most 5 s old, while on route. It also
     * needs to be before the handoff point, beyond a calm distance from the next critical point,
     * and with room to speak. Example: 10 m/s gives a calm distance of max(120, 200) = 200 m.
     */
    public final boolean shouldContinueOnRoad(ZallenoNavigationProgress progress, long now, LocationFix fix) {
        if (canRecover && speedModel.shouldRecord(now) && fix.fresh && fix.usable && fix.valid && !(fix.speedMps < 1.2)) {
            if (!(fix.ageSeconds > 5.0)
                    && !progress.hasArrived()
                    && !progress.isOffRoute()
                    && !progress.isApproachingStart()) {
                double distance = route.traveledMeters(progress);
                if (distance >= route.handoffMeters) {
                    return false;
                }

                double calm = Math.max(120.0, fix.speedMps * 20.0);
                String cueText = "沿当前道路继续行驶";
                return route.distanceToCritical(distance) > calm
                        && route.hasRoomBeforeNextCue(distance, fix, cueText) && route.canSpeakBeforeCritical(distance, fix, cueText);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
