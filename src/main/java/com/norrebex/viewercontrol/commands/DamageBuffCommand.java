/*
 * Gives the player a 15-second weapon damage buff paid for by a viewer charge. The charge is
 * claimed first. If PlayerHelper cannot apply the buff, the viewer is refunded and the method
 * returns before any effects play. On success the charge is cleared and 5 goes into the pot, and
 * only then do the sound, title and particles play.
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

public class DamageBuffCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public DamageBuffCommand(ViewerControl plugin) {
        super("ch_weaponbuff", "15-second weapon damage buff");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // The charge is claimed before the buff is tried, so whichever way it turns out, that same
        // charge is either refunded or cleared.
        ChargeRegistry.Charge myCharge =
                plugin.claimCharge(playerRef.getUuid(), "ch_weaponbuff");

        // The 15 here sets the length of the buff. A false return means it had no effect.
        if (!PlayerHelper.applyDamageBuff(playerRef, store, ref, 15)) {
            plugin.refundNoEffect(playerRef, "ch_weaponbuff", myCharge);
            return;
        }

        // The charge is settled only after the buff has taken hold, so a viewer pays only for a
        // buff that landed.
        plugin.clearCharged(playerRef, "ch_weaponbuff", myCharge);
        plugin.contributePot(playerRef, "ch_weaponbuff", 5, myCharge);

        // The feedback below is cosmetic and runs after all of the charge and pot handling.
        VisualHelper.playSound(
                playerRef,
                "SFX_Sword_Sharpen",
                SoundCategory.SFX,
                1.0f,
                1.0f
        );

        VisualHelper.showTitleToPlayer(
                playerRef,
                "DAMAGE UP",
                "How did my weapon get sharper all of a sudden?"
        );

        VisualHelper.spawnParticles(
                playerRef,
                store,
                "crit",
                15
        );
    }
}
