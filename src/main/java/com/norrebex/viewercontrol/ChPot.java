package com.norrebex.viewercontrol;

import com.norrebex.viewercontrol.twitch.ChatPoints;

import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BiConsumer;

/** The prize pool. Viewers feed it with TP; when the broadcaster dies, the whole
 *  pool is paid out to the LAST viewer who put something in, then it resets to 0.
 *  The pot is persisted so a restart does not throw it away. */
public class ChPot {

    private final ViewerControl plugin;

    /**
     * Fields are volatile so snapshotUnlocked() can read them under saveLock without holding the
     * object monitor.
     */
    private volatile int pot = 0;
    private volatile String lastContributor = null;

    /** Payout journal - set before credit is attempted, cleared once the payout has finished. */
    private volatile String pendingWinner;
    private volatile int pendingAmount;
    /** The winner's TP just before the payout, or -1 when unknown. */
    private volatile int pendingPreTp = -1;

    /** Set once credit has run and the points file was saved; tells settlePending() that the
     *  winner was already paid and only the journal is left to clear. */
    private volatile boolean pendingCredited;

    /** Guards a second payout() while the first credit is still running, so the pot is never credited twice. */
    private boolean payoutInFlight;
    /** Where the pot is remembered across restarts (null until load() finds the data directory). */
    private Path file;

    public ChPot(ViewerControl plugin) {
        this.plugin = plugin;
        // If plugin or its data directory is null, file stays null. The pot then lives in memory
        // only and every save is skipped.
        load();
    }

    // ---- persistence --------------------------------------------------------------------------

