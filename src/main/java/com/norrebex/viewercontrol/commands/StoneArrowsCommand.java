/*
 * Handles ch_arrows by claiming a charge and handing the stack built by LootHelper.stoneArrows()
 * to LootHelper.giveItem. If giving fails, the charge is refunded through refundNoEffect. On
 * success it plays a cheer and shows a title with an empty subtitle, then clears the charge and
 * passes 3 to contributePot, the smallest value among these commands.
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
import com.norrebex.viewercontrol.util.LootHelper;
import com.norrebex.viewercontrol.util.VisualHelper;

import javax.annotation.Nonnull;

public class StoneArrowsCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public StoneArrowsCommand(ViewerControl plugin) {
        super("ch_arrows", "Give 50 stone arrows");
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
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_arrows");

        // The boolean from giveItem alone chooses between refund and success; a false result
        // returns before any feedback.
        if (!LootHelper.giveItem(playerRef, ref, store, LootHelper.stoneArrows())) {
            plugin.refundNoEffect(playerRef, "ch_arrows", myCharge);
            return;
        }
        // Feedback comes before clearCharged here, the reverse of the buff commands, so the charge
        // is settled only after the title is sent.
        VisualHelper.playSound(playerRef, "SFX_Yay_Cheer", SoundCategory.Voice, 0.8f, 1.0f);
        VisualHelper.showTitleToPlayer(playerRef, "ARROWS INCOMING", "");
        plugin.clearCharged(playerRef, "ch_arrows", myCharge);
        plugin.contributePot(playerRef, "ch_arrows", 3, myCharge);
    }
}
