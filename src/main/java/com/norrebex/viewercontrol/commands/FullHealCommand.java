/*
 * Runs the ch_fullheal viewer command. It claims the player's charge and asks
 * PlayerHelper.fullHeal to restore full health, refunding the charge through refundNoEffect when
 * that call returns false. On success it shows a title, clears the charge, pays 10 into the pot
 * and spawns 30 heart particles.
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

public class FullHealCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public FullHealCommand(ViewerControl plugin) {
        super("ch_fullheal", "Restore 100% health");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_fullheal");

        // A false result ends the command before any title, particle or pot payment, so a refunded
        // run shows the player no feedback from this command.
        if (!PlayerHelper.fullHeal(playerRef, store, ref)) {
            plugin.refundNoEffect(playerRef, "ch_fullheal", myCharge);
            return;
        }

        VisualHelper.showTitleToPlayer(playerRef, "FULLY HEALED", "Back to full health");
        plugin.clearCharged(playerRef, "ch_fullheal", myCharge);
        plugin.contributePot(playerRef, "ch_fullheal", 10, myCharge);
        VisualHelper.spawnParticles(playerRef, store, "heart", 30);
    }
}
