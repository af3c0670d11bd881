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

/**
 * ch_deathray — bits-only 80x80 nuke variant.
 *
 * Uses the Tale_DeathRay_Cylinder model with SFX_DeathRay_Alert as the alert
 * sound and SFX_Explosion_Boomshroom_Barrel as the hit sound; the strike itself
 * is the shared NukeStrike.
 */
public class DeathRayCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    /**
     * These sound and model names are asset ids passed to NukeStrike as they stand.
     */
    private static final NukeStrike.Recipe RECIPE = new NukeStrike.Recipe(
            40, 40f, 250f, 20,
            "SFX_DeathRay_Alert",
            "SFX_Explosion_Boomshroom_Barrel",
            "Tale_DeathRay_Cylinder",
            true, false);

    public DeathRayCommand(ViewerControl plugin) {
        super("ch_deathray", "Death Ray - 80x80 annihilation (bits only)");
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
        // The charge may be null. The credit name below falls back to the player's own username.
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_deathray");

        // The title is shown before the strike, so it appears even when the strike has no effect
        // and is refunded.
        VisualHelper.showMajorTitleToPlayer(playerRef, "DEATH RAY", "80x80 ANNIHILATION - RUN!");

        // Refund if the strike has no effect; otherwise settle the charge and
        // credit the viewer who paid (or the player when uncharged).
        NukeStrike.strike(world, store, ref, playerRef, RECIPE, "deathray",
                () -> plugin.refundNoEffect(playerRef, "ch_deathray", myCharge),
                () -> {
                    // This callback runs only when the strike took effect. It settles the charge
                    // and adds 50 to the pot.
                    plugin.clearCharged(playerRef, "ch_deathray", myCharge);
                    plugin.contributePot(playerRef, "ch_deathray", 50, myCharge);
                },
                myCharge == null ? playerRef.getUsername() : myCharge.viewer());
    }
}
