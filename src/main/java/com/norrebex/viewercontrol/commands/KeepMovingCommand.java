/*
 * Starts the keep-moving effect on the redeeming player for KeepMovingLock.EFFECT_SECONDS. The
 * claimed charge is refunded through refundNoEffect when the player's lock is already active or
 * when PlayerHelper.startKeepMoving reports failure. Only after a successful start does it show
 * the title, play the heartbeat sound, activate the lock, clear the charge and add a pot share of
 * 5.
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
import com.norrebex.viewercontrol.util.KeepMovingLock;
import com.norrebex.viewercontrol.util.PlayerHelper;
import com.norrebex.viewercontrol.util.VisualHelper;

import javax.annotation.Nonnull;

@SuppressWarnings("null")
public class KeepMovingCommand extends AbstractPlayerCommand {

  private final ViewerControl plugin;

  public KeepMovingCommand(ViewerControl plugin) {
    super("ch_keepmoving", "Take damage whenever you stop moving for 90 seconds");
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
    ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_keepmoving");
    // Checked before starting, so a second redeem while the effect runs neither starts it again
    // nor spends a charge.
    if (KeepMovingLock.isActive(playerRef.getUuid())) {
      plugin.refundNoEffect(playerRef, "ch_keepmoving", myCharge);
      return;
    }
    // If the effect cannot start, refund the charge instead of burning it.
    if (!PlayerHelper.startKeepMoving(playerRef, store, ref, world, KeepMovingLock.EFFECT_SECONDS)) {
      plugin.refundNoEffect(playerRef, "ch_keepmoving", myCharge);
      return;
    }
    VisualHelper.showTitleToPlayer(playerRef, "KEEP MOVING", "Stand still and the damage climbs for 1 minute 30 seconds");
    VisualHelper.playSound(playerRef, "SFX_KeepMoving_Heartbeat", SoundCategory.UI, 0.85f, 0.9f);
    // The lock is set only after startKeepMoving succeeded. A failed start therefore leaves the
    // player unlocked, and a later redeem can try again.
    KeepMovingLock.activate(playerRef.getUuid(), KeepMovingLock.EFFECT_SECONDS);
    plugin.clearCharged(playerRef, "ch_keepmoving", myCharge);
    plugin.contributePot(playerRef, "ch_keepmoving", 5, myCharge);
  }
}
