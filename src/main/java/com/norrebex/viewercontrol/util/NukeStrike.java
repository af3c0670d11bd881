package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.entity.ExplosionUtils;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.ExplodeInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The "nuclear" special strike family.
 *
 * One strike = MARKER PHASE on the player + BLAST PHASE at the player's
 * position, snapped to the ground. The blast is either a single
 * {@code performExplosion} or, for staged-crater recipes, a direct crater
 * dig plus per-player damage; both spawn the recipe's effects and the
 * weapon's alert (during warning) and blast (at detonation) sounds.
 */
public final class NukeStrike {

    /**
     * Per-viewer strike generation - every strike claims the viewer's next
     * generation and every queued phase re-checks "am I still it" before
     * doing anything, so two strikes from one viewer can't interleave
     * their ticks and a newer strike supersedes in-flight ones.
     * Keyed by a string, so no entity reference is held in the map.
     */
    private static final Map<String, AtomicLong> GENERATION = new ConcurrentHashMap<>();

    /**
     * Generations start at 1 per key. Every new strike bumps the counter, which invalidates all
     * earlier generations for that key.
     */
    private static long nextGeneration(String who) {
        return GENERATION.computeIfAbsent(who,
                k -> new AtomicLong()).incrementAndGet();
    }

    /**
     * False for a key that never struck, and for any generation older than the latest.
     */
    private static boolean isCurrent(String who, long myGen) {
        AtomicLong gen = GENERATION.get(who);
        return gen != null && gen.get() == myGen;
    }

    private NukeStrike() {
    }

    /**
     * With warnSeconds 5, markers spawn at elapsed 0, 200, ..., 4800 ms. That is 25 spawns, about
     * 200 ms to 5000 ms after the strike starts.
     */
    private static final int MARKER_REFRESH_MS = 200;
    /** Blast fires this long after the landing spot was sampled. */
    private static final int BLAST_DELAY_MS = 120;

    /**
     * Per-weapon recipe: crater size, damage, warning duration, sounds and
     * effects, and whether the crater is dug directly (staged) or via the
     * engine explosion.
     */
    public record Recipe(int blockRadius, float entityRadius, float entityDamage,
                         int warnSeconds, String alertSound, String blastSound,
                         String effectSystem, boolean stagedCrater, boolean nukeFx) {
    }

    /** Strike at the player's current position without hooks. */
    public static void strike(World world, Store<EntityStore> store, Ref<EntityStore> ref,
                              PlayerRef playerRef, Recipe recipe, String label) {
        strike(world, store, ref, playerRef, recipe, label, null, null);
    }

    /**
     * Strike at the player's current position.
     * @param world       the player's world
     * @param store       entity store (for the transform lookup)
     * @param ref         target player's entity ref
     * @param playerRef   target player (sound routing)
     * @param recipe      crater size, damage, durations and sounds
     * @param label       log prefix
     * @param onAbort     runs when the strike is superseded or fails
     *                    before the blast lands
     */
    public static void strike(World world, Store<EntityStore> store, Ref<EntityStore> ref,
                              PlayerRef playerRef, Recipe recipe, String label, Runnable onAbort) {
        // The generation key defaults to the target's username. Strikes with no PlayerRef all
        // share the "?" key, so they supersede one another.
        strike(world, store, ref, playerRef, recipe, label, onAbort, null,
                playerRef == null ? "?" : playerRef.getUsername());
    }

    /**
     * Full strike with an {@code onLanded} hook that fires right after the
     * blast SUCCEEDS (never on an aborted strike).
     */
    public static void strike(World world, Store<EntityStore> store, Ref<EntityStore> ref,
                              PlayerRef playerRef, Recipe recipe, String label,
                              Runnable onAbort, Runnable onLanded) {
        strike(world, store, ref, playerRef, recipe, label, onAbort, onLanded,
                playerRef == null ? "?" : playerRef.getUsername());
    }

    public static void strike(World world, Store<EntityStore> store, Ref<EntityStore> ref,
                              PlayerRef playerRef, Recipe recipe, String label,
                              Runnable onAbort, Runnable onLanded, String viewerKey) {
        // A null key shares the "?" slot, and every phase below checks that same slot (the map
        // cannot look up null).
        String key = viewerKey == null ? "?" : viewerKey;
        // The generation is claimed before any phase is scheduled, so older in-flight marker ticks
        // and detonations see themselves as superseded from now on.
        long myGen = nextGeneration(key);
        // alert sound plays for the target player
        VisualHelper.playSound(playerRef, recipe.alertSound(), SoundCategory.Ambient, 1.0f, 1.0f);
        // The marker chain and the detonation are scheduled independently. Ending the markers
        // early never cancels the blast.
        startWarning(world, store, ref, playerRef, recipe, label, 0, onAbort, myGen, key);
        // The detonation is handed to world.execute so it reads components on the world thread.
        world.scheduleAfter(() -> world.execute(() ->
                detonate(world, store, ref, playerRef, recipe, label, onAbort, onLanded, myGen, key)),
                recipe.warnSeconds(), TimeUnit.SECONDS);
    }

