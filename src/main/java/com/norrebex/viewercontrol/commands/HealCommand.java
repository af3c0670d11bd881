/*
 * Runs the ch_heal viewer command, which heals the player by 10 percent through
 * PlayerHelper.healPercent. A false result refunds the claimed charge and stops. Otherwise the
 * player gets a title, the charge is cleared, 5 goes into the pot, and a drink sound plus two
 * heart bursts play.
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

public class HealCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public HealCommand(ViewerControl plugin) {
        super("ch_heal", "Heal 10% health");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_heal");

        // 10f is the percentage passed to the helper, matching the 10 percent in the title and the
        // description.
        if (!PlayerHelper.healPercent(playerRef, store, ref, 10f)) {
            plugin.refundNoEffect(playerRef, "ch_heal", myCharge);
            return;
        }

        // Notification
        VisualHelper.showTitleToPlayer(playerRef, "HEALED", "10 percent restored");
        plugin.clearCharged(playerRef, "ch_heal", myCharge);
        // The pot share is 5, half of what the full heal pays.
        plugin.contributePot(playerRef, "ch_heal", 5, myCharge);
        VisualHelper.playSound(playerRef, "SFX_Health_Potion_High_Drink", SoundCategory.Voice, 0.8f, 1.0f);
        // Two bursts of 15 and 10 particles give 25 hearts in total.
        VisualHelper.spawnParticles(playerRef, store, "heart", 15);
        VisualHelper.spawnParticles(playerRef, store, "heart", 10);
    }
}
