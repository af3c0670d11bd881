/*
 * Makes the player take more damage for 15 seconds, paid for by a viewer charge. It claims the
 * charge and then asks PlayerHelper to apply the debuff. If that fails, the viewer is refunded and
 * nothing else happens. On success the title shows first, and then the charge is cleared and 5
 * goes into the pot.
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
import com.norrebex.viewercontrol.util.PlayerHelper;
import com.norrebex.viewercontrol.util.VisualHelper;

import javax.annotation.Nonnull;

public class DamageDebuffCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public DamageDebuffCommand(ViewerControl plugin) {
        super("ch_squishy", "Squishy - take more damage for 15 seconds");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // Claimed up front so both the refund path and the success path settle the same charge.
        ChargeRegistry.Charge myCharge =
                plugin.claimCharge(playerRef.getUuid(), "ch_squishy");

        // The 15 passed here matches the 15 seconds named in the title below. A false result means
        // no effect, and the viewer is refunded.
        if (!PlayerHelper.applyDamageDebuff(playerRef, store, ref, 15)) {
            plugin.refundNoEffect(playerRef, "ch_squishy", myCharge);
            return;
        }

        VisualHelper.showTitleToPlayer(
                playerRef,
                "SQUISHY",
                "Take more damage for 15 seconds"
        );

        plugin.clearCharged(playerRef, "ch_squishy", myCharge);
        // The pot only gets its share once the debuff has been applied and the charge cleared.
        plugin.contributePot(playerRef, "ch_squishy", 5, myCharge);
    }
}
