package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.builtin.weather.resources.WeatherResource;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.Vector3d;

/**
 * A tornado that spawns a short distance from a target player and drifts toward
 * them. Players inside the pull radius take proximity-scaled damage, get pulled
 * toward the centre and, close to the core, are grabbed and thrown. A solid block
 * above a player's head (see {@link #isSheltered}) shields them from all of it.
 * Optionally forces a sky for the duration and clears it again when done.
 */
public final class TornadoEffect {

    /* === TUNING === */
    public static final double BASE_RADIUS = 7.5;     // funnel radius at the ground
    public static final double TOP_RADIUS  = 15.0;    // funnel radius at the top
    public static final double HEIGHT      = 54.0;    // funnel height

    /* Players within this horizontal distance of the centre are affected. */
    public static final double PULL_RADIUS   = 10.0;

    public static final int    PULL_STEP_EVERY_TICKS = 6;                    // pull cadence
    public static final double PULL_STRENGTH   = 0.1;
    public static final double LIFT_STRENGTH   = 0.22;
    public static final double MAX_PUSH        = 0.25;
    /* Inside GRAB_RADIUS a player is grabbed and thrown. */
    public static final double GRAB_RADIUS     = 6.0;
    public static final float  GRAB_DURATION   = 1.4f;
    /* The ride follows a sine envelope peaking at PEAK_HEIGHT above the start. */
    public static final double PEAK_HEIGHT     = 26.0;
    public static final float  RIDE_DAMAGE = 2.0f;
    public static final long   HOP_DELAY_MS = 90L;

    /* Core damage is proximity-scaled: full at the centre, a quarter at the rim,
     * applied every DAMAGE_EVERY_TICKS ticks. */
    public static final float  CORE_DAMAGE = 4.0f;
    public static final int    DAMAGE_EVERY_TICKS = 10;

    /* Shelter: is a solid block within SHELTER_SCAN_HEIGHT straight up from the
     * player? Re-checked every SHELTER_EVERY_TICKS ticks. */
    public static final int SHELTER_SCAN_HEIGHT = 48;
    public static final int SHELTER_EVERY_TICKS = 5;
    public static final boolean DEBUG_SHELTER = false; // enables the shelter-scan debug log

    public static final int    DEBRIS_EVERY_TICKS = 20;   // debris cadence

    /* Audio and visual cadences (10 ticks = 1s). */
    public static final int    THUNDER_EVERY_TICKS    = 55;  // ~5.5s between cracks
    public static final int    WIND_HOWL_EVERY_TICKS  = 165; // ~16.5s wind cadence
    public static final int    FLASH_EVERY_TICKS      = 90;  // lightning flash every ~9s
    public static final int    PARTICLE_EVERY_TICKS   = 10;  // funnel re-stamp once per second

    public static final long TICK_MS  = 100;
    public static final long DURATION_MS = 180_000;

    /* If the target gets this far from the centre, the tornado ends. */
    public static final double STOP_DISTANCE = 96;

    /* The funnel drifts toward the target: slowly when far, faster up close. */
    public static final double SPEED_CLOSE = 0.30;   // blocks/tick when within CLOSE_RANGE
    public static final double SPEED_FAR   = 0.12;   // blocks/tick when beyond FAR_RANGE
    public static final double CLOSE_RANGE = 18;
    public static final double FAR_RANGE   = 40;
    public static final double SPAWN_DISTANCE = 32;  // start 32 blocks from the target

    /* Per-key generation token. A newer tornado bumps the counter; an older
     * one's steps see the bump and stop. */
    private static final Map<String, AtomicLong>
            GENERATION = new ConcurrentHashMap<>();
    /**
     * Each call returns a strictly larger number for the key, so only the latest caller still
     * matches in isCurrent.
     */
    private static long nextGeneration(String who) {
        return GENERATION.computeIfAbsent(who,
                k -> new AtomicLong()).incrementAndGet();
    }
    /** Supersedes any in-flight tornado for this key so its steps stop. */
    public static void cancel(String who) {
        // Only bump an existing generation - never create one for a key that
        // never had a tornado.
        if (who == null) return;
        AtomicLong g = GENERATION.get(who);
        if (g != null) g.incrementAndGet();
    }
    /**
     * True only while no later start or cancel has bumped this key's counter.
     */
    private static boolean isCurrent(String who, long myGen) {
        AtomicLong g = GENERATION.get(who);
        return g != null && g.get() == myGen;
    }

