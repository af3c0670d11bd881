/*
 * Gives the redeeming player one weapon drawn by LootHelper.randomLegendaryWeapon. When
 * LootHelper.giveItem returns false, the claimed charge is refunded through refundNoEffect and no
 * sound or title is shown. Otherwise the sound and major title play, the charge is cleared and the
 * pot share is added.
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
import com.norrebex.viewercontrol.util.LootHelper;
import com.norrebex.viewercontrol.util.VisualHelper;

import javax.annotation.Nonnull;

@SuppressWarnings("null")
public class LegendaryWeaponCommand extends AbstractPlayerCommand {

  private final ViewerControl plugin;

  public LegendaryWeaponCommand(ViewerControl plugin) {
    super("ch_legendary", "Guaranteed mithril/adamantite weapon (SP only)");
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
    ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_legendary");
    // A new weapon is drawn on every redeem, before delivery is tried. If the give fails, that
    // pick is dropped rather than kept for a retry.
    if (!LootHelper.giveItem(playerRef, ref, store, LootHelper.randomLegendaryWeapon())) {
      plugin.refundNoEffect(playerRef, "ch_legendary", myCharge);
      return;
    }
    VisualHelper.playSound(playerRef, "SFX_Legendary_BigOne", SoundCategory.Voice, 0.8f, 1.0f);
    VisualHelper.showMajorTitleToPlayer(playerRef, "LEGENDARY", "The Big One!");
    // The charge is cleared before contributePot, the same order the other commands here use on
    // success.
    plugin.clearCharged(playerRef, "ch_legendary", myCharge);
    // A pot share of 20, against 10 for jail and 5 for jumble and keep moving.
    plugin.contributePot(playerRef, "ch_legendary", 20, myCharge);
  }
}
