package com.norrebex.viewercontrol;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/** The hook: when a player dies and it was the broadcaster, pay out the pot
 *  to the last viewer who fed it, then reset it. */
public class ChDeathSystem extends DeathSystems.OnDeathSystem {

    private final ViewerControl plugin;

    public ChDeathSystem(ViewerControl plugin) { this.plugin = plugin; }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The query admits only entities carrying a Player component, so deaths of other entities
        // never reach onComponentAdded.
        return Query.and(Player.getComponentType());
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Every failure is caught and logged here, so nothing thrown by the pot logic escapes into
        // the death system that invoked this hook.
        try {
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null) return;
            UUID dead = playerRef.getUuid();
            // With no broadcaster set, no death pays the pot. The early return below covers that
            // case.
            UUID broadcaster = plugin.broadcasterId();
            int potNow = plugin.getChPot().getPot();
            // Log the death only when a pot is waiting or no broadcaster is set; other deaths stay quiet.
            if (potNow > 0 || broadcaster == null)
                System.out.println("[ViewerControlledPlay] player death: " + playerRef.getUsername() + " (broadcaster=" + broadcaster + ", pot=" + potNow + ")");
            if (broadcaster == null || dead == null || !broadcaster.equals(dead)) return;          // not the broadcaster
            if (potNow <= 0) return;                                  // pot empty, nothing to give
            // Remember who fed the pot at death time; used only to name them in a refusal message.
            String frozenWinner = plugin.getChPot().getLastContributor();
            // The payout leaves the death callback because payout() writes files synchronously and
            // can sleep between retried moves.
            plugin.runOffThread(() -> {
                try {
                    // Null also comes back when another payout is already in flight, or when the
                    // pot emptied between the death and this task.
                    String msg = plugin.getChPot().payout();
                    if (msg == null) {
                        // payout() keeps the pot when it cannot pay; say so, so the pot is not assumed lost.
                        int held = plugin.getChPot().getPot();
                        System.out.println("[ViewerControlledPlay] pot: payout refused (winner banned or points unavailable) - pot kept at " + held);
                        // Chat hears about a frozen pot only while something is actually held. A
                        // null from an emptied pot stays quiet.
                        if (held > 0) plugin.sayRefund("Pot frozen at " + held + " TP: " + frozenWinner
                                + " cannot be paid (banned, or a file could not be written). Use /ch_pot fill <other> then /ch_pot payout, or /ch_pot clear.");
                        return;
                    }
                    System.out.println("[ViewerControlledPlay] pot: " + msg);
                    // Broadcast in game too, so the players on the server see who won.
                    try { announceInGame(msg); } catch (Throwable t1) { System.out.println("[ViewerControlledPlay] pot announcement failed: " + t1); }
                    plugin.sayRefund(msg);    // "X won N TP from the Pot!"
                } catch (Throwable t) { System.out.println("[ViewerControlledPlay] pot payout failed: " + t); }
            });
        } catch (Throwable t) { System.out.println("[ViewerControlledPlay] pot death hook failed: " + t); }
    }

    /** Sends a message to every player in the game. */
    private void announceInGame(String msg) {
        try {
            Universe u = Universe.get();
            // Universe.get() is checked for null before sending.
            if (u != null) u.sendMessage(Message.raw(msg));
        } catch (Throwable t) { System.out.println("[ViewerControlledPlay] pot in-game announcement failed: " + t); }
    }
}
