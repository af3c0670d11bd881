/*
 * Handles ch_wolfes by claiming a charge, rolling a count from 1 to 4 and calling SpawnHelper once
 * per mob. Because each mob is a separate call, one failed spawn does not stop the others. The
 * charge is refunded only when every call failed. Otherwise it announces how many calls succeeded,
 * clears the charge and passes 10 to contributePot.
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

/**
 * Spawns one to four mobs, each type drawn separately from WOLF_TYPES. The command name stays
 * ch_wolfes.
 */
public class SpawnGoblinsCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;
    private final Random random = new Random();

    /**
     * These names go straight to SpawnHelper as mob types; because the pick uses the array length,
     * adding an entry widens the random choice with no other change.
     */
    private static final String[] WOLF_TYPES = {
        "Werewolf",
        "Hound_Bleached",
        "Emberwulf"
    };

    public SpawnGoblinsCommand(ViewerControl plugin) {
        super("ch_wolfes", "Spawn 1-4 random wolf variations");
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
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_wolfes");

        // nextInt(4) + 1 gives 1 to 4 with equal odds.
        int count = random.nextInt(4) + 1;
        int spawned = 0;
        // Each iteration asks for one mob and adds one to spawned on a positive return, so with a
        // count of 3 and one failed call the title reads "2 incoming!".
        for (int i = 0; i < count; i++) {
            String type = WOLF_TYPES[random.nextInt(WOLF_TYPES.length)];
            if (SpawnHelper.spawnHostileMobs(world, playerRef, store, ref, type, 1) > 0) {
                spawned++;
            }
        }
        // Zero means every call failed, and this is the only case that refunds.
        if (spawned == 0) {
            plugin.refundNoEffect(playerRef, "ch_wolfes", myCharge);
            return;
        }
        VisualHelper.playSound(playerRef, "SFX_Poof", SoundCategory.Voice, 0.8f, 1.0f);
        VisualHelper.showTitleToPlayer(playerRef, "A PACK OF WOLVES", spawned + " incoming!");
        plugin.clearCharged(playerRef, "ch_wolfes", myCharge);
        plugin.contributePot(playerRef, "ch_wolfes", 10, myCharge);
    }
}
