/*
 * Spawns one mob picked at random from a fixed list of six near the invoking player and settles
 * the viewer's charge by SpawnHelper's returned count. A result of zero or less refunds the charge
 * and stops. Otherwise a sound and title play, the charge is cleared and 20 is passed to
 * contributePot.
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
 * ch_elite — spawn a single tougher/armored elite mob.
 * SP-only.
 */
public class EliteSpawnCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;
    /**
     * Shared by every execution of this command instance.
     */
    private final Random random = new Random();

    public EliteSpawnCommand(ViewerControl plugin) {
        super("ch_elite", "Spawn tougher/armored elite mob (SP only)");
        this.plugin = plugin;
    }

    /**
     * Each entry is handed to SpawnHelper as the mob id and also shown in the title.
     */
    private static final String[] ELITES = {
            "Skeleton_Elite",
            "Zombie_Aberrant_Big",
            "Scarak_Defender",
            "Shadow_Knight",
            "Wraith",
            "Ghoul",
    };

    @Override
    protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_elite");

        String mob = ELITES[random.nextInt(ELITES.length)];
        // Exactly one mob is requested, so any positive result means the spawn worked.
        int spawned = SpawnHelper.spawnHostileMobs(world, playerRef, store, ref, mob, 1);
        if (spawned <= 0) {
            plugin.refundNoEffect(playerRef, "ch_elite", myCharge);
            return;
        }

        VisualHelper.playSound(playerRef, "SFX_Evil_Laugh", SoundCategory.Voice, 0.8f, 1.0f);
        // The subtitle prefixes "Elite " to the id with spaces, so Skeleton_Elite reads "Elite
        // Skeleton Elite".
        VisualHelper.showTitleToPlayer(
                playerRef,
                "CHAT WANTS TO TEST YOUR FIGHTING SKILLS",
                "Elite " + mob.replace("_", " ")
        );

        plugin.clearCharged(playerRef, "ch_elite", myCharge);
        plugin.contributePot(playerRef, "ch_elite", 20, myCharge);
    }
}
