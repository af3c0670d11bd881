package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.ActiveEntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.collision.WorldUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.Vector3d;

/**
 * Single-player damage / heal / effect / movement helpers, all resolved
 * through the player ref.
 */
public class PlayerHelper {

    /**
     * Goes through the damage pipeline with no source and cause COMMAND, instead of writing the
     * health stat directly.
     */
    public static void damage(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref, float amount) {
        Damage damage = new Damage(Damage.NULL_SOURCE, DamageCause.COMMAND, amount);
        DamageSystems.executeDamage(ref, store, damage);
    }

    /** Damage equal to a percentage of the player's max health. Returns true if the hit
     * actually lowered health; false if nothing was lost or the health stat is unreadable.
     * If health can't be re-read after the hit, it is assumed to have landed. */
    public static boolean damagePercent(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref,
                                float percent) {
        // Zero or negative percentages are rejected before anything is read or written.
        if (percent <= 0f) return false;
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        if (stats == null) return false;
        float max, before;
        try {
            max = stats.get(DefaultEntityStatTypes.getHealth()).getMax();
        } catch (Throwable t) {
            return false;
        }
        if (max <= 0f) return false;
        try {
            // Health is read before the hit so that the value afterwards can show whether anything
            // was lost.
            before = stats.get(DefaultEntityStatTypes.getHealth()).get();
        } catch (Throwable t) {
            return false;
        }
        // The hit scales with max health, not current health. 20% of a 150 max is always 30, and a
        // percentage above 100 deals more than the max.
        damage(player, store, ref, max * (percent / 100f));
        try {
            float after = stats.get(DefaultEntityStatTypes.getHealth()).get();
            // Unchanged or higher health after the hit counts as no damage.
            if (after >= before) {
                System.out.println("[ViewerControlledPlay] damagePercent: no health lost ("
                    + before + " -> " + after + ")");
                return false;
            }
            return true;
        } catch (Throwable t) {
            return true;
        }
    }

    /** Instant kill via DeathComponent, bypassing health math entirely.
     * Returns false if the target is already dead or the kill didn't take. */
    public static boolean instantKill(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref) {
        // An existing DeathComponent means the target is already dead, so no second one is added.
        if (store.getComponent(ref, DeathComponent.getComponentType()) != null) {
            System.out.println("[ViewerControlledPlay] kill: target is already dead");
            return false;
        }
        // Float.MAX_VALUE is only the amount recorded on the death's damage. This method never
        // touches the health stat.
        DeathComponent.tryAddComponent(store, ref,
            new Damage(Damage.NULL_SOURCE, DamageCause.COMMAND, Float.MAX_VALUE));
        // Verify the component actually took before claiming success.
        return store.getComponent(ref, DeathComponent.getComponentType()) != null;
    }

    /** Flat heal amount via EntityStatMap.addStatValue.
     * Returns true if the stat actually went up (before/after comparison), false if the
     * write didn't take (dead target, no change, unreadable stat). */
    public static boolean heal(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref, float amount) {
        // Dead targets are never healed, so a heal can't report success on a corpse.
        if (store.getComponent(ref, DeathComponent.getComponentType()) != null) return false;
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        if (stats == null) return false;
        float before;
        try {
            before = stats.get(DefaultEntityStatTypes.getHealth()).get();
        } catch (Throwable t) {
            return false;
        }
        // A negative amount is accepted here. It lowers health, and the method then reports false.
        stats.addStatValue(DefaultEntityStatTypes.getHealth(), amount);
        try {
            // The negated <= makes a NaN reading count as a rise, matching the catch below.
            return !(stats.get(DefaultEntityStatTypes.getHealth()).get() <= before);
        } catch (Throwable t) {
            return true; // can't re-read to confirm, but the write itself didn't throw
        }
    }

