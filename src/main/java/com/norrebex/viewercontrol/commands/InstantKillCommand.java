/*
 * Runs the ch_kill viewer command, which kills the player at once through
 * PlayerHelper.instantKill. When the helper returns false, the claimed charge is refunded via
 * refundNoEffect. Otherwise two titles are shown, the charge is cleared, 20 goes into the pot and
 * a sound plays to the player.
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

public class InstantKillCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public InstantKillCommand(ViewerControl plugin) {
        super("ch_kill", "Instant kill the streamer (bits only)");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_kill");

        if (!PlayerHelper.instantKill(playerRef, store, ref)) {
            plugin.refundNoEffect(playerRef, "ch_kill", myCharge);
            return;
        }

        // Dramatic announcement
        VisualHelper.showTitle("INSTANT KILL!", "The Pot pays out...");
        VisualHelper.showTitleToPlayer(playerRef, "INSTANT KILL", "The Pot pays out");

        plugin.clearCharged(playerRef, "ch_kill", myCharge);
        // 20 goes into the pot here, compared with 25 for the Fat Man strike.
        plugin.contributePot(playerRef, "ch_kill", 20, myCharge);

        VisualHelper.playSound(playerRef, "SFX_Kill_Nice", SoundCategory.Voice, 1.0f, 1.0f);
    }
}
