package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Op-only admin tool: simulate a gift-sub event so viewer points can be
 * verified in-game. Records the gift and awards the gift SP for the given
 * viewer. setAllowsExtraArguments so admins can append the viewer
 * name freely.
 */
public class TestGiftCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;

    public TestGiftCommand(ViewerControl plugin) {
        super("ch_testgift", "Admin: simulate a gift-sub event (viewer count)");
        this.setAllowsExtraArguments(true);
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Only player senders are checked. Console use skips the permission test.
        if (context.isPlayer() && !context.sender().hasPermission("hytale.system.command.ch_testgift")) {
            context.sendMessage(Message.raw("You don't have permission. (op only)"));
            return;
        }

        // tokenize leftover args (viewer; optional count), drop leading token if it's the command name
        String input = context.getInputString();
        // Null or blank input leaves no tokens, which ends in the usage message.
        String[] parts = (input == null) ? new String[0] : input.trim().split("\\s+");
        List<String> tok = new ArrayList<>();
        for (String s : parts) if (!s.isEmpty()) tok.add(s);
        // Example: "ch_testgift Alice 3" gives viewer Alice and count 3. The prefix test ignores
        // case, so any first token starting with the command name is dropped.
        if (!tok.isEmpty() && tok.get(0).toLowerCase().startsWith("ch_testgift")) tok.remove(0);

        if (tok.isEmpty()) {
            context.sendMessage(Message.raw("Usage: /ch_testgift <viewer> [count]"));
            return;
        }

        String viewer = tok.get(0);
        // The count defaults to 1. It is not range-checked, so zero or negative values pass
        // straight through.
        int count = 1;
        if (tok.size() > 1) {
            try { count = Integer.parseInt(tok.get(1)); }
            catch (NumberFormatException e) { context.sendMessage(Message.raw("Count must be a number.")); return; }
        }

        // The gift is recorded before SP is awarded for the same viewer and count.
        plugin.getHelperTracker().record(viewer, count); // record the gift for this viewer
        String msg = plugin.getHelperTracker().awardGiftSp(viewer, count);
        // A null result from awardGiftSp is shown as "no SP awarded".
        context.sendMessage(Message.raw(msg != null ? "[test] " + msg : "[test] no SP awarded"));
    }
}
