/*
 * Turns off weapon damage for the invoking player for 45 seconds via
 * PlayerHelper.applyWeakenWeapons. If the helper reports failure, the charge is refunded;
 * otherwise the charge is settled and 5 is added to the pot.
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
import com.norrebex.viewercontrol.util.PlayerHelper;
import com.norrebex.viewercontrol.util.VisualHelper;

import javax.annotation.Nonnull;

public class NoWeaponCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public NoWeaponCommand(ViewerControl plugin) {
        super("ch_noweapon", "No weapon damage for 45 seconds");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_noweapon");
        // Unlike the sprint penalty, no world is passed; the 45 here has to stay in step with the
        // subtitle and the command description.
        if (!PlayerHelper.applyWeakenWeapons(playerRef, store, ref, 45)) {
            plugin.refundNoEffect(playerRef, "ch_noweapon", myCharge);
            return;
        }
        // The title announces the effect only once it applied.
        VisualHelper.showTitleToPlayer(playerRef, "WHERE DID MY WEAPON GO", "No weapon damage for 45 seconds");
        // Settling with clearCharged before contributePot follows the same order the item and
        // spawn commands use.
        plugin.clearCharged(playerRef, "ch_noweapon", myCharge);
        plugin.contributePot(playerRef, "ch_noweapon", 5, myCharge);
    }
}