    /** Percentage of the player's max health — same max-health derivation as damagePercent().
     * Returns true if the stat actually went up, false otherwise (same reason as heal()). */
    public static boolean healPercent(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref, float percent) {
        // Same guards as heal(), plus a percentage check that comes before any read.
        if (percent <= 0f) return false;
        if (store.getComponent(ref, DeathComponent.getComponentType()) != null) return false;
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        if (stats == null) return false;
        float before, max;
        try {
            before = stats.get(DefaultEntityStatTypes.getHealth()).get();
            max = stats.get(DefaultEntityStatTypes.getHealth()).getMax();
        } catch (Throwable t) {
            return false;
        }
        if (max <= 0f) return false;
        // Heals by a share of max health. 25% of a 200 max adds 50, whatever the current value.
        stats.addStatValue(DefaultEntityStatTypes.getHealth(), max * (percent / 100f));
        try {
            return !(stats.get(DefaultEntityStatTypes.getHealth()).get() <= before);
        } catch (Throwable t) {
            return true;
        }
    }

    /** Restores health to max. Returns true if health actually went up. */
    public static boolean fullHeal(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store.getComponent(ref, DeathComponent.getComponentType()) != null) return false;
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        if (stats == null) return false;
        float before;
        try {
            before = stats.get(DefaultEntityStatTypes.getHealth()).get();
        } catch (Throwable t) {
            return false;
        }
        // A target whose health can't rise any further reports false.
        stats.maximizeStatValue(DefaultEntityStatTypes.getHealth());
        try {
            return !(stats.get(DefaultEntityStatTypes.getHealth()).get() <= before);
        } catch (Throwable t) {
            return true;
        }
    }

    /** Refill stamina to max. Returns false if the target is dead, the stat is
     * unreadable, stamina is already full, or the refill didn't raise it. */
    public static boolean refillStamina(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store.getComponent(ref, DeathComponent.getComponentType()) != null) return false;
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        if (stats == null) return false;
        float before, max;
        try {
            before = stats.get(DefaultEntityStatTypes.getStamina()).get();
            max = stats.get(DefaultEntityStatTypes.getStamina()).getMax();
        } catch (Throwable t) {
            return false;
        }
        if (max <= 0f) return false;
        // This is checked before the write, so a full bar is logged and reported as false without
        // touching the stat.
        if (before >= max) {
            System.out.println("[ViewerControlledPlay] refillStamina: already full ("
                + before + "/" + max + ")");
            return false;
        }
        stats.maximizeStatValue(DefaultEntityStatTypes.getStamina());
        try {
            return !(stats.get(DefaultEntityStatTypes.getStamina()).get() <= before);
        } catch (Throwable t) {
            return true;
        }
    }

    /** Ignores the supplied amount and just refills stamina to max. */
    public static boolean addStamina(PlayerRef player, Store<EntityStore> store,
            Ref<EntityStore> ref, float amount) {
        return refillStamina(player, store, ref);
    }

    /**
     * Apply a named entity effect asset to the player's EffectControllerComponent.
     * Returns true if the effect was actually applied, false if it couldn't be
     * (dead target, no effect controller, unknown asset id, or refused refresh).
     *
     * If the effect is already active, only the difference between the requested
     * duration and the remaining one is added (EXTEND), so repeated casts don't
     * compound. A cast that would add less than half its own length, or that would
     * shorten the current effect, is refused.
     */
    static boolean applyEffect(Store<EntityStore> store, Ref<EntityStore> ref, String assetId, int seconds) {
        if (store.getComponent(ref, DeathComponent.getComponentType()) != null) {
            System.out.println("[ViewerControlledPlay] effect " + assetId + ": player is dead");
            return false;
        }
        EffectControllerComponent effects = store.getComponent(ref,
                EffectControllerComponent.getComponentType());
        if (effects == null) {
            System.out.println("[ViewerControlledPlay] effect " + assetId + ": no effect component");
            return false;
        }
        // The same index is the key looked up in the active-effects map below.
        int idx = EntityEffect.getAssetMap().getIndex(assetId);
        EntityEffect asset = EntityEffect.getAssetMap().getAsset(idx);
        if (asset == null) {
            System.out.println("[ViewerControlledPlay] effect " + assetId + ": unknown asset");
            return false;
        }
        // Remaining duration of an already-active copy; stays 0 if it can't be read.
        float remaining = 0f;
        // If the active effect can't be read, remaining stays 0 and the full duration is added.
        try {
            Int2ObjectMap<ActiveEntityEffect> activeEffects = effects.getActiveEffects();
            if (activeEffects != null) {
                ActiveEntityEffect existing = activeEffects.get(idx);
                if (existing != null) remaining = existing.getRemainingDuration();
            }
        } catch (Throwable ignored) {}
        // Worked for seconds = 30. Remaining 0 adds 30, and remaining 10 adds 20. Remaining 20
        // would add only 10, under half of 30, so it is refused. Remaining 40 gives -10 and is
        // refused. A request of seconds = 0 is always refused.
        float delta = seconds - remaining;
        if (delta > 0 && delta < seconds * 0.5f) {
            System.out.println("[ViewerControlledPlay] effect " + assetId
                + ": only " + String.format("%.1f", delta) + "s would be added - refusing");
            return false;
        }
        if (delta <= 0) {
            System.out.println("[ViewerControlledPlay] effect " + assetId
                + ": already active for " + String.format("%.0f", remaining)
                + "s - the new cast would shorten it");
            return false;
        }
        // Add only the delta: EXTEND then lands on the existing expiry + the extra.
        effects.addEffect(ref, asset, delta, OverlapBehavior.EXTEND, store);
        return true;
    }

    /**
     * KEEP MOVING: applies the "Tale_KeepMoving" effect and polls the player's
     * position every tick while the timer runs. Standing still for several
     * consecutive ticks deals escalating damage and plays a heartbeat whose pitch
     * rises with each hit; moving again resets the escalation.
     */
    public static boolean startKeepMoving(PlayerRef player, Store<EntityStore> store,
            Ref<EntityStore> ref, World world, int seconds) {
        // The poll starts only if the effect was applied, so a refused cast deals no standstill
        // damage.
        if (!applyEffect(store, ref, "Tale_KeepMoving", seconds)) {
            return false;
        }
        // The poll's end time is wall-clock time, separate from the effect's own remaining
        // duration.
        long endAt = System.currentTimeMillis() + (long) seconds * 1000L;
        // An accepted extension moves the running poll's end; a second poll would deal the
        // standstill damage twice.
        KeepMovingState live = KEEP_MOVING.get(ref);
        if (live != null && System.currentTimeMillis() <= live.endAt) { live.endAt = endAt; return true; }
        KeepMovingState state = new KeepMovingState();
        state.endAt = endAt;
        KEEP_MOVING.put(ref, state);
        // With no previous position, the first tick only records where the player stands.
        tickKeepMoving(player, store, ref, world, null, state);
        return true;
    }

    /** The running keep-moving poll of each player entity. */
    private static final Map<Ref<EntityStore>, KeepMovingState> KEEP_MOVING = new ConcurrentHashMap<>();

    /**
     * This gives about 2.5 polls per second, so the grace window is about 1.2 s of standing still.
     */
    private static final int KEEPMOVING_TICK_MS = 400;
    // Consecutive still ticks required before a hit.
    private static final int KEEPMOVING_GRACE_TICKS = 3;
    private static final float KEEPMOVING_DMG_BASE = 2.25f;
    private static final float KEEPMOVING_DMG_STEP = 0.75f;
    private static final float KEEPMOVING_DMG_CAP = 9f;
    /**
     * Horizontal blocks per tick below which a tick counts as standing still.
     */
    private static final double KEEPMOVING_STILL_THRESHOLD = 0.35;

    /**
     * Mutable state for one cast, touched only by that chain's scheduled ticks, but for endAt,
     * which an extending cast moves.
     */
    private static final class KeepMovingState {
        volatile long endAt;
        int stillTicks;
        int hits;
        double lastHeartbeatPitch = 1.0;
    }

    private static void tickKeepMoving(PlayerRef player, Store<EntityStore> store,
            Ref<EntityStore> ref, World world, Vector3d lastPos, KeepMovingState state) {
        world.scheduleAfter(() -> {
            try {
                // Any return here, or an exception, ends the chain, because only the last line of
                // the task reschedules.
                if (System.currentTimeMillis() > state.endAt) { KEEP_MOVING.remove(ref, state); return; } // timer elapsed
                if (ref == null || !ref.isValid()) return;
                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) return;
                // Copied, so the position kept for the next tick can't change in between.
                Vector3d now = new Vector3d(tc.getPosition());
                if (lastPos != null) {
                    double dx = now.x - lastPos.x;
                    // Only x and z count, so jumping or falling in place still counts as standing
                    // still.
                    double dz = now.z - lastPos.z;
                    double moved = Math.sqrt(dx * dx + dz * dz);
                    if (moved < KEEPMOVING_STILL_THRESHOLD) {
                        state.stillTicks++;
                        if (state.stillTicks >= KEEPMOVING_GRACE_TICKS) {
                            state.stillTicks = 0; // reset: a NEW standstill needs its own full window
                            // Damage runs 2.25, 3.0, 3.75 and so on, and holds at the cap of 9
                            // once hits reaches 9. hits resets only on movement, so each new
                            // standstill continues the escalation.
                            float dmg = Math.min(KEEPMOVING_DMG_CAP,
                                    KEEPMOVING_DMG_BASE + KEEPMOVING_DMG_STEP * state.hits);
                            damage(player, store, ref, dmg);
                            // Heartbeat pitch rises with each consecutive hit.
                            float pitch = (float) Math.min(1.45, 0.95 + 0.04 * state.hits);
                            state.lastHeartbeatPitch = pitch;
                            // Pitch runs 0.95, 0.99, 1.03 and so on, and is held at 1.45 once hits
                            // reaches 13.
                            VisualHelper.playSound(player, "SFX_KeepMoving_Heartbeat",
                                    SoundCategory.UI, 0.85f, pitch);
                            state.hits++;
                        }
                    } else {
                        state.stillTicks = 0;
                        state.hits = 0; // moving again: the escalation resets
                    }
                }
                // Rescheduling happens only after a tick completes, so an exception ends the poll
                // for good.
                tickKeepMoving(player, store, ref, world, now, state);
            } catch (Exception e) {
                System.out.println("[ViewerControlledPlay] keepmoving tick failed: " + e);
            }
        }, KEEPMOVING_TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** DRUNK VISION: applies the "Tale_DrunkVision" effect. */
    public static boolean applyDrunkVision(PlayerRef player, Store<EntityStore> store,
            Ref<EntityStore> ref, int seconds) {
        return applyEffect(store, ref, "Tale_DrunkVision", seconds);
    }

    public static boolean applySpeed(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref, int seconds) {
        return applyEffect(store, ref, "Bear_Voidtaken_Roar_Haste", seconds);
    }

    public static boolean applySlow(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref, int seconds) {
        return applyEffect(store, ref, "Ability_Frost_Slow", seconds);
    }

    public static boolean applyShield(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref, int seconds) {
        return applyEffect(store, ref, "Dodge_Invulnerability", seconds);
    }

    /** NO SPRINT: applies the "Tale_NoRun" effect, plus a movement poll that deals
     * a fraction of max health whenever the player covers sprint-like distance in
     * one tick. */
    public static boolean applyNoSprint(PlayerRef player, Store<EntityStore> store,
            Ref<EntityStore> ref, World world, int seconds) {
        if (!applyEffect(store, ref, "Tale_NoRun", seconds)) return false;
        // The poll starts only after the effect was applied.
        startNoRun(player, store, ref, world, seconds);
        return true;
    }

    private static final int NORUN_TICK_MS = 400;
    /**
     * 2.4 blocks per 400 ms tick is 6 blocks per second horizontally.
     */
    private static final double NORUN_SPEED_THRESHOLD = 2.4; // blocks per tick
    private static final float NORUN_DAMAGE_FRACTION = 0.05f; // 5% of max health

    private static void startNoRun(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref,
            World world, int seconds) {
        // Wall-clock end time, separate from the effect's own duration.
        long endAt = System.currentTimeMillis() + (long) seconds * 1000L;
        // An accepted extension moves the running poll's end; a second poll would hit and show
        // the title twice on every fast tick.
        AtomicLong live = NO_RUN_END.get(ref);
        if (live != null && System.currentTimeMillis() <= live.get()) { live.set(endAt); return; }
        AtomicLong end = new AtomicLong(endAt);
        NO_RUN_END.put(ref, end);
        pollNoRun(player, store, ref, world, end, null);
    }

    /** The end time of the running no-run poll of each player entity. */
    private static final Map<Ref<EntityStore>, AtomicLong> NO_RUN_END = new ConcurrentHashMap<>();

    private static void pollNoRun(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref,
            World world, AtomicLong endAt, Vector3d lastPos) {
        world.scheduleAfter(() -> {
            try {
                if (System.currentTimeMillis() > endAt.get()) { NO_RUN_END.remove(ref, endAt); return; }
                if (ref == null || !ref.isValid()) return;
                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) return;
                Vector3d now = new Vector3d(tc.getPosition());
                if (lastPos != null) {
                    double dx = now.x - lastPos.x;
                    double dz = now.z - lastPos.z;
                    double moved = Math.sqrt(dx * dx + dz * dz);
                    // > 2.4 blocks per ~0.4s tick ≈ sprinting → damage by % max health
                    if (moved > NORUN_SPEED_THRESHOLD) {
                        // Without a stat map no damage is dealt, but polling continues.
                        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
                        if (stats != null) {
                            // If the stat can't be read, max falls back to 100, which means 5
                            // damage per fast tick.
                            float max = 100f;
                            try { max = stats.get(DefaultEntityStatTypes.getHealth()).getMax(); } catch (Throwable ignored) {}
                            // There is no grace window. Every tick above the threshold hits again
                            // and shows the title again.
                            damage(player, store, ref, max * NORUN_DAMAGE_FRACTION);
                            VisualHelper.showTitleToPlayer(player, "TOO FAST", "Sprinting hurts");
                        }
                    }
                }
                pollNoRun(player, store, ref, world, endAt, now);
            } catch (Exception e) {
                System.out.println("[ViewerControlledPlay] norun tick failed: " + e);
            }
        }, NORUN_TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** Weaken weapons: patches Wither via VisualHelper, then applies the "Wither"
     * effect to the player. */
    public static boolean applyWeakenWeapons(PlayerRef player, Store<EntityStore> store,
            Ref<EntityStore> ref, int seconds) {
        // The patch runs before the effect, and it still runs when the effect is then refused.
        VisualHelper.patchWither();
        return applyEffect(store, ref, "Wither", seconds);
    }

    public static boolean applyDamageBuff(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref, int seconds) {
        return applyEffect(store, ref, "Ability_Enrage_Buff", seconds);
    }

    public static boolean applyDamageDebuff(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref, int seconds) {
        return applyEffect(store, ref, "Vulnerable", seconds);
    }

    /**
     * "Reverse": moves the player backward along their facing direction by
     * {@code dist} blocks, split into 5 chained teleport hops. Each hop's height
     * is fitted to the terrain via safeY(). The facing is captured once at
     * trigger time.
     */
    public static boolean teleportBackward(World world, PlayerRef player,
                                           Store<EntityStore> store, Ref<EntityStore> ref, double dist) {
        if (world == null || player == null) return false;
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) {
            System.out.println("[ViewerControlledPlay] reverse: no TransformComponent");
            return false;
        }
        // Rotation and start position are copied once, so turning or moving during the hops
        // doesn't change the path.
        Rotation3f rot = new Rotation3f(tc.getRotation());
        // Rotating +Z by the facing gives forward, and each hop subtracts it to move backward.
        Vector3d forward = rot.transform(new Vector3d(0, 0, 1), new Vector3d());
        Vector3d startPos = new Vector3d(tc.getPosition());

        final int HOPS = 5;
        // A dist of 20 gives a step of 4, with targets 4, 8, 12, 16 and 20 blocks behind the
        // start. A negative dist moves forward instead.
        double step = dist / HOPS;
        System.out.println("[ViewerControlledPlay] reverse: facing=("
            + String.format("%.2f", forward.x) + "," + String.format("%.2f", forward.z)
            + ") dist=" + String.format("%.0f", dist) + " in " + HOPS + " hops");

        hopChain(world, store, ref, rot, forward, startPos, step, 1, HOPS);
        // true means the chain has started, not that the player has landed.
        return true;
    }

    /** Terrain-fit y for a reverse-teleport waypoint. Scans the (x, z) column from
     * 40 blocks above down to 60 blocks below {@code fromY} for the first solid
     * block with two free blocks above it and returns a height just above it. Falls
     * back to {@code fromY} if no such block is found or the lookup fails. */
    private static double safeY(World world, double x, double fromY, double z) {
        try {
            ChunkStore chunkStore = world.getChunkStore();
            int solid = BlockMaterial.Solid.ordinal();
            // For fromY = 64.7 the scan covers y = 104 down to y = 4.
            int ceiling = (int) Math.floor(fromY) + 40;
            int floor = (int) Math.floor(fromY) - 60;
            // Scanning from the top down returns the highest free surface in range, so a roof up to
            // 40 blocks above wins over the ground below. A solid block counts only with room for
            // the player (two free blocks) above it, so underground the rock overhead is skipped.
            int free = 0;
            for (int y = ceiling; y >= floor; y--) {
                long at = WorldUtil.getPackedMaterialAndFluidAtPosition(chunkStore, x, y, z);
                if (MathUtil.unpackLeft(at) == solid) {
                    if (free >= 2) return y + 1.2; // stand just above the first free surface found
                    free = 0;
                } else free++;
            }
            return fromY;
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] reverse: safeY failed: " + e);
            return fromY;
        }
    }

    /** One reverse hop. The next hop is started either when this teleport
     * completes or after a 700ms watchdog, whichever comes first. Each hop's target
     * is computed from the original start position. */
    private static void hopChain(World world, Store<EntityStore> store, Ref<EntityStore> ref,
            Rotation3f rot, Vector3d forward, Vector3d startPos, double step, int hop, int total) {
        // hop runs from 1 to total, and the chain stops once it passes total.
        if (hop > total) return;
        // Each target is measured from the start position, so a short or skipped hop doesn't shift
        // later ones.
        double hx = startPos.x - forward.x * (step * hop);
        double hz = startPos.z - forward.z * (step * hop);
        // The height search is always centred on the start's y, not on the previous hop's height.
        double hy = safeY(world, hx, startPos.y, hz);
        Teleport tp = Teleport.createForPlayer(world, new Vector3d(hx, hy, hz), rot);
        // Exactly one advance: either the completion callback or the watchdog, first one wins.
        CompletableFuture<Void> done = new CompletableFuture<>();
        AtomicBoolean advanced = new AtomicBoolean(false);
        Runnable next = () -> {
            // Whichever of the completion and the watchdog runs second finds the flag already set
            // and does nothing.
            if (!advanced.compareAndSet(false, true)) return;
            if (hop == total) {
                System.out.println("[ViewerControlledPlay] reverse: landed at ("
                    + String.format("%.1f", hx) + "," + String.format("%.1f", hy)
                    + "," + String.format("%.1f", hz) + ")");
                return;
            }
            // The next hop is always built through world.execute, whichever path triggered it.
            world.execute(() -> hopChain(world, store, ref, rot, forward, startPos, step, hop + 1, total));
        };
        // The callback is attached before the future is handed to the teleport, so an immediate
        // completion still advances the chain.
        done.thenRun(next);
        tp.setOnComplete(done);
        store.putComponent(ref, Teleport.getComponentType(), tp);
        // Watchdog: advance anyway if no completion arrives within 700ms.
        world.scheduleAfter(next, 700L, TimeUnit.MILLISECONDS);
    }

}
