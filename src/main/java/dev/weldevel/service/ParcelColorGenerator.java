/*
 * Chooses 24-bit RGB colors far, by squared RGB distance, from given colors. mostDifferent scans a
 * 17-level grid per channel (4913 candidates) for the free color farthest from the references and
 * falls back to nextColor when every grid color is taken. nextColor draws 1024 random colors and
 * keeps the farthest unused one, then scans every color in order.
 */
package dev.weldevel.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

final class ParcelColorGenerator {
    private static final int CANDIDATE_COUNT = 1024;

    private ParcelColorGenerator() {
    }

    static int nextColor(Collection<Integer> existingColors) {
        Set<Integer> used = new HashSet<>(existingColors);
        int bestColor = 0;
        // -1 means no unused candidate has been seen; any real distance is at least 0 and replaces
        // it.
        long bestDistance = -1L;

        for (int index = 0; index < CANDIDATE_COUNT; index++) {
            int candidate = ThreadLocalRandom.current().nextInt(0x1000000);
            if (used.contains(candidate)) {
                continue;
            }

            long distance = minimumDistance(candidate, used);
            if (distance > bestDistance) {
                bestColor = candidate;
                bestDistance = distance;
            }
        }

        // Reached only when all 1024 draws hit used colors; the scan returns the lowest unused
        // color and throws only when all 16,777,216 are used.
        if (bestDistance >= 0L) {
            return bestColor;
        }

        for (int candidate = 0; candidate <= 0xFFFFFF; candidate++) {
            if (!used.contains(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("No unique parcel colors remain");
    }

    static int mostDifferent(Collection<Integer> referenceColors, Collection<Integer> unavailableColors) {
        Set<Integer> references = new HashSet<>(referenceColors);
        Set<Integer> unavailable = new HashSet<>(unavailableColors);
        if (references.isEmpty()) {
            // Without neighbors, distance is measured from every taken color instead; if both sets
            // are empty every candidate ties at Long.MAX_VALUE and the first, black, wins.
            references.addAll(unavailable);
        }

        int bestColor = -1;
        long bestDistance = -1L;
        for (int redStep = 0; redStep <= 16; redStep++) {
            for (int greenStep = 0; greenStep <= 16; greenStep++) {
                for (int blueStep = 0; blueStep <= 16; blueStep++) {
                    // Each channel steps by 255/16; step 8 gives round(127.5) = 128 and step 16
                    // gives 255.
                    int candidate = (channel(redStep) << 16) | (channel(greenStep) << 8) | channel(blueStep);
                    if (unavailable.contains(candidate)) {
                        continue;
                    }

                    long distance = minimumDistance(candidate, references);
                    // Strict comparison keeps the earliest candidate on ties, in red-major grid
                    // order.
                    if (distance > bestDistance) {
                        bestColor = candidate;
                        bestDistance = distance;
                    }
                }
            }
        }

        return bestColor >= 0 ? bestColor : nextColor(unavailable);
    }

    private static int channel(int step) {
        return Math.round(step * 255.0F / 16.0F);
    }

    private static long minimumDistance(int candidate, Set<Integer> colors) {
        if (colors.isEmpty()) {
            return Long.MAX_VALUE;
        }

        long minimum = Long.MAX_VALUE;
        for (int color : colors) {
            // Channels are unpacked from 0xRRGGBB; red 0xFF0000 against green 0x00FF00 gives 255²
            // + 255² = 130050.
            long red = ((candidate >> 16) & 0xff) - ((color >> 16) & 0xff);
            long green = ((candidate >> 8) & 0xff) - ((color >> 8) & 0xff);
            long blue = (candidate & 0xff) - (color & 0xff);
            minimum = Math.min(minimum, red * red + green * green + blue * blue);
        }
        return minimum;
    }
}
