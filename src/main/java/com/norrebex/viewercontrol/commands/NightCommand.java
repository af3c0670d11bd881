/*
 * Sets the clock of the invoking player's world to midnight through its WorldTimeResource. The
 * charge is refunded when the resource is missing, the time is already near midnight, or the
 * lookup or update throws. On success it settles the charge, starts the shared weather lock that
 * other weather commands check, and adds 5 to the pot.
 */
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
import com.norrebex.viewercontrol.util.WeatherLock;

import javax.annotation.Nonnull;

/**
 * ch_night -- sets world time to midnight.
 * Refunds if already at/near midnight. No auto-revert.
 */
public class NightCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public NightCommand(ViewerControl plugin) {
        super("ch_night", "Set time to night");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // A null charge marks an uncharged run: it skips the weather-lock check below, and
        // refundIfCharged does nothing for it.
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_night");

        // Weather lock -- refund if a weather command fired recently.
        if (myCharge != null && WeatherLock.isLocked()) {
            long left = WeatherLock.remainingSeconds();
            plugin.refundNoEffect(playerRef, "ch_night", myCharge);
            System.out.println("[ViewerControlledPlay] ch_night: weather locked for " + left + "s");
            return;
        }

        try {
            // The time resource is looked up from the store on each run; null means there is no
            // clock to change, so the charge is refunded.
            WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());
            if (time == null) {
                System.out.println("[ViewerControlledPlay] ch_night: no world time resource");
                refundIfCharged(playerRef, myCharge);
                return;
            }
            double current = time.getDayProgress();
            // Within 0.02 of midnight counts as already night and is refunded, e.g. 0.015 and 0.99
            // (the progress wraps at 1.0) refund while 0.03 goes ahead.
            if (current < 0.02d || current > 0.98d) {
                refundIfCharged(playerRef, myCharge);
                return;
            }
            VisualHelper.showTitleToPlayer(playerRef, "IT'S NIGHT", "Set time to night");
            // A day progress of 0.0 is the midnight value that the window check above measures
            // against.
            time.setDayTime(0.0d, world, store);
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] ch_night failed:" + e);
            refundIfCharged(playerRef, myCharge);
            return;
        }
        // Reached only when setDayTime returned normally. The lock starts only on this path, after
        // the charge is settled, so a refunded night never blocks other weather commands.
        plugin.clearCharge(playerRef.getUuid(), "ch_night", myCharge);
        WeatherLock.lock();
        plugin.contributePot(playerRef, "ch_night", 5, myCharge);
    }

    /**
     * The same fixed reason is used for the missing resource, the near-midnight case and the
     * exception case.
     */
    private void refundIfCharged(@Nonnull PlayerRef playerRef, ChargeRegistry.Charge c) {
        if (c != null) {
            plugin.refundCharge(playerRef.getUuid(), "ch_night", c, "command had no effect");
        }
    }
}
