/*
 * Computes the area enclosed by a polygon of block positions on the X/Z plane, ignoring Y; the
 * last point joins back to the first.
 */
package dev.weldevel.journeymap;

import java.util.List;

import net.minecraft.core.BlockPos;

final class PolygonArea {
    private PolygonArea() {
    }

    // Shoelace formula over the X/Z plane.
    static double of(List<BlockPos> points) {
        // Fewer than three points enclose nothing, so the area is zero.
        if (points.size() < 3) {
            return 0;
        }
        long twiceArea = 0;
        for (int index = 0; index < points.size(); index++) {
            var current = points.get(index);
            var next = points.get((index + 1) % points.size());
            // Products are taken in long so large coordinates cannot overflow int; the square
            // (0,0),(10,0),(10,10),(0,10) sums to 200, giving 100.
            twiceArea += (long) current.getX() * next.getZ() - (long) next.getX() * current.getZ();
        }
        // The absolute value makes clockwise and counter-clockwise point orders give the same
        // area.
        return Math.abs(twiceArea) / 2.0;
    }
}
