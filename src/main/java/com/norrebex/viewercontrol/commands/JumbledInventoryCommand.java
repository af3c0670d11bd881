/*
 * Scrambles a player's inventory once. Every non-empty stack in the hotbar and storage containers
 * is collected, shuffled and written back into the same occupied slots, so empty slots stay empty.
 * The charge claimed at the start is refunded on each path where nothing ends up moved: fewer than
 * two stacks, an order that will not change, a failed write, or any other exception. It is
 * cleared, with a pot share of 5, only after the full write succeeds.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

@SuppressWarnings("null")
public class JumbledInventoryCommand extends AbstractPlayerCommand {

  private final ViewerControl plugin;

  public JumbledInventoryCommand(ViewerControl plugin) {
    super("ch_jumble", "Jumble inventory for 60 seconds (bits only)");
    this.plugin = plugin;
  }

  /**
   * Turns each stack into an id x quantity @ durability string, with "-" for null, so two orders
   * are compared by content rather than by object. Stacks that agree on all three count as equal.
   * For example, an inventory holding only two identical stacks fingerprints the same after every
   * shuffle, so the check below sees no change and the charge is refunded.
   */
  private static List<String> fingerprint(List<ItemStack> stacks) {
    List<String> out = new ArrayList<>(stacks.size());
    for (ItemStack st : stacks) {
      out.add(st == null ? "-"
          : st.getItemId() + "x" + st.getQuantity() + "@" + st.getDurability());
    }
    return out;
  }

  @Override
  protected void execute( @Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

    // Claimed before any inventory read. It may be null, and every refund path checks for that
    // through refundIfCharged.
    ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_jumble");

    int shuffled = 0;
    try {
      List<ItemContainer> containers = new ArrayList<>();

      InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
      InventoryComponent.Storage storage = store.getComponent(ref, InventoryComponent.Storage.getComponentType());

      // The hotbar is added first, so containerIdx 0 is the hotbar whenever both components exist.
      // A missing component just leaves that container out of the shuffle.
      if (hotbar != null && hotbar.getInventory() != null) containers.add(hotbar.getInventory());
      if (storage != null && storage.getInventory() != null) containers.add(storage.getInventory());

      // Gather every occupied slot across hotbar + storage. The stacks are
      // shuffled and re-dealt across the same occupied slots.
      List<ItemStack> items = new ArrayList<>();
      List<short[]> slots = new ArrayList<>(); // {containerIdx, slot}
      for (int ci = 0; ci < containers.size(); ci++) {
        ItemContainer c = containers.get(ci);
        short cap = c.getCapacity();
        for (short s = 0; s < cap; s++) {
          ItemStack st = c.getItemStack(s);
          if (st != null && !st.isEmpty()) {
            items.add(st);
            slots.add(new short[] {(short) ci, s});
          }
        }
      }
      // Re-shuffle until the order ACTUALLY changed (needs >=2 items).
      // Shuffling can land back on the same permutation, so a single shuffle
      // could report "jumbled" while nothing moved.
      if (items.size() < 2) {
        System.out.println("[ViewerControlledPlay] jumble: not enough items to shuffle (" + items.size() + ")");
        VisualHelper.showTitleToPlayer(playerRef, "JUMBLED", "Nothing to scramble!");
        refundIfCharged(playerRef, myCharge);
        return;
      }
      List<String> before = fingerprint(items);
      // Allows up to 8 shuffles, and the first one whose fingerprint differs from before ends the
      // loop. With two distinct stacks each shuffle keeps the order half the time, so all 8
      // failing has odds of 1 in 256.
      for (int tries = 0; tries < 8; tries++) {
        Collections.shuffle(items);
        if (!fingerprint(items).equals(before)) break;
      }
      if (fingerprint(items).equals(before)) {
        // Nothing changed, so the viewer gets their charge back.
        System.out.println("[ViewerControlledPlay] jumble: order unchanged after 8 tries");
        refundIfCharged(playerRef, myCharge);
        return;
      }
      // Holds each slot's stack from before its write, in slot order, so a failure after i writes
      // has exactly those slots to put back.
      List<ItemStack> originals = new ArrayList<>();
      try {
        for (int i = 0; i < slots.size(); i++) {
          short[] slot = slots.get(i);
          // The original is read before the write. If setItemStackForSlot then throws, that slot's
          // original is already recorded and the rollback rewrites it too.
          originals.add(containers.get(slot[0]).getItemStack(slot[1]));
          containers.get(slot[0]).setItemStackForSlot(slot[1], items.get(i));
          shuffled++;
        }
      } catch (Exception writeFail) {
        // Put every written slot back as we found it. Best effort: if a
        // restore write ALSO throws, that slot is logged.
        System.out.println("[ViewerControlledPlay] jumble write failed at slot " + shuffled
            + " - rolling back: " + writeFail);
        for (int i = 0; i < originals.size(); i++) {
          try {
            short[] slot = slots.get(i);
            containers.get(slot[0]).setItemStackForSlot(slot[1], originals.get(i));
          } catch (Exception rollbackFail) {
            System.out.println("[ViewerControlledPlay] jumble rollback failed for slot " + i
                + ": " + rollbackFail);
          }
        }
        VisualHelper.showTitleToPlayer(playerRef, "JUMBLED", "Shuffle failed - nothing changed");
        refundIfCharged(playerRef, myCharge);
        return;
      }
    } catch (Exception e) {
      System.out.println("[ViewerControlledPlay] jumble failed: " + e);
      VisualHelper.showTitleToPlayer(playerRef, "JUMBLED", "Shuffle failed - nothing changed");
      refundIfCharged(playerRef, myCharge);
      return;
    }

    // Reached only when every slot write succeeded. The charge is cleared before the pot
    // contribution of 5.
    VisualHelper.showTitleToPlayer(playerRef, "JUMBLED", "Inventory scrambled!");
    plugin.clearCharge(playerRef.getUuid(), "ch_jumble", myCharge);
    plugin.contributePot(playerRef, "ch_jumble", 5, myCharge);

    System.out.println(
        "[ViewerControlledPlay] jumble: shuffled " + shuffled + " items for " + playerRef.getUsername()
    );
  }

  /**
   * Shared refund for this command, always with the reason "command had no effect". A null charge
   * means nothing was claimed, so nothing is refunded.
   */
  private void refundIfCharged(@Nonnull PlayerRef playerRef, ChargeRegistry.Charge c) {
    if (c != null) plugin.refundCharge(playerRef.getUuid(), "ch_jumble", c, "command had no effect");
  }
}
