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
import com.norrebex.viewercontrol.util.VisualHelper;
import com.norrebex.viewercontrol.util.WeatherHelper;
import com.norrebex.viewercontrol.util.WeatherLock;

import javax.annotation.Nonnull;

/**
 * /ch_bloodmoon - FORCES NIGHT, then raises a 120s Blood Moon.
 *
 * The world time is first jumped to midnight (WorldTimeResource.setDayTime 0) so
 * the sky is dark the instant the moon comes up, THEN the Blood_Moon weather is
 * applied. If the weather cannot be applied, the prior time is restored and the
 * viewer is refunded.
 */
public class BloodMoonCommand extends AbstractPlayerCommand {

    /**
     * Weather id passed as-is to WeatherHelper.forceTemporary; if it is not accepted, the command
     * takes the failure path (restore time, refund).
     */
    private static final String WEATHER_ID = "Blood_Moon";
    private static final int DURATION_SECONDS = 120;

    private final ViewerControl plugin;

    public BloodMoonCommand(ViewerControl plugin) {
        super("ch_bloodmoon", "Force night, then raise the Blood Moon");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // A null charge skips the weather-lock check and gets no refund on failure; only a
        // non-null charge is refunded or cleared.
        ChargeRegistry.Charge myCharge =
                plugin.claimCharge(playerRef.getUuid(), "ch_bloodmoon");

        // Weather lock: one weather change at a time. If another weather effect
        // is active server-wide, this viewer is REFUNDED and nothing happens.
        if (myCharge != null && WeatherLock.isLocked()) {
            long left = WeatherLock.remainingSeconds();
            plugin.refundNoEffect(playerRef, "ch_bloodmoon", myCharge);
            System.out.println("[ViewerControlledPlay] ch_bloodmoon: weather locked for " + left + "s");
            return;
        }

        // 1) Force night first, so the moon is visible from the instant it appears.
        //    If it fails, still try the moon.
        double priorDayProgress = -1.0;
        // priorDayProgress stays -1 if the time resource is missing or throws, which tells the
        // failure path below not to restore anything.
        try {
            WorldTimeResource time = store.getResource(
                    WorldTimeResource.getResourceType());
            if (time != null) {
                priorDayProgress = time.getDayProgress();
                time.setDayTime(0.0, world, store); // 0.0 = midnight (full night)
                System.out.println("[ViewerControlledPlay] bloodmoon: forced night (midnight)");
            }
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] bloodmoon time set failed:" + e);
        }

        // 2) Apply the Blood Moon for 120s. If that fails, restore the prior time and refund.
        boolean ok = WeatherHelper.forceTemporary(store, world, WEATHER_ID, DURATION_SECONDS);
        if (!ok) {
            System.out.println("[ViewerControlledPlay] bloodmoon: weather control unavailable");
            // Only a time that was actually captured (>= 0) is written back, so a failed night
            // jump is never "undone" to -1.
            if (priorDayProgress >= 0) {
                try {
                    WorldTimeResource t = store.getResource(WorldTimeResource.getResourceType());
                    if (t != null) t.setDayTime(priorDayProgress, world, store);
                } catch (Throwable ignored) {
                }
            }
            refundIfCharged(playerRef, myCharge);
            return;
        }

        VisualHelper.showTitleToPlayer(playerRef, "BLOOD MOON", "The sky bleeds...");
        // The charge is settled only after the weather took hold; every earlier return leaves it
        // for a refund instead.
        plugin.clearCharge(playerRef.getUuid(), "ch_bloodmoon", myCharge);

        // Server-wide weather lock while the Blood Moon runs.
        WeatherLock.lock();

        // 10 goes to the pot, double the 5 the 15-second buffs contribute.
        plugin.contributePot(playerRef, "ch_bloodmoon", 10, myCharge);
    }

    /**
     * Null means no charge was claimed, so there is nothing to hand back.
     */
    private void refundIfCharged(@Nonnull PlayerRef playerRef, ChargeRegistry.Charge c) {
        if (c != null) plugin.refundCharge(playerRef.getUuid(), "ch_bloodmoon", c, "command had no effect");
    }

}
