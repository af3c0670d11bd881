package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.builtin.audio.components.AudioStateComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.audiostate.config.AudioState;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.VisualHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * ch_deafen — mutes all game audio for 90 seconds.
 *
 * Sets the player's AudioState_Tale_Deafen value to "Deafened" and back to
 * "Normal" once the time is up. The value indices are resolved from the state's
 * own values list at runtime.
 */
public class DeafenCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    private static final int DEAFEN_SECONDS = 90;
    private static final String STATE_ID = "AudioState_Tale_Deafen";
    private static final String VALUE_ON = "Deafened";
    private static final String VALUE_OFF = "Normal";

    /**
     * Generation counters for restore timers. A newer deafen bumps the
     * generation, so only the latest timer releases the mute.
     */
    private static final Map<UUID, Integer> GENERATION = new ConcurrentHashMap<>();

    /** Epoch-millis each player's mute ends, for isActive()'s expiry test. */
    private static final Map<UUID, Long> DEADLINE = new ConcurrentHashMap<>();

    /**
     * Worked timeline: the first restore runs at 90 s. After that, failures retry every 5 s.
     * Attempt 6, at 120 s, gives up, so there are seven tries in all.
     */
    private static final int RESTORE_RETRY_SECONDS = 5;
    /** Bounded retries for the scheduled restore. */
    private static final int MAX_RESTORE_ATTEMPTS = 6;

    /** Whether a deafen is currently pending release for this player. A deadline
     *  passed by more than 30 s counts as inactive. */
    public static boolean isActive(UUID id) {
        // A null id, or a player with no generation entry, is never active.
        if (id == null) return false;
        Long due = DEADLINE.get(id);
        // With no deadline recorded, the generation entry alone decides.
        if (due == null) return GENERATION.containsKey(id);
        // The 30 s grace matches the retry window from 90 to 120 s. Past it, the player reads as
        // inactive even if a stale generation entry is left.
        if (System.currentTimeMillis() > due + 30_000L) return false;
        return GENERATION.containsKey(id);
    }

    /**
     * Best-effort recovery: force the player's audio state back to Normal.
     * Does nothing if it is already Normal.
     */
    public static void restore(PlayerRef player) {
        try {
            // This reads the component through the PlayerRef, not a store. It leaves GENERATION
            // and DEADLINE alone, so a pending timer still runs afterwards.
            var comp = player.getComponent(AudioStateComponent.getComponentType());
            if (comp == null) return;
            var state = AudioState.getAssetMap().getAsset(STATE_ID);
            if (state == null) return;
            String[] values = state.getValues();
            if (values == null) return;
            int valueIndex = -1;
            for (int i = 0; i < values.length; i++) {
                if (VALUE_OFF.equals(values[i])) { valueIndex = i; break; }
            }
            if (valueIndex < 0) return;
            int stateIndex = AudioState.getAssetMap().getIndex(STATE_ID);
            // MIN_VALUE is treated as "state not registered".
            if (stateIndex == Integer.MIN_VALUE) return;
            // Already back to Normal → just leave it.
            int[] current = comp.getCurrentValueIndices();
            // The bounds check guards the index into the current values array.
            if (current != null && stateIndex < current.length
                    && current[stateIndex] == valueIndex) return;
            comp.setValue(stateIndex, valueIndex, null);
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] deafen restore failed: " + t);
        }
    }

    public DeafenCommand(ViewerControl plugin) {
        super("ch_deafen", "Mute all game audio for 90 seconds");
        this.plugin = plugin;
    }

    @Override
    protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_deafen");

        // The mute is applied before any bookkeeping. On failure, no timer or deadline is recorded
        // and the charge is refunded.
        if (!setDeafened(store, ref, true)) {
            System.err.println("[ViewerControlledPlay] deafen: could not set audio state on player");
            refundIfCharged(playerRef, myCharge);
            return;
        }
        VisualHelper.showTitleToPlayer(playerRef, "DEAFENED", "90 seconds of silence");
        VisualHelper.playSound(playerRef, "SFX_Mute_Ring", SoundCategory.UI, 0.6f, 1.0f);

        UUID id = playerRef.getUuid();
        // merge counts up per player, so the first deafen gets 1 and a second during the mute gets
        // 2. The older timer then sees 2 ≠ 1 and exits, so the mute lasts 90 s from the latest
        // deafen.
        int gen = GENERATION.merge(id, 1, Integer::sum);
        DEADLINE.put(id, System.currentTimeMillis() + DEAFEN_SECONDS * 1000L);
        // scheduleAfter hands back to world.execute, so setDeafened runs on the world thread.
        world.scheduleAfter(() -> world.execute(
                () -> restoreDeafen(world, store, ref, id, gen, DEAFEN_SECONDS, 0)
        ), DEAFEN_SECONDS, TimeUnit.SECONDS);
        // The charge is settled once the mute is on. A later restore failure does not refund it.
        plugin.clearCharge(playerRef.getUuid(), "ch_deafen", myCharge);
        plugin.contributePot(playerRef, "ch_deafen", 5, myCharge);
    }

    /**
     * Release the mute if it is still wanted. Skips when a newer deafen has
     * superseded this timer, prefers the player's current reference when they
     * are online, and retries a bounded number of times when the component
     * lookup fails.
     */
    private static void restoreDeafen(World world, Store<EntityStore> store,
                                      Ref<EntityStore> ref, UUID id, int gen,
                                      int elapsedSeconds, int attempt) {
        try {
            // The default of -1 never matches a generation, which is at least 1. After the entry
            // is removed, every stale timer exits here.
            int current = GENERATION.getOrDefault(id, -1);
            if (current != gen) return; // superseded by a newer deafen
            // Prefer the online player's live reference over the captured one.
            Ref<EntityStore> live = ref;
            try {
                var u = Universe.get();
                if (u != null) {
                    for (var pr : u.getPlayers()) {
                        if (pr.getUuid().equals(id) && pr.getReference() != null) {
                            live = pr.getReference();
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {}
            if (setDeafened(store, live, false)) {
                // Clearing both maps makes isActive false right away.
                GENERATION.remove(id);
                DEADLINE.remove(id);
                return;
            }
            // The lookup missed: retry a bounded number of times, then give up.
            boolean gaveUp = attempt >= MAX_RESTORE_ATTEMPTS || elapsedSeconds > 390;
            if (gaveUp) {
                System.out.println("[ViewerControlledPlay] deafen restore: gave up after "
                        + attempt + " attempts for " + id
                        + " - un-mute it manually if muted");
                // Giving up also clears both maps, so isActive reports false even though the audio
                // may still be muted.
                GENERATION.remove(id);
                DEADLINE.remove(id);
                return;
            }
            System.out.println("[ViewerControlledPlay] deafen restore: component missing for "
                    + id + ", retrying in " + RESTORE_RETRY_SECONDS + "s (attempt "
                    + (attempt + 1) + ")");
            world.scheduleAfter(() -> world.execute(
                    () -> restoreDeafen(world, store, ref, id, gen, elapsedSeconds + RESTORE_RETRY_SECONDS, attempt + 1)
            ), RESTORE_RETRY_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            // An exception here stops the retries and leaves both maps set. isActive then relies
            // on the deadline grace.
            System.err.println("[ViewerControlledPlay] deafen restore failed: " + e);
        }
    }

    /**
     * Resolve the deafened/normal value indices from the asset's own values list
     * and set the player's AudioState value accordingly. Must run store-side.
     */
    private static boolean setDeafened(Store<EntityStore> store, Ref<EntityStore> ref, boolean deafen) {
        var state = AudioState.getAssetMap().getAsset(STATE_ID);
        if (state == null) {
            System.err.println("[ViewerControlledPlay] deafen: asset '" + STATE_ID + "' not loaded");
            return false;
        }
        String[] values = state.getValues();
        if (values == null) return false;

        String wanted = deafen ? VALUE_ON : VALUE_OFF;
        // Only the first value whose name matches is used.
        int valueIndex = -1;
        for (int i = 0; i < values.length; i++) {
            if (wanted.equals(values[i])) { valueIndex = i; break; }
        }
        if (valueIndex < 0) {
            System.err.println("[ViewerControlledPlay] deafen: value '" + wanted + "' not found");
            return false;
        }
        int stateIndex = AudioState.getAssetMap().getIndex(STATE_ID);
        if (stateIndex == Integer.MIN_VALUE) return false;

        AudioStateComponent comp = store.getComponent(ref, AudioStateComponent.getComponentType());
        // A missing component returns false, which is what makes restoreDeafen retry.
        if (comp == null) {
            System.err.println("[ViewerControlledPlay] deafen: player has no AudioStateComponent");
            return false;
        }
        comp.setValue(stateIndex, valueIndex, null);
        System.out.println("[ViewerControlledPlay] deafen: audio state -> " + wanted
                + " (state " + stateIndex + ", value " + valueIndex + ")");
        return true;
    }

    private void refundIfCharged(@Nonnull PlayerRef playerRef, ChargeRegistry.Charge charge) {
        if (charge != null) {
            plugin.refundCharge(playerRef.getUuid(), "ch_deafen", charge, "command had no effect");
        }
    }
}
