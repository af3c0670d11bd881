/*
 * Moves loot held in the player's stash into their inventory and reports how much moved. The stash
 * is counted by username before and after LootStash.collect runs, so the reply can tell a full
 * pickup from a partial one or from no room at all. Stacks that do not fit stay stashed, so the
 * command can be run again. A dead player is refused before the stash is touched.
 */
package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.LootStash;

import javax.annotation.Nonnull;

/**
 * /ch_collect - pull loot waiting in the player's stash into their inventory.
 * Whatever still won't fit STAYS in the stash for a later run. Refused while dead.
 */
public class CollectLootCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public CollectLootCommand(ViewerControl plugin) {
        super("ch_collect", "Collect loot that did not fit in your inventory");
        this.plugin = plugin;
    }

    /**
     * A DeathComponent on the player's entity marks them dead, and the method returns before
     * counting or collecting anything.
     */
    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Do not hand out the stash while the player is dead.
        if (store.getComponent(ref, DeathComponent.getComponentType()) != null) {
            context.sendMessage(Message.raw(
                    "You are dead - respawn, then run /ch_collect."));
            return;
        }

        String name = playerRef.getUsername();
        // The stash is looked up by username, so an empty stash gets its own reply and collect is
        // never called.
        int waiting = LootStash.count(name);
        if (waiting == 0) {
            context.sendMessage(Message.raw("Nothing waiting - your stash is empty."));
            return;
        }

        // collect returns how many stacks it moved. It does not say how many remain, so the stash
        // is counted again below.
        int given = LootStash.collect(playerRef, ref, store);
        int left = LootStash.count(name);
        // With 5 stacks waiting, given 5 and left 0 lands here; given 3 and left 2 takes the next
        // branch.
        if (given > 0 && left == 0) {
            context.sendMessage(Message.raw("Stash collected: " + given + " stack(s)."));
        } else if (given > 0) {
            context.sendMessage(Message.raw("Collected " + given + " stack(s); "
                    + left + " still waiting - make room and run /ch_collect again."));
        } else {
            // Reached when given is 0. Nothing fit, and every stack is still in the stash.
            context.sendMessage(Message.raw("Inventory is still full - "
                    + left + " stack(s) kept in your stash."));
        }
    }
}
