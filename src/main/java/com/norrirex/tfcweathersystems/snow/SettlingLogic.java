/*
 * Picks where snow should settle within a five-by-five patch around a centre cell, as a pure
 * calculation on arrays indexed z * 5 + x. A breadth-first flood from the centre marks the cells
 * reachable through passable cells. A scan then picks the lowest reachable cell that sits at least
 * the minimum difference below the centre.
 */
package com.norrirex.tfcweathersystems.snow;

/** Chooses a settling target without updating Minecraft state. */
public final class SettlingLogic {
    public static final int WIDTH = 5;
    public static final int CENTER = 12;

    private SettlingLogic() {
    }

    /**
     * @param heights five-by-five heights; negative heights are never chosen
     * @param passable whether each position can be reached through
     * @return index into the five-by-five area, or -1 when no target is valid
     */
    public static int selectTarget(int[] heights, boolean[] passable, int minimumDifference) {
        if (heights.length != WIDTH * WIDTH || passable.length != heights.length || minimumDifference < 2) {
            throw new IllegalArgumentException("Settling requires a 5x5 area and a difference of at least two layers");
        }
        if (!passable[CENTER]) {
            return -1;
        }

        boolean[] connected = new boolean[heights.length];
        int[] queue = new int[heights.length];
        int head = 0;
        int tail = 0;
        // connected is set as each cell is queued, so each cell enters the queue at most once and
        // 25 slots never overflow.
        queue[tail++] = CENTER;
        connected[CENTER] = true;
        while (head < tail) {
            int position = queue[head++];
            int x = position % WIDTH;
            int z = position / WIDTH;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx;
                    int nz = z + dz;
                    if ((dx == 0 && dz == 0) || nx < 0 || nx >= WIDTH || nz < 0 || nz >= WIDTH) {
                        continue;
                    }
                    int neighbor = nz * WIDTH + nx;
                    // A diagonal step needs both orthogonal cells it cuts between to be passable,
                    // so the flood cannot slip through a corner where two blocked cells meet.
                    if (!connected[neighbor] && passable[neighbor]
                            && (dx == 0 || dz == 0 || (passable[z * WIDTH + nx] && passable[nz * WIDTH + x]))) {
                        connected[neighbor] = true;
                        queue[tail++] = neighbor;
                    }
                }
            }
        }

        int target = -1;
        int bestHeight = Integer.MAX_VALUE;
        int bestDistance = Integer.MAX_VALUE;
        for (int position = 0; position < heights.length; position++) {
            // Example: with the centre at height 8 and a minimum of 2, a cell at 6 qualifies but a
            // cell at 7 does not.
            if (position == CENTER || !connected[position] || heights[position] < 0
                    || heights[CENTER] - heights[position] < minimumDifference) {
                continue;
            }
            int distance = Math.abs(position % WIDTH - 2) + Math.abs(position / WIDTH - 2);
            // The lowest height wins; ties go to the smaller Manhattan distance from (2,2), and
            // full ties keep the lower index because both comparisons are strict.
            if (heights[position] < bestHeight || (heights[position] == bestHeight && distance < bestDistance)) {
                target = position;
                bestHeight = heights[position];
                bestDistance = distance;
            }
        }
        return target;
    }
}
