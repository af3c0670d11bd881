/*
 * Handles ch_speed by claiming a charge and asking PlayerHelper to apply a speed effect with the
 * value 15. If that returns false, the charge is refunded through refundNoEffect. On success the
 * charge is cleared and 5 is passed to contributePot before the sound, title and cloud particles
 * are sent, the same order the slow and stamina commands use.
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

public class SpeedBuffCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public SpeedBuffCommand(ViewerControl plugin) {
        super("ch_speed", "15-second speed buff");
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
        // The claim comes before the effect so the same charge object reaches whichever of the
        // refund or settle paths runs.
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_speed");

        // A false return stops here, so no feedback is shown for a buff that was not applied.
        if (!PlayerHelper.applySpeed(playerRef, store, ref, 15)) {
            plugin.refundNoEffect(playerRef, "ch_speed", myCharge);
            return;
        }
        // Settling before feedback means the charge is already cleared even if a visual call below
        // fails.
        plugin.clearCharged(playerRef, "ch_speed", myCharge);
        plugin.contributePot(playerRef, "ch_speed", 5, myCharge);

        VisualHelper.playSound(playerRef, "SFX_Now_You_See_Me", SoundCategory.Voice, 1.0f, 1.2f);
        VisualHelper.showTitleToPlayer(playerRef, "SPEED", "Why do I feel like I can run forever!");
        VisualHelper.spawnParticles(playerRef, store, "cloud", 15);
    }
}
