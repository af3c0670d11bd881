// Stand-in for the Hytale server API (not the real server): a world with its own thread.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.builtin.audio.components.AudioStateComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

/** Every world task runs on the world's one (daemon) thread, in order. As on a server, a queued
 *  task runs at the world's next tick (30 a second), not the moment it is queued. */
public class World {
    private static final long TICK_MS = 33;
    private final String name;
    private final WorldConfig config;
    private final EntityStore entityStore = new EntityStore(this);
    private final ChunkStore chunkStore = new ChunkStore();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final ScheduledThreadPoolExecutor executor;
    private final ScheduledFuture<?> ticker;
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;

    /** host side */
    public World(String name) {
        this.name = name;
        this.config = new WorldConfig(UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8)));
        this.executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            thread = t;
            return t;
        });
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setRemoveOnCancelPolicy(true);
        ticker = executor.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    // One tick runs the tasks queued before it began; what they queue waits for the next tick.
    private void tick() {
        // This thread is the queue's only taker, so the n tasks counted are all still there.
        for (int n = queue.size(); n > 0; n--) queue.poll().run();
    }

    public String getName() { return name; }

    public WorldConfig getWorldConfig() { return config; }

    public EntityStore getEntityStore() { return entityStore; }

    public ChunkStore getChunkStore() { return chunkStore; }

    public Collection<PlayerRef> getPlayerRefs() { return Collections.unmodifiableList(players); }

    /** Queued to run on the world thread at its next tick, after what was queued before it. */
    public void execute(Runnable task) { queue.add(guarded(task)); }

    public ScheduledFuture<?> scheduleAfter(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(guarded(task), delay, unit);
    }

    // A task that throws is logged, as the host does, and the thread goes on.
    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                System.err.println("[host] world " + name + " task failed: " + t);
                t.printStackTrace();
            }
        };
    }

    /** host side: whether the caller is on this world's thread. */
    public boolean isInThread() { return Thread.currentThread() == thread; }

    /** host side: blocks until the tasks queued so far ran, and those they queued to run at once
     *  (a teleport, a command's follow-up); tasks scheduled for later are not waited for. */
    public void awaitIdle() {
        if (isInThread()) throw new IllegalStateException("awaitIdle called on the world thread");
        for (int round = 0; round < 1000; round++) {
            // The mark is queued behind every task queued so far, so when it runs they all ran;
            // it then looks for tasks those queued, and for scheduled ones already due.
            CompletableFuture<Boolean> more = new CompletableFuture<>();
            queue.add(() -> more.complete(!queue.isEmpty() || executor.getQueue().stream()
                .anyMatch(r -> r != ticker && r instanceof Delayed d && d.getDelay(TimeUnit.NANOSECONDS) <= 0)));
            try {
                if (!more.get(30, TimeUnit.SECONDS)) return;
            } catch (Exception e) {
                throw new IllegalStateException("world " + name + " did not go idle", e);
            }
        }
    }

    /** host side: a player joins this world, standing on the ground (3 blocks apart per player);
     *  a name already online gets that player back. */
    public synchronized PlayerRef addPlayer(String name, boolean op) {
        for (PlayerRef p : players) if (p.getUsername().equalsIgnoreCase(name)) return p;
        UUID uuid = UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
        PlayerRef pr = new PlayerRef(uuid, name, op, this);
        Store<EntityStore> store = entityStore.getStore();
        Ref<EntityStore> ref = store.addEntity();
        store.putComponent(ref, PlayerRef.getComponentType(), pr);
        pr.setReference(ref);
        store.putComponent(ref, Player.getComponentType(), new Player(pr));
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(
            new Vector3d(0.5 + 3 * players.size(), ChunkStore.GROUND_Y, 0.5), new Rotation3f(0, 0, 0)));
        store.putComponent(ref, EntityStatMap.getComponentType(), new EntityStatMap());
        store.putComponent(ref, EffectControllerComponent.getComponentType(), new EffectControllerComponent());
        store.putComponent(ref, InventoryComponent.Hotbar.getComponentType(), new InventoryComponent.Hotbar());
        store.putComponent(ref, InventoryComponent.Storage.getComponentType(), new InventoryComponent.Storage());
        store.putComponent(ref, AudioStateComponent.getComponentType(), new AudioStateComponent());
        players.add(pr);
        return pr;
    }

    /** host side: stops the world thread (Universe.reset). */
    public void hostStop() { executor.shutdownNow(); }
}
