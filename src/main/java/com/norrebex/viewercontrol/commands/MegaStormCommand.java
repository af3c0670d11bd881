package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.LightningStormEffect;
import com.norrebex.viewercontrol.util.StormSound;
import com.norrebex.viewercontrol.util.TornadoEffect;
import com.norrebex.viewercontrol.util.VisualHelper;
import com.norrebex.viewercontrol.util.WeatherHelper;
import com.norrebex.viewercontrol.util.WeatherLock;

import javax.annotation.Nonnull;

/**
 * ch_mega -- ONE command that stacks everything: blood moon + tornado +
 * lightning together.
 *
 * Builds from the existing weather helpers:
 *   - WeatherHelper.forceTemporary(...)            -- blood moon
 *   - TornadoEffect.start(...)                     -- tornado
 *   - LightningStormEffect.start(...)              -- lightning storm
 *
 * Only when both the lightning and the tornado start is the charge kept;
 * otherwise whatever started is cancelled, the sky and clock are restored
 * and the charge is refunded.
 */
public class MegaStormCommand extends AbstractPlayerCommand {

    private static final String WEATHER_ID = "Tale_Mega_Sky";
    private static final String TORNADO_PARTICLE = "Tale_Tornado";
    private static final String BOLT_PARTICLE = "Tale_Bolt";
    /**
     * This is also the length in seconds of the lightning and tornado, which take milliseconds
     * from the separate durationMs literal (180 s = 180_000 ms), so change both together.
     */
    private static final int DURATION_SECONDS = 180; // weather, tornado and lightning all run for this long
    private final ViewerControl plugin;
    /** The world's day progress before midnight was forced, so it can be
     *  restored if the storm fails to start. -1 if it was never touched. */
    private double priorDayProgress = -1.0;

    public MegaStormCommand(ViewerControl plugin) {
        super("ch_mega", "Mega storm: blood moon, tornado and lightning together");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // A null charge means nobody paid: such runs skip the weather lock and are never refunded.
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_mega");

        // Weather lock -- refund if a weather command fired recently.
        if (myCharge != null && WeatherLock.isLocked()) {
            long left = WeatherLock.remainingSeconds();
            plugin.refundNoEffect(playerRef, "ch_mega", myCharge);
            System.out.println("[ViewerControlledPlay] ch_mega: weather locked for " + left + "s");
            return;
        }

        // Force midnight -- the backdrop for the blood moon. Snapshot first so
        // it can be restored if the storm fails to start; a snapshot from an earlier run is void.
        priorDayProgress = -1.0;
        try {
            WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());
            if (time != null) {
                // Snapshot before forcing midnight; if the resource is missing or the read throws,
                // this stays -1 and restoreClock does nothing.
                priorDayProgress = time.getDayProgress();
                time.setDayTime(0.0d, world, store);
                System.out.println("[ViewerControlledPlay] mega: forced night (midnight)");
            }
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] mega: time set failed:" + e);
        }

        // 1. Blood moon first, with an auto-revert after the storm's full duration.
        boolean ok = WeatherHelper.forceTemporary(store, world, WEATHER_ID, DURATION_SECONDS);
        if (!ok) {
            System.out.println("[ViewerControlledPlay] mega: weather control unavailable in this world");
            // Nothing else has started yet -- a clean full refund is correct here.
            restoreClock(store, world);
            refundIfCharged(playerRef, myCharge);
            return;
        }

        // Token of the sky forced above, so a failed start only reverts the
        // sky if it still owns it.
        long skyToken = WeatherHelper.currentToken();

        StormSound.reset();

        long durationMs = 180_000L;
        // Both effects are keyed by this name, and cancel() on failure must receive the same
        // value, so keep it in step with payer below.
        String storedUser = (myCharge == null) ? playerRef.getUsername() : myCharge.viewer();

        // 2. Lightning storm over the whole window.
        boolean bolts = LightningStormEffect.start(world, store, playerRef, WEATHER_ID,
                BOLT_PARTICLE, false, durationMs, storedUser);
        if (!bolts) {
            System.out.println("[ViewerControlledPlay] mega: lightning failed to start");
        }

        // 3. Tornado over the same window.
        boolean spun = TornadoEffect.start(world, store, playerRef, WEATHER_ID,
                TORNADO_PARTICLE, /*manageWeather*/false, durationMs, storedUser);
        if (!spun) {
            System.out.println("[ViewerControlledPlay] mega: tornado failed to start");
        }

        // The charge is kept only when both effects run, and the weather lock is set only then, so
        // a refunded start never blocks other weather commands.
        if (bolts && spun) {
            System.out.println("[ViewerControlledPlay] MEGA STORM started - blood moon + tornado + lightning for180s (bolts=" + bolts + ", tornado=" + spun + ")");
            VisualHelper.showMajorTitleToPlayer(playerRef, "MEGA STORM",
                    "Blood moon, tornado and lightning - get inside");
            plugin.clearCharge(playerRef.getUuid(), "ch_mega", myCharge);
            WeatherLock.lock();
            // Clear the charge first, then add 25 to the pot.
            plugin.contributePot(playerRef, "ch_mega", 25, myCharge);
        } else {
            System.out.println("[ViewerControlledPlay] mega: "
                    + (bolts ? "lightning only" : spun ? "tornado only" : "nothing")
                    + " started - refunding and restoring the sky");
            // Undo whatever did start, then put back the sky and clock and refund.
            WeatherHelper.clearIfOwner(store, skyToken);
            String payer = (myCharge == null) ? playerRef.getUsername() : myCharge.viewer();
            // Both are cancelled even if only one started.
            TornadoEffect.cancel(payer);
            LightningStormEffect.cancel(payer);
            restoreClock(store, world);
            refundIfCharged(playerRef, myCharge);
        }
    }

    /**
     * Nothing to refund for an unpaid run.
     */
    private void refundIfCharged(@Nonnull PlayerRef playerRef, ChargeRegistry.Charge c) {
        if (c != null) {
            plugin.refundCharge(playerRef.getUuid(), "ch_mega", c, "world refused the command");
        }
    }

    /** Put back the time-of-day captured before we forced midnight. */
    private void restoreClock(Store<EntityStore> store, World world) {
        // -1 means the time was never captured, so there is nothing to restore.
        if (priorDayProgress < 0) {
            return;
        }
        // Best effort: any failure here is swallowed so the refund still happens.
        try {
            WorldTimeResource t = store.getResource(WorldTimeResource.getResourceType());
            if (t != null) {
                t.setDayTime(priorDayProgress, world, store);
            }
        } catch (Throwable ignored) {}
    }
}