    private void load() {
        try {
            if (plugin == null) return;                          // no plugin instance
            Path dir = plugin.getDataDirectory();
            if (dir == null) return;
            Files.createDirectories(dir);
            file = dir.resolve("pot.properties");
            if (!Files.exists(file)) return;
            for (String line : Files.readAllLines(file)) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                int eq = t.indexOf('=');
                // Lines without '=' or with an empty key are skipped.
                if (eq <= 0) continue;
                String k = t.substring(0, eq).trim(), v = t.substring(eq + 1).trim();
                if (k.equals("pot")) {
                    // A negative stored pot is clamped to 0. An unparsable value leaves the pot at
                    // 0.
                    try { pot = Math.max(0, Integer.parseInt(v)); } catch (Exception ignored) {}
                } else if (k.equals("lastContributor")) {
                    lastContributor = (v == null || v.isEmpty()) ? null : v;
                }
                if (k.equals("pendingWinner")) pendingWinner = (v == null || v.isEmpty()) ? null : v;
                // pendingAmount is not clamped. settlePending() treats any value of 0 or below as
                // no journal.
                if (k.equals("pendingAmount")) { try { pendingAmount = Integer.parseInt(v.trim()); } catch (Exception ignored) {} }
                if (k.equals("pendingPreTp")) { try { pendingPreTp = Integer.parseInt(v.trim()); } catch (Exception ignored) {} }
                if (k.equals("pendingCredited")) pendingCredited = Boolean.parseBoolean(v.trim());
            }
            System.out.println("[ViewerControlledPlay] pot restored: " + pot + (lastContributor == null ? "" : " (credited to " + lastContributor + ")"));
        } catch (Throwable t) { System.out.println("[ViewerControlledPlay] pot load failed: " + t); }
    }

    /** Serializes writes: if save() ran as scattered async tasks, a stale snapshot
     *  could land on disk LATER than a newer one and persist a wrong contributor. */
    private final Object saveLock = new Object();

    // Builds the file contents from the current field values.
    private String snapshotUnlocked() {
        int p = pot; String lc = lastContributor;
        String pw = pendingWinner; int pa = pendingAmount; int ppt = pendingPreTp; boolean pc = pendingCredited;
        return "# ViewerControlledPlay - pot prize pool\n"
             + "pot=" + p + "\n"
             + "lastContributor=" + (lc == null ? "" : lc) + "\n"
             + "pendingWinner=" + (pw == null ? "" : pw) + "\n"
             + "pendingAmount=" + pa + "\n"
             + "pendingPreTp=" + ppt + "\n"
             + "pendingCredited=" + pc + "\n";
    }

    /** Writes the current state now, in the caller's thread. Returns false if it could not be persisted. */
    private boolean saveNow() {
        if (file == null) return true;                   // not initialized yet: in-memory only, nothing to lose on disk
        synchronized (saveLock) { return writePot(snapshotUnlocked()); }
    }

    private boolean writePot(String body) {
        // The nanoTime suffix keeps temp names distinct across writes. The finally block removes
        // the temp file whenever no move consumed it.
        Path tmp = file.resolveSibling(file.getFileName() + "." + System.nanoTime() + ".tmp");
        try {
            Files.writeString(tmp, body);
            // The replace can be denied while the file is briefly locked - retry a few times,
            // THEN fall back to a direct write so the state still reaches the disk.
            for (int attempt = 0; attempt < 4; attempt++) {
                try {
                    // An atomic replace means a reader sees either the old file or the new one,
                    // never a half-written body.
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    return true;
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                    return true;
                } catch (AccessDeniedException busy) {
                    // The waits are 25, 50, 75 and 100 ms, up to 250 ms in total before the direct
                    // write.
                    try { Thread.sleep(25L * (attempt + 1)); }
                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            }
            // This direct write is not atomic. It runs after four denied moves or after an
            // interrupt.
            Files.writeString(file, body);
            return true;
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] pot save failed: " + t);
            return false;
        } finally { try { Files.deleteIfExists(tmp); } catch (Throwable ignored) {} }
    }

    /** Writes the pot to disk right now, in the caller's thread. */
    public void flushNow() { saveNow(); }

    /** Queues a save. The snapshot is taken under saveLock when the write runs, so an older
     *  snapshot can never be written after a newer one. */
    private void save() {
        if (file == null) return;
        Runnable r = () -> { synchronized (saveLock) { writePot(snapshotUnlocked()); } };
        try { if (plugin != null) plugin.runOffThread(r); else r.run(); }
        catch (Throwable t) { r.run(); }   // executor unavailable -> write inline, a lost pot is worse than a blocked thread
    }

    // ---- pot ops ------------------------------------------------------------------------------

    /** Adds amount TP to the pot (amount > 0), records the contributor.
     *  Returns the new total. */
    public synchronized int contribute(String viewerName, int amount) {
        // Non-positive amounts leave the pot and the contributor unchanged and skip the save.
        if (amount <= 0) return pot;
        // A gift near Integer.MAX_VALUE would overflow the int and the pot would come out
        // negative - saturate at Integer.MAX_VALUE instead.
        pot = (int) Math.min(Integer.MAX_VALUE, (long) pot + amount);
        // Every gift replaces the contributor, however small, and the latest giver takes the whole
        // pot.
        lastContributor = viewerName;
        save();
        return pot;
    }

    /** Pays the whole pool to the last contributor and clears it. Called when the broadcaster dies.
     *  Returns the win message, or null when nothing was paid. If the winner cannot be credited,
     *  the pot is KEPT and can be settled later via /ch_pot payout. */
    public String payout() {
        return payout((name, amount) -> {
            ChatPoints points = plugin == null ? null : plugin.getChatPoints();
            if (points == null) throw new IllegalStateException("points store unavailable");
            if (points.isDenied(name)) throw new IllegalStateException("viewer is banned");
            points.addTp(name, amount, false);
            if (!points.saveDurably()) {
                // The credit did not reach the disk: take the TP back so the pot can be restored instead.
                points.undoAddTp(name, amount);
                throw new IllegalStateException("points file could not be written");
            }
            // From here the TP are on disk, so nothing may undo them; record that before returning.
            synchronized (this) { pendingCredited = true; }
            saveNow();
        });
    }

    /** payout() with the credit step supplied by the caller. */
    public String payout(BiConsumer<String, Integer> credit) {
        String winner;
        int won;
        synchronized (this) {
            // A payout already running must not be started a second time.
            if (payoutInFlight) return null;
            if (pot <= 0) return null;
            winner = lastContributor;
            won = pot;
            // A pot with no recorded contributor, for example one loaded with an empty
            // lastContributor, is zeroed without paying anyone.
            if (winner == null || won <= 0) { pot = 0; return null; }
            // payoutInFlight guards the whole pending phase: a new death exits above while the credit runs.
            pot = 0;
            pendingWinner = winner; pendingAmount = won; payoutInFlight = true;
            // The balance before the payout lets settlePending() report a winner who already seems
            // to hold the prize.
            pendingPreTp = plugin != null && plugin.getChatPoints() != null ? plugin.getChatPoints().tpOf(winner) : -1;
            pendingCredited = false;
        }
        // The journal must be on disk before any TP move. After a restart mid-credit, load()
        // restores pendingWinner and settlePending() can finish the payout.
        if (!saveNow()) {
            // Not even the journal reached the disk: pay nothing rather than announce a win that could not be
            // persisted.
            synchronized (this) { pot = (int) Math.min(Integer.MAX_VALUE, (long) pot + won); pendingWinner = null; pendingAmount = 0; pendingCredited = false; payoutInFlight = false; }
            System.out.println("[ViewerControlledPlay] pot not paid (write failed), pot kept at " + pot);
            return null;
        }
        try {
            credit.accept(winner, won);
        } catch (Throwable t) {
            // Restore the pot only if the winner was not already credited; otherwise the prize would be paid twice.
            synchronized (this) {
                // The re-add saturates at Integer.MAX_VALUE, the same way contribute() does.
                if (!pendingCredited) pot = (int) Math.min(Integer.MAX_VALUE, (long) pot + won);
                pendingWinner = null; pendingAmount = 0; pendingCredited = false; payoutInFlight = false;
            }
            // On this failure path the save is queued rather than written inline.
            save();
            System.out.println("[ViewerControlledPlay] pot payout failed, pot restored to " + pot + ": " + t);
            return null;
        }
        // pendingCredited is left as it is. With pendingWinner null, settlePending() returns
        // before reading it.
        synchronized (this) { pendingWinner = null; pendingAmount = 0; payoutInFlight = false; }   // paid - the journal may go
        saveNow();   // clear the journal on disk as well
        return winner + " won " + won + " TP from the Pot!";
    }

    /** Finishes a payout that was journaled in pot.properties but not completed. Returns the winner's name
     *  once the prize has been paid and recorded, null otherwise (including when the winner had already
     *  been credited and only the journal was cleared). For a banned winner the journal is KEPT. */
    public String settlePending(BiConsumer<String, Integer> credit) {
        String winner; int won; int preTp;
        synchronized (this) {
            // Same single-credit rule as payout(): a second settle in this window would pay a won pot twice.
            if (payoutInFlight) return null;
            if (pendingWinner == null || pendingAmount <= 0) return null;
            // payoutInFlight is claimed here, and the finally block below releases it on every
            // exit, including thrown exceptions.
            winner = pendingWinner; won = pendingAmount; preTp = pendingPreTp; payoutInFlight = true;
        }
        try {
            return settleLocked(credit, winner, won, preTp);
        } finally { synchronized (this) { payoutInFlight = false; } }
    }

    private String settleLocked(BiConsumer<String, Integer> credit, String winner, int won, int preTp) {
        ChatPoints points = plugin == null ? null : plugin.getChatPoints();
        if (points == null) {
            System.out.println("[ViewerControlledPlay] pot journal kept: points store unavailable");
            return null;
        }
        // A banned winner returns null with the journal intact and the flag released, so a later
        // settle can retry after an unban.
        if (points.isDenied(winner)) {
            // A banned winner is not paid now, but the journal is kept so the prize is not lost.
            System.out.println("[ViewerControlledPlay] pot journal kept: " + winner + " is banned, " + won + " TP unclaimed - unban them or use /ch_pot fill");
            return null;
        }
        if (pendingCredited) {
            // credit() already saved the TP; clearing the journal is the whole job.
            synchronized (this) { pendingWinner = null; pendingAmount = 0; pendingPreTp = -1; pendingCredited = false; }
            saveNow();
            System.out.println("[ViewerControlledPlay] pot journal cleared: " + winner + " was already credited " + won + " TP");
            return null;
        }
        // If the winner's TP already reach the pre-payout balance plus the prize, the payout may have
        // landed already; make that visible in the log, but pay anyway.
        if (preTp >= 0 && points.tpOf(winner) >= (long) preTp + won)
            System.out.println("[ViewerControlledPlay] pot journal: " + winner + " has earned TP since the payout - paying anyway (pendingCredited is false)");
        try {
            credit.accept(winner, won);
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] could not settle unfinished pot payout: " + t);
            return null;
        }
        // Durability is checked here because the credit callback passed in by the caller may not
        // save the points itself.
        if (!points.saveDurably()) {
            // The credit is not on disk yet: take the TP back and keep the journal, so the prize is
            // neither declared paid nor paid a second time by the retry.
            points.undoAddTp(winner, won);
            System.out.println("[ViewerControlledPlay] pot settle not durable - journal kept for the next start");
            return null;
        }
        synchronized (this) { pendingWinner = null; pendingAmount = 0; pendingPreTp = -1; pendingCredited = false; }
        // The fields are already cleared in memory, but if this write fails the journal stays on
        // disk until the next successful save.
        if (!saveNow()) {
            // The old journal is still on disk and could be paid again after a restart.
            System.out.println("[ViewerControlledPlay] pot settle not recorded (write failed)");
            return null;
        }
        System.out.println("[ViewerControlledPlay] settled unfinished pot payout: " + winner + " +" + won + " TP");
        return winner;
    }

    /** Empties the pot without paying (e.g. /ch_pot clear). */
    public void clear() { synchronized (this) { pot = 0; lastContributor = null; pendingWinner = null; pendingAmount = 0; pendingCredited = false; payoutInFlight = false; } saveNow(); }

    private boolean pendingWinnerMatches(String winner, int won) {
        return winner != null && winner.equals(pendingWinner) && pendingAmount == won;
    }

    // ---- views --------------------------------------------------------------------------------

    public synchronized String getLastContributor() { return lastContributor; }
    /**
     * Reads hold the object monitor, so a caller sees the pot either before or after a payout's
     * synchronized block, never partway through it.
     */
    public synchronized int getPot() { return pot; }
}
