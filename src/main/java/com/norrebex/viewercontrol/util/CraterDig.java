package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Breaks every block inside a spherical radius around a centre through
 * {@code BlockHarvestUtils.performBlockDamage}.
 *
 * The work is spread over world ticks: first the positions inside the sphere are
 * collected into a packed list, then each one is checked and damaged, yielding
 * whenever a tick's time budget is used up.
 */
public final class CraterDig {

    /** Time spent per world tick before yielding. */
    private static final long BUDGET_MS = 25;

    private static final int BLOCK_FLAGS = 3076;

    /** Block ids at or below this are treated as nothing to break. */
    private static final int FLOOR = 1;

    private CraterDig() {}

    /** Incremental state, mutated on the world thread only. */
    private static final class State {
        final int radius;
        final Vector3d centre;
        int phase = 0;                 // 0 = collecting, 1 = digging
        int cx, cy, cz;                // collection cursor
        /**
         * Starts at 8192 packed positions and doubles whenever it fills.
         */
        long[] keys = new long[8192];
        int count = 0;
        int digIndex = 0;
        int broken = 0;

        State(Vector3d centre, int radius) {
            this.centre = centre;
            this.radius = radius;
            // The cursor starts at the cube's lowest corner and walks z fastest, then y, then x.
            this.cx = -radius; this.cy = -radius; this.cz = -radius;
        }
    }

    /**
     * Dig every block within {@code radius} of {@code centre}. Self-schedules on the
     * world thread; calls {@code onComplete} when the last candidate has been swung at,
     * or when the dig fails.
     */
    public static void dig(World world, Store<EntityStore> store, Vector3d centre, int radius,
                           ItemTool tool, Runnable onComplete) {
        // A negative radius collects nothing and completes on the first tick; radius 0 digs only
        // the centre block.
        State st = new State(centre, radius);
        long startedAt = System.currentTimeMillis();
        System.out.println("[ViewerControlledPlay] crater dig start: radius=" + radius);
        step(world, store, st, tool, onComplete, startedAt);
    }

    private static void step(World world, Store<EntityStore> store, State st, ItemTool tool,
                             Runnable onComplete, long startedAt) {
        // Every step runs on the world thread, which is the only thread that touches State.
        world.execute(() -> {
            try {
                long tickStart = System.currentTimeMillis();
                ChunkStore chunkStore = world.getChunkStore();
                Store<ChunkStore> chunkAccessor = chunkStore.getStore();
                // The centre is floored, so 2.7 and -0.3 map to blocks 2 and -1.
                int ox = MathUtil.floor(st.centre.x), oy = MathUtil.floor(st.centre.y), oz = MathUtil.floor(st.centre.z);
                while (true) {
                    // Collection and digging share one time budget; the phase can switch mid-tick
                    // and digging carries on straight away.
                    if (st.phase == 0) {
                        if (!collectStep(st, ox, oy, oz)) {
                            st.phase = 1;
                            System.out.println("[ViewerControlledPlay] crater dig: " + st.count + " candidate blocks collected");
                        }
                    } else {
                        if (st.digIndex >= st.count) {
                            System.out.println("[ViewerControlledPlay] crater dug: " + st.broken + " of " + st.count
                                + " candidates over " + (System.currentTimeMillis() - startedAt) + "ms wall clock");
                            if (onComplete != null) onComplete.run();
                            return;
                        }
                        Vector3i pos = decode(st.keys[st.digIndex++]);
                        digOne(chunkStore, chunkAccessor, store, st, pos, tool);
                    }
                    // The budget is checked after each unit of work, so one slow block can push a
                    // tick past 25 ms.
                    if (System.currentTimeMillis() - tickStart >= BUDGET_MS) break;
                }
                // Yields the rest of this tick and resumes from the saved cursor and dig index.
                scheduleNext(world, store, st, tool, onComplete, startedAt);
            } catch (Exception e) {
                // The worst case is a half-dug crater.
                System.err.println("[ViewerControlledPlay] crater dig failed: " + e);
                // A failure still runs onComplete, so callers are not left waiting.
                if (onComplete != null) onComplete.run();
            }
        });
    }

    /** Scan one candidate. True while there is more to scan. */
    private static boolean collectStep(State st, int ox, int oy, int oz) {
        int r = st.radius;
        if (st.cx > r) return false;
        // A cube of side 2r+1 is scanned: radius 10 checks 9,261 positions and keeps those within
        // the sphere.
        double d = Math.sqrt((double) st.cx * st.cx + (double) st.cy * st.cy + (double) st.cz * st.cz);
        if (d <= r) {
            if (st.count == st.keys.length) {
                long[] bigger = new long[st.keys.length * 2];
                System.arraycopy(st.keys, 0, bigger, 0, st.keys.length);
                st.keys = bigger;
            }
            // Stores absolute block positions, not offsets from the centre.
            st.keys[st.count++] = key(ox + st.cx, oy + st.cy, oz + st.cz);
        }
        if (++st.cz > r) {
            st.cz = -r;
            if (++st.cy > r) {
                st.cy = -r;
                // Returns false as soon as the last position has been scanned.
                if (++st.cx > r) return false;
            }
        }
        return true;
    }

    private static void digOne(ChunkStore chunkStore, Store<ChunkStore> chunkAccessor,
                               Store<EntityStore> store, State st, Vector3i pos, ItemTool tool) {
        try {
            Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(pos.x, pos.y, pos.z);
            // Positions whose section is missing or invalid are skipped.
            if (sectionRef == null || !sectionRef.isValid()) return;
            BlockSection section = chunkAccessor.getComponent(sectionRef, BlockSection.getComponentType());
            if (section == null) return;
            // Check, not trust: a block may have broken between collection and now.
            if (section.get(pos.x, pos.y, pos.z) <= FLOOR) return;
            if (BlockHarvestUtils.performBlockDamage(pos, null, tool, 1.0F, BLOCK_FLAGS, true,
                    sectionRef, store, chunkAccessor)) {
                st.broken++;
            }
        } catch (Exception ignored) {}
    }

    private static void scheduleNext(World world, Store<EntityStore> store, State st, ItemTool tool,
                                     Runnable onComplete, long startedAt) {
        // Re-enters through step, which goes through world.execute again.
        world.scheduleAfter(() -> step(world, store, st, tool, onComplete, startedAt),
                1L, TimeUnit.MILLISECONDS);
    }

    /** Packs three 21-bit coordinates into one long. */
    private static long key(int x, int y, int z) {
        // Holds coordinates from -1,048,576 to 1,048,575; values outside that range wrap. For
        // example, x = -1 packs as 0x1FFFFF.
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFFL);
    }

    private static Vector3i decode(long k) {
        int x = (int) ((k >> 42) & 0x1FFFFFL);
        int y = (int) ((k >> 21) & 0x1FFFFFL);
        int z = (int) (k & 0x1FFFFFL);
        // Sign-extend the 21-bit fields.
        if ((x & 0x100000) != 0) x |= 0xFFE00000;
        if ((y & 0x100000) != 0) y |= 0xFFE00000;
        if ((z & 0x100000) != 0) z |= 0xFFE00000;
        return new Vector3i(x, y, z);
    }
}
