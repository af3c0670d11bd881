/*
 * Handles ch_slow by claiming a charge for the calling player and asking PlayerHelper to apply a
 * slow effect with the value 20. If that call reports failure, the charge is refunded through
 * refundNoEffect. Otherwise the charge is settled and feedback is played. The same claimed charge
 * object is passed to each later plugin call, so the claim must come first.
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

public class SlowCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public SlowCommand(ViewerControl plugin) {
        super("ch_slow", "20-second slow debuff");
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
        // Claimed before any effect so that both the refund path and the settle path below have
        // the charge to pass on.
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_slow");

        // A false result ends the command after the refund, so no sound, title or particles go out
        // for an effect that did not land.
        if (!PlayerHelper.applySlow(playerRef, store, ref, 20)) {
            plugin.refundNoEffect(playerRef, "ch_slow", myCharge);
            return;
        }
        // Settling happens before the feedback calls, so the charge is cleared and 5 reaches
        // contributePot even if a later visual call fails.
        plugin.clearCharged(playerRef, "ch_slow", myCharge);
        plugin.contributePot(playerRef, "ch_slow", 5, myCharge);

        VisualHelper.playSound(playerRef, "SFX_Aww_Man", SoundCategory.Voice, 1.0f, 0.8f);
        VisualHelper.showTitleToPlayer(playerRef, "SLOW", "Why do I feel tired?");
        VisualHelper.spawnParticles(playerRef, store, "bubble", 20);
    }
}
