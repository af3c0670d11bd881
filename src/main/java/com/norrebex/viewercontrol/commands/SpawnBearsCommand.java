/*
 * Handles ch_bears by claiming a charge, picking one bear type at random and asking SpawnHelper
 * for two mobs of that type near the player. If none appear, the charge is refunded. On success it
 * plays a sound and shows a title, then clears the charge and passes 10 to contributePot. Both
 * requested mobs share the single type chosen for that call.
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

public class SpawnBearsCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;
    /**
     * Per-instance generator reused across calls; its only use is picking the index into allBears.
     */
    private final Random random = new Random();

    public SpawnBearsCommand(ViewerControl plugin) {
        super("ch_bears", "Spawn two bears near the player");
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
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_bears");

        // nextInt(length) yields 0, 1 or 2, so each of the three entries is equally likely.
        String[] allBears = {"Bear_Grizzly", "Bear_Polar", "Bear_Voidtaken"};
        String bearType = allBears[random.nextInt(allBears.length)];

        // The return value is treated as the number of mobs actually spawned; zero or below means
        // nothing appeared.
        int spawned = SpawnHelper.spawnHostileMobs(world, playerRef, store, ref, bearType, 2);
        if (spawned <= 0) {
            plugin.refundNoEffect(playerRef, "ch_bears", myCharge);
            return;
        }
        VisualHelper.playSound(playerRef, "SFX_Poof", SoundCategory.Voice, 0.8f, 1.0f);
        // Underscores become spaces and an s is appended, so two polar bears read as "2 Bear
        // Polars incoming!"; the count shown is what spawned, which can be below the requested 2.
        VisualHelper.showTitleToPlayer(playerRef, "A PACK OF BEARS", spawned + " " + bearType.replace("_", " ") + "s incoming!");
        plugin.clearCharged(playerRef, "ch_bears", myCharge);
        plugin.contributePot(playerRef, "ch_bears", 10, myCharge);
    }
}
