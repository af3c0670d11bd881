/*
 * Spawns up to five hostile mobs near the invoking player, each drawn on its own from a fixed list
 * of six names, then announces the ones that appeared. If no spawn succeeds, the charge is
 * refunded; otherwise it is settled and 25 is added to the pot.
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

public class MobSwarmCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;
    /**
     * Shared by every instance; draws are uniform over swarmMobs with replacement, so the same mob
     * can come up more than once.
     */
    private static final Random RANDOM = new Random();

    public MobSwarmCommand(ViewerControl plugin) {
        super("ch_swarm", "Mixed swarm: 5 random hostile mobs (SP only)");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_swarm");
        String[] swarmMobs = {"Skeleton", "Raptor_Cave", "Rex_Cave", "Werewolf", "Bear_Grizzly", "Scarak_Fighter"};

        // Spawn five hostile mobs, each picked at random, and collect the names of those that appeared.
        StringBuilder names = new StringBuilder();
        int spawned = 0;
        for (int i = 0; i < 5; i++) {
            String mob = swarmMobs[RANDOM.nextInt(swarmMobs.length)];
            // Each draw asks for one mob and counts only when the helper reports more than zero
            // spawned; failed draws are not retried, so the swarm can be smaller than five.
            if (SpawnHelper.spawnHostileMobs(world, playerRef, store, ref, mob, 1) > 0) {
                spawned++;
                if (names.length() > 0) names.append(", ");
                // Underscores become spaces for the subtitle, e.g. draws of Rex_Cave then
                // Bear_Grizzly give "Rex Cave, Bear Grizzly"; a repeated draw is listed twice.
                names.append(mob.replace("_", " "));
            }
        }
        // Only a total failure refunds; one successful spawn out of five keeps the full charge.
        if (spawned == 0) {
            plugin.refundNoEffect(playerRef, "ch_swarm", myCharge);
            return;
        }
        VisualHelper.playSound(playerRef, "SFX_Evil_Laugh", SoundCategory.Voice, 0.8f, 1.0f);
        VisualHelper.showTitleToPlayer(playerRef, "CHAT WANTS TO TEST YOUR FIGHTING SKILLS", names.toString());
        plugin.clearCharged(playerRef, "ch_swarm", myCharge);
        plugin.contributePot(playerRef, "ch_swarm", 25, myCharge);
    }
}