    /* Cooldown after being thrown, so a released player is not grabbed again at once. */
    public static final long RIDE_COOLDOWN_MS = 8_000;
    /**
     * These maps are keyed by player UUID and shared by every tornado. An expiring or lost tornado
     * clears SHELTER_CACHE and RIDING for all of them.
     */
    private static final Map<UUID, Long> RIDE_COOLDOWN = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> RIDING = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> SHELTER_CACHE = new ConcurrentHashMap<>();

    private TornadoEffect() {}

    public static boolean start(World world, Store<EntityStore> store, PlayerRef target,
                                String weatherId, String particleId) {
        // Default: manage the sky, 180s, generation keyed by the target's username.
        return start(world, store, target, weatherId, particleId, true, DURATION_MS, null);
    }

    /** {@code viewerKey} names this tornado's generation, so a newer tornado for
     * the same key supersedes an older one. Without a key the target's username
     * is used. */
    public static boolean start(World world, Store<EntityStore> store, PlayerRef target,
                                String weatherId, String particleId, String viewerKey) {
        return start(world, store, target, weatherId, particleId, true, DURATION_MS, viewerKey);
    }

    /** {@code manageWeather=false} skips forcing the sky and skips clearing it,
     * while sound, movement and damage still run; {@code durationMs} sets the
     * lifetime. */
    public static boolean start(World world, Store<EntityStore> store, PlayerRef target,
                         String weatherId, String particleId,
                         boolean manageWeather, long durationMs) {
        return start(world, store, target, weatherId, particleId, manageWeather, durationMs, null);
    }

    /** Full entry point; {@code viewerKey} names this tornado's generation slot. */
    public static boolean start(World world, Store<EntityStore> store, PlayerRef target,
                         String weatherId, String particleId,
                         boolean manageWeather, long durationMs, String viewerKey) {
        // Any missing piece returns false before a generation is taken, so a running tornado under
        // the same key keeps going.
        if (world == null || store == null || target == null) return false;
        Ref<EntityStore> ref = target.getReference();
        if (ref == null || !ref.isValid()) return false;
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) return false;

        Vector3d p = new Vector3d(tc.getPosition());

        // Start SPAWN_DISTANCE blocks off in a random direction, then follow.
        double ang = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
        Vector3d centre = new Vector3d(p.x + Math.cos(ang) * SPAWN_DISTANCE, p.y, p.z + Math.sin(ang) * SPAWN_DISTANCE);

        if (manageWeather && weatherId != null) {
            // Only whole seconds are passed. 180_000 ms gives 180, and the helper's own clear
            // fires 15 s after that. Under 1000 ms gives 0, which schedules no self-expiry. A
            // failed force returns before a generation is taken.
            if (!WeatherHelper.forceTemporaryRaw(store, world, weatherId, (int) (durationMs / 1000))) {
                System.out.println("[ViewerControlledPlay] tornado: sky '" + weatherId
                        + "' unavailable - not starting");
                return false;
            }
        }
        // Read straight after the force, so a managed tornado holds the token of its own sky.
        // Without a managed sky it is the token of the caller's sky forced now, or 0 when none is:
        // a weather reset can only stop a tornado that had a sky to reset. Every clearIfOwner
        // below is gated on manageWeather, so a caller's sky is never cleared from here.
        final long skyToken = WeatherHelper.currentToken();

