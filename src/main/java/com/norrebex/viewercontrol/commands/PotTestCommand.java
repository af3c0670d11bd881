package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.Universe;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.twitch.ChatPoints;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * /ch_pot — inspect and test the Pot. Lets an op credit any viewer with TP
 * and pay it out, or empty it, without waiting for a real payout.
 *
 * <pre>
 *   /ch_pot                        current pot and last contributor
 *   /ch_pot fill viewer_one 5000   credit 5000 TP to viewer_one
 *   /ch_pot payout                 force a payout now
 *   /ch_pot clear                  empty the pot without paying anyone out
 * </pre>
 *
 * Op-gated like the other admin commands.
 */
public class PotTestCommand extends CommandBase {
    /**
     * Shown when the first word matches no known subcommand.
     */
    private static final String USAGE =
            "Usage: /ch_pot" +
            "  |  /ch_pot fill <viewer> <amount>" +
            "  |  /ch_pot payout" +
            "  |  /ch_pot clear";

    private final ViewerControl plugin;

    public PotTestCommand(ViewerControl plugin) {
        super("ch_pot", "Admin: inspect or test the Pot (fill <viewer> <amount> / payout / clear)");
        // The subcommand and its arguments are not declared, so they only reach execute through
        // the raw input string.
        setAllowsExtraArguments(true);
        this.plugin = plugin;
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Only player senders are checked against the permission node.
        if (context.isPlayer() && !context.sender().hasPermission("hytale.system.command.ch_pot")) {
            context.sendMessage(Message.raw("You don't have permission to use the pot test. (op only)"));
            return;
        }

        // Parse the subcommand and its arguments from the raw input string,
        // dropping the command name itself if it is included.
        List<String> tok = new ArrayList<>();
        String input = context.getInputString();
        if (input != null) {
            // The input is trimmed so a leading blank yields no empty first token. The empty check
            // also drops the single "" that splitting an empty input produces.
            for (String s : input.trim().split("\\s+")) {
                if (!s.isEmpty()) tok.add(s);
            }
        }
        // The raw input may or may not start with the command name. A first token starting with
        // "ch_pot", in any case, is dropped.
        if (!tok.isEmpty() && tok.get(0).toLowerCase().startsWith("ch_pot")) tok.remove(0);
        // No subcommand means the status view below.
        String sub = tok.isEmpty() ? "" : tok.get(0).toLowerCase();

        if (sub.isEmpty()) {
            String who = plugin.getChPot().getLastContributor();
            // The pot can never pay if the plugin can't find the broadcaster
            // in game, so warn about it here.
            if (plugin.broadcasterId() == null) {
                context.sendMessage(Message.raw(
                        "WARNING: I cannot identify the broadcaster in game, so the " +
                        "pot will never pay. Set inGameName in twitch-config.properties " +
                        "to your in-game name (or use /ch_pot payout)."));
            }
            // A null contributor means nothing has been credited yet.
            context.sendMessage(Message.raw("Pot: " + plugin.getChPot().getPot() + " TP"
                    + (who == null ? " (nobody has contributed yet)" : ", credited to " + who)
                    + ". Usage: /ch_pot  |  /ch_pot fill <viewer> <amount>  |  /ch_pot payout  |  /ch_pot clear"));
            return;
        }

        if (sub.equals("fill")) {
            // The subcommand, viewer and amount are three tokens. Any tokens after the amount are
            // ignored.
            if (tok.size() < 3) {
                context.sendMessage(Message.raw("Usage: /ch_pot fill <viewer> <amount>"));
                return;
            }
            String viewer = tok.get(1);
            int amount;
            try {
                // Decimals and values outside the int range both throw NumberFormatException, e.g.
                // "2.5" or "3000000000".
                amount = Integer.parseInt(tok.get(2));
            } catch (NumberFormatException e) {
                context.sendMessage(Message.raw("Amount must be a whole number."));
                return;
            }
            // Zero and negative amounts are rejected, and so is anything above 1,000,000.
            if (amount <= 0 || amount > 1_000_000) {
                context.sendMessage(Message.raw("Amount must be between 1 and 1,000,000."));
                return;
            }
            // Names must be 1–25 letters, digits or underscores. The amount is checked first, so
            // an invalid amount is reported before an invalid name.
            if (!viewer.matches("[A-Za-z0-9_]{1,25}")) {
                context.sendMessage(Message.raw("'" + viewer + "' is not a valid Twitch name."));
                return;
            }
            // contribute returns the pot total after this credit.
            int now = plugin.getChPot().contribute(viewer, amount);
            context.sendMessage(Message.raw("Pot is now " + now + " TP, credited to "
                    + viewer + ". Die in game, or run /ch_pot payout."));
            System.out.println("[ViewerControlledPlay] pot test: +" + amount
                    + " from " + viewer + " (pot " + now + ")");
            return;
        }

        if (sub.equals("payout")) {
            // The pot is read before payout so a refusal can report the amount and reasons as they
            // stood before the attempt.
            int before = plugin.getChPot().getPot();
            String msg = plugin.getChPot().payout();
            if (msg == null) {
                // payout() refused -- tell the op the most likely reason.
                String who = plugin.getChPot().getLastContributor();
                ChatPoints points = plugin.getChatPoints();
                String why;
                // Reasons are tested in this order and the first match is reported. The file-write
                // reason is assumed only when none of the earlier ones hold.
                if (before <= 0) why = "the pot is empty";
                else if (who == null) why = "no one is credited for the pot";
                else if (points != null && points.isDenied(who)) why = who + " is banned";
                else why = "the points file could not be written";
                context.sendMessage(Message.raw("Nothing paid out (pot is " + before
                        + " TP): " + why + ". Credit someone with "
                        + "/ch_pot fill <name> <amount>, then /ch_pot payout, or /ch_pot clear."));
                System.out.println("[ViewerControlledPlay] pot payout refused: "
                        + why + " (pot " + before + ")");
                return;
            }
            context.sendMessage(Message.raw(msg));
            System.out.println("[ViewerControlledPlay] pot: " + msg + "  (forced via /ch_pot payout)");
            // Announce the payout in chat and to everyone in game.
            plugin.sayRefund(msg);
            // The payout has already happened and the op has been told. A failed in-game broadcast
            // is therefore only logged, never thrown.
            try {
                Universe u = Universe.get();
                if (u != null) u.sendMessage(Message.raw(msg));
            } catch (Throwable t) {
                System.out.println("[ViewerControlledPlay] pot broadcast failed: " + t);
            }
            return;
        }

        if (sub.equals("clear")) {
            // The amount is captured before clear() so the reply can say how much was discarded.
            int before = plugin.getChPot().getPot();
            plugin.getChPot().clear();
            context.sendMessage(Message.raw("Pot cleared (" + before + " TP discarded)."));
            return;
        }

        context.sendMessage(Message.raw(USAGE));
    }
}
