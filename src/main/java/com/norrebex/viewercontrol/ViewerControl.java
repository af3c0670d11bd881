/*
 * Boots the viewer-controlled-play plugin and serves as the hub that its command, chat and HTTP
 * classes call back into. setup loads the configs, registers the commands and the death system,
 * then starts background work: the HTTP server, Twitch chat on a dedicated chat executor, the
 * helper tracker, and a one-second payout ticker that also carries the charge sweeper and the
 * deafen healer. Chat lines travel from TwitchIrc through onChatMessage into ChatCommandHandler,
 * which runs in-game commands via dispatchTaleCommand against the player chosen by
 * resolveCommandTarget. Charges are tracked per "playerId|key" slot by recordCharge,
 * beginCast/endCast, claimCharge and refundCharge, which share the inFlight and castOwner maps. A
 * file lock sets singleInstance, and when it is false Twitch token refresh and chat startup do
 * nothing.
 */
package com.norrebex.viewercontrol;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.commands.BloodMoonCommand;
import com.norrebex.viewercontrol.commands.ChPointsCommand;
import com.norrebex.viewercontrol.commands.ChVoteCommand;
import com.norrebex.viewercontrol.commands.CollectLootCommand;
import com.norrebex.viewercontrol.commands.DamageBuffCommand;
import com.norrebex.viewercontrol.commands.DamageDebuffCommand;
import com.norrebex.viewercontrol.commands.DayCommand;
import com.norrebex.viewercontrol.commands.DeafenCommand;
import com.norrebex.viewercontrol.commands.DeathRayCommand;
import com.norrebex.viewercontrol.commands.DoubleTroubleCommand;
import com.norrebex.viewercontrol.commands.DrunkVisionCommand;
import com.norrebex.viewercontrol.commands.EliteSpawnCommand;
import com.norrebex.viewercontrol.commands.ExtendedShieldCommand;
import com.norrebex.viewercontrol.commands.FatManCommand;
import com.norrebex.viewercontrol.commands.FogCommand;
import com.norrebex.viewercontrol.commands.FullHealCommand;
import com.norrebex.viewercontrol.commands.HealCommand;
import com.norrebex.viewercontrol.commands.HealthLossCommand;
import com.norrebex.viewercontrol.commands.HotbarWipeCommand;
import com.norrebex.viewercontrol.commands.InstantKillCommand;
import com.norrebex.viewercontrol.commands.JailTimeCommand;
import com.norrebex.viewercontrol.commands.JumbledInventoryCommand;
import com.norrebex.viewercontrol.commands.KeepMovingCommand;
import com.norrebex.viewercontrol.commands.LegendaryWeaponCommand;
import com.norrebex.viewercontrol.commands.MegaStormCommand;
import com.norrebex.viewercontrol.commands.MithrilKitCommand;
import com.norrebex.viewercontrol.commands.MobSwarmCommand;
import com.norrebex.viewercontrol.commands.MysteryBoxCommand;
import com.norrebex.viewercontrol.commands.NightCommand;
import com.norrebex.viewercontrol.commands.NoRunningCommand;
import com.norrebex.viewercontrol.commands.NoWeaponCommand;
import com.norrebex.viewercontrol.commands.PointsWipeCommand;
import com.norrebex.viewercontrol.commands.PotTestCommand;
import com.norrebex.viewercontrol.commands.PricesCommand;
import com.norrebex.viewercontrol.commands.RandomArmorCommand;
import com.norrebex.viewercontrol.commands.RandomFoodCommand;
import com.norrebex.viewercontrol.commands.RandomWeaponCommand;
import com.norrebex.viewercontrol.commands.RepairKitCommand;
import com.norrebex.viewercontrol.commands.ReverseStepsCommand;
import com.norrebex.viewercontrol.commands.ShieldCommand;
import com.norrebex.viewercontrol.commands.SkeletonSpawnCommand;
import com.norrebex.viewercontrol.commands.SkydropCommand;
import com.norrebex.viewercontrol.commands.SlowCommand;
import com.norrebex.viewercontrol.commands.SpawnBearsCommand;
import com.norrebex.viewercontrol.commands.SpawnCaveRaptorsCommand;
import com.norrebex.viewercontrol.commands.SpawnCaveRexCommand;
import com.norrebex.viewercontrol.commands.SpawnGoblinsCommand;
import com.norrebex.viewercontrol.commands.SpeedBuffCommand;
import com.norrebex.viewercontrol.commands.StaminaBuffCommand;
import com.norrebex.viewercontrol.commands.StoneArrowsCommand;
import com.norrebex.viewercontrol.commands.StormCommand;
import com.norrebex.viewercontrol.commands.TestGiftCommand;
import com.norrebex.viewercontrol.commands.TornadoCommand;
import com.norrebex.viewercontrol.commands.ToughEnemiesCommand;
import com.norrebex.viewercontrol.commands.TwitchCommand;
import com.norrebex.viewercontrol.config.ChConfig;
import com.norrebex.viewercontrol.config.RewardsConfig;
import com.norrebex.viewercontrol.twitch.ChatCommandHandler;
import com.norrebex.viewercontrol.twitch.ChatPoints;
import com.norrebex.viewercontrol.twitch.HelperTracker;
import com.norrebex.viewercontrol.twitch.TwitchAuth;
import com.norrebex.viewercontrol.twitch.TwitchConfig;
import com.norrebex.viewercontrol.twitch.TwitchIrc;
import com.norrebex.viewercontrol.twitch.TwitchPage;
import com.norrebex.viewercontrol.twitch.VoteManager;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.JailManager;
import com.norrebex.viewercontrol.util.KeepMovingLock;
import com.norrebex.viewercontrol.util.LootStash;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class ViewerControl extends JavaPlugin {

    /**
     * Assigned in the constructor, before setup runs, so static code can reach the plugin. It is a
     * plain static field and is not volatile.
     */
    public static ViewerControl INSTANCE;

    private ChConfig config;
    private VoteManager voteManager;
    private RewardsConfig rewards;
    /**
     * The pot of contributed points. shutdown flushes it, and settleUnfinishedPayout settles it at
     * startup.
     */
    private ChPot talePot;
    private ChHttpServer httpServer;
    private TwitchConfig twitchConfig;
    /**
     * Shared by the device-code link, token refresh and the token validation done before each chat
     * connect.
     */
    private final TwitchAuth twitchAuth = new TwitchAuth();
    private ChatPoints chatPoints;
    private ChatCommandHandler chatHandler;
    /**
     * Volatile because startTwitchChatLocked replaces it under chatLock while the payout,
     * chat-retry and world threads read it without that lock.
     */
    private volatile TwitchIrc irc;
    /**
     * Built during field initialisation, before the constructor body runs. It is started under its
     * own monitor and guarded by helperStarted, so setup and doRefreshTwitchToken start it only
     * once per cycle.
     */
    private final HelperTracker helperTracker = new HelperTracker(this);

    /**
     * Read and written only while chatLock is held. It stops a loop: doRefreshTwitchToken calls
     * startTwitchChat, and a rejected token makes startTwitchChatLocked call refreshTwitchToken
     * again on the same thread, which already holds the reentrant lock. This flag makes that inner
     * call return at once.
     */
    private boolean refreshingToken = false;
    /**
     * Keyed by fully qualified command name. register adds only AbstractPlayerCommand instances,
     * so getCommand returns null for any other command.
     */
    private final Map<String, AbstractPlayerCommand> commands = new HashMap<>();
    /**
     * The channel stays open until shutdown because closing it would release the lock held in
     * instanceLock.
     */
    private FileChannel instanceLockChannel;
    private FileLock instanceLock;

    public ViewerControl(@Nonnull JavaPluginInit init) {
        super(init);
        INSTANCE = this;
    }

    @Override
    protected void setup() {
        System.out.println("[ViewerControlledPlay] Loading...");

        // Runs before the lock and before any config loads, so the configs and stores read the
        // files copied from a legacy folder on the first boot after migration.
        migrateLegacyDataDirectory();
        // Decides singleInstance before anything Twitch-related starts. Both startTwitchChatLocked
        // and doRefreshTwitchToken check that flag.
        acquireInstanceLock();

        config = new ChConfig(this);
        rewards = new RewardsConfig(this);
        rewards.load();
        config.load();
        talePot = new ChPot(this);

        // Each register call raises registeredCount, and each player command also goes into the
        // commands map that getCommand reads.
        register(new SkeletonSpawnCommand(this));
        register(new SpawnCaveRaptorsCommand(this));
        register(new SpawnCaveRexCommand(this));
        register(new SpawnGoblinsCommand(this));
        register(new SpawnBearsCommand(this));
        register(new RandomArmorCommand(this));
        register(new RandomWeaponCommand(this));
        register(new StoneArrowsCommand(this));
        register(new RandomFoodCommand(this));
        register(new RepairKitCommand(this));
        register(new MithrilKitCommand(this));
        register(new ShieldCommand(this));
        register(new SpeedBuffCommand(this));
        register(new DamageBuffCommand(this));
        register(new StaminaBuffCommand(this));
        register(new HealCommand(this));
        register(new SlowCommand(this));
        register(new HealthLossCommand(this));
        register(new DrunkVisionCommand(this));
        register(new DamageDebuffCommand(this));
        register(new ReverseStepsCommand(this));
        register(new DeafenCommand(this));
        register(new KeepMovingCommand(this));
        register(new NoWeaponCommand(this));
        register(new NoRunningCommand(this));
        register(new ToughEnemiesCommand(this));
        register(new JailTimeCommand(this));
        register(new TornadoCommand(this));
        register(new StormCommand(this));
        register(new MegaStormCommand(this));
        register(new FogCommand(this));
        register(new BloodMoonCommand(this));
        register(new DayCommand(this));
        register(new NightCommand(this));
        register(new TwitchCommand(this));
        register(new CollectLootCommand(this));
        register(new ChPointsCommand(this));
        register(new PotTestCommand(this));
        register(new ChVoteCommand(this));
        register(new PointsWipeCommand(this));
        register(new TestGiftCommand(this));
        register(new PricesCommand(this));
        register(new DoubleTroubleCommand(this));
        register(new EliteSpawnCommand(this));
        register(new LegendaryWeaponCommand(this));
        register(new ExtendedShieldCommand(this));
        register(new FullHealCommand(this));
        register(new HotbarWipeCommand(this));
        register(new MobSwarmCommand(this));
        register(new MysteryBoxCommand(this));
        register(new FatManCommand(this));
        register(new DeathRayCommand(this));
        register(new JumbledInventoryCommand(this));
        register(new InstantKillCommand(this));
        register(new SkydropCommand(this));

        // Kept in its own try so that a failure loses only the death-time pot payout while the
        // rest of setup carries on.
        try {
            getEntityStoreRegistry().registerSystem(new ChDeathSystem(this));
            System.out.println("[ViewerControlledPlay] death system registered (pot payout)");
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] could not register death system: " + t);
        }

        // Chat points must be loaded before ChatCommandHandler is built, because the handler
        // receives the chatPoints instance.
        twitchConfig = new TwitchConfig();
        twitchConfig.load(this);
        chatPoints = new ChatPoints();
        chatPoints.load(this);
        chatPoints.loadAutoBans(this);
        chatHandler = new ChatCommandHandler(this, chatPoints);

        // Created before startPayoutTicker, whose tick calls voteManager.tick each second.
        voteManager = new VoteManager(this);
        JailManager.init(this);
        // A failure here is only logged, so a broken loot stash does not stop the plugin from
        // loading.
        try {
            Path dir = getDataDirectory();
            LootStash.init(dir);
            LootStash.load();
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] loot stash init failed: " + t);
        }

        httpServer = new ChHttpServer(this);
        httpServer.start();

        // Chat startup validates the token and opens a connection, so it is moved off the setup
        // thread. chatIo returns null only after shuttingDown is set; runOffThread is then used,
        // and it runs the task inline if io() is also null.
        ScheduledExecutorService chatExec = chatIo();
        if (chatExec != null) chatExec.execute(this::startTwitchChat);
        else runOffThread(this::startTwitchChat);

        // The check and the set share one monitor, so a token refresh running at the same time
        // cannot start the tracker twice.
        synchronized (helperTracker) { if (!helperStarted) { helperTracker.start(); helperStarted = true; } }

        // Must come before startChargeSweeper and startDeafenHealer, which both return early while
        // payoutTicker is null.
        startPayoutTicker();

        startChargeSweeper();
        startChatRetry();
        startDeafenHealer();
        settleUnfinishedPayout();

        // viewerCount is the size of the config's command list and registeredCount is the number
        // of register calls; the log prints viewerCount twice.
        int viewerCount = config == null ? 0 : config.getAllCommands().size();
        System.out.println("[ViewerControlledPlay] Loaded! " + viewerCount + " viewer commands, "
                + registeredCount + " total registered (" + viewerCount + " price entries).");
    }

    /**
     * Starts true and becomes false only when acquireInstanceLock cannot get the lock. It is
     * volatile because chat and refresh threads read it.
     */
    private volatile boolean singleInstance = true;
    public boolean isSingleInstance() { return singleInstance; }

    // A file lock next to the data folder detects a second server sharing the same Twitch link.
    private void acquireInstanceLock() {
        try {
            Path dir = getDataDirectory();
            if (dir == null) return;
            dir = dir.toAbsolutePath().normalize();
            Files.createDirectories(dir);
            // The lock file sits in the parent of the data folder, so data folders that share a
            // parent share one lock. A data folder with no parent uses itself.
            Path modsDir = dir.getParent() == null ? dir : dir.getParent();
            instanceLockChannel = FileChannel.open(modsDir.resolve(".viewercontrolledplay.instance"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the lock.
            // OverlappingFileLockException means this JVM already holds a lock on the file, and it
            // is treated the same way, as a second instance.
            try { instanceLock = instanceLockChannel.tryLock(); }
            catch (OverlappingFileLockException already) { instanceLock = null; }
            // From here on startTwitchChatLocked and doRefreshTwitchToken return at once, while
            // commands and the HTTP server still run.
            if (instanceLock == null) {
                singleInstance = false;
                System.out.println("[ViewerControlledPlay] ================= SECOND SERVER =================");
                System.out.println("[ViewerControlledPlay] Another Hytale server is already using " + dir);
                System.out.println("[ViewerControlledPlay] Twitch is DISABLED in this instance: two servers sharing one link rotate each other's tokens and break chat.");
                System.out.println("[ViewerControlledPlay] Stop the other server, or give each one its own Server folder.");
                System.out.println("[ViewerControlledPlay] ================================================");
            }
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] instance lock failed (continuing): " + t);
        }
    }

    /**
     * Copies data, one time, from a sibling folder with an older name into the current data
     * folder, and records success in a marker file. If no legacy folder exists, no marker is
     * written and the same scan repeats on the next boot.
     */
    private void migrateLegacyDataDirectory() {
        String[] legacyNames = { "com.examplemaker_ViewerControlHytale",
                "com.samplemaker_ViewerControlHytale",
                "com.samplemaker_ControllingHytale" };
        try {
            Path dir = getDataDirectory();
            if (dir == null) return;
            dir = dir.toAbsolutePath().normalize();
            Path parent = dir.getParent();
            if (parent == null) return;
            // Once the marker exists, every later boot returns here without walking any folders.
            Path marker = dir.resolve(".migrated-from-legacy");
            if (Files.exists(marker)) return;

            // Only the first legacy folder found is copied; existing files are never overwritten.
            for (String legacy : legacyNames) {
                Path old = parent.resolve(legacy);
                if (!Files.isDirectory(old)) continue;
                int copied = 0, failed = 0;
                // try-with-resources closes the walk stream. toList reads the whole tree before
                // copying begins.
                try (Stream<Path> stream = Files.walk(old)) {
                    for (Path src : stream.toList()) {
                        // Files.walk yields the root folder itself first; it maps to the data
                        // folder, which already exists.
                        if (src.equals(old)) continue;
                        String name = src.getFileName().toString();
                        // Files ending in .tmp are left behind.
                        if (name.endsWith(".tmp")) continue;
                        try {
                            // Relativising and then resolving keeps the subfolder layout:
                            // old/a/b.json becomes dir/a/b.json.
                            Path dst = dir.resolve(old.relativize(src).toString());
                            if (Files.isDirectory(src)) { Files.createDirectories(dst); continue; }
                            // A file already present in the new folder is kept, so data written
                            // after a rename is never overwritten by older legacy data.
                            if (Files.exists(dst)) continue;
                            Files.createDirectories(dst.getParent());
                            Files.copy(src, dst);
                            copied++;
                        } catch (Throwable one) {
                            failed++;
                            System.out.println("[ViewerControlledPlay] migrate: could not copy "
                                    + src + " (" + one + ")");
                        }
                    }
                }
                // Written after the first legacy folder found, even if some copies failed. Later
                // boots therefore never retry, and any other legacy folders are never read.
                Files.writeString(marker, "copied from " + legacy + " on first boot "
                        + "after the rename\n");
                System.out.println("[ViewerControlledPlay] data folder migrated from "
                        + legacy + ": " + copied + " file(s) copied"
                        + (failed > 0 ? ", " + failed + " failed (see above)" : "")
                        + ". The old folder was left in place as a backup.");
                return;
            }
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] data folder migration failed: " + t);
        }
    }

    /**
     * Sets shuttingDown first, then flushes the pot and releases the lock, resets every start
     * flag, stops the chat and IO executors, waits for the payout ticker, frees jailed players,
     * and finally saves points and stops the HTTP server.
     */
    @Override
    protected void shutdown() {
        // Once this is set, chatIo and io return null. No new executor is created while stopping,
        // and runOffThread then runs work inline.
        shuttingDown = true;

        try { if (talePot != null) talePot.flushNow(); } catch (Throwable ignored) {}
        // The lock is released before its channel is closed. Each step has its own try so that one
        // failure does not skip the next.
        try { if (instanceLock != null) instanceLock.release(); } catch (Throwable ignored) {}
        try { if (instanceLockChannel != null) instanceLockChannel.close(); } catch (Throwable ignored) {}

        // The flags are reset so that a later setup or token refresh can start these workers
        // again.
        helperTracker.stop();
        helperStarted = false;
        retryStarted.set(false);
        chatRetryStarted.set(false);
        sweeperStarted = false;

        try { if (irc != null) irc.stop(); } catch (Throwable ignored) {}
        try { if (ioTicker != null) ioTicker.shutdownNow(); } catch (Throwable ignored) {}
        try { if (chatTicker != null) chatTicker.shutdownNow(); } catch (Throwable ignored) {}
        // Cleared under executorLock, so chatIo and io never hand out an executor that was just
        // shut down.
        synchronized (executorLock) { ioTicker = null; chatTicker = null; }
        deafenHealerStarted.set(false);

        // Waiting up to five seconds lets a running tick, which can add points, finish before the
        // points are flushed and saved below.
        ScheduledExecutorService ticker = payoutTicker;
        if (ticker != null) {
            ticker.shutdownNow();
            try {
                ticker.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // Restores the interrupt status that awaitTermination cleared when it threw.
                Thread.currentThread().interrupt();
            }
        }

        // Runs after the ticker has stopped, so JailManager.tick cannot run at the same time as
        // the release.
        JailManager.releaseAll();

        if (irc != null) irc.stop();
        // Pending point changes are flushed before the save. A false result from save is the only
        // sign that the final write failed.
        if (chatPoints != null) {
            chatPoints.flush();
            if (!chatPoints.save())
                System.out.println("[ViewerControlledPlay] WARNING: final points save failed"
                        + " - recent purchases may be lost");
        }
        // Stopped last, so the HTTP server still answers while the steps above run.
        if (httpServer != null) httpServer.stop();
    }

    /**
     * Counts every registered command, player commands and other commands alike. It is used only
     * in the setup log line.
     */
    private int registeredCount = 0;
    private void register(AbstractCommand cmd) {
        getCommandRegistry().registerCommand(cmd);
        registeredCount++;
        if (cmd instanceof AbstractPlayerCommand apc) {
            commands.put(cmd.getFullyQualifiedName(), apc);
        }
    }

    public AbstractPlayerCommand getCommand(String name) { return commands.get(name); }
    public ChConfig getChConfig() { return config; }
    public VoteManager getVoteManager() { return voteManager; }

    /**
     * Runs the winning vote's command against the current target with a zero-amount owner-test
     * charge, so no viewer pays and refundCharge never sends a refund message. Each failure is
     * logged or told to chat, and none reaches the vote manager.
     */
    public void runVoteWinner(String key) {
        try {
            CommandTarget target = resolveCommandTarget();
            if (target == null) {
                sayEvent("Vote winner did not run - nobody is in the game.");
                return;
            }
            PlayerRef player = target.player();
            UUID id = player.getUuid();
            // beginCast refuses when the same player and key started within the last 60 seconds.
            // In that case nothing is dispatched and no charge is recorded.
            if (!beginCast(id, key)) {
                sayEvent("Vote winner did not run - that command was busy, so nobody was charged either way.");
                return;
            }
            // Also clears castOwner for the slot, so a later claimCharge passes a null owner.
            ChargeRegistry.Charge voteCharge = recordOwnerTestCharge(id, "vote", key);
            // The boolean result is ignored. If the dispatch is not queued, the slot is still
            // released on the same schedule.
            dispatchTaleCommand(key, "vote", id, voteCharge);
            // The slot is held for five seconds on the payout ticker. When there is no ticker it
            // is freed at once.
            ScheduledExecutorService ticker = payoutTicker;
            if (ticker != null) {
                ticker.schedule(() -> endCast(id, key), 5, TimeUnit.SECONDS);
            } else {
                endCast(id, key);
            }
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] vote winner dispatch failed: " + t);
        }
    }

    public RewardsConfig getRewardsConfig() { return rewards; }
    public ChPot getChPot() { return talePot; }
    /**
     * Passes a null charge. The four-argument form treats that as nothing to contribute, so this
     * overload never changes the pot.
     */
    public void contributePot(PlayerRef player, String key, int amount) { contributePot(player, key, amount, null); }

    /**
     * Adds to the pot only for a charge with a positive amount and a non-blank viewer who is not
     * denied. Example: amount 50 with a 100 TP charge from viewer ann contributes 50 in ann's
     * name, while a free run with a null or zero charge adds nothing.
     */
    public void contributePot(PlayerRef player, String key, int amount,
                              ChargeRegistry.Charge charge) {
        if (amount <= 0) return;
        if (charge != null && charge.amount() > 0) {
            String viewer = charge.viewer();
            if (viewer == null || viewer.isBlank()) return;
            // If the denial check throws, the catch below swallows it and the contribution still
            // goes ahead.
            try {
                if (chatPoints != null && chatPoints.isDenied(viewer)) {
                    System.out.println("[ViewerControlledPlay] pot: " + viewer + " is banned, contribution skipped");
                    return;
                }
            } catch (Throwable ignored) {}
            getChPot().contribute(viewer, amount);
        }
    }

    /**
     * A null charge is a free run, so it is only logged. Otherwise the charge is refunded with
     * noEndCast false, which also frees the in-flight slot.
     */
    public void refundNoEffect(PlayerRef player, String key, ChargeRegistry.Charge charge) {
        if (charge == null) {
            System.out.println("[ViewerControlledPlay] " + key + ": had no effect (free run - nothing was charged, nothing to refund)");
            return;
        }
        System.out.println("[ViewerControlledPlay] " + key + ": had no effect, refunding");
        refundCharge(player.getUuid(), key, charge, "command had no effect");
    }
    /**
     * Uses the three-argument clearCharge, which removes only a record matching the given charge
     * and then ends the cast.
     */
    public void clearCharged(PlayerRef player, String key, ChargeRegistry.Charge charge) { clearCharge(player.getUuid(), key, charge); }

    public TwitchConfig getTwitchConfig() { return twitchConfig; }
    public TwitchAuth getTwitchAuth() { return twitchAuth; }

    /**
     * The link state fields are written on the link worker thread and read by the page, so they
     * are volatile. linkState is empty when idle, "contacting" while a code is requested, or
     * "error:" followed by a message.
     */
    private volatile String pendingUserCode = "";
    private volatile String linkState = "";
    private volatile String pendingVerificationUri = "";
    private volatile boolean needsRelink;
    private volatile long lastRelinkNoticeMs;
    /**
     * Flags that make the chat retry loop say a notice only once. unlinkTwitch resets
     * toldNotLinked; toldNoBroadcaster is never cleared in this class.
     */
    private volatile boolean toldNotLinked;
    private volatile boolean toldNoBroadcaster;
    public String getPendingUserCode() { return pendingUserCode; }
    public String getLinkState() { return linkState; }
    public String getPendingVerificationUri() { return pendingVerificationUri; }

    /**
     * Runs the device-code link on a daemon thread: it requests a code, shows it on the page,
     * opens the browser, polls until Twitch answers, then stores the tokens and user, saves, and
     * starts chat. A missing client ID ends the attempt before any thread starts.
     */
    public void beginTwitchLink(PlayerRef player, TwitchPage page) {
        if (twitchConfig.clientId == null || twitchConfig.clientId.isEmpty()) {
            linkState = "error:No Twitch Client ID configured. Set clientId= in twitch-config.properties, then restart the server.";
            player.sendMessage(Message.raw("No Twitch Client ID configured (twitch-config.properties)."));
            refreshPageSafely(player, page);
            return;
        }
        linkState = "contacting";
        refreshPageSafely(player, page);
        // pollForToken blocks until the user approves or the code fails, so this work runs on its
        // own thread and not on the world thread.
        Thread worker = new Thread(() -> {
            try {
                TwitchAuth.DeviceCode dc = twitchAuth.requestDeviceCode(twitchConfig.clientId);
                linkState = "";
                pendingUserCode = dc.userCode;
                pendingVerificationUri = dc.verificationUri;
                refreshPageSafely(player, page);
                // The complete verification URI carries the user code, as in the standard device
                // flow; the plain URI is the fallback when it is missing or blank.
                TwitchAuth.openBrowser(dc.verificationUriComplete != null && !dc.verificationUriComplete.isBlank()
                        ? dc.verificationUriComplete : dc.verificationUri);
                TwitchAuth.TokenResult tr = twitchAuth.pollForToken(twitchConfig.clientId, dc);
                if (!tr.ok) {
                    pendingUserCode = "";
                    pendingVerificationUri = "";
                    linkState = "error:Twitch link failed: " + tr.error;
                    player.sendMessage(Message.raw("Twitch link failed: " + tr.error));
                    refreshPageSafely(player, page);
                    return;
                }
                TwitchAuth.UserInfo ui = twitchAuth.fetchUser(twitchConfig.clientId, tr.accessToken);
                twitchConfig.accessToken = tr.accessToken;
                twitchConfig.refreshToken = tr.refreshToken;
                // If fetchUser returns null, the tokens are still saved but the previous userId
                // and channel stay unchanged.
                if (ui != null) {
                    twitchConfig.userId = ui.id;
                    twitchConfig.channel = ui.login;
                }
                twitchConfig.save();
                pendingUserCode = "";
                pendingVerificationUri = "";
                linkState = "";
                needsRelink = false;
                // The name shown is the display name, then the stored channel, then "unknown".
                // Example: with no display name and channel "abc", the player reads "Twitch linked
                // as abc".
                player.sendMessage(Message.raw("Twitch linked as "
                        + (ui != null && ui.displayName != null ? ui.displayName
                        : (twitchConfig.channel.isEmpty() ? "unknown" : twitchConfig.channel))));
                refreshPageSafely(player, page);
                // Runs on this worker thread and takes chatLock, so it waits for any refresh or
                // chat start already in progress.
                startTwitchChat();
            } catch (Exception e) {
                pendingUserCode = "";
                pendingVerificationUri = "";
                linkState = "error:Twitch link error: " + e.getMessage();
                player.sendMessage(Message.raw("Twitch link error: " + e.getMessage()));
                System.out.println("[ViewerControlledPlay] Twitch link error: " + e);
                refreshPageSafely(player, page);
            }
        }, "ViewerControl-TwitchLink");
        // As a daemon thread, a poll in progress does not keep the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Rebuilds the link page on the default world's thread when the player has a reference and a
     * default world exists. Otherwise, and after any exception, it rebuilds on the calling thread.
     */
    private void refreshPageSafely(PlayerRef player, TwitchPage page) {
        try {
            Ref<EntityStore> ref = player.getReference();
            World world = Universe.get().getDefaultWorld();
            if (ref == null || world == null) { page.rebuildPublic(); return; }
            world.execute(() -> {
                try { page.rebuildPublic(); } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {
            try { page.rebuildPublic(); } catch (Exception ignored2) {}
        }
    }

    /**
     * Clears the tokens and identity and stops chat before saving. Resetting toldNotLinked lets
     * the next chat retry say the not-linked notice again.
     */
    public void unlinkTwitch() {
        twitchConfig.accessToken = "";
        twitchConfig.refreshToken = "";
        twitchConfig.userId = "";
        twitchConfig.channel = "";
        pendingUserCode = "";
        pendingVerificationUri = "";
        needsRelink = false;
        linkState = "";
        try { if (irc != null) irc.stop(); } catch (Throwable ignored) {}
        toldNotLinked = false;
        twitchConfig.save();
    }

    /**
     * Holding chatLock keeps a refresh from overlapping a chat start on another thread.
     */
    public void refreshTwitchToken() {
        synchronized (chatLock) { refreshTwitchTokenLocked(); }
    }

    private void refreshTwitchTokenLocked() {
        if (refreshingToken) return;
        refreshingToken = true;
        try {
            doRefreshTwitchToken();
        } finally {
            refreshingToken = false;
        }
    }

    public boolean needsRelink() { return needsRelink; }

    /**
     * Any error from the Universe counts as nobody online.
     */
    private boolean anyPlayerOnline() {
        try {
            Universe u = Universe.get();
            return u != null && u.getPlayers() != null && !u.getPlayers().isEmpty();
        } catch (Throwable t) { return false; }
    }

    /**
     * Logs the message and also sends it to every online player.
     */
    public void noticeText(String msg) {
        System.out.println("[ViewerControlledPlay] " + msg);
        noticeOnceToPlayers(msg);
    }

    /**
     * Sends the message once to each online player per call. Errors are swallowed, so a notice
     * never throws to its caller.
     */
    private void noticeOnceToPlayers(String msg) {
        try {
            Universe u = Universe.get();
            if (u == null) return;
            for (PlayerRef p : u.getPlayers()) p.sendMessage(Message.raw(msg));
        } catch (Throwable ignored) {}
    }

    // Throttled to one notice every ten minutes.
    private void noticeRelink(String why) {
        // needsRelink is set on every call, even when the notice itself is throttled.
        // lastRelinkNoticeMs starts at 0, so the first call always notifies; calls at 0, 5 and 11
        // minutes notify at 0 and 11.
        needsRelink = true;
        long now = System.currentTimeMillis();
        if (now - lastRelinkNoticeMs < 10 * 60_000L) return;
        lastRelinkNoticeMs = now;
        System.out.println("[ViewerControlledPlay] Twitch link expired (" + why
                + ") - run /ch_twitch and click Connect Twitch Account to re-link");
        try {
            for (PlayerRef p : Universe.get().getPlayers()) {
                p.sendMessage(Message.raw(
                        "Twitch link expired - open /ch_twitch and click Connect Twitch Account to re-link."));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Trades the refresh token for a new access token. On success it restarts chat and every
     * background worker; each starter returns early if its worker is already running.
     */
    private void doRefreshTwitchToken() {
        // A second instance never refreshes, because refreshing would change the tokens that the
        // other server also uses.
        if (!singleInstance) return;
        if (twitchConfig == null || twitchConfig.refreshToken == null
                || twitchConfig.refreshToken.isEmpty()) {
            System.out.println("[ViewerControlledPlay] No refresh token - please relink via /ch_twitch");
            noticeRelink("no refresh token");
            return;
        }
        TwitchAuth.TokenResult tr = twitchAuth.refresh(twitchConfig.clientId, twitchConfig.refreshToken);
        // Only a rejection asks for a relink. Other failures are logged, and the chat retry tries
        // again on its next run.
        if (!tr.ok) {
            System.out.println("[ViewerControlledPlay] Token refresh failed: " + tr.error);
            if (tr.rejected) noticeRelink("Twitch rejected the saved credentials");
            return;
        }
        needsRelink = false;
        twitchConfig.accessToken = tr.accessToken;
        // Keeps the old refresh token when the response has none.
        if (tr.refreshToken != null && !tr.refreshToken.isEmpty()) {
            twitchConfig.refreshToken = tr.refreshToken;
        }
        if (!twitchConfig.save()) noticeText("Could not save twitch-config.properties - your "
                + "Twitch link may need re-linking after a restart (check the server folder is not read-only).");
        System.out.println("[ViewerControlledPlay] Twitch token refreshed");

        // Runs while chatLock is already held by refreshTwitchToken. The lock is reentrant, and
        // refreshingToken stops a second refresh on this path.
        startTwitchChat();
        synchronized (helperTracker) { if (!helperStarted) { helperTracker.start(); helperStarted = true; } }
        startPayoutTicker();
        startChargeSweeper();
        startChatRetry();
        startDeafenHealer();
        settleUnfinishedPayout();
    }

    /**
     * Public entry point, used by setup, linking, refresh and the retry loop. Every call goes
     * through chatLock.
     */
    public void startTwitchChat() {
        synchronized (chatLock) { startTwitchChatLocked(); }
    }
    /**
     * Serialises chat starts and token refreshes, so two IRC clients are never built at the same
     * time.
     */
    private final Object chatLock = new Object();

    /**
     * Returns early for a second instance or an unlinked config. A rejected token leads to a
     * refresh, which starts chat itself on success.
     */
    private void startTwitchChatLocked() {
        if (!singleInstance) return;
        if (!twitchConfig.isLinked()) {
            System.out.println("[ViewerControlledPlay] Twitch not linked - chat disabled");
            return;
        }
        // Three possible results: FALSE means rejected, null means it could not be checked (for
        // example a network error), and TRUE means valid.
        Boolean valid = twitchAuth.isTokenValidOrUnknown(twitchConfig.accessToken);
        if (Boolean.FALSE.equals(valid)) {
            System.out.println("[ViewerControlledPlay] Twitch token rejected - refreshing before connect");
            refreshTwitchToken();
            return;
        }
        if (valid == null) System.out.println(
                "[ViewerControlledPlay] could not validate the token (network) - connecting anyway");
        // The old connection is stopped before it is replaced, so only one client reads chat.
        if (irc != null) irc.stop();
        irc = new TwitchIrc(this,
                () -> System.out.println("[ViewerControlledPlay] Twitch chat live"),
                this::onChatMessage);
        irc.start();
    }

    // args: user, message, optional owner flag ("1"), optional bits count.
    private void onChatMessage(String[] args) {
        // args[0] and args[1] must be present. Example: {"ann","!heal","0","100"} gives a
        // non-owner with 100 bits.
        String user = args[0];
        String message = args[1];
        boolean isOwner = args.length > 2 && "1".equals(args[2]);
        int bits = 0;
        if (args.length > 3) {
            // A bits value that is missing or cannot be parsed counts as 0.
            try { bits = Integer.parseInt(args[3]); } catch (Exception ignored) {}
        }
        // A reply is sent only when the handler returns one and a connection exists.
        String reply = chatHandler.handle(user, message, isOwner, bits);
        if (reply != null && irc != null) irc.say(reply);
    }

    /**
     * Refund-chat limiter state: the last time each viewer got a message, keyed by lower-cased
     * name, and the times of accepted messages, all guarded by refundChatLock.
     */
    private final Map<String, Long> refundChatAt = new ConcurrentHashMap<>();
    private final Deque<Long> refundChatTimes = new ArrayDeque<>();
    private final Object refundChatLock = new Object();
    /**
     * Volatile because runVoteWinner and the starters read it from other threads while
     * startPayoutTicker replaces it.
     */
    private volatile ScheduledExecutorService payoutTicker;

    // At most one refund message per viewer every 10s and 8 in any 30s window.
    private boolean allowRefundChat(String viewer) {
        // Example: viewer Ann allowed at 0s is refused at 5s and allowed again at 12s, if fewer
        // than 8 messages remain in the window. A refused call records nothing.
        synchronized (refundChatLock) {
            long now = System.currentTimeMillis();
            Long last = refundChatAt.get(viewer.toLowerCase());
            if (last != null && now - last < 10_000L) return false;
            // Times older than 30 seconds are dropped before counting. A time exactly 30 seconds
            // old still counts.
            while (!refundChatTimes.isEmpty() && now - refundChatTimes.peekFirst() > 30_000L) {
                refundChatTimes.pollFirst();
            }
            if (refundChatTimes.size() >= 8) return false;
            refundChatAt.put(viewer.toLowerCase(), now);
            refundChatTimes.addLast(now);
            return true;
        }
    }

    /**
     * The three say methods differ only in which TwitchIrc send they call. Each does nothing
     * without a connection and never throws to its caller.
     */
    public void sayEvent(String message) {
        try { if (irc != null) irc.sayEvent(message); }
        catch (Throwable t) { System.out.println("[ViewerControlledPlay] chat event failed: " + t); }
    }

    public void sayRefund(String message) {
        try { if (irc != null) irc.sayMustReach(message); }
        catch (Throwable t) { System.out.println("[ViewerControlledPlay] chat say failed: " + t); }
    }

    public void sayImportant(String message) {
        try { if (irc != null) irc.sayImportant(message); }
        catch (Throwable t) { System.out.println("[ViewerControlledPlay] chat say failed: " + t); }
    }

    /**
     * Starts, once per chatRetryStarted cycle, a check every 60 seconds after a 60-second delay.
     * It reconnects stale or lost chat, says one-time notices about a missing link or broadcaster,
     * and stops retrying while a relink is needed.
     */
    private void startChatRetry() {
        try {
            // compareAndSet makes only the first of setup and token refresh schedule the loop.
            if (!chatRetryStarted.compareAndSet(false, true)) return;
            chatIo().scheduleWithFixedDelay(() -> {
                try {
                    // A connection that is still open but has gone silent is rebuilt before the
                    // connected check below, which would otherwise treat it as healthy.
                    if (irc != null && irc.isStale(System.currentTimeMillis())) {
                        System.out.println("[ViewerControlledPlay] chat has been silent for minutes - reconnecting");
                        startTwitchChat();
                        return;
                    }
                    if (irc != null && irc.isConnected()) return;
                    if (twitchConfig != null && !twitchConfig.isLinked()) {
                        if (!toldNotLinked) {
                            toldNotLinked = true;
                            System.out.println("[ViewerControlledPlay] Twitch is not linked - run /ch_twitch and click Connect Twitch Account");
                            noticeOnceToPlayers("Twitch is not connected yet - open /ch_twitch and click Connect Twitch Account.");
                        }
                        return;
                    }
                    // Said only when someone is in the game but no player name matches inGameName
                    // or the channel.
                    if (!toldNoBroadcaster && anyPlayerOnline() && broadcasterId() == null) {
                        toldNoBroadcaster = true;
                        noticeText("I can't find you in game, so the pot will never pay. "
                                + "Set inGameName= in twitch-config.properties to your character name.");
                    }
                    // While needsRelink is set, the loop only repeats the throttled notice and
                    // never reconnects, until a link or a successful refresh clears the flag.
                    if (needsRelink) { noticeRelink("chat retry"); return; }
                    System.out.println("[ViewerControlledPlay] chat not connected - retrying");
                    startTwitchChat();
                } catch (Throwable t) {
                    System.out.println("[ViewerControlledPlay] chat retry failed: " + t);
                }
            }, 60, 60, TimeUnit.SECONDS);
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] could not start chat retry: " + t);
        }
    }

    // Restores hearing for players whose deafen effect is no longer active.
    private void startDeafenHealer() {
        try {
            // Needs the payout ticker. Called before startPayoutTicker, it returns without
            // scheduling anything and without setting its flag.
            if (payoutTicker == null) return;
            if (!deafenHealerStarted.compareAndSet(false, true)) return;
            // First run after 10 seconds, then every 60 seconds. Each world's check is queued on
            // that world's own thread, because it reads the player refs there.
            payoutTicker.scheduleWithFixedDelay(() -> {
                try {
                    Universe universe = Universe.get();
                    if (universe == null) return;
                    for (World w : universe.getWorlds().values()) {
                        try {
                            w.execute(() -> {
                                try {
                                    for (PlayerRef player : w.getPlayerRefs()) {
                                        if (!DeafenCommand.isActive(player.getUuid())) DeafenCommand.restore(player);
                                    }
                                } catch (Throwable ignored) {}
                            });
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable t) {
                    System.out.println("[ViewerControlledPlay] deafen heal skipped: " + t);
                }
            }, 10, 60, TimeUnit.SECONDS);
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] could not start deafen healer: " + t);
        }
    }

    /**
     * Finishes a pot payout left pending by a restart. The callback credits each share as TP, and
     * the winner, if any, is told in chat and in game.
     */
    private void settleUnfinishedPayout() {
        try {
            // addTp is called with false as its last argument for each share.
            String winner = talePot.settlePending((name, amount) -> {
                if (chatPoints != null) chatPoints.addTp(name, amount.intValue(), false);
            });
            if (winner != null) {
                sayRefund("@" + winner + " - the Pot finished paying out after a restart.");
                try {
                    Universe universe = Universe.get();
                    if (universe != null) universe.sendMessage(
                            Message.raw("@" + winner + " - the Pot finished paying out after a restart."));
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] pot settle skipped: " + t);
        }
    }

    public void sayInChat(String message) {
        try { if (irc != null) irc.say(message); }
        catch (Throwable t) { System.out.println("[ViewerControlledPlay] chat say failed: " + t); }
    }
    public ChatPoints getChatPoints() { return chatPoints; }

    /**
     * These times are touched only by the payout ticker's single thread. Starting at 0 makes the
     * first tick request names and pay out at once.
     */
    private long lastPayoutMs = 0;
    private long lastNamesMs = 0;

    /**
     * Refunds every charge that has gone unclaimed longer than the threshold and returns how many
     * refunds named a viewer.
     */
    private int sweepCharges(long olderThanMs) {
        int refunded = 0;
        for (ChargeRegistry.Sweepable victim : charges.collectUnclaimed(olderThanMs)) {
            try {
                // noEndCast is true, so the sweeper never frees an in-flight slot. That slot
                // expires on its own after IN_FLIGHT_TTL_MS.
                String who = refundCharge(victim.playerId(), victim.key(), victim.charge(), "never ran", true);
                if (who != null) refunded++;
            } catch (Throwable t) {
                System.out.println("[ViewerControlledPlay] sweep refund failed: " + t);
            }
        }
        return refunded;
    }
    /**
     * Plain volatile flags, set and read without compare-and-set; only startPayoutTicker is
     * synchronized.
     */
    private volatile boolean sweeperStarted = false;
    private volatile boolean helperStarted = false;
    private final AtomicBoolean deafenHealerStarted = new AtomicBoolean(false);
    private final AtomicBoolean retryStarted = new AtomicBoolean(false);

    private ScheduledExecutorService ioTicker;
    /**
     * Every 30 seconds, after a 30-second delay, it refunds charges older than 90 seconds. A
     * charge that is never claimed is refunded on one of the first sweeps after it passes 90
     * seconds.
     */
    private void startChargeSweeper() {
        try {
            if (payoutTicker == null || sweeperStarted) return;
            sweeperStarted = true;
            // The catch inside the task matters: a scheduled task that throws is cancelled by
            // ScheduledExecutorService.
            payoutTicker.scheduleWithFixedDelay(() -> {
                try {
                    int n = sweepCharges(90_000L);
                    if (n > 0) System.out.println("[ViewerControlledPlay] refunded "
                            + n + " charge(s) that never reached a command body");
                } catch (Throwable t) {
                    System.out.println("[ViewerControlledPlay] charge sweep failed: " + t);
                }
            }, 30, 30, TimeUnit.SECONDS);
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] could not start charge sweeper: " + t);
        }
    }

    /**
     * Synchronized, and returns when a live ticker exists, so repeated calls from setup and
     * refresh keep one payout thread. Each second the tick requests names, ticks votes, drains
     * refunds and jail, then pays out at most once per interval.
     */
    private synchronized void startPayoutTicker() {
        // A ticker that was shut down is replaced with a new executor.
        if (payoutTicker != null && !payoutTicker.isShutdown()) return;
        payoutTicker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread th = new Thread(r, "ViewerControl-Payout");
            th.setDaemon(true);
            return th;
        });
        payoutTicker.scheduleAtFixedRate(() -> {
            try {
                // The payout interval is never below 5 seconds. Example: a cooldown of 3 gives 5
                // seconds, and a cooldown of 60 gives 60.
                int interval = Math.max(5, ChatPoints.TP_CHAT_COOLDOWN_SECONDS);
                long now = System.currentTimeMillis();

                // Names are requested at most every two minutes while connected. The time is
                // stored only after requestNames succeeds, so a throw retries on the next second.
                if (now - lastNamesMs > 120_000L && irc != null && irc.isConnected()) {
                    try { irc.requestNames(); lastNamesMs = now; } catch (Throwable ignored) {}
                }
                try { if (voteManager != null) voteManager.tick(); }
                catch (Throwable t) { System.out.println("[ViewerControlledPlay] vote tick failed: " + t); }
                // Errors from draining refunds and from the jail tick are swallowed, so the payout
                // check below still runs.
                try { if (irc != null) irc.drainPendingRefunds(); } catch (Throwable ignored) {}
                try { JailManager.tick(); } catch (Throwable ignored) {}

                // Everything above runs every second; only the payout below waits for the
                // interval.
                if (now - lastPayoutMs < interval * 1000L) return;
                lastPayoutMs = now;
                int total = chatPoints.payoutRoster();
                if (total > 0) {
                    int normal = ChatPoints.TP_PER_CHAT;
                    // Matches the active rate used in the log. Example: TP_PER_CHAT 10 with a 50
                    // percent bonus gives round(10 × 1.5) = 15.
                    int active = (int) Math.round(normal * (1.0 + ChatPoints.CHAT_BONUS_PERCENT / 100.0));
                    System.out.println("[ViewerControlledPlay] distribution: " + total + " TP"
                            + " across " + chatPoints.rosterSize() + " viewers"
                            + "  (" + chatPoints.lastBaseCount + " lurking @ " + normal
                            + ", " + chatPoints.lastBonusCount + " active @ " + active
                            + " = +" + ChatPoints.CHAT_BONUS_PERCENT + "% within "
                            + ChatPoints.CHAT_WINDOW_SECONDS + "s)");
                }
            } catch (Throwable t) {
                // Catching here keeps the fixed-rate task alive, because a task that throws is
                // never run again by its executor.
                System.err.println("[ViewerControlledPlay] payout tick failed: " + t);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public ChatCommandHandler getChatHandler() { return chatHandler; }
    public TwitchIrc getIrc() { return irc; }
    public ChHttpServer getHttpServer() { return httpServer; }
    public HelperTracker getHelperTracker() { return helperTracker; }

    /**
     * True if any online player has the keep-moving lock. Errors and a missing Universe read as
     * false.
     */
    public boolean isKeepMovingActive() {
        try {
            Universe universe = Universe.get();
            if (universe == null) return false;
            Collection<PlayerRef> players = universe.getPlayers();
            if (players == null) return false;
            for (PlayerRef p : players) {
                if (KeepMovingLock.isActive(p.getUuid())) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // -1 = unknown, 0 = no targets, 1 = at least one target near the player.
    public int toughTargetState() {
        // Counts targets on the world thread and waits up to 150 ms for the answer. A timeout or
        // any exception gives -1.
        try {
            CommandTarget target = resolveCommandTarget();
            if (target == null) {
                return -1;
            } else {
                PlayerRef player = target.player();
                World world = target.world();
                Store<EntityStore> store = world.getEntityStore().getStore();
                Ref<EntityStore> ref = player.getReference();
                // A player with no valid entity reference gives 0, with no query sent to the
                // world.
                if (ref == null || !ref.isValid()) {
                    return 0;
                } else {
                    // The future carries the count from the world thread back to this thread; an
                    // exception inside the task also reaches the get below.
                    CompletableFuture<Integer> result = new CompletableFuture<>();
                    world.execute(() -> {
                        try {
                            result.complete(ToughEnemiesCommand.countTargets(world, store, ref));
                        } catch (Throwable t1) {
                            result.completeExceptionally(t1);
                        }
                    });
                    // Example: a count of 3 gives 1, and a count of 0 gives 0.
                    return result.get(150L, TimeUnit.MILLISECONDS) > 0 ? 1 : 0;
                }
            }
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] toughmobs pre-check inconclusive: " + t);
            return -1;
        }
    }

    /**
     * The shorter overloads pass null for the expected player and the charge, so no target check
     * and no refund on failure take place.
     */
    public boolean dispatchTaleCommand(String commandName, String viewer) { return dispatchTaleCommand(commandName, viewer, null); }

    public boolean dispatchTaleCommand(String commandName, String viewer, UUID expectPlayer) {
        return dispatchTaleCommand(commandName, viewer, expectPlayer, null);
    }

    /**
     * Queues the command on the target's world and returns true once it is queued, not once it
     * succeeds. A command that throws has its charge refunded with the reason "command threw".
     */
    public boolean dispatchTaleCommand(String commandName, String viewer, UUID expectPlayer, ChargeRegistry.Charge charge) {
        CommandTarget target = resolveCommandTarget();
        if (target == null) return false;
        // If the target changed since the charge was made, nothing is queued and nothing is
        // refunded here; the caller gets false.
        if (expectPlayer != null && !expectPlayer.equals(target.player().getUuid())) {
            System.out.println("[ViewerControlledPlay] target changed before dispatch"
                    + " - not running " + commandName + " for " + viewer);
            return false;
        }
        PlayerRef player = target.player();
        World world = target.world();
        // A leading slash is removed: "/heal" becomes "heal". The stripped name is also the key
        // used for the refund below.
        String cmd = commandName.startsWith("/") ? commandName.substring(1) : commandName;
        try {
            world.execute(() -> {
                try {
                    System.out.println("[ViewerControlledPlay] Twitch: " + viewer + " -> " + cmd);
                    CommandManager.get().handleCommand(player, cmd);
                } catch (Throwable t1) {
                    System.out.println("[ViewerControlledPlay] Twitch dispatch failed for " + cmd + ": " + t1);
                    // With a null charge nothing is refunded, so who stays null and nothing is
                    // logged.
                    try {
                        String who = charge == null ? null
                                : refundCharge(target.player().getUuid(), cmd, charge, "command threw");
                        if (who != null) System.out.println("[ViewerControlledPlay] refunded " + who
                                + " after the command threw");
                    } catch (Throwable ignored) {}
                }
            });
            // Reached as soon as execute accepts the task, before the command has run.
            return true;
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] could not queue " + cmd + ": " + t);
            return false;
        }
    }

    /**
     * Looks for inGameName first, then the channel name, both case-insensitive. Unlike
     * resolveCommandTarget it never falls back to an arbitrary player, so it returns null when
     * neither name matches.
     */
    public UUID broadcasterId() {
        try {
            Universe universe = Universe.get();
            if (universe == null) return null;
            Collection<PlayerRef> players = universe.getPlayers();
            if (players == null) return null;
            String channel = null;
            String inGame = null;
            try {
                channel = getTwitchConfig().channel;
                inGame = getTwitchConfig().inGameName;
            } catch (Throwable ignored) {}
            if (inGame != null && !inGame.isBlank()) {
                for (PlayerRef p : players) {
                    if (p.getUsername() != null && p.getUsername().equalsIgnoreCase(inGame)) return p.getUuid();
                }
            }
            if (channel != null && !channel.isBlank()) {
                for (PlayerRef p : players) {
                    if (p.getUsername() != null && p.getUsername().equalsIgnoreCase(channel)) return p.getUuid();
                }
            }
            // Also reached when both names are blank or unset, which the chat retry reports as a
            // missing broadcaster.
            return null;
        } catch (Throwable t) {
            return null;
        }
    }
    private final AtomicBoolean chatRetryStarted = new AtomicBoolean(false);
    private ScheduledExecutorService chatTicker;

    /**
     * Creates the single daemon chat thread on first use and again after a shutdown. It returns
     * null once shuttingDown is set.
     */
    private ScheduledExecutorService chatIo() {
        synchronized (executorLock) {
            if (shuttingDown) return null;
            if (chatTicker == null || chatTicker.isShutdown()) {
                chatTicker = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "ViewerControl-Chat");
                    t.setDaemon(true);
                    return t;
                });
            }
            return chatTicker;
        }
    }

    /**
     * Guards creating and clearing both executors, so shutdown and lazy creation cannot
     * interleave.
     */
    private final Object executorLock = new Object();
    private volatile boolean shuttingDown;

    /**
     * The same lazy single-thread pattern as chatIo, for general background work on the IO thread.
     */
    private ScheduledExecutorService io() {
        synchronized (executorLock) {
            if (shuttingDown) return null;
            if (ioTicker == null || ioTicker.isShutdown()) {
                ioTicker = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "ViewerControl-IO");
                    t.setDaemon(true);
                    return t;
                });
            }
            return ioTicker;
        }
    }

    /**
     * Runs the task on the chat thread and logs its exceptions. During shutdown it hands the task
     * to runOffThread.
     */
    public void runOnChat(Runnable task) {
        try {
            ScheduledExecutorService executor = chatIo();
            if (executor != null) {
                executor.execute(() -> {
                    try { task.run(); } catch (Throwable t) {
                        System.out.println("[ViewerControlledPlay] chat task failed: " + t);
                    }
                });
            } else {
                runOffThread(task);
            }
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] could not queue chat task: " + t);
        }
    }

    /**
     * Runs tasks on the IO thread. Task exceptions are logged, and queueing errors are logged
     * without running the task.
     */
    public void runOffThread(Runnable task) {
        try {
            ScheduledExecutorService executor = io();
            if (executor != null) {
                executor.execute(() -> {
                    try { task.run(); } catch (Throwable t) {
                        System.out.println("[ViewerControlledPlay] background task failed: " + t);
                    }
                });
            } else {
                // During shutdown io() returns null, so the task runs on the calling thread.
                task.run();
            }
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] could not queue background task: " + t);
        }
    }

    public UUID commandTargetId() {
        CommandTarget t = resolveCommandTarget();
        return t == null ? null : t.player().getUuid();
    }

    /**
     * Pairs the chosen player with the world they are in, so dispatch and checks run on the right
     * world thread.
     */
    private record CommandTarget(PlayerRef player, World world) {}

    // Prefers the configured in-game name, then the Twitch channel name, then any online player.
    private CommandTarget resolveCommandTarget() {
        try {
            Universe universe = Universe.get();
            if (universe == null) return null;
            Collection<PlayerRef> players = universe.getPlayers();
            if (players == null || players.isEmpty()) return null;
            String inGame = null;
            String channel = null;
            try {
                inGame = getTwitchConfig().inGameName;
                channel = getTwitchConfig().channel;
            } catch (Throwable ignored) {}
            PlayerRef target = null;
            if (inGame != null && !inGame.isBlank()) {
                for (PlayerRef p : players) {
                    if (p.getUsername() != null && p.getUsername().equalsIgnoreCase(inGame))
                    { target = p; break; }
                }
            }

            // Only a null channel is skipped here. A blank channel matches only a player whose
            // name is empty.
            if (target == null && channel != null) {
                for (PlayerRef p : players) {
                    if (p.getUsername() != null && p.getUsername().equalsIgnoreCase(channel))
                    { target = p; break; }
                }
            }
            // With no name match, the first player in the collection's iteration order becomes the
            // target.
            if (target == null) target = players.iterator().next();
            // The world starts as the default world and is replaced by the world whose config UUID
            // equals the player's world UUID.
            World world = universe.getDefaultWorld();
            if (target.getWorldUuid() != null) {
                for (World w : universe.getWorlds().values()) {
                    if (target.getWorldUuid().equals(w.getWorldConfig().getUuid())) { world = w; break; }
                }
            }
            // With neither a matching world nor a default world, there is no target.
            if (world == null) return null;
            return new CommandTarget(target, world);
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] could not resolve a command target: " + t);
            return null;
        }
    }
    /**
     * Holds every pending charge; claim, refund, sweep and clear all go through it.
     */
    private final ChargeRegistry charges = new ChargeRegistry();

    /**
     * Records the viewer as owner of the "playerId|key" slot, for example "uuid|heal", so that
     * claimCharge can pass that owner. It is meant to follow beginCast, which clears the owner.
     */
    public ChargeRegistry.Charge recordCharge(UUID playerId, String viewer, String key, int amount, ChargeRegistry.Kind kind) {
        castOwner.put(playerId + "|" + key, viewer);
        return charges.record(playerId, viewer, key, amount, kind);
    }

    /**
     * Same as recordCharge, but passes true as the extra argument to ChargeRegistry.record.
     */
    public ChargeRegistry.Charge recordChildCharge(UUID playerId, String viewer, String key, int amount, ChargeRegistry.Kind kind) {
        castOwner.put(playerId + "|" + key, viewer);
        return charges.record(playerId, viewer, key, amount, kind, true);
    }
    /**
     * Maps each "playerId|key" slot to the time its cast began.
     */
    private final Map<String, Long> inFlight = new ConcurrentHashMap<>();

    /**
     * Entries older than this count as free, so a cast whose endCast never runs blocks its slot
     * for at most 60 seconds.
     */
    private static final long IN_FLIGHT_TTL_MS = 60_000L;

    /**
     * Claims the slot for a new cast. Example: a begin at 0s succeeds, one at 30s fails, and one
     * at 61s succeeds and overwrites the old time.
     */
    public boolean beginCast(UUID playerId, String key) {
        // A null player or key is always allowed and is never tracked.
        if (playerId == null || key == null) return true;
        String slot = playerId + "|" + key;
        long now = System.currentTimeMillis();
        Long started = inFlight.get(slot);
        // Only a start within the last 60 seconds refuses; the check-then-put is not atomic.
        if (started != null && now - started < IN_FLIGHT_TTL_MS) return false;
        inFlight.put(slot, now);
        // Clears any owner left from an earlier cast, so the owner set by the next recordCharge
        // belongs to this cast.
        castOwner.remove(slot);
        return true;
    }

    /**
     * Frees the slot and forgets its owner. A null player or key does nothing.
     */
    public void endCast(UUID playerId, String key) {
        if (playerId == null || key == null) return;
        inFlight.remove(playerId + "|" + key);
        castOwner.remove(playerId + "|" + key);
    }
    /**
     * Maps each slot to the viewer who paid for the current cast. It is read by claimCharge.
     */
    private final Map<String, String> castOwner = new ConcurrentHashMap<>();

    /**
     * Recorded as the viewer name on owner-test charges, in place of a real viewer.
     */
    private static final String OWNER_TEST_SCOPE = "\0owner-test";

    /**
     * Looks up the slot's owner and claims the charge with it. The owner is null for a null player
     * or key, or after beginCast or recordOwnerTestCharge cleared it.
     */
    public ChargeRegistry.Charge claimCharge(UUID playerId, String key) {
        String owner = (playerId == null || key == null) ? null
                : castOwner.get(playerId + "|" + key);
        return charges.claim(playerId, key, owner);
    }

    /**
     * Removes the record only if it is still the expected charge, and leaves the cast running.
     */
    public void clearUnchargedRecord(UUID playerId, String key, ChargeRegistry.Charge expected) {
        charges.clear(playerId, key, expected);
    }

    /**
     * Returns only the player of the resolved target and turns any error into null.
     */
    public PlayerRef resolveCommandTargetRef() {
        try {
            CommandTarget t = resolveCommandTarget();
            return t == null ? null : t.player();
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Uses the same 60-second rule as beginCast but changes nothing. A null player or key reads as
     * not in flight.
     */
    public boolean castInFlight(UUID playerId, String key) {
        if (playerId == null || key == null) return false;
        Long started = inFlight.get(playerId + "|" + key);
        return started != null && System.currentTimeMillis() - started < IN_FLIGHT_TTL_MS;
    }

    /**
     * Records a zero-amount TP charge under OWNER_TEST_SCOPE and clears the slot's owner. The
     * viewer argument is not stored.
     */
    public ChargeRegistry.Charge recordOwnerTestCharge(UUID playerId, String viewer, String key) {
        if (playerId != null && key != null) castOwner.remove(playerId + "|" + key);
        return charges.record(playerId, OWNER_TEST_SCOPE, key, 0, ChargeRegistry.Kind.TP, true);
    }
    /**
     * Direct delegates to the registry. The two-argument clearCharge does not end the cast, unlike
     * the three-argument one below.
     */
    public ChargeRegistry.Charge pendingChargeFor(UUID playerId, String key) { return charges.pendingFor(playerId, key); }
    public String refundCharge(UUID playerId, String key, String why) { return charges.refund(playerId, key, why, chatPoints); }
    public void clearCharge(UUID playerId, String key) { charges.clear(playerId, key); }

    /**
     * Removes only a matching record, then frees the in-flight slot as well.
     */
    public void clearCharge(UUID playerId, String key, ChargeRegistry.Charge expected) {
        charges.clear(playerId, key, expected);
        endCast(playerId, key);
    }

    /**
     * The usual refund path: it also ends the cast.
     */
    public String refundCharge(UUID playerId, String key, ChargeRegistry.Charge expected, String why) {
        return refundCharge(playerId, key, expected, why, false);
    }

    /**
     * Returns the refunded viewer, or null when nothing matched. A matched refund ends the cast
     * unless noEndCast is set, tells chat about positive amounts, and clears the viewer's cooldown
     * for the key.
     */
    public String refundCharge(UUID playerId, String key,
                               ChargeRegistry.Charge expected, String why, boolean noEndCast) {
        // A null outcome means no pending charge matched. In that case nothing is said and the
        // cast is not ended.
        ChargeRegistry.RefundResult outcome = charges.refundResult(playerId, key, expected, why, chatPoints);
        // The sweeper passes noEndCast true, so an in-flight slot is left to expire.
        if (outcome != null && !noEndCast) endCast(playerId, key);
        String who = outcome == null ? null : outcome.viewer();
        boolean credited = outcome != null && outcome.credited();
        // Zero-amount charges, such as owner tests and votes, never produce a chat message.
        if (who != null && expected != null && expected.amount() > 0) {
            try {
                String msg;
                // Bits cannot be returned; only the SP award is taken back. Example: a 200 SP
                // charge that is credited back reads "@ann - that did not work (never ran). 200 SP
                // refunded."
                if (expected.kind() == ChargeRegistry.Kind.BITS) {
                    msg = "@" + who + " - that did not work (" + why + "). The "
                            + expected.amount() + " SP award has been taken back where"
                            + " possible; the bits went to Twitch.";
                } else {
                    msg = "@" + who + " - that did not work (" + why + "). "
                            + expected.amount() + " "
                            + (expected.kind() == ChargeRegistry.Kind.SP ? "SP" : "TP")
                            + " refunded.";
                }
                // If the registry could not credit the amount, every message above is replaced by
                // a plea to tell the streamer.
                if (!credited) {
                    String unit = expected.kind() == ChargeRegistry.Kind.BITS
                            ? "SP award" : expected.kind().name();
                    msg = "@" + who + " - that did not work (" + why + ")."
                            + " I could not take back " + expected.amount() + " " + unit
                            + " - please tell the streamer.";
                }
                // Failed refunds are always announced; successful ones are rate-limited.
                if (!credited || allowRefundChat(who)) {
                    sayRefund(msg);
                } else {
                    System.out.println("[ViewerControlledPlay] refund chat suppressed for " + who);
                }
            } catch (Throwable ignored) {}
        }
        // Clears the viewer's cooldown for this key whenever a refund matched, even one with zero
        // amount, so the viewer can try again at once.
        try { if (who != null && expected != null && chatHandler != null) chatHandler.clearCooldownFor(expected.viewer(), key); } catch (Throwable ignored) {}
        return who;
    }
}
