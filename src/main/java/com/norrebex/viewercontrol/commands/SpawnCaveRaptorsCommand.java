/*
 * Handles ch_raptors by claiming a charge, rolling how many cave raptors to request and asking
 * SpawnHelper to place them near the player. If none spawn, the charge is refunded through
 * refundNoEffect. Otherwise it plays a sound, shows a title with the spawned count, clears the
 * charge and passes 10 to contributePot, in that order.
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

import java.util.Random;

import javax.annotation.Nonnull;

public class SpawnCaveRaptorsCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;
    private final Random random = new Random();

    public SpawnCaveRaptorsCommand(ViewerControl plugin) {
        super("ch_raptors", "Spawn cave raptors near the player");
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
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_raptors");

        // nextInt(4) gives 0 to 3, so the request is 1 to 4 raptors with equal odds; a roll of 3
        // asks for 4.
        int count = random.nextInt(4) + 1;
        // The title shows this returned count rather than the requested one.
        int spawned = SpawnHelper.spawnHostileMobs(world, playerRef, store, ref, "Raptor_Cave", count);
        // Only a complete failure refunds; a partial spawn, such as 2 of 4, still takes the
        // success path.
        if (spawned <= 0) {
            plugin.refundNoEffect(playerRef, "ch_raptors", myCharge);
            return;
        }
        VisualHelper.playSound(playerRef, "SFX_Poof", SoundCategory.Voice, 0.8f, 1.0f);
        VisualHelper.showTitleToPlayer(playerRef, "A PACK OF RAPTORS", spawned + " incoming!");
        plugin.clearCharged(playerRef, "ch_raptors", myCharge);
        plugin.contributePot(playerRef, "ch_raptors", 10, myCharge);
    }
}
