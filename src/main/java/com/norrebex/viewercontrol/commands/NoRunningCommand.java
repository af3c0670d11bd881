/*
 * Applies a 30-second sprint penalty to the invoking player through PlayerHelper, and settles the
 * charge only if that helper reports success. On failure the charge goes back through
 * refundNoEffect; on success a pot share of 5, a sound and sand particles follow.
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

public class NoRunningCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public NoRunningCommand(ViewerControl plugin) {
        super("ch_norun", "Sprinting = 5% health hit for 30 seconds");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_norun");

        // The title is sent before the effect is attempted, so it also appears on the refund path.
        VisualHelper.showTitleToPlayer(playerRef, "NO RUNNING", "Sprint and take damage");
        // applyNoSprint takes the world and a duration in seconds; false means nothing was
        // applied.
        if (!PlayerHelper.applyNoSprint(playerRef, store, ref, world, 30)) {
            plugin.refundNoEffect(playerRef, "ch_norun", myCharge);
            return;
        }
        // The settle and pot calls come before the sound and the 15 sand particles, which are
        // cosmetic and run only after success.
        plugin.clearCharged(playerRef, "ch_norun", myCharge);
        plugin.contributePot(playerRef, "ch_norun", 5, myCharge);
        VisualHelper.playSound(playerRef, "SFX_Quicksand", SoundCategory.Voice, 0.8f, 0.9f);
        VisualHelper.spawnParticles(playerRef, store, "sand", 15);
    }
}
