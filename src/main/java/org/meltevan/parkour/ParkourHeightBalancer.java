/*
 * Picks the vertical step of each next parkour jump by weighted random choice among -1, 0 and +1.
 * A caller gets a State from initialState, asks chooseYOffset for a step given the current height
 * and bounds, then passes that step to advance to get the next immutable State. A flat step keeps
 * a high base weight. The up and down weights grow with distance from the anchor height, with a
 * streak in the opposite direction, and with the jumps since that direction was last taken.
 */
package org.meltevan.parkour;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Applies layered height control to parkour generation:
 * - weighted vertical offset selection
 * - reactions to drift from the anchor height and to recent direction streaks
 * - growing pressure toward a direction that has not been taken for several jumps
 */
final class ParkourHeightBalancer {
    /**
     * advance rejects any larger step, and getAllowedOffsets only offers offsets within this
     * bound.
     */
    private static final int MAX_VERTICAL_STEP = 1;

    private static final double BASE_FLAT_WEIGHT = 2.2;
    private static final double BASE_DIRECTIONAL_WEIGHT = 1.0;
    private static final int DIRECTIONAL_PRESSURE_AFTER = 4;
    private static final double DRIFT_PRESSURE_FACTOR = 1.35;
    private static final double STREAK_PRESSURE_FACTOR = 0.85;
    private static final double INTERVAL_PRESSURE_FACTOR = 0.65;

    State initialState(int anchorY) {
        return State.initial(anchorY);
    }

    int chooseYOffset(Random random, State state, int currentY, int minYLevel, int maxYLevel) {
        List<Integer> allowedOffsets = getAllowedOffsets(currentY, minYLevel, maxYLevel);
        // Empty only when no step reaches the range, e.g. currentY 10 with bounds 20..30; the step
        // is then 0.
        if (allowedOffsets.isEmpty()) {
            return 0;
        }

        if (allowedOffsets.size() == 1) {
            // A single option is returned without drawing from random, e.g. when minYLevel,
            // maxYLevel and currentY are equal.
            return allowedOffsets.getFirst();
        }

        int heightDeltaFromAnchor = currentY - state.anchorY();
        double totalWeight = 0.0;
        List<WeightedOffset> weightedOffsets = new ArrayList<>(allowedOffsets.size());

        for (int offset : allowedOffsets) {
            double weight = switch (offset) {
                case -1 -> downwardWeight(state, heightDeltaFromAnchor);
                case 0 -> flatWeight(heightDeltaFromAnchor);
                case 1 -> upwardWeight(state, heightDeltaFromAnchor);
                default -> 0.0;
            };
            weightedOffsets.add(new WeightedOffset(offset, weight));
            totalWeight += weight;
        }

        // Roulette selection. At the anchor with a fresh state the weights are down 1.0, flat
        // 2.2+0.8=3.0 and up 1.0, for a total of 5.0. A draw up to 1.0 gives -1, up to 4.0 gives
        // 0, and any higher draw gives +1.
        double selectedValue = random.nextDouble() * totalWeight;
        double cumulative = 0.0;
        for (WeightedOffset weightedOffset : weightedOffsets) {
            cumulative += weightedOffset.weight();
            if (selectedValue <= cumulative) {
                return weightedOffset.offset();
            }
        }

        // Reached only if floating-point rounding leaves the draw above the final running sum.
        return weightedOffsets.getLast().offset();
    }

    State advance(State state, int yOffset) {
        if (Math.abs(yOffset) > MAX_VERTICAL_STEP) {
            throw new IllegalArgumentException("Unsupported vertical step: " + yOffset);
        }

        // A flat step resets both streaks and raises both since-last counters.
        int upwardStreak = yOffset > 0 ? state.upwardStreak() + 1 : 0;
        int downwardStreak = yOffset < 0 ? state.downwardStreak() + 1 : 0;
        int jumpsSinceLastDownward = yOffset < 0 ? 0 : state.jumpsSinceLastDownward() + 1;
        int jumpsSinceLastUpward = yOffset > 0 ? 0 : state.jumpsSinceLastUpward() + 1;
        return new State(state.anchorY(), upwardStreak, downwardStreak, jumpsSinceLastDownward, jumpsSinceLastUpward);
    }

    private List<Integer> getAllowedOffsets(int currentY, int minYLevel, int maxYLevel) {
        List<Integer> allowedOffsets = new ArrayList<>(3);
        for (int offset = -MAX_VERTICAL_STEP; offset <= MAX_VERTICAL_STEP; offset++) {
            int nextY = currentY + offset;
            if (nextY < minYLevel || nextY > maxYLevel) {
                continue;
            }
            allowedOffsets.add(offset);
        }
        return allowedOffsets;
    }

    /**
     * Drift pressure starts beyond 1 block above the anchor, streak pressure from the second
     * consecutive up step, and interval pressure once 4 jumps have passed without a down step.
     * Example: 3 above anchor, upwardStreak 2, 5 jumps since a down step gives
     * 1+2×1.35+1×0.85+2×0.65=5.85.
     */
    private double downwardWeight(State state, int heightDeltaFromAnchor) {
        return directionalWeight(
                Math.max(0, heightDeltaFromAnchor - 1),
                Math.max(0, state.upwardStreak() - 1),
                Math.max(0, state.jumpsSinceLastDownward() - DIRECTIONAL_PRESSURE_AFTER + 1)
        );
    }

    /**
     * Mirror of downwardWeight: it reacts to sitting below the anchor and to downward streaks.
     */
    private double upwardWeight(State state, int heightDeltaFromAnchor) {
        return directionalWeight(
                Math.max(0, -heightDeltaFromAnchor - 1),
                Math.max(0, state.downwardStreak() - 1),
                Math.max(0, state.jumpsSinceLastUpward() - DIRECTIONAL_PRESSURE_AFTER + 1)
        );
    }

    private double directionalWeight(int driftPressureSteps, int streakPressureSteps, int intervalPressureSteps) {
        return BASE_DIRECTIONAL_WEIGHT
                + driftPressureSteps * DRIFT_PRESSURE_FACTOR
                + streakPressureSteps * STREAK_PRESSURE_FACTOR
                + intervalPressureSteps * INTERVAL_PRESSURE_FACTOR;
    }

    private double flatWeight(int heightDeltaFromAnchor) {
        // Within one block of the anchor a flat step gets +0.8. Beyond three blocks each extra
        // block adds 0.15, so a delta of 5 gives 2.2+0.3=2.5.
        double centeredBonus = Math.abs(heightDeltaFromAnchor) <= 1 ? 0.8 : 0.0;
        double stabilizerBonus = Math.max(0, Math.abs(heightDeltaFromAnchor) - 3) * 0.15;
        return BASE_FLAT_WEIGHT + centeredBonus + stabilizerBonus;
    }

    record State(int anchorY, int upwardStreak, int downwardStreak, int jumpsSinceLastDownward, int jumpsSinceLastUpward) {
        /**
         * Only the counters must be non-negative; anchorY may take any value.
         */
        State {
            if (upwardStreak < 0 || downwardStreak < 0 || jumpsSinceLastDownward < 0 || jumpsSinceLastUpward < 0) {
                throw new IllegalArgumentException("Height balancer state values must be non-negative");
            }
        }

        static State initial(int anchorY) {
            return new State(anchorY, 0, 0, 0, 0);
        }
    }

    private record WeightedOffset(int offset, double weight) {
    }
}
