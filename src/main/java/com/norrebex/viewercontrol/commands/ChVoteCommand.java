package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.twitch.VoteManager;

import javax.annotation.Nonnull;

/**
 * /ch_vote - admin control of viewer votes.
 *
 *     /ch_vote                     status line plus usage
 *     /ch_vote interval <0|5-55>   0 = off; else minutes between votes, in steps of 5
 *     /ch_vote side <left|right>   which side of a category pop-up the vote panel shows up on
 *     /ch_vote minvotes <0|1-50>   votes the winning COMMAND needs to run (backers are paid from the 1st vote)
 *     /ch_vote start               open a vote right now, for 60 seconds
 *     /ch_vote cancel              kill a live vote - nobody is paid
 *
 * ONE handler over the raw input; access is gated here on the sender's permission.
 */
public class ChVoteCommand extends CommandBase {

    private static final String USAGE =
            "Usage: /ch_vote  |  /ch_vote interval <5-55>  |  /ch_vote side <left|right>  |  /ch_vote minvotes <0-50>  |  /ch_vote start  |  /ch_vote cancel";

    private final ViewerControl plugin;

    public ChVoteCommand(ViewerControl plugin) {
        super("ch_vote", "Admin: viewer votes (interval / side / minvotes / start / cancel)");
        // Sub-commands and their values are parsed by hand from the raw input below.
        setAllowsExtraArguments(true);
        this.plugin = plugin;
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // As in /ch_points, only player senders face the permission check.
        if (context.isPlayer() && !context.sender().hasPermission("hytale.system.command.ch_vote")) {
            context.sendMessage(Message.raw("You don't have permission to use the vote command. (op only)"));
            return;
        }

        // Null until the plugin has finished starting; every branch below needs it.
        VoteManager vm = plugin.getVoteManager();
        if (vm == null) {
            context.sendMessage(Message.raw("Votes are not initialised yet - the plugin is still starting."));
            return;
        }

        // parts[0] is the command word, so the sub-command is parts[1]. Empty input gives zero
        // parts and a bare "/ch_vote" gives one; both leave sub empty.
        String[] parts = context.getInputString() == null
                ? new String[0] : context.getInputString().trim().split("\\s+");
        String sub = parts.length > 1 ? parts[1].toLowerCase() : "";

        // ---- /ch_vote -> status -------------------------------------------
        if (sub.isEmpty()) {
            context.sendMessage(Message.raw(vm.statusLine()));
            context.sendMessage(Message.raw(USAGE));
            return;
        }

        // ---- /ch_vote interval <n> ----------------------------------------
        if (sub.equals("interval")) {
            if (parts.length < 3) {
                context.sendMessage(Message.raw("Usage: /ch_vote interval <5-55>  (steps of 5, 0 = off)"));
                return;
            }
            int requested;
            try {
                requested = Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                context.sendMessage(Message.raw("'" + parts[2] + "' is not a number."));
                return;
            }
            // Only negatives are caught here; the 5-55 range and the steps of 5 are left to
            // setIntervalMinutes, which signals rejection with a negative result.
            if (requested < 0) { // 0 is valid here (= off)
                context.sendMessage(Message.raw("Use 0 to turn votes off, or 5-55 for an interval."));
                return;
            }
            int applied = vm.setIntervalMinutes(requested);
            if (applied < 0) {
                context.sendMessage(Message.raw("Could not set that interval."));
                return;
            }
            // The reply shows the value setIntervalMinutes returned, which may differ from what
            // was typed.
            context.sendMessage(Message.raw(applied == 0
                    ? "Votes are OFF. Turn back on with /ch_vote interval 15."
                    : "Vote every " + applied + " min (open 60s each)."));
            System.out.println("[ViewerControlledPlay] /ch_vote interval -> " + applied);
            return;
        }

        // ---- /ch_vote minvotes <n> ----------------------------------------
        // Backers are paid from the first vote; the floor only gates whether the
        // winning command runs.
        if (sub.equals("minvotes")) {
            if (parts.length < 3) {
                context.sendMessage(Message.raw(
                        "Backers are paid from the first vote; the vote floor only decides whether "
                                + "the winning COMMAND runs. Current floor: " + vm.getMinVotesToRun()
                                + ". Usage: /ch_vote minvotes <0-50>"));
                return;
            }
            int want;
            try {
                want = Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                context.sendMessage(Message.raw("'" + parts[2] + "' is not a number."));
                return;
            }
            // No range check here. Negatives and values above 50 go to setMinVotesToRun, which
            // signals rejection with a negative result.
            int applied = vm.setMinVotesToRun(want);
            if (applied < 0) {
                context.sendMessage(Message.raw("Use 0-50 (0 = the winning command always runs - the default)."));
                return;
            }
            context.sendMessage(Message.raw(applied == 0
                    ? "Any vote now pays its backers and runs the winning command (no minimum)."
                    : "Backers are paid from the first vote; the winning command now needs "
                    + applied + " vote(s) to run."));
            return;
        }

        // ---- /ch_vote side <left|right> ------------------------------------
        if (sub.equals("side")) {
            if (parts.length < 3) {
                context.sendMessage(Message.raw("Vote panel is on the " + vm.getSide()
                        + ". Usage: /ch_vote side left   or   /ch_vote side right"));
                return;
            }
            // setSide returns null for anything it does not accept; the returned name, not the raw
            // argument, is echoed.
            String applied = vm.setSide(parts[2]);
            if (applied == null) {
                context.sendMessage(Message.raw("Use /ch_vote side left   or   /ch_vote side right"));
                return;
            }
            context.sendMessage(Message.raw("Vote panel now sits on the " + applied + " of a category pop-up."));
            System.out.println("[ViewerControlledPlay] /ch_vote side -> " + applied);
            return;
        }

        // ---- /ch_vote start ----------------------------------------------
        if (sub.equals("start")) {
            // Refuses rather than restarting, so a running vote keeps its timer and ballots.
            if (vm.isOpen()) {
                context.sendMessage(Message.raw("A vote is already open (" + vm.remainingSeconds() + "s left)."));
                return;
            }
            vm.startNow();
            context.sendMessage(Message.raw("Vote opened for 60 seconds."));
            return;
        }

        // ---- /ch_vote cancel ----------------------------------------------
        if (sub.equals("cancel")) {
            // Cancelling needs an open vote; per the reply, nobody is paid for it.
            if (!vm.isOpen()) {
                context.sendMessage(Message.raw("No vote is open."));
                return;
            }
            vm.cancel();
            context.sendMessage(Message.raw("Vote cancelled - nobody was paid."));
            return;
        }

        // ---- anything else ------------------------------------------------
        context.sendMessage(Message.raw(USAGE));
    }
}
