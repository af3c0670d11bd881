/*
 * Handles ch_rex by claiming a charge for the player and asking SpawnHelper for exactly one
 * Rex_Cave mob near them. If the helper reports none spawned, the charge is refunded through
 * refundNoEffect. On success it plays a sound and shows a title, then clears the charge and passes
 * 15 to contributePot, the largest value among these spawn commands.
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
import com.norrebex.viewercontrol.util.SpawnHelper;
import com.norrebex.viewercontrol.util.VisualHelper;

import javax.annotation.Nonnull;

public class SpawnCaveRexCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public SpawnCaveRexCommand(ViewerControl plugin) {
        super("ch_rex", "Spawn a cave rex near the player");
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
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_rex");

        // With a request of one, any positive return means the rex appeared; the value itself is
        // never shown to the player.
        int spawned = SpawnHelper.spawnHostileMobs(world, playerRef, store, ref, "Rex_Cave", 1);
        if (spawned <= 0) {
            plugin.refundNoEffect(playerRef, "ch_rex", myCharge);
            return;
        }
        // Feedback runs before clearCharged, so the charge is settled only after the title has
        // been sent.
        VisualHelper.playSound(playerRef, "SFX_Poof", SoundCategory.Voice, 0.8f, 1.0f);
        VisualHelper.showTitleToPlayer(playerRef, "A TYRANNOSAURUS REX", "Run!");
        plugin.clearCharged(playerRef, "ch_rex", myCharge);
        plugin.contributePot(playerRef, "ch_rex", 15, myCharge);
    }
}
