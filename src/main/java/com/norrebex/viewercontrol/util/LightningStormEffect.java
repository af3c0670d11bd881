package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.builtin.weather.resources.WeatherResource;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.Vector3d;

/**
 * A persistent on-world storm. While it runs, lightning strikes at random
 * players near the storm center: bolt particles hit the ground, the thunder
 * plays in-world (see {@link StormSound}), and anyone caught in the impact
 * radius without a roof overhead takes damage.
 *
 * Each storm is tracked by a per-key generation counter: triggering again
 * (or {@link #cancel}) bumps it, so the old loop sees it has been superseded
 * and stops quietly. The tick loop reschedules itself via
 * world.scheduleAfter + world.execute so every step runs on the world thread.
 */
public final class LightningStormEffect {

    /** Storm weather forced when no weather id is given. */
    public static final String STORM_WEATHER = "Tale_Storm_Sky";

    /** How long one storm runs for by default, in milliseconds. */
    public static final long DURATION_MS = 120_000L;
    /** Scheduler tick, in ms. */
    public static final long TICK_MS = 100L;
    /** A strike lands every this many ticks (30 ticks * 100ms = 3s). */
    public static final int STRIKE_EVERY_TICKS = 30;
    /** Random scatter, in blocks, of an impact off the chosen player's feet. */
    public static final double STRIKE_SPREAD = 12.0;
    /** Blocks around an impact within which a player is damaged. */
    public static final double HIT_RADIUS = 2.5;
    /** Damage handed to each player caught in an impact. */
    public static final float STRIKE_DAMAGE = 12f;
    /** Only strike players within this many blocks of storm center. */
    public static final double MAX_TARGET_DISTANCE = 48.0;
    /** Visual bolt length in blocks. */
    public static final double BOLT_HEIGHT = 42.0;
    /** Upper bound on how many bolt particle systems one strike draws. */
    public static final int MAX_BOLTS_PER_STRIKE = 3;
    /** How many blocks above a player the shelter check scans for a roof. */
    public static final int SHELTER_SCAN_HEIGHT = 48;

    /** Per-key generation: triggering again (or a cancel) bumps it so the
     *  old storm's tick loop sees it's been superseded and stops. */
    private static final Map<String, AtomicLong> GENERATION = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent starts a new key's counter at 0, so the first storm under a key gets
     * generation 1. Every later start returns a strictly higher value, and any older loop holding
     * a smaller myGen stops matching.
     */
    private static long nextGeneration(String who) {
        return GENERATION.computeIfAbsent(who, k -> new AtomicLong()).incrementAndGet();
    }

    /** Stop the storm loop running under this key. Null-safe. */
    public static void cancel(String who) {
        // A cancel for a key that never started creates no counter and does nothing. Counters are
        // never removed from the map.
        if (who == null) return;
        AtomicLong g = GENERATION.get(who);
        // This bumps the counter without taking a generation for itself, so no running loop
        // matches afterwards.
        if (g != null) g.incrementAndGet();
    }

    /**
     * This is false when the key has no counter or when a newer start or cancel has moved the
     * counter past myGen.
     */
    private static boolean isCurrent(String who, long myGen) {
        AtomicLong g = GENERATION.get(who);
        return g != null && g.get() == myGen;
    }

    private LightningStormEffect() {}

    /**
     * Starts a storm at {@code target}'s current position for the default
     * duration, forcing the storm weather.
     */
    public static boolean start(World world, Store<EntityStore> store, PlayerRef target,
                                String weatherId, String particleId) {
        return start(world, store, target, weatherId, particleId, true, DURATION_MS, null);
    }

    /**
     * Variant that tracks the storm under {@code viewerKey} instead of the
     * target's username. Null viewerKey behaves like the five-arg form.
     */
    public static boolean start(World world, Store<EntityStore> store, PlayerRef target,
                                String weatherId, String particleId, String viewerKey) {
        return start(world, store, target, weatherId, particleId, true, DURATION_MS, viewerKey);
    }

    /**
     * As {@link #start(World, Store, PlayerRef, String, String)} but with
     * explicit weather management and lifetime in ms.
     */
    public static boolean start(World world, Store<EntityStore> store, PlayerRef target,
                                String weatherId, String particleId, boolean manageWeather,
                                long durationMs) {
        return start(world, store, target, weatherId, particleId, manageWeather, durationMs, null);
    }

