/*
 * Runs the ch_hotbarwipe viewer command, which empties the player's Hotbar inventory. It first
 * counts occupied slots, so a missing component, an already-empty hotbar or any exception refunds
 * the claimed charge instead of charging for nothing. Only when the try block finishes normally
 * does it show a title, clear the charge, pay 15 into the pot and log how many slots were emptied.
 */
package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.VisualHelper;

import javax.annotation.Nonnull;

public class HotbarWipeCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public HotbarWipeCommand(ViewerControl plugin) {
        super("ch_hotbarwipe", "Lose everything in your hotbar (SP only)");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_hotbarwipe");

        // Declared outside the try so the count is still available for the log line after it.
        int slots = 0;
        try {
            InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
            if (hotbar == null || hotbar.getInventory() == null) {
                System.out.println("[ViewerControlledPlay] hotbarwipe: no Hotbar component on player");
                refundIfCharged(playerRef, myCharge);
                return;
            }

            ItemContainer inv = hotbar.getInventory();
            int capacity = inv.getCapacity();

            // A slot counts when its stack is non-null and not empty; for example, a capacity of 9
            // with 3 filled slots gives slots = 3.
            for (short i = 0; i < capacity; i++) {
                ItemStack stack = inv.getItemStack(i);
                if (stack != null && !stack.isEmpty()) {
                    slots++;
                }
            }

            // With zero occupied slots, clearing would change nothing, so the charge is returned
            // instead.
            if (slots == 0) {
                System.out.println("[ViewerControlledPlay] hotbarwipe: hotbar already empty");
                refundIfCharged(playerRef, myCharge);
                return;
            }

            inv.clear();

        } catch (Exception e) {
            // Any exception from the component lookup, the slot scan or the clear lands here; it
            // is logged and the charge is refunded.
            System.out.println("[ViewerControlledPlay] hotbarwipe failed: " + e);
            refundIfCharged(playerRef, myCharge);
            return;
        }

        VisualHelper.showTitleToPlayer(playerRef, "HOTBAR WIPED", "Everything gone!");
        plugin.clearCharge(playerRef.getUuid(), "ch_hotbarwipe", myCharge);
        plugin.contributePot(playerRef, "ch_hotbarwipe", 15, myCharge);
        System.out.println("[ViewerControlledPlay] hotbarwipe: cleared " + slots + " slots for " + playerRef.getUsername());
    }

    /**
     * Refunds with the reason "command had no effect" only when a charge was claimed; with a null
     * charge, every failure path just logs and returns.
     */
    private void refundIfCharged(@Nonnull PlayerRef playerRef,
                                 ChargeRegistry.Charge charge) {
        if (charge != null) {
            plugin.refundCharge(playerRef.getUuid(), "ch_hotbarwipe", charge, "command had no effect");
        }
    }
}