    // Marker phase - the Tale_FatMan_Marker effect, re-spawned at the
    // player on the world thread every MARKER_REFRESH_MS until the warning ends.
    private static void startWarning(World world, Store<EntityStore> store, Ref<EntityStore> ref,
                                     PlayerRef playerRef, Recipe recipe, String label,
                                     int elapsedMs, Runnable onAbort, long myGen, String viewerKey) {
        world.scheduleAfter(() -> {
            try {
                // a newer strike replaced this one - let it die
                if (!isCurrent(viewerKey, myGen)) return;
                // Warning length in ms; warnSeconds 0 ends the chain at its first tick, so no
                // marker spawns.
                if (elapsedMs >= recipe.warnSeconds() * 1000) return;
                // A vanished player ends the chain. The detonation notices the same thing by
                // itself and runs onAbort.
                if (ref == null || !ref.isValid()) return;
                world.execute(() -> {
                    TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                    if (tc != null) {
                        ParticleUtil.spawnParticleEffect("Tale_FatMan_Marker",
                                new Vector3d(tc.getPosition()), store);
                    }
                });
                // Rescheduling happens only after the checks pass. An exception thrown before this
                // line ends the chain for good.
                startWarning(world, store, ref, playerRef, recipe, label,
                        elapsedMs + MARKER_REFRESH_MS, onAbort, myGen, viewerKey);
            } catch (Exception e) {
                System.err.println("[ViewerControlledPlay] " + label + " warning tick failed: " + e);
            }
        }, MARKER_REFRESH_MS, TimeUnit.MILLISECONDS);
    }

    /** Current player health (-1 when unreadable) - the observability
     *  breadcrumb for "did this strike actually deal damage". */
    private static float healthOf(Store<EntityStore> store, Ref<EntityStore> ref) {
        // Returns -1 when the health stat is unreadable. The value is only logged and never drives
        // a decision.
        try {
            EntityStatMap map = store.getComponent(ref, EntityStatMap.getComponentType());
            if (map == null) return -1f;
            EntityStatValue stat = map.get(DefaultEntityStatTypes.getHealth());
            return stat == null ? -1f : stat.get();
        } catch (Exception e) {
            return -1f;
        }
    }