    /**
     * Starts a storm at {@code target}'s current position.
     *
     * @param world         the world (already dispatched onto its thread)
     * @param store         that world's entity store (for particles + damage)
     * @param target        the player anchoring storm center
     * @param weatherId     the storm weather to force, or null/blank for {@link #STORM_WEATHER}
     * @param particleId    the bolt particle system, or null/blank for the default bolt
     * @param manageWeather when false the loop never forces weather and never
     *                      clears the sky at its end
     * @param durationMs    how long the storm runs
     * @param viewerKey     generation key, or null to use the target's username
     * @return true if the storm kicked off; false on invalid input, a missing
     *         transform, or when the weather couldn't be forced
     */
    public static boolean start(World world, Store<EntityStore> store, PlayerRef target,
                                String weatherId, String particleId, boolean manageWeather,
                                long durationMs, String viewerKey) {
        // Any missing argument or a player without a valid transform fails here, before weather or
        // generation are touched.
        if (world == null || store == null || target == null) return false;

        Ref<EntityStore> ref = target.getReference();
        if (ref == null || !ref.isValid()) return false;
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) return false;

        String weather = (weatherId == null || weatherId.isBlank())
                ? STORM_WEATHER : weatherId;
        if (manageWeather) {
            // The seconds value truncates: 120_000 ms passes 120, and any duration under 1000 ms
            // passes 0. Forcing runs before the generation bump, so a failed start leaves an older
            // storm under the same key running.
            if (!WeatherHelper.forceTemporaryRaw(store, world, weather,
                    (int) (durationMs / 1000L))) {
                return false;   // couldn't force the storm - don't strike in clear skies
            }
        }
        // Taken right after forcing, the token identifies this storm's sky to clearIfOwner and
        // forgetOwner. Without a managed sky it is the token of the caller's sky forced now, or 0
        // when none is; every clearIfOwner below is gated on manageWeather, so that sky is never
        // cleared here.
        long skyToken = WeatherHelper.currentToken();

        // Storms sharing a key replace one another. With no viewerKey, a second storm on the same
        // player stops the first.
        String genKey = (viewerKey != null) ? viewerKey : target.getUsername();
        long myGen = nextGeneration(genKey);
        long started = System.currentTimeMillis();
        // This is a copy, so the storm center stays where the player stood at start and does not
        // follow them.
        Vector3d origin = new Vector3d(tc.getPosition());
        System.out.println("[ViewerControlledPlay] lightning storm started on " + weather
                + " for " + durationMs / 1000L + "s");

