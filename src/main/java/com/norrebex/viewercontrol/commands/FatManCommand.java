/*
 * Runs the ch_fatman viewer command. It claims the player's pending charge, warns the player with
 * a major title, and passes the shared RECIPE to NukeStrike.strike along with two callbacks. One
 * callback refunds the charge. The other clears the charge and pays 25 into the pot. Both
 * callbacks capture the same charge object claimed at the start, so whichever one runs settles
 * that claim.
 */
package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.NukeStrike;
import com.norrebex.viewercontrol.util.VisualHelper;

import javax.annotation.Nonnull;

public class FatManCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    /**
     * A single immutable recipe shared by every run of this command; the numeric fields pass
     * unchanged to NukeStrike.
     */
    private static final NukeStrike.Recipe RECIPE = new NukeStrike.Recipe(
            20, 20f,
            150f,
            15,
            "SFX_FatMan_Alert",   // alert sound
            "SFX_Explosion_Boomshroom_Barrel", // detonation sound
            "Tale_FatMan_Dome",    // nuclear dome cloud
            false,                // no knockback
            true                  // mushroom column under the ball
    );

    public FatManCommand(ViewerControl plugin) {
        super("ch_fatman", "Fat Man - 40x40 nuclear strike (bits only)");
        this.plugin = plugin;
    }



    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_fatman");
        // The title is shown before the strike is attempted, so the player sees it even if the
        // strike later ends in a refund.
        VisualHelper.showMajorTitleToPlayer(playerRef, "FAT MAN", "40x40 STRIKE - MOVE!");

        NukeStrike.strike(world, store, ref, playerRef, RECIPE, "fatman",
                () -> plugin.refundNoEffect(playerRef, "ch_fatman", myCharge),
                () -> {
                    plugin.clearCharged(playerRef, "ch_fatman", myCharge);
                    plugin.contributePot(playerRef, "ch_fatman", 25, myCharge);
                },
                myCharge == null ? playerRef.getUsername() : myCharge.viewer()); // no charge: credit the player
    }
}
