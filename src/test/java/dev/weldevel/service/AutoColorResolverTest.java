/*
 * Tests automatic parcel coloring by squared RGB distance. A parcel beside a neighbour of the same
 * color must get a color far from it and unlike any other parcel's. A parcel with no neighbours
 * must keep away from every color in use. The generator must still find a free color when a full
 * grid of colors is taken.
 */
package dev.weldevel.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldevel.domain.ParcelChunk;
import dev.weldevel.domain.RegistryParcel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AutoColorResolverTest {
    /**
     * Each test parcel covers one overworld chunk, so chunk coordinates alone decide which parcels
     * are neighbours.
     */
    private static RegistryParcel parcel(int color, int chunkX, int chunkZ) {
        return new RegistryParcel(UUID.randomUUID(), "P" + UUID.randomUUID(), null, "", "Custom", "", color, null, true,
                Set.of(), Set.of(new ParcelChunk("minecraft:overworld", chunkX, chunkZ)), Instant.EPOCH, Instant.EPOCH);
    }

    /**
     * Squared Euclidean distance between 0xRRGGBB colors, from 0 to 3 * 255 * 255 = 195075, which
     * is reached by 0xFF0000 against 0x00FFFF.
     */
    private static long distance(int first, int second) {
        long red = ((first >> 16) & 0xFF) - ((second >> 16) & 0xFF);
        long green = ((first >> 8) & 0xFF) - ((second >> 8) & 0xFF);
        long blue = (first & 0xFF) - (second & 0xFF);
        return red * red + green * green + blue * blue;
    }

    @Test
    void colorStaysFarFromEdgeNeighboursAndDiffersFromEveryOtherParcel() {
        RegistryParcel target = parcel(0xFF0000, 0, 0);
        RegistryParcel neighbour = parcel(0xFF0000, 1, 0);
        RegistryParcel farAway = parcel(0x00FFFF, 40, 40);
        int color = AutoColorResolver.colorFor(target, List.of(target, neighbour, farAway));
        assertFalse(color == 0xFF0000 || color == 0x00FFFF);
        assertTrue(distance(color, 0xFF0000) > 180_000, Integer.toHexString(color));
    }

    @Test
    void withoutNeighboursColorStaysFarFromAllInUseAndAFullGridStillGivesAFreeColor() {
        RegistryParcel target = parcel(0, 0, 0);
        int color = AutoColorResolver.colorFor(target, List.of(target, parcel(0x000000, 9, 9), parcel(0xFFFFFF, -9, 9)));
        assertTrue(distance(color, 0x000000) >= 65_025 && distance(color, 0xFFFFFF) >= 65_025, Integer.toHexString(color));

        List<Integer> grid = new ArrayList<>();
        // Uses 17 levels per channel, round(k * 255 / 16), for 4913 colors. step / 289 picks red,
        // step / 17 % 17 green and step % 17 blue.
        for (int step = 0; step < 17 * 17 * 17; step++) {
            grid.add(Math.round(step / 289 * 255.0F / 16.0F) << 16 | Math.round(step / 17 % 17 * 255.0F / 16.0F) << 8
                    | Math.round(step % 17 * 255.0F / 16.0F));
        }
        int free = ParcelColorGenerator.mostDifferent(List.of(), grid);
        assertTrue(free >= 0 && free <= 0xFFFFFF && !grid.contains(free));
    }
}
