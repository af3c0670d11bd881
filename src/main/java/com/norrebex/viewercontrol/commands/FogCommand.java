/*
 * Runs the ch_fog viewer command, which forces a heavy-fog weather for DURATION_SECONDS in the
 * player's world and then sets the global WeatherLock. A claimed charge is refunded when the lock
 * is already held or when the weather cannot be forced. Only a successful change clears the
 * charge, sets the lock and pays 10 into the pot.
 */
package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.VisualHelper;
import com.norrebex.viewercontrol.util.WeatherHelper;
import com.norrebex.viewercontrol.util.WeatherLock;

import javax.annotation.Nonnull;

public class FogCommand extends AbstractPlayerCommand {

    // Weather asset ID - verify against your assets pack
    private static final String WEATHER_ID = "Tale_HeavyFog";
    /**
     * 180 seconds, the three minutes named in the command description.
     */
    private static final int DURATION_SECONDS = 180;

    private final ViewerControl plugin;

    public FogCommand(ViewerControl plugin) {
        super("ch_fog", "Thick fog for 3 minutes");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        // Weather is global. We claim the charge first so a refund is
        // possible, then check the lock.
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_fog");

        // The lock is checked only when a charge was claimed, so a run with no charge goes on to
        // force the weather even while the lock is held.
        if (myCharge != null && WeatherLock.isLocked()) {
            long left = WeatherLock.remainingSeconds();
            plugin.refundNoEffect(playerRef, "ch_fog", myCharge);
            System.out.println("[ViewerControlledPlay] ch_fog: weather locked for " + left + "s");
            return;
        }

        boolean ok = WeatherHelper.forceTemporary(store, world, WEATHER_ID, DURATION_SECONDS);
        if (!ok) {
            System.out.println("[ViewerControlledPlay] fog: weather control unavailable in this world");
            refundIfCharged(playerRef, myCharge);
            return;
        }

        VisualHelper.showTitleToPlayer(playerRef, "FOG", "Can't see a thing");
        plugin.clearCharge(playerRef.getUuid(), "ch_fog", myCharge);
        // Locking comes only after the weather change succeeded, so a failed attempt leaves the
        // lock free for the next command.
        WeatherLock.lock();
        plugin.contributePot(playerRef, "ch_fog", 10, myCharge);
    }

    /**
     * Refunds with a reason only when a charge exists; with a null charge it does nothing, so an
     * uncharged run that fails just logs and returns.
     */
    private void refundIfCharged(@Nonnull PlayerRef playerRef,
                                 ChargeRegistry.Charge charge) {
        if (charge != null) {
            plugin.refundCharge(playerRef.getUuid(), "ch_fog", charge,
                    "world refused the command");
        }
    }
}
