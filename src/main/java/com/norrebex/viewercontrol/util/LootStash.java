package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persistent "parked loot" - viewer items that couldn't fit in the
 * player's inventory.
 *
 * Parked stacks are flushed to disk the moment they're created (a crash
 * must not lose a viewer's loot) as a plain properties file in the data
 * folder passed to {@link #init}. Viewers collect their parked loot with
 * the {@code /ch_collect} command, re-parking whatever still doesn't fit.
 */
public final class LootStash {

    // Parked stacks waiting per viewer, keyed by lowercased viewer name
    private static final Map<String, List<ItemStack>> OWED = new ConcurrentHashMap<>();
    // Bounded parking keeps the file from growing without limit.
    private static final int MAX_STACKS_PER_VIEWER = 100;

    /**
     * Stays null until init succeeds; while null, parkAll refuses and write returns false, so
     * nothing is parked and callers refund.
     */
    private static Path file;
    // True once a file EXISTED but failed to open/read: every later write
    // would overwrite it with only newly parked loot and erase whatever
    // rows never made it into memory - so while this holds, nothing gets
    // parked (callers refund players instead, same as a crashed write).
    private static boolean readFailed;
    /**
     * FileSecurity.lockDown runs once per process, after the first write that succeeds, since the
     * file may not exist before that.
     */
    private static boolean aclLocked;

    private LootStash() {
    }

    /**
     * A null dataDir or a failure creating the directory leaves file null. Parking is then refused
     * rather than the plugin failing to start.
     */
    public static void init(Path dataDir) {
        try {
            if (dataDir == null) return;
            Files.createDirectories(dataDir);
            file = dataDir.resolve("loot_stash.properties");
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] loot stash unavailable: " + e);
        }
    }

    /** Park a stack the inventory couldn't take. Returns false if the disk
     *  write failed (the caller keeps the item).
     *
     *  Graceful refusals below return false WITHOUT writing - callers must
     *  treat false as "don't take the item" and refund it to the player,
     *  never as "parked". */
    public static synchronized boolean park(String viewer, ItemStack stack) {
        // Null or empty stacks are refused with false; the caller's refund of them is harmless.
        if (stack == null || stack.isEmpty()) return false;
        return parkAll(viewer, List.of(stack));
    }

    /** Park several stacks at once in ONE disk write. Same contract as
     *  {@link #park}: false means "don't take the items, refund them". */
    public static synchronized boolean parkAll(String viewer, List<ItemStack> stacks) {
        if (viewer == null || viewer.isBlank() || stacks == null || stacks.isEmpty()) return false;
        if (file == null) {
            System.out.println("[ViewerControlledPlay] loot stash: no data directory - not parking");
            return false;
        }
        if (readFailed) {
            // the disk row exists but was never loaded into memory - a
            // write here would silently destroy it
            System.out.println("[ViewerControlledPlay] loot stash: file unreadable earlier - refusing to overwrite it (caller refunds)");
            return false;
        }
        // Keys are lowercased here, in count, collect and load, so "Bob" and "bob" share one row.
        String key = viewer.toLowerCase();
        // An empty list created here and then refused still sits in OWED, but write skips empty
        // rows, so it never reaches the file.
        List<ItemStack> list = OWED.computeIfAbsent(key, k -> new ArrayList<>());
        int room = MAX_STACKS_PER_VIEWER - list.size();
        // Parking only part of the stacks and returning true would lose the rest, since the caller
        // refunds only on false - so stacks that do not all fit are refused whole.
        if (room < stacks.size()) {
            System.out.println("[ViewerControlledPlay] loot stash: " + viewer + " has " + list.size() + " of "
                    + MAX_STACKS_PER_VIEWER + " stacks parked, no room for " + stacks.size() + " - refusing (caller refunds)");
            return false;
        }
        // Write-then-swap: a failed write leaves memory untouched and the
        // caller refunds - a stack is NEVER half-parked.
        List<ItemStack> next = new ArrayList<>(list);
        next.addAll(stacks);
        // The candidate is a copy, so the live map only changes after the disk write succeeds.
        Map<String, List<ItemStack>> candidate = new HashMap<>(OWED);
        candidate.put(key, next);
        if (!write(candidate)) {
            System.out.println("[ViewerControlledPlay] loot stash: write failed - not parking "
                    + stacks.get(0).getItemId() + " (caller refunds)");
            return false;
        }
        // Memory is updated only once the file already holds the new stacks.
        OWED.put(key, next);
        System.out.println("[ViewerControlledPlay] loot stash: parked " + stacks.size() + " stack(s) for "
                + viewer + " (" + next.size() + " waiting)");
        return true;
    }

    /**
     * Unsynchronized read of a concurrent map; the result may be one park behind.
     */
    public static int count(String viewer) {
        if (viewer == null) return 0;
        List<ItemStack> l = OWED.get(viewer.toLowerCase());
        return l == null ? 0 : l.size();
    }

    /** Total parked stacks across every viewer. */
    public static int totalStacks() {
        int n = 0;
        for (List<ItemStack> l : OWED.values()) n += l.size();
        return n;
    }

    /**
     * {@code /ch_collect}: give parked items best-effort.
     * Whatever still doesn't fit stays queued. Must run on the player's
     * world thread. Returns the number of stacks fully collected.
     */
    public static int collect(PlayerRef player, Ref<EntityStore> ref, Store<EntityStore> store) {
        if (player == null || player.getUsername() == null) return 0;
        String key = player.getUsername().toLowerCase();
        int given;
        int left;
        // The lock covers giving and rewriting, so a park for the same viewer cannot slip in
        // between and be overwritten by the keep list.
        synchronized (LootStash.class) {
            List<ItemStack> owed = OWED.get(key);
            if (owed == null || owed.isEmpty()) return 0;
            List<ItemStack> keep = new ArrayList<>();
            given = 0;
            // Each parked stack is offered once. A partial give counts as not given, and only its
            // remainder stays parked.
            for (ItemStack it : owed) {
                if (tryGive(it, ref, store, keep)) given++;
            }
            left = keep.size();
            if (keep.isEmpty()) OWED.remove(key);
            else OWED.put(key, keep);
            write(OWED);
        }
        System.out.println("[ViewerControlledPlay] loot stash: " + player.getUsername()
                + " collected " + given + ", " + left + " still parked");
        return given;
    }

    /**
     * Returns true only when the whole stack went in. Otherwise it adds the stack, or the
     * remainder, to keep. Throwable is caught so one bad stack cannot end the loop and lose the
     * stacks after it.
     */
    private static boolean tryGive(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store,
                                   List<ItemStack> keep) {
        try {
            ItemStackTransaction tx = Player.giveItem(stack, ref, store);
            if (tx == null || !tx.succeeded()) {
                keep.add(stack);
                return false;
            }
            ItemStack remainder = tx.getRemainder();
            if (remainder == null || remainder.isEmpty()) return true;
            keep.add(remainder);
            return false;
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] loot stash: give failed for "
                    + stack.getItemId() + " - " + t);
            keep.add(stack);
            return false;
        }
    }

    /** Returns false (and logs) when the file can't be written - a park must
     *  never lose an item just because the disk write failed. */
    private static synchronized boolean write(Map<String, List<ItemStack>> snapshot) {
        if (file == null) return false;
        try {
            StringBuilder sb = new StringBuilder("# viewer loot that did not fit in the inventory (collect with /ch_collect)\n");
            for (Map.Entry<String, List<ItemStack>> e : snapshot.entrySet()) {
                // A viewer with nothing parked gets no row at all.
                if (e.getValue().isEmpty()) continue;
                sb.append(e.getKey()).append('=');
                for (int i = 0; i < e.getValue().size(); i++) {
                    if (i > 0) sb.append(',');
                    // Load splits each row at the first '=' and its items on ',', so formatted
                    // items must not contain ',' and keys must not contain '='.
                    sb.append(JailManager.formatItem(e.getValue().get(i)));
                }
                sb.append('\n');
            }
            // Atomic swap: a half-written stash file would come back next
            // boot as entries that fail to parse - silently destroying the
            // viewer's parked loot.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                // Some file systems cannot move atomically; this plain replace still keeps a
                // half-written tmp from ever becoming the stash file.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            if (!aclLocked) {
                FileSecurity.lockDown(file);
                aclLocked = true;
            }
            return true;
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] loot stash write failed: " + e);
            return false;
        }
    }

    // One bad entry must not lock out a viewer's whole stash - a later
    // write would overwrite the file without it and erase those items
    // permanently.
    public static synchronized void load() {
        // A missing file is normal on first boot and is not a read failure.
        if (file == null || !Files.exists(file)) return;
        // Cleared so a reload after the file becomes readable enables parking again.
        readFailed = false; // set again below if the read fails
        final List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // without this flag the first park would overwrite the file
            // with only newly parked loot - erasing the stash rows that
            // failed to read.
            readFailed = true;
            System.out.println("[ViewerControlledPlay] loot stash read failed (" + e
                    + ") - parking disabled so the file is not overwritten");
            return;
        }
        int rows = 0;
        int skipped = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            // A line with no '=' or with an empty key counts as skipped.
            if (eq <= 0) { skipped++; continue; }
            String viewer = line.substring(0, eq).trim().toLowerCase();
            List<ItemStack> list = new ArrayList<>();
            // Blank parts, for example from a trailing comma, are ignored and not counted.
            for (String part : line.substring(eq + 1).split(",")) {
                if (part.isBlank()) continue;
                try {
                    ItemStack st = JailManager.parseStack(part.trim());
                    // A null parse is dropped without being counted as skipped.
                    if (st != null) list.add(st);
                } catch (Throwable bad) {
                    // never let one unparseable leftover abort parsing
                    // of whatever a viewer parked after it
                    System.out.println("[ViewerControlledPlay] loot stash: skipping unreadable entry '"
                            + part.trim() + "' (" + bad + ")");
                    skipped++;
                }
            }
            // Only rows with at least one readable stack enter memory.
            if (!list.isEmpty()) {
                // If the same viewer appears on two lines, the later line replaces the earlier
                // one.
                OWED.put(viewer, list);
                rows++;
            }
        }
        // Stays silent when the file holds only comments or blank lines.
        if (rows > 0 || skipped > 0) {
            System.out.println("[ViewerControlledPlay] loot stash: " + rows + " viewer row(s) loaded"
                    + (skipped > 0 ? ", " + skipped + " unreadable entry(s) skipped" : ""));
        }
    }
}
