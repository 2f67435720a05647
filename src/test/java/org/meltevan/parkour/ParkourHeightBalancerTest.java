/*
 * Unit tests for ParkourHeightBalancer: the chosen y offset stays within bounds and follows the
 * weights, and advance updates a State that starts from initialState(200). The bound checks use a
 * seeded Random. The weight checks use drawing, whose fixed nextDouble picks a known band.
 */
package org.meltevan.parkour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class ParkourHeightBalancerTest {
    private final ParkourHeightBalancer balancer = new ParkourHeightBalancer();
    private final ParkourHeightBalancer.State atAnchor = balancer.initialState(200);

    /** A draw that always lands at the given share of the total weight. */
    private static Random drawing(double share) {
        return new Random() {
            @Override
            public double nextDouble() {
                return share;
            }
        };
    }

    @Test
    void offsetsStayWithinTheBounds() {
        // Seed 7 makes the 200 draws repeatable. At the lowest level no step goes down, and at the
        // highest none goes up.
        Random random = new Random(7);
        for (int draw = 0; draw < 200; draw++) {
            assertTrue(balancer.chooseYOffset(random, atAnchor, 195, 195, 310) >= 0, "never below the lowest level");
            assertTrue(balancer.chooseYOffset(random, atAnchor, 310, 195, 310) <= 0, "never above the highest level");
        }
        assertEquals(0, balancer.chooseYOffset(random, atAnchor, 100, 195, 310), "outside the bounds a flat step");
    }

    @Test
    void weightsFavourFlatStepsAndPullBackTowardTheAnchor() {
        // At the anchor the weights are 1.0, 3.0 and 1.0.
        assertEquals(-1, balancer.chooseYOffset(drawing(0.19), atAnchor, 200, 0, 400));
        assertEquals(0, balancer.chooseYOffset(drawing(0.5), atAnchor, 200, 0, 400));
        assertEquals(1, balancer.chooseYOffset(drawing(0.81), atAnchor, 200, 0, 400));
        // Five above: down 1.0 + 4 x 1.35 = 6.4 of 9.9, so a draw at 0.6 goes down.
        assertEquals(-1, balancer.chooseYOffset(drawing(0.6), atAnchor, 205, 0, 400));
    }

    @Test
    void advanceCountsStreaksAndRefusesLongSteps() {
        // Two up steps from the anchor give (200, 2, 0, 2, 0). A down step then sets the second
        // and fourth values to 0 and the third and fifth to 1, while the anchor 200 stays.
        ParkourHeightBalancer.State up = balancer.advance(balancer.advance(atAnchor, 1), 1);
        assertEquals(new ParkourHeightBalancer.State(200, 2, 0, 2, 0), up);
        assertEquals(new ParkourHeightBalancer.State(200, 0, 1, 0, 1), balancer.advance(up, -1));
        assertThrows(IllegalArgumentException.class, () -> balancer.advance(atAnchor, 2));
    }
}
