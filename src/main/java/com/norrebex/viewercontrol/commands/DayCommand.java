/*
 * Sets the world's day progress to 0.5 for the invoking player and decides whether the viewer's
 * charge is spent or returned. A held weather lock stops a charged call before the world is
 * touched. A missing time resource, a progress already near 0.5, or any exception goes through
 * refundIfCharged instead. Only once setDayTime returns normally is the charge cleared, the
 * weather lock taken and 5 passed to contributePot, in that order.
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

public class DayCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public DayCommand(ViewerControl plugin) {
        super("ch_day", "Set time to day");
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
        // Claim this viewer's charge; may be null when nothing was charged.
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_day");

        // While the weather lock is held, refuse and hand the charge back.
        if (myCharge != null && WeatherLock.isLocked()) {
            long left = WeatherLock.remainingSeconds();
            // Only charged calls reach this branch, so an uncharged call ignores the lock and goes
            // on to change the time.
            plugin.refundNoEffect(playerRef, "ch_day", myCharge);
            System.out.println("[ViewerControlledPlay] ch_day: weather locked for " + left + "s");
            return;
        }

        try {
            WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());
            if (time == null) {
                System.out.println("[ViewerControlledPlay] ch_day: no world time resource");
                refundIfCharged(playerRef, myCharge);
                return;
            }
            double current = time.getDayProgress();
            // Already (effectively) day - refuse so the charge is returned
            // instead of spent on a no-op.
            if (Math.abs(current - 0.5) < 0.02) {
                refundIfCharged(playerRef, myCharge);
                return;
            }

            // The title is shown before setDayTime, so if that call throws, the player has already
            // seen it while the charge is refunded.
            VisualHelper.showTitleToPlayer(
                    playerRef,
                    "IT'S DAY",
                    "Set time to day"
            );

            time.setDayTime(0.5, world, store);
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] ch_day failed:" + e);
            refundIfCharged(playerRef, myCharge);
            return;
        }

        // Applied: settle the charge and hold the weather lock.
        plugin.clearCharge(playerRef.getUuid(), "ch_day", myCharge);
        // The lock is taken only on this success path; a charged ch_day arriving while it is held
        // is refunded by the check near the top.
        WeatherLock.lock();
        plugin.contributePot(playerRef, "ch_day", 5, myCharge);
    }

    /**
     * Uncharged calls skip the refund, so failure paths then leave nothing behind but their log
     * lines.
     */
    private void refundIfCharged(@Nonnull PlayerRef playerRef, ChargeRegistry.Charge charge) {
        if (charge != null) {
            plugin.refundCharge(playerRef.getUuid(), "ch_day", charge, "command had no effect");
        }
    }
}
