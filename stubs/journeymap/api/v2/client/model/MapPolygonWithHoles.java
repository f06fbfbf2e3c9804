// Stand-in for JourneyMap's client API v2, written from this mod's calls: one connected area of
// chunks, held as the four corners of each of its chunks in turn (north-west, north-east,
// south-east, south-west).
package journeymap.api.v2.client.model;

import java.util.List;

import net.minecraft.core.BlockPos;

public record MapPolygonWithHoles(List<BlockPos> points) {
}
