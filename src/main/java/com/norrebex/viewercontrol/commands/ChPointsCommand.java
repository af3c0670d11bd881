package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.twitch.ChatPoints;
import com.norrebex.viewercontrol.twitch.RewardsEditorPage;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * /ch_points - the single economy admin command. Everything routes here, e.g.:
 *
 *   /ch_points                          (no args)  -> open the EDITOR panel (REWARD VALUES tab)
 *   /ch_points deny  noob               -> ban a viewer from EARNING
 *   /ch_points allow noob               -> lift the ban
 *   /ch_points denied                   -> list everyone currently banned from earning
 *   /ch_points noob 500                 -> give 500 TP  (default)
 *   /ch_points noob 500 tp              -> same (explicit TP)
 *   /ch_points noob 500 sp              -> give 500 SP
 *   /ch_points noob 500 bc              -> refused: Bits are Twitch's own currency
 *   /ch_points noob 50 20               -> 50 TP + 20 SP (shorthand)
 *
 * Admin-only (op).
 */
public class ChPointsCommand extends AbstractPlayerCommand {

    private static final String USAGE =
            "Usage: /ch_points <viewer> <amount> [tp|sp]   - e.g. /ch_points noob 500  (or: /ch_points noob 50 sp)";

    private final ViewerControl plugin;

