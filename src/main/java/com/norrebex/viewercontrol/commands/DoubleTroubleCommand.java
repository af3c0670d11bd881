/*
 * Spawns a random number of one hostile mob, drawn from a fixed list, around the invoking player
 * and settles the viewer's charge by what SpawnHelper reports. The charge is claimed first. A
 * spawned count of zero or less refunds it and stops. Otherwise a sound and a title with the real
 * count play before the charge is cleared and 15 is passed to contributePot.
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
 * ch_double — spawn 2x the normal number of mobs (2-8), random choice from 5 hostiles.
 * SP-only.
 */
public class DoubleTroubleCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;
    /**
     * One generator per command instance, reused by every execution.
     */
    private final Random random = new Random();

    public DoubleTroubleCommand(ViewerControl plugin) {
        super("ch_double", "2x normal mob spawn — 2-8 mobs (SP only)");
        this.plugin = plugin;
    }

    /**
     * Each id goes straight to SpawnHelper and, with underscores turned to spaces, into the title.
     */
    private static final String[] MOBS = {
            "Scarak_Fighter",
            "Skeleton",
            "Goblin_Burner",
            "Raptor_Cave",
            "Wolf_Black",
    };

    @Override
    protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_double");

        // nextInt(7) yields 0 to 6, so count runs from 2 to 8.
        int count = 2 + random.nextInt(7); // 2-8 inclusive
        String mob = MOBS[random.nextInt(MOBS.length)];

        int spawned = SpawnHelper.spawnHostileMobs(world, playerRef, store, ref, mob, count);
        if (spawned <= 0) {
            plugin.refundNoEffect(playerRef, "ch_double", myCharge);
            return;
        }

        VisualHelper.playSound(playerRef, "SFX_Evil_Laugh", SoundCategory.Voice, 0.8f, 1.0f);
        // The subtitle uses spawned, not count, since fewer may appear than were asked for: 3 of
        // Raptor_Cave shows "3x Raptor Cave".
        VisualHelper.showTitleToPlayer(
                playerRef,
                "CHAT WANTS TO TEST YOUR FIGHTING SKILLS",
                spawned + "x " + mob.replace("_", " ")
        );

        plugin.clearCharged(playerRef, "ch_double", myCharge);
        plugin.contributePot(playerRef, "ch_double", 15, myCharge);
    }
}
