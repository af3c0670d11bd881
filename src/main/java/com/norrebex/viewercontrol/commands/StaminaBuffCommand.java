/*
 * Handles ch_stamina by claiming a charge and asking PlayerHelper to refill the player's stamina.
 * Unlike the timed buffs, it passes no duration. If the refill returns false, the charge is
 * refunded through refundNoEffect. On success the charge is cleared and 5 is passed to
 * contributePot, and then a sound, title and sparkle particles are sent.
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

public class StaminaBuffCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public StaminaBuffCommand(ViewerControl plugin) {
        super("ch_stamina", "Refill stamina to full");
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
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_stamina");

        // The boolean from refillStamina alone decides between refund and settle; what counts as
        // failure is left to PlayerHelper.
        if (!PlayerHelper.refillStamina(playerRef, store, ref)) {
            plugin.refundNoEffect(playerRef, "ch_stamina", myCharge);
            return;
        }
        // Clearing happens before the feedback, so a later visual call cannot leave the charge
        // unsettled.
        plugin.clearCharged(playerRef, "ch_stamina", myCharge);
        plugin.contributePot(playerRef, "ch_stamina", 5, myCharge);

        VisualHelper.playSound(playerRef, "SFX_Tingly", SoundCategory.Voice, 0.7f, 1.0f);
        VisualHelper.showTitleToPlayer(playerRef, "STAMINA", "Refilled - full of energy!");
        // Passes 15, the same value the speed command gives for its particles.
        VisualHelper.spawnParticles(playerRef, store, "sparkle", 15);
    }
}