    // Blast phase - sample the player's position, then re-sample it after a
    // short delay and blast there.
    private static void detonate(World world, Store<EntityStore> store, Ref<EntityStore> ref,
                                 PlayerRef playerRef, Recipe recipe, String label, Runnable onAbort,
                                 Runnable onLanded, long myGen, String viewerKey) {
        // superseded between warning and detonation: abort WITHOUT blasting
        if (!isCurrent(viewerKey, myGen)) {
            System.out.println("[ViewerControlledPlay] " + label + ": superseded by a newer strike");
            if (onAbort != null) onAbort.run();
            return;
        }
        try {
            if (ref == null || !ref.isValid()) {
                System.err.println("[ViewerControlledPlay] " + label + ": player gone before detonation");
                if (onAbort != null) onAbort.run();
                return;
            }
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) {
                System.out.println("[ViewerControlledPlay] " + label + ": no transform at detonation");
                if (onAbort != null) onAbort.run();
                return;
            }
            // Copied so that re-sampling into pos later does not touch the component's own vector.
            Vector3d pos = new Vector3d(tc.getPosition());
            // The rotation comes from the first sample only; only the position is re-sampled.
            Rotation3f rot = new Rotation3f(tc.getRotation());

            world.scheduleAfter(() -> world.execute(() -> {
                // tracks whether the crater/damage landed - the abort hook
                // must NOT fire after a blast succeeded (see the catch).
                boolean blasted = false;
                try {
                    if (ref != null && ref.isValid()) {
                        TransformComponent t2 = store.getComponent(ref,
                                TransformComponent.getComponentType());
                        // If the player is gone by now, the blast uses the first sampled position.
                        if (t2 != null) pos.set(t2.getPosition());
                    }
                    // snap the blast to the first solid block up to 64 blocks below the player
                    ChunkStore chunkStore = world.getChunkStore();
                    // Casts straight down from one block above the player, at most 64 blocks. On a
                    // hit, the blast sits one block above the hit block; with no hit, it stays at
                    // player height.
                    Vector3i ground = TargetUtil.getTargetBlock(chunkStore,
                            (blockId, above) -> blockId > 1,
                            pos.x, pos.y + 1.0, pos.z, 0.0, -1.0, 0.0, 64.0);
                    if (ground != null) {
                        System.out.println("[ViewerControlledPlay] " + label + ": ground found at y=" + ground.y + " (player y=" + pos.y + ")");
                        pos.y = ground.y + 1.0;
                    } else {
                        System.out.println("[ViewerControlledPlay] " + label + ": NO GROUND below player y=" + pos.y);
                    }
                    ChExplosionConfig cfg = new ChExplosionConfig(true, true,
                            recipe.blockRadius(), recipe.entityRadius(),
                            recipe.entityDamage(), 0f, recipe.blastSound());
                    // ONE blast per strike. stagedCrater recipes dig the
                    // crater directly, so they skip performExplosion entirely.
                    float hpBefore = healthOf(store, ref);
                    if (recipe.stagedCrater()) {
                        // no engine explosion here, so the blast sound is played directly
                        VisualHelper.playSound(playerRef, recipe.blastSound(),
                                SoundCategory.Ambient, 1.0f, 1.0f);
                        // extra nuke effects only when the recipe asks for them
                        if (recipe.nukeFx()) {
                            ParticleUtil.spawnParticleEffect("Tale_FatMan_Blast", pos, store);
                            ParticleUtil.spawnParticleEffect("Explosion_Big", pos, store);
                        }
                        ParticleUtil.spawnParticleEffect(recipe.effectSystem(), pos, store);
                        System.out.println("[ViewerControlledPlay] " + label + ": effects spawned at " + pos + " (" + recipe.effectSystem() + ")");
                        // damage every player of this world (the refs of this store) within
                        // entityRadius, scaled down with distance (never below 25%)
                        Iterable<PlayerRef> players = world.getPlayerRefs();
                        if (players != null) {
                            for (PlayerRef other : players) {
                                Ref<EntityStore> otherRef = other.getReference();
                                if (otherRef == null || !otherRef.isValid()) continue;
                                TransformComponent ot = store.getComponent(otherRef, TransformComponent.getComponentType());
                                if (ot == null) continue;
                                double dist = ot.getPosition().distance(pos);
                                if (dist > recipe.entityRadius()) continue;
                                // Full damage at distance 0, falling to 25% at entityRadius.
                                // Example: radius 20, distance 10 gives 1 - 0.5 × 0.75 = 0.625, so
                                // 100 damage becomes 62.5.
                                float scale = 1.0f - (float) (dist / recipe.entityRadius()) * 0.75f;
                                PlayerHelper.damage(other, store, otherRef, recipe.entityDamage() * Math.max(0.25f, scale));
                            }
                        }
                        // The crater is dug after damage is dealt, so the distances above use
                        // positions from before any blocks are removed.
                        CraterDig.dig(world, store, pos, recipe.blockRadius(), cfg.tool(), null);
                    } else {
                        // The engine explosion handles block damage, entity damage and the blast
                        // sound from cfg itself.
                        ExplosionUtils.performExplosion(ExplodeInteraction.DAMAGE_SOURCE_EXPLOSION,
                                pos, rot, cfg, null, store, world.getChunkStore().getStore());
                        // extra nuke effects only when the recipe asks for them
                        if (recipe.nukeFx()) {
                            ParticleUtil.spawnParticleEffect("Tale_FatMan_Blast", pos, store);
                            ParticleUtil.spawnParticleEffect("Explosion_Big", pos, store);
                        }
                        ParticleUtil.spawnParticleEffect(recipe.effectSystem(), pos, store);
                        System.out.println("[ViewerControlledPlay] " + label + ": effects spawned at " + pos + " (" + recipe.effectSystem() + ")");
                    }
                    // Breadcrumb for crater tuning: position, radius, damage
                    // and the target's health before and after.
                    System.out.println("[ViewerControlledPlay] " + label + ": crater at " + pos
                            + " radius=" + recipe.blockRadius() + " dmg=" + recipe.entityDamage()
                            + " hp " + hpBefore + " -> " + healthOf(store, ref));
                    // Set before onLanded runs, so no later failure can trigger onAbort for a
                    // blast that already landed.
                    blasted = true;
                    // Blast landed - notify the caller; a failing hook is
                    // only logged and never triggers onAbort.
                    if (onLanded != null) {
                        // A failing hook is caught here, so it never reaches the outer catch.
                        try {
                            onLanded.run();
                        } catch (Throwable t) {
                            System.out.println("[ViewerControlledPlay] " + label + ": onLanded failed: " + t);
                        }
                    }
                } catch (Exception e) {
                    System.err.println("[ViewerControlledPlay] " + label + " blast failed: " + e);
                    // abort only if the blast never landed
                    if (!blasted && onAbort != null) {
                        try { onAbort.run(); } catch (Throwable ignored) {}
                    }
                }
            }), BLAST_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] " + label + " detonate failed: " + e);
            if (onAbort != null) {
                try { onAbort.run(); } catch (Throwable ignored) {}
            }
        }
    }
}
