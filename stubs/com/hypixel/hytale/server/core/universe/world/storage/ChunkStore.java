// Stand-in for the Hytale server API (not the real server): a world's blocks, in 32^3 sections.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Flat ground: solid below y = GROUND_Y, air from there up; blocks exist for y in [0, HEIGHT).
 *  Each section is an entity of this store with a BlockSection, made when first asked for. */
public class ChunkStore {
    public static final int GROUND_Y = 64;
    public static final int HEIGHT = 320;

    private final Store<ChunkStore> store = new Store<>(this);
    private final Map<Long, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();

    public Store<ChunkStore> getStore() { return store; }

    /** The section holding the block; null above or below the world. */
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        if (y < 0 || y >= HEIGHT) return null;
        long key = ((long) (x >> 5) & 0x1FFFFF) << 42 | ((long) (y >> 5) & 0x1FFFFF) << 21 | ((long) (z >> 5) & 0x1FFFFF);
        return sections.computeIfAbsent(key, k -> {
            Ref<ChunkStore> ref = store.addEntity();
            store.putComponent(ref, BlockSection.getComponentType(), new BlockSection(y & ~31, GROUND_Y));
            return ref;
        });
    }

    /** stand-in internal: the block asset index at a position (0, Air, outside the world). */
    public int getBlock(int x, int y, int z) {
        Ref<ChunkStore> ref = getChunkSectionReferenceAtBlock(x, y, z);
        return ref == null ? 0 : store.getComponent(ref, BlockSection.getComponentType()).get(x, y, z);
    }
}
