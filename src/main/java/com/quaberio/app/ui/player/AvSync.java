package com.quaberio.app.ui.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt___RangesKt;

/**
 * A/V-sync delay model: shifts media-clock reads by delayMs, in
 * STEP_MS steps between MIN_MS and MAX_MS.
 */
public final class AvSync {

    /**
     * Volatile, so a write on one thread is seen by readers on another.
     */
    private static volatile int delayMs = 0;

    public static final int MIN_MS = -500;
    public static final int MAX_MS = 500;
    public static final int STEP_MS = 50;

    private AvSync() {}

    public final int getDelayMs() { return delayMs; }

    /**
     * Stores the value as given; it does not pass through clamp().
     */
    public final void setDelayMs(int i) { delayMs = i; }

    public final int clamp(int ms) {
        // Rounds to the nearest 50 ms step, then clamps. For example, 74 gives 50, 75 gives 100
        // and 620 gives 500.
        return RangesKt___RangesKt.coerceIn(Math.round(ms / (float) STEP_MS) * STEP_MS, MIN_MS, MAX_MS);
    }

    public final int step(int current, boolean up) {
        // At a bound the step is absorbed: stepping up from 500 stays at 500.
        return clamp(current + (up ? STEP_MS : -STEP_MS));
    }

    public final String label(int ms) {
        return ms == 0 ? "0 ms (off)"
                : ms > 0 ? "+" + ms + " ms (audio later)"
                         : ms + " ms (audio earlier)";
    }

    public final List<Pair> getOptions() { return OPTIONS; }

    /**
     * The delayMs parameter shadows the field; only the argument is used here.
     */
    public final long shiftPositionUs(long rawPositionUs, int delayMs) {
        // Long.MIN_VALUE passes through unchanged, so adding the offset cannot overflow it.
        if (delayMs == 0 || rawPositionUs == Long.MIN_VALUE) return rawPositionUs;
        // Converts ms to µs and floors at 0. For example, 1,000,000 µs with +200 ms gives
        // 1,200,000, and 100,000 µs with -500 ms gives 0.
        return RangesKt___RangesKt.coerceAtLeast(rawPositionUs + ((long) delayMs) * 1000L, 0L);
    }

    private static final List<Pair> OPTIONS;

    public static final int $stable = 8;

    public static final AvSync INSTANCE = new AvSync();

    static {
        // This runs after INSTANCE is set, which the label() call needs. It yields 21 options from
        // -500 to 500.
        Iterable<Integer> steps = RangesKt___RangesKt.step(new IntRange(MIN_MS, MAX_MS), STEP_MS);
        Collection<kotlin.Pair> destination = new ArrayList<>(CollectionsKt__IterablesKt.collectionSizeOrDefault(steps, 10));
        Iterator<Integer> it = steps.iterator();
        while (it.hasNext()) {
            int ms = it.next();
            destination.add(TuplesKt.to(ms, INSTANCE.label(ms)));
        }
        OPTIONS = (List) destination;
    }
}
