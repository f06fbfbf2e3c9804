// Stand-in for JourneyMap's client API v2, written from this mod's calls: map polygons for chunks.
package journeymap.api.v2.client.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import journeymap.api.v2.client.model.MapPolygonWithHoles;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public final class PolygonHelper {
    private PolygonHelper() {
    }

    public static MapPolygonWithHoles createChunkPolygon(int chunkX, int y, int chunkZ) {
        return createChunksPolygon(List.of(new ChunkPos(chunkX, chunkZ)), y).getFirst();
    }

    /** One polygon for each group of chunks joined by their edges. */
    public static List<MapPolygonWithHoles> createChunksPolygon(Collection<ChunkPos> chunks, int y) {
        // Unlike JourneyMap, which traces each group's outline and holes, this stub lists the four
        // corners of every chunk in breadth-first order.
        Set<ChunkPos> remaining = new LinkedHashSet<>(chunks);
        List<MapPolygonWithHoles> polygons = new ArrayList<>();
        while (!remaining.isEmpty()) {
            ChunkPos first = remaining.iterator().next();
            remaining.remove(first);
            Deque<ChunkPos> queue = new ArrayDeque<>(List.of(first));
            List<BlockPos> points = new ArrayList<>();
            while (!queue.isEmpty()) {
                ChunkPos chunk = queue.poll();
                int x = chunk.x() * 16;
                int z = chunk.z() * 16;
                points.addAll(List.of(new BlockPos(x, y, z), new BlockPos(x + 16, y, z),
                        new BlockPos(x + 16, y, z + 16), new BlockPos(x, y, z + 16)));
                for (ChunkPos neighbour : List.of(new ChunkPos(chunk.x() + 1, chunk.z()), new ChunkPos(chunk.x() - 1, chunk.z()),
                        new ChunkPos(chunk.x(), chunk.z() + 1), new ChunkPos(chunk.x(), chunk.z() - 1))) {
                    if (remaining.remove(neighbour)) {
                        queue.add(neighbour);
                    }
                }
            }
            polygons.add(new MapPolygonWithHoles(points));
        }
        return polygons;
    }
}
