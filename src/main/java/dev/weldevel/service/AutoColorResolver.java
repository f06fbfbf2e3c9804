/*
 * Picks a color for one parcel that stands apart from the parcels bordering it. It maps every
 * chunk of every parcel to its owner and collects the colors of other parcels in the four
 * side-adjacent chunks of each target chunk within the same dimension. Those colors and the colors
 * of all other parcels go to ParcelColorGenerator.mostDifferent, which avoids the latter outright
 * and maximizes distance from the former.
 */
package dev.weldevel.service;

import dev.weldevel.domain.ParcelChunk;
import dev.weldevel.domain.RegistryParcel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AutoColorResolver {
    /**
     * Only edge neighbors count; parcels that meet at a corner do not.
     */
    private static final int[][] NEIGHBOR_OFFSETS = {
            {1, 0},
            {-1, 0},
            {0, 1},
            {0, -1}
    };

    private AutoColorResolver() {
    }

    static int colorFor(RegistryParcel target, List<RegistryParcel> parcels) {
        Map<ParcelChunk, RegistryParcel> parcelByChunk = new HashMap<>();
        for (RegistryParcel parcel : parcels) {
            for (ParcelChunk chunk : parcel.chunks()) {
                // If two parcels list the same chunk, the later one in the list owns it.
                parcelByChunk.put(chunk, parcel);
            }
        }

        Set<Integer> touchingColors = new HashSet<>();
        for (ParcelChunk chunk : target.chunks()) {
            for (int[] offset : NEIGHBOR_OFFSETS) {
                RegistryParcel neighbor = parcelByChunk.get(new ParcelChunk(
                        chunk.dimension(),
                        chunk.x() + offset[0],
                        chunk.z() + offset[1]
                ));
                // The target's own chunks are skipped by id, so its current color never counts as
                // a neighbor.
                if (neighbor != null && !neighbor.id().equals(target.id())) {
                    touchingColors.add(neighbor.color());
                }
            }
        }

        Set<Integer> unavailableColors = new HashSet<>();
        // The target's current color stays available, so it can keep its color if that is still
        // the best choice.
        parcels.stream()
                .filter(parcel -> !parcel.id().equals(target.id()))
                .map(RegistryParcel::color)
                .forEach(unavailableColors::add);
        return ParcelColorGenerator.mostDifferent(touchingColors, unavailableColors);
    }
}