    public ChPointsCommand(ViewerControl plugin) {
        // Admin economy tool: price editor, grant TP/SP, and ban viewers from EARNING.
        super("ch_points", "Admin: price editor (no args), grant TP/SP, or deny/allow/denied for bans");
        setAllowsExtraArguments(true); // a viewer name like "noob" would otherwise be rejected
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Only player senders are checked; a non-player sender (console) skips the permission
        // test.
        if (context.isPlayer() && !context.sender().hasPermission("hytale.system.command.ch_points")) {
            context.sendMessage(Message.raw("You don't have permission to grant points. (op only)"));
            return;
        }

        // Tokenise the raw input ourselves (same approach as /ch_vote).
        String input = context.getInputString() == null ? "" : context.getInputString();
        // Splitting blank input yields one empty string; the isEmpty filter drops it so tok is
        // empty, not [""].
        List<String> tok = new ArrayList<>();
        for (String s : input.trim().split("\\s+")) {
            if (!s.isEmpty()) tok.add(s);
        }
        // Drop a leading command word the dispatcher didn't strip (e.g. "ch_points ...").
        if (!tok.isEmpty() && tok.get(0).toLowerCase().startsWith("ch_points")) tok.remove(0);

        // ---- 1. DENY / ALLOW / DENIED management ------------------------------------
        if (!tok.isEmpty()) {
            // Keywords are matched before the grant branch, so "/ch_points deny 500" bans a viewer
            // named "500" rather than granting anything.
            String head = tok.get(0).toLowerCase();
            if (head.equals("deny") || head.equals("allow") || head.equals("ban") || head.equals("unban")) {
                if (tok.size() < 2) {
                    context.sendMessage(Message.raw("Usage: /ch_points " + head + " <viewer>"));
                    return;
                }
                String who = tok.get(1);
                boolean isDeny = head.equals("deny") || head.equals("ban");
                // deny/allow report whether the state actually changed; false only picks the
                // "already" wording.
                boolean changed = isDeny ? plugin.getChatPoints().deny(who) : plugin.getChatPoints().allow(who);
                String verb = isDeny ? "banned from earning" : "allowed to earn again";
                context.sendMessage(Message.raw(changed ? (who + " is now " + verb + ".")
                        : (who + " was already " + (isDeny ? "banned" : "allowed") + ".")));
                System.out.println("[ViewerControlledPlay] points: " + who + " " + verb);
                return;
            }
            if (head.equals("denied") || head.equals("banned")) {
                List<String> list = plugin.getChatPoints().deniedList();
                context.sendMessage(Message.raw(list.isEmpty()
                        ? "Nobody is banned from earning points."
                        : "Banned (" + list.size() + "): " + String.join(", ", list)));
                return;
            }
        }

        // ---- 2. Fewer than two tokens -> open the PRICE EDITOR on the REWARD VALUES tab.
        //        Falls back to usage text if the sender has no Player component to page into.
        if (tok.size() < 2) {
            // Any failure opening the page falls back to the usage text instead of surfacing an
            // error.
            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player != null) {
                    player.getPageManager().openCustomPage(ref, store,
                            new RewardsEditorPage(playerRef, plugin));
                    context.sendMessage(Message.raw(
                            "Opened the economy editor on the REWARD VALUES tab."));
                } else {
                    context.sendMessage(Message.raw(USAGE));
                }
            } catch (Exception e) {
                context.sendMessage(Message.raw(USAGE));
            }
            return;
        }

        // ---- 3. GRANT: <viewer> <amount> [tp|sp] ------------------------------------
        String viewer = null;
        // The first non-numeric token is the viewer wherever it sits: "/ch_points 500 noob" and
        // "/ch_points noob 500" both grant noob 500. A purely numeric name can never be chosen as
        // the viewer.
        List<String> rest = new ArrayList<>();
        for (String s : tok) {
            if (viewer == null && !s.matches("-?\\d+")) viewer = s; // first non-numeric = the login
            else rest.add(s);
        }
        if (viewer == null) {
            context.sendMessage(Message.raw("Need a Twitch username. " + USAGE));
            return;
        }

        // Parse the amount(s) and an optional currency keyword (tp/sp/bc/bits).
        List<Integer> nums = new ArrayList<>();
        String currency = null;
        for (String s : rest) {
            String low = s.toLowerCase();
            // A currency keyword may appear anywhere; if several are given, the last one wins.
            if (low.equals("tp") || low.equals("sp")) { currency = low; continue; }
            if (low.equals("bc") || low.equals("bits")) {
                context.sendMessage(Message.raw("Bits are Twitch's own currency - you can't hand those out. Use TP or SP."));
                return;
            }
            if (!s.matches("-?\\d+")) {
                context.sendMessage(Message.raw("Not sure what '" + s + "' means. " + USAGE));
                return;
            }
            // The regex admits a leading minus, so negative amounts reach grant() unchanged. More
            // digits than an int holds get a reply instead of failing the command.
            try { nums.add(Integer.parseInt(s)); }
            catch (NumberFormatException tooBig) {
                context.sendMessage(Message.raw("'" + s + "' is too large. " + USAGE));
                return;
            }
        }

        int tp = 0, sp = 0;
        // Without a keyword, "noob 50 20" gives 50 TP + 20 SP. With a keyword, only the first
        // number counts: "noob 50 20 sp" gives 50 SP and ignores the 20.
        if (currency == null) {
            // Bare numbers: the first is TP; a second number is SP shorthand.
            tp = nums.size() > 0 ? nums.get(0) : 0;
            sp = nums.size() > 1 ? nums.get(1) : 0;
        } else if (currency.equals("sp")) {
            sp = nums.size() > 0 ? nums.get(0) : 0;
        } else { // tp
            tp = nums.size() > 0 ? nums.get(0) : 0;
        }
        // Rejects both an all-zero request and a bare currency keyword with no number.
        if (tp == 0 && sp == 0) {
            context.sendMessage(Message.raw("Give a non-zero amount. " + USAGE));
            return;
        }

        plugin.getChatPoints().grant(viewer, tp, sp);
        // Re-read after granting so the reply shows the balance grant() left behind.
        ChatPoints.Account acc = plugin.getChatPoints().get(viewer);
        context.sendMessage(Message.raw("Gave " + viewer + ": " + tp + " TP, " + sp
                + " SP  (now " + acc.tp + " TP / " + acc.sp + " SP)"));
        System.out.println("[ViewerControlledPlay] admin granted " + viewer + " tp=" + tp + " sp=" + sp);
    }
}