        final long started = System.currentTimeMillis();
        final String genKey = viewerKey != null ? viewerKey : target.getUsername();
        // Bumping here is what stops an older tornado under the same key at its next step.
        final long myGen = nextGeneration(genKey);
        System.out.println("[ViewerControlledPlay] tornado spawned "
                + (int) SPAWN_DISTANCE + " blocks from " + target.getUsername()
                + " (" + (int) (BASE_RADIUS * 2) + " wide base, " + (int) (TOP_RADIUS * 2)
                + " wide top, pull radius " + (int) PULL_RADIUS + ")");
        // Wind howl opens the event for everyone in the world.
        StormSound.windHowl(playersInWorld(world));
        scheduleTick(world, store, target, centre, started, 0, weatherId, particleId, myGen, manageWeather, durationMs, skyToken, genKey);
        return true;
    }

    private static void scheduleTick(World world, Store<EntityStore> store, PlayerRef target,
                                     Vector3d centre, long started, int tick, String weatherId,
                                     String particleId, long myGen, boolean manageWeather, long durationMs, long skyToken, String genKey) {
        // Each step schedules the next only at its end, so the real period is TICK_MS plus the
        // step's own time. The time limits use wall-clock time rather than tick count.
        world.scheduleAfter(() -> world.execute(() -> {
            try {
                step(world, store, target, centre, started, tick, weatherId, particleId, myGen, manageWeather, durationMs, skyToken, genKey);
            } catch (Exception e) {
                System.out.println("[ViewerControlledPlay] tornado tick failed: " + e);
                // Do not leave the forced sky behind a dead step.
                if (manageWeather) WeatherHelper.clearIfOwner(store, skyToken);
            }
        }), TICK_MS, TimeUnit.MILLISECONDS);
    }

    private static void step(World world, Store<EntityStore> store, PlayerRef target, Vector3d centre,
                             long started, int tick, String weatherId, String particleId, long myGen, boolean manageWeather, long durationMs, long skyToken, String genKey) {
        // Checked first, so a superseded tornado neither moves, damages nor touches the sky.
        if (!isCurrent(genKey, myGen)) {
            // Superseded by a newer tornado; leave the weather to the newer owner.
            System.out.println("[ViewerControlledPlay] tornado superseded by a newer one");
            return;
        }
        // A weather reset stops the tornado and releases the sky token. With no sky at the start
        // (token 0) there is nothing to reset, and the tornado runs its duration.
        try {
            WeatherResource wr =
                    store.getResource(WeatherResource.getResourceType());
            // Only ownership is dropped here, because the forced sky is already gone. A failure to
            // read the resource is ignored and the tornado goes on.
            if (skyToken != 0L && wr != null && wr.getForcedWeatherIndex() == 0) {
                WeatherHelper.forgetOwner(skyToken);
                System.out.println("[ViewerControlledPlay] tornado stopped (weather was reset)");
                return;
            }
        } catch (Exception ignored) {}
        // Outlived its duration: reset the caches and clear this tornado's own sky.
        if (System.currentTimeMillis() - started > durationMs) {
            System.out.println("[ViewerControlledPlay] tornado expired");
            SHELTER_CACHE.clear();
            RIDING.clear();
            if (manageWeather) WeatherHelper.clearIfOwner(store, skyToken);
            return;
        }

        // No target -> stop and clear the weather.
        Ref<EntityStore> ref = target.getReference();
        if (ref == null || !ref.isValid()) {
            System.out.println("[ViewerControlledPlay] tornado stopped (target gone)");
            if (manageWeather) WeatherHelper.clearIfOwner(store, skyToken);
            return;
        }
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) { if (manageWeather) WeatherHelper.clearIfOwner(store, skyToken); return; }
        Vector3d pPos = new Vector3d(tc.getPosition());

        /* Target got past STOP_DISTANCE: the tornado ends. */
        double dist = Math.hypot(pPos.x - centre.x, pPos.z - centre.z);
        if (dist > STOP_DISTANCE) {
            System.out.println("[ViewerControlledPlay] tornado lost " + target.getUsername()
                    + " at " + String.format("%.0f", dist) + " blocks - clearing");
            SHELTER_CACHE.clear();
            RIDING.clear();
            if (manageWeather) WeatherHelper.clearIfOwner(store, skyToken);
            return;
        }

        /* The centre drifts toward the target, faster the closer it is. */
        double speed = dist > FAR_RANGE ? SPEED_FAR
                : dist > CLOSE_RANGE ? lerp(SPEED_FAR, SPEED_CLOSE, (FAR_RANGE - dist) / (FAR_RANGE - CLOSE_RANGE))
                : SPEED_CLOSE;
        if (dist > 0.35) { // dead band: stop the jitter when on top of the player
            // Unit vector times speed; the dead band keeps dist well away from zero in the
            // division.
            centre.x += (pPos.x - centre.x) / dist * speed;
            centre.z += (pPos.z - centre.z) / dist * speed;
        }
        // The centre follows the target's height, so particles and flashes stay level with them.
        centre.y = pPos.y;

        // Funnel re-stamp.
        if (particleId != null && tick % PARTICLE_EVERY_TICKS == 0) {
            // A copy is passed because centre keeps changing on later steps.
            ParticleUtil.spawnParticleEffect(particleId, new Vector3d(centre.x, centre.y, centre.z), store);
        }

        // Debris circling the lower funnel.
        if (tick % DEBRIS_EVERY_TICKS == 0) {
            // The angle advances 14 rad per debris step (20 * 0.7), about 1.43 rad after wrapping,
            // so each puff lands elsewhere on the 9.5-block ring.
            double a = (tick * 0.7) % (Math.PI * 2);
            ParticleUtil.spawnParticleEffect("Tale_Debris",
                    new Vector3d(centre.x + Math.cos(a) * 9.5, centre.y + 0.4, centre.z + Math.sin(a) * 9.5), store);
        }

        // Tick 0 matches every cadence, so the first step stamps the funnel, thunders, flashes,
        // scans shelter and deals damage all at once.
        List<PlayerRef> players = playersInWorld(world);
        // No new howl in the last 17s of the effect.
        long remaining = durationMs - (System.currentTimeMillis() - started);
        if (tick % WIND_HOWL_EVERY_TICKS == 0 && remaining > 17_000) StormSound.windHowl(players);
        if (tick % THUNDER_EVERY_TICKS == 0) {
            StormSound.thunder(players);
        }
        // Lightning flash high above the centre.
        if (tick % FLASH_EVERY_TICKS == 0) {
            ParticleUtil.spawnParticleEffect("Tale_Lightning", new Vector3d(centre.x, centre.y + 37.8, centre.z), store);
        }

        for (PlayerRef pr : players) {
            Ref<EntityStore> vr = pr.getReference();
            if (vr == null || !vr.isValid()) continue;
            TransformComponent vtc = store.getComponent(vr, TransformComponent.getComponentType());
            if (vtc == null) continue;
            Vector3d vp = new Vector3d(vtc.getPosition());
            double d = Math.hypot(vp.x - centre.x, vp.z - centre.z);
            // Horizontal distance only; a difference in height does not matter.
            if (d > PULL_RADIUS) continue;           // outside the tornado's reach

            /* Shelter is re-scanned every SHELTER_EVERY_TICKS ticks and cached. */
            if (tick % SHELTER_EVERY_TICKS == 0) {
                boolean sheltered = isSheltered(world, vtc.getPosition());
                Boolean was = SHELTER_CACHE.put(pr.getUuid(), sheltered);
                if (was == null || was != sheltered) { // log on change only
                    System.out.println("[ViewerControlledPlay] shelter " + (sheltered ? "ON " : "off")
                            + " for " + pr.getUsername() + " at y=" + String.format("%.0f", vtc.getPosition().y));
                }
            }
            if (Boolean.TRUE.equals(SHELTER_CACHE.get(pr.getUuid()))) {
                continue; // a roof overhead: no damage, no pull, no grab
            }

            // Core damage, proximity-scaled.
            if (tick % DAMAGE_EVERY_TICKS == 0) {
                // Worked: d = 0 gives 4.0. d = 5 gives 4 * (0.25 + 0.75 * 0.25) = 1.75. d = 10
                // gives 1.0.
                double prox = 1.0 - d / PULL_RADIUS;             // 1 at core, 0 at rim
                float dmg = (float) (CORE_DAMAGE * (0.25 + 0.75 * prox * prox));
                if (dmg > 0.1f) PlayerHelper.damage(pr, store, vr, dmg);
            }

            // Inner zone -> grab, unless on cooldown or already riding.
            if (d < GRAB_RADIUS) {
                // The cooldown holds a deadline in epoch millis, set when a ride ends.
                Long cd = RIDE_COOLDOWN.get(pr.getUuid());
                if (cd != null && System.currentTimeMillis() < cd) continue;
                if (RIDING.containsKey(pr.getUuid())) continue; // already riding
                // Marked before the ride starts, so later steps skip this player until rideHop
                // removes the mark.
                RIDING.put(pr.getUuid(), true);
                System.out.println("[ViewerControlledPlay] tornado grabbed " + pr.getUsername());
                // centre is passed by reference, so the ride's funnel point keeps moving as the
                // tornado drifts on later steps.
                startRide(world, store, pr, vr, new Vector3d(vtc.getPosition()), centre);
                continue;
            }

            /* Pull-in: every PULL_STEP_EVERY_TICKS ticks, teleport the player up to
             * one block toward the centre, stopping just short of the grab zone. */
            if (tick % PULL_STEP_EVERY_TICKS != 0) continue;
            // Exactly at the rim the force is 0 and the player is not pulled.
            double force = 1.0 - d / PULL_RADIUS;            // 1 at core, 0 at the rim
            if (force <= 0) continue;
            // Worked: d = 8 moves the player 1 block, to 7. d = 6.2 moves them 0.7, to 5.5, which
            // is inside GRAB_RADIUS, so the next step grabs them. Only x and z change; height and
            // facing are kept.
            double pull = Math.min(1.0, (d - GRAB_RADIUS) + 0.5);
            if (pull <= 0.05) continue;
            double ux = (centre.x - vp.x) / d, uz = (centre.z - vp.z) / d;

            double nx = vp.x + ux * pull, nz = vp.z + uz * pull;
            Teleport tp = Teleport.createForPlayer(world, new Vector3d(nx, vp.y, nz), new Rotation3f(vtc.getRotation()));
            store.putComponent(vr, Teleport.getComponentType(), tp);
        }

        // Rescheduled only when nothing above returned, so every stop path ends the chain.
        scheduleTick(world, store, target, centre, started, tick + 1, weatherId, particleId, myGen, manageWeather, durationMs, skyToken, genKey);
    }

    /* Debug log for the shelter scan, only when DEBUG_SHELTER is on. */
    private static void dbg(String m) { if (DEBUG_SHELTER) System.out.println("[ViewerControlledPlay] shelter-dbg: " + m); }

    /**
     * Shelter check: scans the column straight up from the player through the
     * BlockSection component. A non-empty block within SHELTER_SCAN_HEIGHT above
     * the player counts as a roof.
     */
    private static boolean isSheltered(World world, Vector3d pos) {
        try {
            ChunkStore chunkStore = world.getChunkStore();
            if (chunkStore == null) { dbg("no chunkStore"); return false; }
            // Uses floor rather than a cast so negative coordinates pick the right block: -0.5
            // gives -1, not 0.
            int bx = (int) Math.floor(pos.x), bz = (int) Math.floor(pos.z);
            int by = (int) Math.floor(pos.y);
            // Start 2 blocks up, above the player's own body.
            for (int dy = 2; dy <= SHELTER_SCAN_HEIGHT; dy++) {
                int y = by + dy;
                Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(bx, y, bz);
                // Missing or invalid sections are skipped, so they count as open sky.
                if (sectionRef == null || !sectionRef.isValid()) continue;
                BlockSection section = chunkStore.getStore()
                        .getComponent(sectionRef, BlockSection.getComponentType());
                if (section == null) continue;
                // Masking by 31 gives the coordinate inside a 32-block section and stays within
                // 0..31 for negatives, e.g. -1 & 31 = 31.
                int id = section.get(bx & 31, y & 31, bz & 31);
                if (id != 0) return true; // a block above
            }
            return false; // empty all the way up = open sky = not sheltered
        } catch (Exception e) {
            dbg("exception: " + e); return false; // can't read -> assume not sheltered
        }
    }

    /**
     * Throws a grabbed player: a series of timed teleports that first carry them
     * toward the funnel while lifting, then fling them outward at altitude, with
     * the height following a sine envelope up to PEAK_HEIGHT.
     */
    private static void startRide(World world, Store<EntityStore> store, PlayerRef pr, Ref<EntityStore> vr,
                                  Vector3d start, Vector3d funnel) {
        double ang = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
        Vector3d outDir = new Vector3d(Math.cos(ang), 0, Math.sin(ang)); // horizontal throw direction
        // 36 hops at HOP_DELAY_MS make a ride of about 3.2 s.
        final int HOPS = 36;
        rideHop(world, store, pr, vr, start, funnel, outDir, 1, HOPS);
    }

    private static void rideHop(World world, Store<EntityStore> store, PlayerRef pr, Ref<EntityStore> vr,
                                Vector3d start, Vector3d funnel, Vector3d outDir, int hop, int total) {
        // The cooldown starts only here, after the last hop.
        if (hop > total) {
            RIDING.remove(pr.getUuid());
            RIDE_COOLDOWN.put(pr.getUuid(), System.currentTimeMillis() + RIDE_COOLDOWN_MS);
            System.out.println("[ViewerControlledPlay] tornado released " + pr.getUsername());
            return;
        }
        // A gone entity ends the ride without a cooldown.
        if (vr == null || !vr.isValid()) { RIDING.remove(pr.getUuid()); return; } // can't reposition a gone entity
        double t = (double) hop / total;
        // Sine envelope: 0 at the ends, PEAK_HEIGHT in the middle.
        double height = Math.sin(t * Math.PI) * PEAK_HEIGHT;
        // Inward toward the funnel first, then slide away at altitude.
        Vector3d target;
        // Hops 1 to 16 (t up to 0.444) move inward. Hop 18 (t = 0.5) reaches PEAK_HEIGHT, and hop
        // 36 lands back at start height.
        if (t < 0.45) {
            double k = t / 0.45;        // toward the funnel, lifted
            target = new Vector3d(start.x + (funnel.x - start.x) * k, start.y + height,
                                  start.z + (funnel.z - start.z) * k);
        } else {
            // At the last hop k = 1: the player is 12 blocks out along outDir plus a 1.5-block
            // offset at 1.2 rad.
            double k = (t - 0.45) / 0.55;       // slide away at altitude
            double spin = k * 1.2;
            target = new Vector3d(funnel.x + outDir.x * (k * 12.0) + Math.cos(spin) * 1.5,
                                  start.y + height, funnel.z + outDir.z * (k * 12.0) + Math.sin(spin) * 1.5);
        }
        // Hops 6, 12, ... 36 each deal RIDE_DAMAGE, 12.0 in total. A failed damage call does not
        // stop the ride.
        if (hop % 6 == 0) { try { PlayerHelper.damage(pr, store, vr, RIDE_DAMAGE); } catch (Exception ignored) {} }
        // Zero rotation, unlike the pull, which keeps the player's facing.
        Rotation3f rot = new Rotation3f(0, 0, 0);
        Teleport tp = Teleport.createForPlayer(world, target, rot);
        store.putComponent(vr, Teleport.getComponentType(), tp);
        // Each hop schedules the next, so a ride continues after the tornado that started it has
        // ended.
        world.scheduleAfter(() -> world.execute(() ->
                rideHop(world, store, pr, vr, start, funnel, outDir, hop + 1, total)),
                HOP_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private static List<PlayerRef> playersInWorld(World world) {
        try {
            Universe u = Universe.get();
            // Any failure yields an empty list, so that step plays no sound and affects nobody.
            if (u == null || u.getPlayers() == null) return List.of();
            List<PlayerRef> out = new ArrayList<>();
            for (PlayerRef pr : u.getPlayers()) {
                // Membership is decided by the world UUID from the world config.
                if (pr != null && pr.getWorldUuid() != null && pr.getWorldUuid().equals(world.getWorldConfig().getUuid())) {
                    out.add(pr);
                }
            }
            return out;
        } catch (Exception e) { return List.of(); }
    }

    /**
     * Clamps t to 0..1, so the speed stays between SPEED_FAR and SPEED_CLOSE.
     */
    private static double lerp(double a, double b, double t) {
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        return a + (b - a) * t;
    }
}
