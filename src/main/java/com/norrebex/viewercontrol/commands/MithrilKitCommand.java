/*
 * Gives the invoking player a full mithril armor set plus one randomly chosen mithril weapon, and
 * keeps the charge only if at least one item actually arrived. The claimed charge either goes back
 * through refundNoEffect when nothing was delivered, or, after the sound and title, is settled
 * with clearCharged and followed by a pot contribution of 15.
 */
package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.LootHelper;
import com.norrebex.viewercontrol.util.VisualHelper;

import javax.annotation.Nonnull;

public class MithrilKitCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public MithrilKitCommand(ViewerControl plugin) {
        super("ch_mithril", "Full mithril armor + random mithril weapon");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // myCharge may be null for an uncharged run; it is handed unchanged to whichever refund or
        // settle call runs below.
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_mithril");

        // Count how many pieces actually reached the player.
        int given = 0;
        // Each armor piece is given on its own, so one failed add does not stop the rest; given
        // ends anywhere from zero up to the set size plus one for the weapon.
        for (ItemStack piece : LootHelper.mithrilArmorSet()) {
            if (LootHelper.giveItem(playerRef, ref, store, piece)) given++;
        }
        if (LootHelper.giveItem(playerRef, ref, store, LootHelper.randomMithrilWeapon())) given++;

        // Partial delivery still counts as success: if two armor pieces land and the weapon fails,
        // given is 2 and the full charge is kept.
        if (given == 0) {
            // Every add failed -- refund rather than charge for nothing.
            plugin.refundNoEffect(playerRef, "ch_mithril", myCharge);
            return;
        }

        VisualHelper.playSound(playerRef, "SFX_Mithril_Choir", SoundCategory.Voice, 0.8f, 1.0f);
        VisualHelper.showTitleToPlayer(playerRef, "MITHRIL", "The Holy Grail!!");
        // The charge is settled only on the success path, and before the pot contribution.
        plugin.clearCharged(playerRef, "ch_mithril", myCharge);
        plugin.contributePot(playerRef, "ch_mithril", 15, myCharge);
    }
}