        // Tick 0 is the first scheduled step and runs TICK_MS after start. Because 0 % 30 == 0,
        // the first strike lands about 100 ms in.
        scheduleTick(world, store, origin, started, 0, particleId, myGen,
                manageWeather, durationMs, genKey, skyToken);
        return true;
    }

    private static void scheduleTick(World world, Store<EntityStore> store, Vector3d origin,
                                     long started, int tick, String particleId, long myGen,
                                     boolean manageWeather, long durationMs, String genKey,
                                     long skyToken) {
        // scheduleAfter only delays. The inner execute hops onto the world thread, where store and
        // chunk access happen. Each step schedules at most one successor, so a loop never has more
        // than one pending tick.
        world.scheduleAfter(
                () -> world.execute(() -> {
                    try {
                        step(world, store, origin, started, tick, particleId, myGen,
                                manageWeather, durationMs, genKey, skyToken);
                    } catch (Exception e) {
                        // Rescheduling happens at the end of step, so after a throw nothing is
                        // rescheduled and this loop is over.
                        System.out.println("[ViewerControlledPlay] lightning storm tick failed: " + e);
                        // A throwing tick abandons the loop; end the sky too.
                        if (manageWeather) WeatherHelper.clearIfOwner(store, skyToken);
                    }
                }),
                TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** One 100 ms tick of the storm loop, run on the world thread: end when a
     *  newer storm supersedes this one, the clock runs out or the forced
     *  weather was cleared, else strike on the configured beat and reschedule. */
    private static void step(World world, Store<EntityStore> store, Vector3d origin,
                             long started, int tick, String particleId, long myGen,
                             boolean manageWeather, long durationMs, String genKey,
                             long skyToken) {
        // A superseded loop returns without touching the weather, because the sky may now belong
        // to the newer storm.
        if (!isCurrent(genKey, myGen)) return;
        // The end is judged by wall-clock time, not tick count, so slow ticks don't stretch the
        // storm. At the defaults that is 120 s, nominally 1200 ticks and up to 40 strikes (ticks
        // 0, 30, ..., 1170).
        if (System.currentTimeMillis() - started >= durationMs) {
            System.out.println("[ViewerControlledPlay] lightning storm finished");
            if (manageWeather) WeatherHelper.clearIfOwner(store, skyToken);
            return;
        }
        try {
            WeatherResource weatherRes = store.getResource(WeatherResource.getResourceType());
            // A forced index of 0 is read as the forced weather having been cleared. The storm
            // then stops and only forgets its token. A storm that started with no sky (token 0)
            // has nothing to be cleared and runs its duration.
            if (skyToken != 0L && weatherRes != null && weatherRes.getForcedWeatherIndex() == 0) {
                WeatherHelper.forgetOwner(skyToken);
                System.out.println("[ViewerControlledPlay] lightning storm: weather was cleared, stopping");
                return;
            }
        } catch (Exception e) {
            // weather unreadable: keep the storm running
        }

        if (tick % STRIKE_EVERY_TICKS == 0) {
            strike(world, store, origin, particleId);
        }

        scheduleTick(world, store, origin, started, tick + 1, particleId, myGen,
                manageWeather, durationMs, genKey, skyToken);
    }

    /**
     * Delivers one lightning strike: pick a random target near center, resolve
     * a grounded impact a few blocks off them, draw the bolt + flash at that
     * impact, play the crack and thunder to the world's players, and
     * damage/announce anyone caught in {@link #HIT_RADIUS}.
     */
    private static void strike(World world, Store<EntityStore> store, Vector3d origin,
                               String particleId) {
        // All players in the world hear the thunder. Only those near the center can be targeted or
        // damaged.
        List<PlayerRef> players = playersInWorld(world);
        if (players.isEmpty()) return;

        // Random target among players within striking distance of storm center.
        List<PlayerRef> near = new ArrayList<>();
        for (PlayerRef pr : players) {
            Vector3d p = positionOf(store, pr);
            if (p == null) continue;
            // Only horizontal distance counts, so height differences never exclude a player.
            if (Math.hypot(p.x - origin.x, p.z - origin.z) <= MAX_TARGET_DISTANCE) near.add(pr);
        }
        if (near.isEmpty()) return;

        PlayerRef victim = near.get(ThreadLocalRandom.current().nextInt(near.size()));
        // The position is re-read because the victim's reference can lapse between the two reads.
        Vector3d vp = positionOf(store, victim);
        if (vp == null) return;

        // Impact: a random radius off the victim's feet (some strike right under
        // them), grounded to the terrain below.
        double ang = ThreadLocalRandom.current().nextDouble(0, 2 * Math.PI);
        // One strike in eight lands directly on the victim. Otherwise the distance is uniform in
        // [0, 12), which clusters impacts nearer the victim than a uniform spread over the disc
        // would.
        double dist = ThreadLocalRandom.current().nextInt(8) == 0
                ? 0 : ThreadLocalRandom.current().nextDouble(0, STRIKE_SPREAD);
        double x = vp.x + Math.cos(ang) * dist;
        double z = vp.z + Math.sin(ang) * dist;
        // The ground search starts from the victim's height, not from the impact column's surface.
        double y = groundY(world, x, vp.y, z);
        Vector3d impact = new Vector3d(x, y, z);

        drawStrike(store, impact, particleId);
        StormSound.crack(players);
        StormSound.thunder(players);

        // Damage anyone within HIT_RADIUS of the impact and roughly at its
        // height, unless a roof overhead shelters them.
        for (PlayerRef pr : near) {
            Ref<EntityStore> vr = pr.getReference();
            if (vr == null || !vr.isValid()) continue;
            Vector3d p = positionOf(store, pr);
            if (p == null) continue;
            double flat = Math.hypot(p.x - impact.x, p.z - impact.z);
            double vertical = Math.abs(p.y - impact.y);
            // The hit zone is a cylinder 2.5 blocks in radius and 3 blocks up or down from the
            // impact.
            if (flat > HIT_RADIUS || vertical > 3.0) continue;
            if (isSheltered(world, p)) continue;   // a roof overhead takes the hit, not the head
            PlayerHelper.damage(pr, store, vr, STRIKE_DAMAGE);
            VisualHelper.showTitleToPlayer(pr, "\u26a1 STRUCK!", "That was not a warning");
            System.out.println("[ViewerControlledPlay] lightning struck " + pr.getUsername());
        }
    }

    /**
     * Draws the strike at {@code impact}: 1 to {@link #MAX_BOLTS_PER_STRIKE}
     * bolt systems (the first dead-center, the rest jittered up to 2.5 blocks
     * off), then {@code Tale_Bolt_Flash} and {@code Tale_Debris}. Each spawn
     * is guarded so a missing system never throws into the storm loop.
     */
    private static void drawStrike(Store<EntityStore> store, Vector3d impact, String particleId) {
        String bolt = (particleId == null || particleId.isBlank())
                ? "Tale_Bolt" : particleId;

        // This draws between 1 and MAX_BOLTS_PER_STRIKE bolts inclusive (1 to 3).
        int bolts = 1 + ThreadLocalRandom.current().nextInt(MAX_BOLTS_PER_STRIKE);
        for (int b = 0; b < bolts; b++) {
            // Jitter is uniform in [-2.5, 2.5) on each axis. Only bolts after the first are
            // offset.
            double ox = b == 0 ? 0.0 : ThreadLocalRandom.current().nextDouble(-2.5, 2.5);
            double oz = b == 0 ? 0.0 : ThreadLocalRandom.current().nextDouble(-2.5, 2.5);
            try {
                ParticleUtil.spawnParticleEffect(bolt,
                        new Vector3d(impact.x + ox, impact.y, impact.z + oz), store);
            } catch (Exception e) {
                System.out.println("[ViewerControlledPlay] bolt spawn failed: " + e);
                // The first failed bolt stops the remaining bolts, but the flash and debris are
                // still attempted.
                break;
            }
        }
        try {
            ParticleUtil.spawnParticleEffect("Tale_Bolt_Flash", impact, store);
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] bolt flash failed: " + e);
        }
        try {
            ParticleUtil.spawnParticleEffect("Tale_Debris", impact, store);
        } catch (Exception e) {
            // debris is cosmetic only
        }
    }

    /** Resolves a player's current world position, or null if unavailable. */
    private static Vector3d positionOf(Store<EntityStore> store, PlayerRef pr) {
        try {
            Ref<EntityStore> r = pr.getReference();
            if (r == null || !r.isValid()) return null;
            TransformComponent tc = store.getComponent(r, TransformComponent.getComponentType());
            if (tc == null) return null;
            return new Vector3d(tc.getPosition());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whether a non-air block sits between two and {@link #SHELTER_SCAN_HEIGHT}
     * blocks above {@code pos}. Anything unreadable counts as exposed
     * (false). Air is block id 0.
     */
    private static boolean isSheltered(World world, Vector3d pos) {
        try {
            ChunkStore chunkStore = world.getChunkStore();
            if (chunkStore == null) return false;
            // Math.floor, not a cast, so negative coordinates land in the right block: -0.5 maps
            // to -1, not 0.
            int bx = (int) Math.floor(pos.x);
            int bz = (int) Math.floor(pos.z);
            int by = (int) Math.floor(pos.y);
            // The scan starts two blocks up so the player's own feet and head blocks never count
            // as a roof. Unloaded sections are skipped, not treated as cover.
            for (int dy = 2; dy <= SHELTER_SCAN_HEIGHT; dy++) {
                int y = by + dy;
                Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(bx, y, bz);
                if (sectionRef == null || !sectionRef.isValid()) continue;
                BlockSection section = chunkStore.getStore().getComponent(sectionRef,
                        BlockSection.getComponentType());
                if (section == null) continue;
                // & 31 gives the in-section index for 32-block sections and also wraps negatives
                // correctly (-1 & 31 = 31).
                if (section.get(bx & 31, y & 31, bz & 31) != 0) return true;
            }
            return false;
        } catch (Exception e) {
            return false;   // sensor blind spot counts as exposed
        }
    }

    /**
     * The height just above the first non-air block found scanning down from
     * two blocks over {@code startY} to ten blocks below it, or
     * {@code startY} when nothing is found or the read fails.
     */
    private static double groundY(World world, double x, double startY, double z) {
        try {
            ChunkStore chunkStore = world.getChunkStore();
            if (chunkStore == null) return startY;

            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);
            // Scanning starts 2 above the start block. The loop below runs to from - 12 inclusive,
            // 13 blocks, ending 10 below floor(startY).
            int from = (int) Math.floor(startY) + 2;

            for (int y = from; y >= from - 12; y--) {
                Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(bx, y, bz);
                if (sectionRef == null || !sectionRef.isValid()) continue;
                BlockSection section = chunkStore.getStore().getComponent(sectionRef,
                        BlockSection.getComponentType());
                if (section == null) continue;
                // Adding 1 puts the impact on the top face of the found block, not inside it.
                if (section.get(bx & 31, y & 31, bz & 31) != 0) return y + 1.0;
            }
            return startY;
        } catch (Exception e) {
            return startY;
        }
    }

    /** All players currently in {@code world}, or empty on failure. */
    private static List<PlayerRef> playersInWorld(World world) {
        try {
            Universe u = Universe.get();
            if (u == null || u.getPlayers() == null) return List.of();
            List<PlayerRef> out = new ArrayList<>();
            for (PlayerRef pr : u.getPlayers()) {
                // Worlds are matched by UUID. Players whose world UUID is null are left out.
                if (pr != null && pr.getWorldUuid() != null
                        && pr.getWorldUuid().equals(world.getWorldConfig().getUuid())) {
                    out.add(pr);
                }
            }
            return out;
        } catch (Exception e) {
            return List.of();
        }
    }
}
