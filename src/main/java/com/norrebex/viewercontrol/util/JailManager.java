package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonDocument;

/**
 * Jail: confiscates a player's mining tools, keeps them in a cell, and gives
 * the tools back once they break out.
 *
 * <p>Each tick checks whether the player has left the cell footprint; if so the
 * jail pickaxe is taken back, the confiscated tools are returned and the jail ends.
 *
 * <p>Tools that cannot be handed back are kept in memory and persisted to
 * {@code jail_stash.properties}, and are returned when the player is next online.
 */
public final class JailManager {

    /**
     * Keyed by UUID, while PENDING and OWED_PICK are keyed by lowercased username. A concurrent
     * map is used because tick iterates it while checkOne and release remove entries on world
     * threads.
     */
    private static final Map<UUID, State> JAILED = new ConcurrentHashMap<>();

    /**
     * Stays null until init succeeds. Every stash method returns early while it is null, so owed
     * items then live only in memory.
     */
    private static Path stashFile;

    /** World of the most recently jailed player - the target for pending payout. */
    private static volatile World lastWorld;

    private JailManager() {}

    /** Give the jail a filesystem to persist confiscations to. */
    public static void init(ViewerControl plugin) {
        try {
            Path dir = plugin.getDataDirectory();
            if (dir == null) dir = Path.of(".");
            Files.createDirectories(dir);
            stashFile = dir.resolve("jail_stash.properties");
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] jail stash unavailable: " + e);
        }
    }

    /** True when the stash file row should be paid out, i.e. nothing was paid from memory. */
    public static boolean shouldPayFromFile(boolean paidFromMemory) {
        // saveStash writes PENDING into the file, so a memory entry and its file row describe the
        // same items. Paying both would hand them out twice. For example, if PENDING holds two
        // tools and the row lists the same two, only the memory copy is paid.
        return !paidFromMemory;
    }

    /** Atomically rewrite the stash file from {@code lines}. */
    private static synchronized void writeStashLines(List<String> lines) {
        if (stashFile == null) return;
        try {
            // The file is written to a sibling ".tmp" file and then moved over the real one, so
            // the stash file is never left half-written. Filesystems without atomic move fall back
            // to a plain replacing move.
            Path tmp = stashFile.resolveSibling(stashFile.getFileName() + ".tmp");
            Files.writeString(tmp, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
            try {
                Files.move(tmp, stashFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                Files.move(tmp, stashFile, StandardCopyOption.REPLACE_EXISTING);
            }
            FileSecurity.lockDown(stashFile);
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] jail stash write failed: " + e);
        }
    }

    /** Drop one player's line from the persisted stash once it has been returned. */
    private static synchronized void removeStashLine(String user) {
        if (stashFile == null || !Files.exists(stashFile)) return;
        try {
            List<String> keep = new ArrayList<>();
            for (String line : Files.readAllLines(stashFile, StandardCharsets.UTF_8)) {
                // Comment lines and lines without '=' are kept verbatim. Names are compared
                // case-insensitively, because rows may carry the username as typed while PENDING
                // keys are lowercased.
                if (line.startsWith("#") || !line.contains("=")) { keep.add(line); continue; }
                int eq = line.indexOf('=');
                if (!line.substring(0, eq).equalsIgnoreCase(user)) keep.add(line);
            }
            writeStashLines(keep);
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] jail stash prune failed: " + e);
        }
    }

    /** Persist every player who is still owed pickaxe(s). */
    private static synchronized void saveStash() {
        if (stashFile == null) return;
        try {
            // The file is rebuilt solely from JAILED and PENDING on every call.
            StringBuilder sb = new StringBuilder("# players whose pickaxes are held by !jail\n");
            for (State st : JAILED.values()) {
                appendLine(sb, st.playerRef.getUsername(), st.taken);
            }
            for (Map.Entry<String, List<ItemStack>> e : PENDING.entrySet()) {
                appendLine(sb, e.getKey(), e.getValue());
            }
            // Split back into lines because writeStashLines joins them with "\n" again.
            writeStashLines(Arrays.asList(sb.toString().split("\n")));
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] jail stash write failed: " + e);
        }
    }

    private static void appendLine(StringBuilder sb, String user, List<ItemStack> items) {
        // A null or empty list writes no row at all, so an owed jail pickaxe alone never produces
        // a row.
        if (items == null || items.isEmpty()) return;
        sb.append(user).append('=');
        for (int i = 0; i < items.size(); i++) {
            ItemStack it = items.get(i);
            if (i > 0) sb.append(',');
            sb.append(formatItem(it));
        }
        // The pickaxe suffix is looked up by lowercased name. A row then looks like
        // "name=tool:1:50.0:100.0:|pick:P".
        String pick = OWED_PICK.get(user.toLowerCase());
        if (pick != null) sb.append("|pick:").append(pick);
        sb.append('\n');
    }

    /**
     * Hands back everything held for a player (in memory and in the stash file) and
     * reclaims any jail pickaxe they still carry. Returns how many items were given.
     */
    public static int restorePending(PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        String name = playerRef.getUsername();
        if (name == null) return 0;
        // A player who is still jailed is not paid out; OWED_PICK and PENDING stay untouched.
        if (JAILED.containsKey(playerRef.getUuid())) return 0;
        int given = 0;
        // The owed pickaxe is removed from the map before reclaiming, so a later call does not
        // reclaim it again.
        String owedPick = OWED_PICK.remove(name.toLowerCase());
        if (owedPick != null) {
            try {
                CombinedItemContainer combo = container(store, ref);
                if (combo != null) {
                    List<Short> pickSlots = new ArrayList<>();
                    // Matching slots are collected first and removed afterwards, so the container
                    // is not changed while it is being walked.
                    // One stack only: a pickaxe of the same type the player owned was never confiscated.
                    combo.forEach((slot, stack) -> {
                        if (pickSlots.isEmpty() && stack != null && owedPick.equals(stack.getItemId())) pickSlots.add(slot);
                    });
                    for (short slot : pickSlots) combo.removeItemStackFromSlot(slot);
                    if (!pickSlots.isEmpty()) {
                        System.out.println("[ViewerControlledPlay] jail: reclaimed the " + owedPick + " handed out for the jail");
                    }
                }
            } catch (Throwable t) {
                System.out.println("[ViewerControlledPlay] jail: could not reclaim jail pickaxe - " + t);
            }
        }
        // 1) in-memory pending (disconnect mid-jail)
        List<ItemStack> memory = PENDING.remove(name.toLowerCase());
        boolean paidFromMemory = false;
        if (memory != null && !memory.isEmpty()) {
            paidFromMemory = true;
            List<ItemStack> unsent = new ArrayList<>();
            for (ItemStack it : memory) if (giveOrPark(it, ref, store, unsent)) given++;
            // Whatever did not fit is parked again under the same lowercased key for a later
            // payout.
            if (!unsent.isEmpty()) PENDING.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<>()).addAll(unsent);
        }
        // 2) the file (survives a crash)
        if (stashFile == null || !Files.exists(stashFile)) {
            return given;
        }
        boolean hadRow = false;
        try {
            for (String line : Files.readAllLines(stashFile, StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || !line.contains("=")) continue;
                int eq = line.indexOf('=');
                if (!line.substring(0, eq).equalsIgnoreCase(name)) continue;
                hadRow = true;
                // The row still counts as seen when it is skipped, so it is pruned below once
                // memory paid something.
                if (!shouldPayFromFile(paidFromMemory)) continue;
                String rowValue = line.substring(eq + 1);
                // "|pick:" is six characters long, hence pipe + 6. The suffix is cut off before
                // the items are split.
                int pipe = rowValue.indexOf("|pick:");
                if (pipe >= 0) {
                    String persistedPick = rowValue.substring(pipe + 6).trim();
                    // A pickaxe recorded in the file is adopted only when memory has none. It is
                    // reclaimed in the second pass below.
                    if (!persistedPick.isEmpty() && !OWED_PICK.containsKey(name.toLowerCase())) {
                        OWED_PICK.put(name.toLowerCase(), persistedPick);
                    }
                    rowValue = rowValue.substring(0, pipe);
                }
                List<ItemStack> unsentFile = new ArrayList<>();
                // Items are comma-separated. The Base64 alphabet contains no ',', ':' or '|', so
                // encoded metadata cannot break the row.
                for (String part : rowValue.split(",")) {
                    if (part.isBlank()) continue;
                    ItemStack back = parseStack(part);
                    if (back != null && giveOrPark(back, ref, store, unsentFile)) given++;
                }
                if (!unsentFile.isEmpty()) {
                    PENDING.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<>()).addAll(unsentFile);
                    System.out.println("[ViewerControlledPlay] jail: " + unsentFile.size()
                            + " item(s) could not be returned - kept for later");
                }
            }
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] jail stash read failed: " + e);
        }
        // This second reclaim covers a jail pickaxe learned only from the stash file during this
        // call.
        String lateOwed = OWED_PICK.remove(name.toLowerCase());
        if (lateOwed != null) {
            try {
                CombinedItemContainer combo = container(store, ref);
                if (combo != null) {
                    List<Short> pickSlots = new ArrayList<>();
                    combo.forEach((slot, stack) -> {
                        if (pickSlots.isEmpty() && stack != null && lateOwed.equals(stack.getItemId())) pickSlots.add(slot);
                    });
                    for (short slot : pickSlots) combo.removeItemStackFromSlot(slot);
                }
            } catch (Throwable t) {
                System.out.println("[ViewerControlledPlay] jail: could not reclaim jail pickaxe - " + t);
            }
        }
        // Drop the row once anything was delivered; undelivered items stay parked in PENDING.
        if (hadRow && given > 0) removeStashLine(name);
        else if (hadRow) System.out.println("[ViewerControlledPlay] jail: stash row for " + name
                + " kept - items could not be delivered");
        if (given > 0) {
            System.out.println("[ViewerControlledPlay] jail: returned " + given + " stashed item(s) to " + name);
        }
        return given;
    }

    /** The fields of one serialised stash item. */
    public record Parsed(String id, int qty, double durability, double maxDurability, String metaJson) {}

    /**
     * Serialize a stack to {@code id:qty:dur:max:meta}. The item's metadata is
     * base64-encoded so the ':'-delimited format stays safe.
     */
    public static String formatItem(ItemStack it) {
        String metaJson = null;
        try {
            BsonDocument md = it.getMetadata();
            if (md != null) metaJson = md.toJson();
        } catch (Throwable ignored) { /* metadata optional; id-only restore */ }
        return formatFields(it.getItemId(), it.getQuantity(), it.getDurability(), it.getMaxDurability(), metaJson);
    }

    /** String-level composite serialiser. */
    public static String formatFields(String id, int qty, double dur, double maxDur, String metaJson) {
        String meta = "";
        if (metaJson != null && !metaJson.isBlank()) {
            meta = Base64.getEncoder().encodeToString(metaJson.getBytes(StandardCharsets.UTF_8));
        }
        return id + ":" + qty + ":" + dur + ":" + maxDur + ":" + meta;
    }

    /** String-level composite parser. */
    public static Parsed parseFields(String part) {
        if (part == null) return null;
        try {
            // The split limit of 5 keeps everything after the fourth ':' as the metadata field.
            // "id:2:5.0:10.0:" gives five fields with an empty meta, and "id" alone gives one
            // field.
            String[] fields = part.split(":", 5); // id, qty, dur, max + optional meta tail
            String id = fields[0].trim();
            // Ids that are empty or longer than 80 characters make the whole item unreadable.
            if (id.isEmpty() || id.length() > 80) return null;
            // The quantity is parsed as a long so oversized numbers clamp instead of failing. A
            // value outside long range throws and yields null.
            long qtyRaw = fields.length > 1 ? Long.parseLong(fields[1].trim()) : 1;
            // The quantity is clamped to 1..999: "0" becomes 1 and "5000" becomes 999.
            int qty = (int) Math.max(1, Math.min(999, qtyRaw));
            double maxDur = fields.length > 3 ? Double.parseDouble(fields[3].trim()) : 0;
            double dur = fields.length > 2 ? Double.parseDouble(fields[2].trim()) : 0;
            if (!Double.isFinite(maxDur) || maxDur < 0) maxDur = 0;
            if (!Double.isFinite(dur) || dur < 0) dur = 0;
            // Durability is capped only when a maximum is known. Durability 150 with max 100
            // becomes 100, while max 0 leaves it as parsed.
            if (maxDur > 0) dur = Math.min(maxDur, dur);
            String metaJson = null;
            // Undecodable metadata is logged and dropped; the item is still restored, only without
            // metadata.
            if (fields.length > 4 && !fields[4].isBlank()) {
                try {
                    metaJson = new String(Base64.getDecoder().decode(fields[4].trim()), StandardCharsets.UTF_8);
                } catch (Exception badMeta) {
                    System.out.println("[ViewerControlledPlay] jail: metadata unreadable, restoring plain");
                }
            }
            return new Parsed(id, qty, dur, maxDur, metaJson);
        } catch (Exception bad) {
            // Any other parse error, such as a non-numeric quantity, yields null. parseStack logs
            // that case and skips the item.
            return null;
        }
    }

    /**
     * Parse a serialised item. Accepts both the full {@code id:qty:dur:max:meta} and the
     * id-only form.
     */
    public static ItemStack parseStack(String part) {
        Parsed p = parseFields(part);
        if (p == null) {
            System.out.println("[ViewerControlledPlay] jail: skipping unreadable stash row '" + part + "'");
            return null;
        }
        BsonDocument meta = null;
        if (p.metaJson() != null) {
            try { meta = BsonDocument.parse(p.metaJson()); }
            catch (Exception e) { /* restore without metadata */ }
        }
        // The durability constructor is used only when a maximum durability was stored. Otherwise
        // the item is built from id and quantity, plus metadata if it parsed.
        if (p.maxDurability() > 0) return new ItemStack(p.id(), p.qty(), p.durability(), p.maxDurability(), meta);
        return meta != null ? new ItemStack(p.id(), p.qty(), meta) : new ItemStack(p.id(), p.qty());
    }

    /** Mining-tool test on a lowercased item id. */
    private static boolean isMiningTool(String idLower) {
        // This is a substring test, so any id containing one of these words counts as a mining
        // tool.
        return idLower.contains("pickaxe") || idLower.contains("hatchet") || idLower.contains("axe") || idLower.contains("drill");
    }

    /**
     * The combined container jail operates on: EVERYTHING where available, else the player's
     * hotbar+storage+backpack.
     */
    private static CombinedItemContainer container(Store<EntityStore> store, Ref<EntityStore> ref) {
        try {
            CombinedItemContainer all =
                    InventoryComponent.getCombined(store, ref, InventoryComponent.EVERYTHING);
            // A null result from the wide scan also falls through to the narrower container.
            if (all != null) return all;
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] jail: wide container scan failed ("
                    + t.getClass().getSimpleName() + ") - trying hotbar/storage/backpack");
        }
        try {
            return InventoryComponent.getCombined(store, ref, InventoryComponent.HOTBAR_STORAGE_BACKPACK);
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] jail: no container available - " + t);
            return null;
        }
    }

    /** A trapped player. */
    private static final class State {
        PlayerRef playerRef;
        Ref<EntityStore> ref;
        Store<EntityStore> store;
        World world;
        /**
         * The block position of the cell. checkOne measures the escape footprint from its centre.
         */
        int bx, by, bz;
        String jailPick;
        final List<ItemStack> taken = new ArrayList<>();
    }

    /**
     * Confiscate the player's mining tools and start tracking the escape.
     *
     * @return the number of tools confiscated, {@code -1} if no inventory could be
     *         scanned, or {@code -2} if the player is already jailed.
     */
    public static int start(PlayerRef playerRef, Ref<EntityStore> ref,
                             Store<EntityStore> store, World world, String jailPick,
                             int bx, int by, int bz) {
        // Set before the already-jailed check, so even a refused start moves the pending payout to
        // this world.
        lastWorld = world;
        // A second !jail on a still-jailed player must not overwrite the live
        // state (losing its held pickaxes and breakout tracking), so refuse.
        State live = JAILED.get(playerRef.getUuid());
        if (live != null) {
            System.out.println("[ViewerControlledPlay] jail: " + playerRef.getUsername()
                    + " is already jailed - refusing to start a second sentence");
            return -2;
        }
        // Earlier debts must be paid before this player enters JAILED, because restorePending
        // returns 0 for anyone still jailed.
        restorePending(playerRef, ref, store);
        State st = new State();
        st.playerRef = playerRef; st.ref = ref; st.store = store; st.world = world;
        st.bx = bx; st.by = by; st.bz = bz; st.jailPick = jailPick;
        boolean scanned = false;
        try {
            CombinedItemContainer combo = container(store, ref);
            if (combo != null) {
                scanned = true;
                List<Short> slots = new ArrayList<>();
                combo.forEach((slot, stack) -> {
                    if (stack == null) return;
                    String id = stack.getItemId();
                    // The handed-out jail pickaxe is excluded, so it is never confiscated along
                    // with the player's own tools.
                    if (id != null && !id.equals(jailPick) && isMiningTool(id.toLowerCase())) slots.add(slot);
                });
                for (short slot : slots) {
                    try {
                        ItemStack current = combo.getItemStack(slot);
                        if (current == null) continue;
                        // The stack is copied before its slot is cleared, so the confiscated
                        // record does not depend on the container slot.
                        ItemStack copy = new ItemStack(current.getItemId(), current.getQuantity(),
                                current.getDurability(), current.getMaxDurability(), current.getMetadata());
                        combo.removeItemStackFromSlot(slot);
                        st.taken.add(copy);
                        saveStash();
                    } catch (Throwable t) {
                        System.out.println("[ViewerControlledPlay] jail: could not confiscate slot " + slot + " - " + t);
                    }
                }
                System.out.println("[ViewerControlledPlay] jail: scanned every container, found " + slots.size() + " pickaxe(s)");
            }
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] jail: inventory scan failed - " + t);
        }
        // Keep items from a previous jail that never made it home.
        State previous = JAILED.get(playerRef.getUuid());
        if (previous != null && !previous.taken.isEmpty()) {
            PENDING.computeIfAbsent(playerRef.getUsername().toLowerCase(), k -> new ArrayList<>()).addAll(previous.taken);
            System.out.println("[ViewerControlledPlay] jail: keeping " + previous.taken.size()
                    + " item(s) from an unfinished earlier jail");
        }
        // The state becomes visible to tick and to the stash only from here on.
        JAILED.put(playerRef.getUuid(), st);
        saveStash();
        System.out.println("[ViewerControlledPlay] jail: confiscated " + st.taken.size() + " pickaxe(s) from " + playerRef.getUsername());
        // 0 means the scan succeeded and the player carried no pickaxes;
        // -1 means no container could be scanned.
        return scanned ? st.taken.size() : -1;
    }

    /** Checks every jailed player for a breakout, then pays out pending items. */
    public static void tick() {
        // Iteration over the concurrent map tolerates entries being removed while the loop runs.
        for (Map.Entry<UUID, State> entry : JAILED.entrySet()) {
            State st = entry.getValue();
            try {
                if (st.world == null) continue;
                // checkOne runs on the world's own thread because it reads entity components and
                // changes inventories.
                st.world.execute(() -> checkOne(entry.getKey(), st));
            } catch (Throwable t) {
                System.out.println("[ViewerControlledPlay] jail tick dispatch failed: " + t);
            }
        }
        payPending();
    }

    private static long lastPendingScanMs = 0L;
    private static final long PENDING_SCAN_MS = 2000L;
    private static final Map<String, String> OWED_PICK = new ConcurrentHashMap<>();

    /**
     * Periodic safety net: restores online players who are still owed items without
     * waiting for them to reconnect. Throttled so it does not run every tick.
     */
    private static void payPending() {
        if (PENDING.isEmpty() && (stashFile == null || !Files.exists(stashFile))) return;
        long nowMs = System.currentTimeMillis();
        // tick runs far more often than this, so the payout scan runs at most once every 2000 ms.
        if (nowMs - lastPendingScanMs < PENDING_SCAN_MS) return;
        lastPendingScanMs = nowMs;
        // Use lastWorld (set by start); fall back to the default world when no jail has run yet.
        World w = lastWorld;
        if (w == null) {
            try {
                Universe universe = Universe.get();
                if (universe != null) w = universe.getDefaultWorld();
            } catch (Throwable ignored) { /* universe not ready - no-op */ }
        }
        // With no jail run yet and no default world, nothing is paid this round; it is retried on
        // a later tick.
        if (w == null) return;
        World world = w;
        try {
            world.execute(() -> {
                try {
                    Set<String> owed = owedNames();
                    if (owed.isEmpty()) return;
                    Store<EntityStore> store = world.getEntityStore().getStore();
                    for (PlayerRef p : world.getPlayerRefs()) {
                        // A null username becomes the empty string before the owed-name lookup.
                        String n = p.getUsername() == null ? "" : p.getUsername().toLowerCase();
                        if (!owed.contains(n)) continue;
                        Ref<EntityStore> r = p.getReference();
                        // Players whose entity reference is missing or invalid are left for a
                        // later scan.
                        if (r == null || !r.isValid()) continue;
                        restorePending(p, r, store);
                    }
                } catch (Throwable t) {
                    System.out.println("[ViewerControlledPlay] jail: pending payout failed - " + t);
                }
            });
        } catch (Throwable ignored) { /* execute may throw if world torn down mid-tick */ }
    }

    /**
     * Lowercased usernames that are owed items: pending players not currently jailed,
     * plus every name in the stash file. Used by {@link #payPending}.
     */
    private static Set<String> owedNames() {
        Set<String> names = new HashSet<>(PENDING.keySet());
        for (State st : JAILED.values()) {
            if (st.playerRef != null && st.playerRef.getUsername() != null) {
                // Jailed players are removed from the PENDING names, though stash-file rows below
                // may add them back. restorePending then returns 0 for them.
                names.remove(st.playerRef.getUsername().toLowerCase());
            }
        }
        if (stashFile != null && Files.exists(stashFile)) {
            try {
                for (String line : Files.readAllLines(stashFile, StandardCharsets.UTF_8)) {
                    if (line.startsWith("#") || !line.contains("=")) continue;
                    int eq = line.indexOf('=');
                    names.add(line.substring(0, eq).toLowerCase());
                }
            } catch (Exception e) {
                System.out.println("[ViewerControlledPlay] jail stash read failed: " + e);
            }
        }
        return names;
    }

    private static void checkOne(UUID id, State st) {
        try {
            // An invalid reference means the player has left. Their tools and jail pickaxe move to
            // PENDING and OWED_PICK, are persisted, and the jail ends without a release.
            if (st.ref == null || !st.ref.isValid()) {
                if (st.jailPick != null && st.playerRef.getUsername() != null) {
                    OWED_PICK.put(st.playerRef.getUsername().toLowerCase(), st.jailPick);
                }
                if (!st.taken.isEmpty()) {
                    PENDING.computeIfAbsent(st.playerRef.getUsername().toLowerCase(), k -> new ArrayList<>()).addAll(st.taken);
                    st.taken.clear();
                    System.out.println("[ViewerControlledPlay] jail: " + st.playerRef.getUsername()
                            + " left while jailed - items held for their return");
                }
                JAILED.remove(id);
                saveStash();
                return;
            }
            TransformComponent tc = st.store.getComponent(st.ref,
                    TransformComponent.getComponentType());
            if (tc == null) return;
            double x = tc.getPosition().x, y = tc.getPosition().y, z = tc.getPosition().z;
            // The footprint is measured from the block centre (b + 0.5) with a horizontal
            // tolerance of 1.05. For bx = 10 the player stays inside for x between 9.45 and 11.55.
            // Vertically, by = 64 allows y from 62.5 to 67.6.
            boolean outside = Math.abs(x - (st.bx + 0.5)) > 1.05
                    || Math.abs(z - (st.bz + 0.5)) > 1.05
                    || y < st.by - 1.5 || y > st.by + 3.6;
            if (outside) release(st);
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] jail check failed: " + t);
        }
    }

    private static void release(State st) {
        // Remove the pickaxe we handed them, then give the originals back. Only one stack of its
        // type is taken: a pickaxe of the same type the player already owned was never confiscated.
        try {
            CombinedItemContainer combo = container(st.store, st.ref);
            if (combo != null) {
                List<Short> slots = new ArrayList<>();
                combo.forEach((slot, stack) -> {
                    if (stack == null) return;
                    if (slots.isEmpty() && st.jailPick.equals(stack.getItemId())) slots.add(slot);
                });
                for (short slot : slots) combo.removeItemStackFromSlot(slot);
            }
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] jail: could not take the jail pickaxe back - " + t);
        }
        int returned = 0;
        for (ItemStack stack : st.taken) {
            try {
                List<ItemStack> leftover = new ArrayList<>();
                // On a partial give, leftover holds only the part that did not fit, and only that
                // part is parked.
                if (giveOrPark(stack, st.ref, st.store, leftover)) { returned++; continue; }
                PENDING.computeIfAbsent(st.playerRef.getUsername().toLowerCase(), k -> new ArrayList<>()).addAll(leftover);
                System.out.println("[ViewerControlledPlay] jail: could not return all of " + stack.getItemId() + " - kept the remainder for later");
            } catch (Throwable t) {
                PENDING.computeIfAbsent(st.playerRef.getUsername().toLowerCase(), k -> new ArrayList<>()).add(stack);
                System.out.println("[ViewerControlledPlay] jail: could not return " + stack.getItemId() + " - " + t + " (kept for later)");
            }
        }
        // The count is taken before the clear so the log shows returned out of originally held.
        int expected = st.taken.size();
        st.taken.clear();
        // The state is removed before saveStash, so the released player's taken items are not
        // written back as a jail row.
        JAILED.remove(st.playerRef.getUuid());
        saveStash();
        System.out.println("[ViewerControlledPlay] jail: " + st.playerRef.getUsername()
                + " broke out, returned " + returned + "/" + expected + " pickaxe(s)");
        VisualHelper.showTitleToPlayer(st.playerRef, "FREE", "Your pickaxe is back");
    }

    /** Items owed to players who are not jailed, keyed by lowercased username. */
    private static final Map<String, List<ItemStack>> PENDING = new ConcurrentHashMap<>();

    /** End every jail: remember the jail pickaxe to reclaim and keep the originals safe for later. */
    public static void releaseAll() {
        for (State st : JAILED.values()) {
            if (st.jailPick != null && st.playerRef.getUsername() != null) {
                OWED_PICK.put(st.playerRef.getUsername().toLowerCase(), st.jailPick);
            }
            if (!st.taken.isEmpty()) {
                PENDING.computeIfAbsent(st.playerRef.getUsername().toLowerCase(), k -> new ArrayList<>()).addAll(st.taken);
            }
        }
        // Everything is moved to PENDING and OWED_PICK first, so clearing the map loses no items.
        JAILED.clear();
        // Anyone who was jailed or still owed something is written to
        // jail_stash.properties; say so, so the file can never be missed.
        saveStash();
        if (!PENDING.isEmpty()) System.out.println("[ViewerControlledPlay] jail: " + PENDING.size()
                + " player(s) still owed pickaxes - kept in jail_stash.properties");
    }

    /** Hand a stack to a player; whatever the inventory can't take is reported into {@code leftover}. True only when everything was given. */
    private static boolean giveOrPark(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store, List<ItemStack> leftover) {
        if (stack == null) return true;
        try {
            ItemStackTransaction tx =
                    Player.giveItem(stack, ref, store);
            // A failed or missing transaction parks the whole stack. A remainder parks only the
            // rest: giving 5 where 2 fit parks 3.
            if (tx == null || !tx.succeeded()) { leftover.add(stack); return false; }
            ItemStack remainder = tx.getRemainder();
            if (remainder == null || remainder.isEmpty()) return true;
            leftover.add(remainder);
            return false;
        } catch (Throwable t) {
            // Not worth losing over - hold it and try again later.
            System.out.println("[ViewerControlledPlay] jail: give failed for " + stack.getItemId() + " - " + t);
            leftover.add(stack);
            return false;
        }
    }

    /**
     * Undo a half-finished start: return every pickaxe confiscated so far and drop
     * the tracked state. Items that can't be handed back right now are kept for
     * later rather than lost.
     */
    public static void rollbackStart(PlayerRef playerRef) {
        if (playerRef == null) return;
        // The state is removed first so tick stops checking this player while the items are handed
        // back.
        State st = JAILED.remove(playerRef.getUuid());
        if (st != null) {
            for (ItemStack it : st.taken) {
                // giveOrPark reports the whole stack, or only the remainder that did not fit.
                List<ItemStack> leftover = new ArrayList<>();
                if (!giveOrPark(it, st.ref, st.store, leftover)) {
                    PENDING.computeIfAbsent(playerRef.getUsername().toLowerCase(), k -> new ArrayList<>()).addAll(leftover);
                }
            }
            st.taken.clear();
            saveStash();
        }
        System.out.println("[ViewerControlledPlay] jail: start rolled back for " + playerRef.getUsername());
    }

    // ---- queries ----
    public static boolean isJailed(UUID id) { return id != null && JAILED.containsKey(id); }
    public static int jailedCount() { return JAILED.size(); }
}
