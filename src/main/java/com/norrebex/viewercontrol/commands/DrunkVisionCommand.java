/*
 * Applies a drunk-vision blur to the invoking player through PlayerHelper, adds a camera shake and
 * a sound, and settles the viewer's charge. The title is shown before the effect is tried, so a
 * failed apply still shows it before the charge is refunded. On success the charge is cleared and
 * 5 is passed to contributePot.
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
 * ch_drunk — blurry drunk vision effect for 1 min 30 s.
 */
public class DrunkVisionCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public DrunkVisionCommand(ViewerControl plugin) {
        super("ch_drunk", "Blurry drunk vision effect");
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
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_drunk");

        VisualHelper.showTitleToPlayer(
                playerRef,
                "DRUNK",
                "Blurred vision for 1 minute 30 seconds"
        );

        // The 90 passed here and the title's "1 minute 30 seconds" describe one duration; change
        // them together.
        if (!PlayerHelper.applyDrunkVision(playerRef, store, ref, 90)) {
            plugin.refundNoEffect(playerRef, "ch_drunk", myCharge);
            return;
        }
        // Sway the camera along with the blur.
        VisualHelper.applyCameraShake(playerRef, "Tale_Drunk", 1.0f);
        // Shake and sound run only after the effect applied, so a refunded call gets neither.
        VisualHelper.playSound(playerRef, "SFX_Drunk_Dizzy", SoundCategory.Ambient, 0.8f, 0.72f);

        // Clearing comes before the pot contribution, and both receive the same claimed charge,
        // which may be null.
        plugin.clearCharged(playerRef, "ch_drunk", myCharge);
        plugin.contributePot(playerRef, "ch_drunk", 5, myCharge);
    }
}
