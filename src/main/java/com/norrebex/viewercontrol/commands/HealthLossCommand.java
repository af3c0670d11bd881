/*
 * Runs the ch_hurt viewer command, which takes 10 percent of the player's health through
 * PlayerHelper.damagePercent. If the helper returns false, the claimed charge is refunded through
 * refundNoEffect and nothing else happens. Otherwise the charge is cleared, 10 goes into the pot,
 * and a hurt sound, a title and 10 damage particles follow.
 */
package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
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

public class HealthLossCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public HealthLossCommand(ViewerControl plugin) {
        super("ch_hurt", "Lose 10% health");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_hurt");

        if (!PlayerHelper.damagePercent(playerRef, store, ref, 10f)) {
            plugin.refundNoEffect(playerRef, "ch_hurt", myCharge);
            return;
        }

        // Unlike the heal commands, this one settles the charge and the pot before showing any
        // title. All feedback still comes only after the damage succeeded.
        plugin.clearCharged(playerRef, "ch_hurt", myCharge);
        plugin.contributePot(playerRef, "ch_hurt", 10, myCharge);
        VisualHelper.playSound(playerRef, "SFX_Ow_Hurts", SoundCategory.Voice, 1.0f, 1.0f);
        VisualHelper.showTitleToPlayer(playerRef, "HURT", "Why would you do this to me?");
        VisualHelper.spawnParticles(playerRef, store, "damage", 10);
    }
}
