/*
 * Gives the invoking player a 60-second shield through PlayerHelper and settles the viewer's
 * charge on the outcome. The sound and title come first, so they still play when applyShield
 * reports failure and the charge is refunded. On success the charge is cleared and 15 is passed to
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
import com.norrebex.viewercontrol.util.PlayerHelper;
import com.norrebex.viewercontrol.util.VisualHelper;

import javax.annotation.Nonnull;

/**
 * ch_bigshield — 60-second invulnerability shield.
 * SP-only.
 */
public class ExtendedShieldCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public ExtendedShieldCommand(ViewerControl plugin) {
        super("ch_bigshield", "60-second invulnerability shield (SP only)");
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
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_bigshield");

        VisualHelper.playSound(playerRef, "SFX_Shield_Drink", SoundCategory.Voice, 0.9f, 1.0f);
        VisualHelper.showTitleToPlayer(
                playerRef,
                "BIG SHIELD",
                "I'm invincible now??"
        );

        // The 60 matches the command's name and description text; keep them in step when changing
        // it.
        if (!PlayerHelper.applyShield(playerRef, store, ref, 60)) {
            plugin.refundNoEffect(playerRef, "ch_bigshield", myCharge);
            return;
        }

        // Reached only when applyShield returned true.
        plugin.clearCharged(playerRef, "ch_bigshield", myCharge);
        plugin.contributePot(playerRef, "ch_bigshield", 15, myCharge);
    }
}
