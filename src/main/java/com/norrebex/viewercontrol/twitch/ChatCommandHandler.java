package com.norrebex.viewercontrol.twitch;

import com.norrebex.viewercontrol.ChHttpServer;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.config.ChConfig;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.WeatherLock;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ChatCommandHandler {

    public static int  BITS_CMD_SP      = 200;   // SP for a bits command below the double threshold
    public static final int BITS_DOUBLE_THRESHOLD = 1000; // bits price from which the doubled SP is awarded
    public static final long BITS_SP_COOLDOWN_MS = 30_000; // 30s anti-abuse cooldown per user for SP
    /**
     * Keyed by lowercase viewer, holding the time of the last SP award that actually changed the
     * balance.
     */
    private final Map<String, Long> lastBitsSpAt = new ConcurrentHashMap<>();
    public static int  BITS_DOUBLE_SP   = 450;   // SP for a bits command >= 1000 bits

    private final ViewerControl plugin;
    private final ChatPoints points;
    // Reverse lookup for command dispatch (display name -> ch_ key).
    private final Map<String, String> commandMap = new LinkedHashMap<>();
    // Per-user per-command dispatch cooldown expiry times. Keyed user|command.
    private final Map<String, Long> cooldowns    = new ConcurrentHashMap<>();
    // Short reply cooldowns for info commands, votes and notices, so a command can't be used
    // as a reply-spam cannon. Keyed user|kind. Independent of the dispatch cooldown.
    private final Map<String, Long> infoCooldowns = new ConcurrentHashMap<>();

    // GLOBAL dispatch cap: at most 4 commands get dispatched per second. Per-user cooldowns
    // alone can't stop many viewers at once, so cap the total. Over the cap the command
    // doesn't dispatch and costs nothing - no Points spent and no SP added.
    public static final int MAX_DISPATCH_PER_SECOND = 4;
    /**
     * Timestamps of dispatches in the last second, oldest first. Only touched inside the
     * synchronized allowDispatch and releaseDispatch.
     */
    private final Deque<Long> dispatchTimes = new ArrayDeque<>();

    public ChatCommandHandler(ViewerControl plugin, ChatPoints points) {
        this.plugin = plugin;
        this.points = points;
        rebuildCommandMap();
    }

    // Map every ch_ command by its display name so chat matches what the panel shows.
    public void rebuildCommandMap() {
        // Cleared before refilling so a removed or renamed command stops matching chat.
        commandMap.clear();
        // Only keys starting with ch_ are chat commands. If two keys share a display name, the
        // later one replaces the earlier one's value.
        for (String k : plugin.getChConfig().getAllCommands().keySet()) {
            if (k.startsWith("ch_")) commandMap.put(ChConfig.displayName(k), k);
        }
        System.out.println("[ViewerControlledPlay] Chat commands: "
                + commandMap.size() + " -> " + String.join(", ", commandMap.keySet()));
    }

    /**
     * Handle a chat message. Returns a reply string, or null if there is nothing to reply.
     */
    public String handle(String viewer, String message) { return handle(viewer, message, false, 0); }

    /** Owner test path: commands run without cost and without cooldown, but are refused while a
     *  viewer's cast of the same command is still running. */
    public String handle(String viewer, String message, boolean streamerSelf) { return handle(viewer, message, streamerSelf, 0); }

    /** Core handler. {@code bits} = cheer amount on this message (0 = not a cheer). {@code streamerSelf}
     *  marks the owner, who is exempt from exclusions, cooldowns and weather lock, pays nothing
     *  and is never noted as chatting. */
    public String handle(String viewer, String message, boolean streamerSelf, int bits) {
        // Lowercased once here, so every comparison below and the commandMap lookup use the
        // lowercase command name.
        String msg = message.trim().toLowerCase();
        if (msg.isEmpty()) return null;

        // Exclusions apply to play only (commands, cheers and # votes).
        if (!streamerSelf && points.isDenied(viewer)
                && (msg.startsWith("!") || bits > 0 || msg.startsWith("#"))) {
            String dk = viewer.toLowerCase() + "|denied";
            Long until = infoCooldowns.get(dk);
            long nowMs = System.currentTimeMillis();
            // An excluded viewer gets at most one notice per 30s, and nothing at all in between.
            if (until != null && until > nowMs) return null; // flood: at most one notice per cooldown
            infoCooldowns.put(dk, nowMs + 30_000L);
            return "@" + viewer + " - you are excluded from points and commands here "
                 + "(bits already cheered are not returned).";
        }

        // The owner is never noted as chatting here.
        if (!streamerSelf) points.noteChat(viewer);

        // Points / pot info, with a per-user reply cooldown.
        if (msg.equals("!points") || msg.equals("!tp") || msg.equals("!pot")) {
            // !points and !tp share the "points" key, so either one starts the 15s reply cooldown
            // for both.
            String infoKey = viewer.toLowerCase() + "|" + (msg.equals("!pot") ? "pot" : "points");
            Long until = infoCooldowns.get(infoKey);
            long nowMs = System.currentTimeMillis();
            if (until != null && until > nowMs) return null;
            infoCooldowns.put(infoKey, nowMs + (15 * 1000L));
        }
        if (msg.equals("!points") || msg.equals("!tp")) {
            ChatPoints.Account a = points.get(viewer);
            return "@" + viewer + " - TP: " + a.tp + " | SP: " + a.sp
                    + " | B: " + a.bc;
        }
        if (msg.equals("!pot")) {
            return "Pot: " + plugin.getChPot().getPot();
        }

        // A #N message is a vote, never a command. Outside an open vote it is ignored.
        if (msg.startsWith("#")) {
            VoteManager vm = plugin.getVoteManager();
            if (vm != null && vm.isOpen()) {
                String picked = vm.vote(viewer, msg);
                if (picked == null) return null; // vote not taken - silent
                // One reply per user per 15s so vote spam does not become reply spam.
                String ck = viewer.toLowerCase() + "|vote";
                long nowV = System.currentTimeMillis();
                Long untilV = infoCooldowns.get(ck);
                if (untilV != null && untilV > nowV) return null;
                infoCooldowns.put(ck, nowV + (15 * 1000L));
                return "@" + viewer + " - vote " + picked + " counted ("
                        + vm.remainingSeconds() + "s left).";
            }
            return null;
        }

        // !commands answers with the panel's category shortcuts, with a per-user reply cooldown.
        if (msg.equals("!commands")) {
            String ck = viewer.toLowerCase() + "|commands";
            Long untilC = infoCooldowns.get(ck);
            long nowC = System.currentTimeMillis();
            if (untilC != null && untilC > nowC) return null;
            infoCooldowns.put(ck, nowC + (30 * 1000L));
            return commandsReply();
        }

        // Panel navigation: "!" + a category shortcut (!cb/!cdb/!cm/!cg/!cw/!csp) flashes that
        // category on the panel. No points, no cooldown, no reply.
        String shortcut = msg.startsWith("!") ? msg.substring(1).trim() : "";
        String catName = categoryNameFor(shortcut);
        if (catName != null) {
            ChHttpServer http = plugin.getHttpServer();
            if (http != null) http.flashCategory(catName);
            return null;
        }

        // A message not starting with "!" is plain chat, unless it is a cheer that names a
        // command somewhere in its text ("cheer 250 !name"): then the command is taken from
        // the first "!" on.
        if (!msg.startsWith("!")) {
            int bang = msg.indexOf('!');
            // The chatter was already noted above (the owner never is).
            if (bang < 0 || bits <= 0) return null;
            // Example: "cheer250 go !storm now" becomes "!storm now", so the name parsed below is
            // "storm".
            msg = msg.substring(bang);
        }

        String name = msg.substring(1).trim();
        // The name was already trimmed, so a space can't sit at index 0. Anything after the first
        // space is ignored.
        int space = name.indexOf(' ');
        if (space > 0) {
            name = name.substring(0, space);
        }

        String key = commandMap.get(name);
        if (key == null) {
            return null; // Not a valid ch_ command -> ignore silently
        }

        ChConfig.CommandPrice price = plugin.getChConfig().get(key);
        if (price == null) return null;

        // One weather change at a time: while the weather lock runs, weather commands are
        // refused for everyone but the owner.
        boolean isWeather = "Weather".equals(ChConfig.getCategory(key));
        // The owner bypasses the weather lock, but the heal lock below applies to everyone, owner
        // included.
        if (isWeather && !streamerSelf) {
            long left = WeatherLock.remainingSeconds();
            if (left > 0) {
                return "@" + viewer + " - the weather was just changed, try again in "
                        + left + "s." + (bits > 0 ? " The bits were already cheered, sorry." : "");
            }
        }

        // Same key format as stampCooldownFor and clearCooldownFor (lowercase viewer | ch_ key).
        // All three must stay in step or clears and stamps miss each other.
        String cdKey = viewer.toLowerCase() + "|" + key;

        if (!streamerSelf && price.cooldownSeconds > 0) {
            Long until = cooldowns.get(cdKey);
            if (until != null && System.currentTimeMillis() < until) {
                // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2s and 1000 ms
                // gives 1s, so the reply never says 0s while the cooldown still holds.
                long left = (until - System.currentTimeMillis() + 999) / 1000;
                // The bits apology is added only when a cheer was sent for a command that has a
                // positive bit price.
                boolean paidCheer = bits > 0 && price.bitCost > 0;
                return "@" + viewer + " - " + name + " is on cooldown for another "
                        + left + "s." + (paidCheer ? " The bits were already cheered, sorry." : "");
            }
        }

        // Healing is locked for everyone while KEEP MOVING is active.
        if (HEAL_COMMANDS.contains(key) && plugin.isKeepMovingActive()) {
            return "@" + viewer + " - healing is locked while KEEP MOVING is active.";
        }

        // Owner test path: no points, no SP, no cooldown stamp, so it can be tested repeatedly.
        if (streamerSelf) {
            UUID ownerTarget = plugin.commandTargetId();
            // The owner path never calls beginCast. It only refuses while a viewer's cast of the
            // same command holds the gate.
            if (ownerTarget != null && plugin.castInFlight(ownerTarget, key)) {
                return "@" + viewer + " - a viewer's !" + name + " is running; test it in a moment.";
            }
            ChargeRegistry.Charge ownerCharge = ownerTarget == null ? null
                    : plugin.recordOwnerTestCharge(ownerTarget, viewer, key);
            boolean ok = plugin.dispatchTaleCommand(key, viewer, ownerTarget, ownerCharge);
            if (!ok) {
                return "@" + viewer + " - " + name + " failed to run (test mode, nothing charged).";
            }
            return "@" + viewer + " - !" + name + " queued (test mode - no charge)";
        }

        // A negative point cost marks a bits-only command, a negative bit cost an SP-only one.
        // Bits commands never spend TP/SP; they award SP instead.
        boolean bitsOnly = price.pointCost < 0;
        // If both costs are negative, bitsOnly wins. amount then takes the negative bit cost and
        // is caught as mispriced further down.
        boolean spOnly = !bitsOnly && price.bitCost < 0;
        // Example: pointCost -1 with bitCost 500 is bits-only with amount 500. pointCost 30 with
        // bitCost -1 is SP-only with amount 30.
        int amount = bitsOnly ? price.bitCost : price.pointCost;

        if (bitsOnly) {
            if (bits <= 0) {
                return "@" + viewer + " - that one is bits-only - cheer " + amount
                        + " bits with !" + name + " to run it.";
            }
            if (amount <= 0) {
                return "@" + viewer + " - " + name + " is mispriced (0 bits), so it did not run.";
            }
            if (bits < amount) {
                return "@" + viewer + " - " + name + " needs " + amount
                        + " bits, you cheered " + bits + ".";
            }
            // A command priced at >= 1000 bits awards the doubled SP amount; anything cheaper
            // awards the base amount.
            int spAward = amount >= BITS_DOUBLE_THRESHOLD ? BITS_DOUBLE_SP : BITS_CMD_SP;
            // SP anti-abuse cooldown: SP is awarded at most once per BITS_SP_COOLDOWN_MS per user.
            long nowBits = System.currentTimeMillis();
            Long lastSp = lastBitsSpAt.get(viewer.toLowerCase());
            // The cooldown is read before the dispatch gate, using the same nowBits that is stored
            // on a grant. Keyed by lowercase viewer, so "Bob" and "bob" share one 30s window.
            boolean spOnCooldown = (lastSp != null) && (nowBits - lastSp) < BITS_SP_COOLDOWN_MS;
            // A tough needs enemies near the streamer; refuse before dispatch and before any SP.
            if ("ch_tough".equals(key)) {
                int state = plugin.toughTargetState();
                if (state == 0) {
                    return "@" + viewer + " - no enemies near the streamer, so " + name
                            + " did not run. The bits were already cheered, sorry.";
                }
                if (state < 0) {
                    return "@" + viewer + " - could not check for enemies, so " + name
                            + " did not run. The bits were already cheered, sorry.";
                }
            }

            // The tough check above runs before the gate, so it needs no release. Every refusal
            // after this line must call releaseDispatch, or the slot stays taken for a second.
            long dispatchToken = allowDispatch();
            if (dispatchToken < 0) {
                // Dispatch cap hit: the command did not run and no SP is awarded.
                return "@" + viewer + " - too many commands at once, so " + name
                        + " did not run. The bits were already cheered, sorry.";
            }
            // Resolve the target, then the single-in-flight gate, then SP - never award SP for
            // a cast that is about to be refused - then dispatch.
            UUID bitsTarget = plugin.commandTargetId();
            if (bitsTarget == null) {
                releaseDispatch(dispatchToken); // refusal: give the slot back
                return "@" + viewer + " - nobody is in the game right now, so " + name
                        + " did not run. The bits were already cheered, sorry.";
            }
            if (!plugin.beginCast(bitsTarget, key)) {
                releaseDispatch(dispatchToken); // refusal: give the slot back
                return "@" + viewer + " - someone else's !" + name
                        + " is running right now, so it did not run and no SP was awarded."
                        + " The bits were already cheered, sorry.";
            }
            int spBefore = points.spOf(viewer);
            boolean spGranted = false;
            if (!spOnCooldown) {
                points.addSp(viewer, spAward, false);
                // Success is read off the balance rather than assumed, because addSp may leave SP
                // unchanged for an excluded viewer. The SP cooldown starts only on a real grant,
                // so an unchanged balance never blocks a later award.
                spGranted = points.spOf(viewer) > spBefore; // excluded => SP not actually granted
                if (spGranted) lastBitsSpAt.put(viewer.toLowerCase(), nowBits);
            }
            // Self-managed commands get a charge recording the SP awarded for this cast.
            ChargeRegistry.Charge bitsCharge = SELF_MANAGED.contains(key)
                    ? plugin.recordCharge(bitsTarget, viewer, key,
                        spGranted ? spAward : 0, ChargeRegistry.Kind.BITS)
                    : null;
            boolean ok = plugin.dispatchTaleCommand(key, viewer, bitsTarget, bitsCharge);
            // A failed dispatch gives back the slot. Only SELF_MANAGED commands got a charge
            // above, so only they are refunded. Returning null sends no reply.
            if (!ok) {
                releaseDispatch(dispatchToken);
                if (SELF_MANAGED.contains(key)) {
                    plugin.refundCharge(bitsTarget, key, bitsCharge, "dispatch refused");
                }
                return null;
            }
            // Only a dispatched cast earns the cooldown.
            stampCooldown(cdKey, effectiveCooldownSeconds(key, price.cooldownSeconds));
            System.out.println("[ViewerControlledPlay] bits cmd " + name + " by " + viewer
                    + " (" + bits + " bits, price " + amount + ") -> +"
                    + ((spGranted) ? spAward : 0) + " SP"
                    + ((spAward > BITS_CMD_SP) ? " (DOUBLE)" : ""));
            return "@" + viewer + " - !" + name + " queued, " + bits + " bits cheered, earned "
                    + (spGranted
                        ? spAward + " Special Points!" + ((spAward > BITS_CMD_SP) ? " (double!)" : "")
                        : spOnCooldown
                            ? "no SP this time (one award per 30s)"
                            : "no Special Points (you are excluded from points)");
        }

        // Points path. Every refusal below happens before anything is charged, or gives back
        // what was taken: target, balance pre-check, dispatch cap, tough check, single-in-flight
        // gate, then the spend.
        UUID target = plugin.commandTargetId();
        if (target == null) {
            return "@" + viewer + " - nobody is in the game right now, nothing charged.";
        }

        ChatPoints.Account acct = points.get(viewer);
        // SP-only commands check SP, and everything else on this path checks TP.
        int have = spOnly ? acct.sp : acct.tp;
        if (have < amount) {
            return "@" + viewer + " - not enough " + (spOnly ? "Special Points" : "Points")
                    + "! Need " + amount + (spOnly ? " SP." : " TP.");
        }

        long dispatchToken = allowDispatch();
        if (dispatchToken < 0) {
            // Dispatch cap hit - drop this command free (no points charged).
            return "@" + viewer + " - too many commands at once, slow down a moment.";
        }
        if ("ch_tough".equals(key)) {
            int state = plugin.toughTargetState();
            if (state == 0) {
                releaseDispatch(dispatchToken);
                return "@" + viewer + " - no enemies near the streamer right now, nothing charged.";
            }
            if (state < 0) {
                releaseDispatch(dispatchToken);
                return "@" + viewer + " - could not check for enemies just now, nothing charged. Try again.";
            }
        }
        // One cast of a command in flight per target.
        if (!plugin.beginCast(target, key)) {
            releaseDispatch(dispatchToken);
            return "@" + viewer + " - someone else's !" + name + " is still running, try again in a moment.";
        }
        // The balance check above only avoids taking a dispatch slot for nothing. The spend itself
        // can still fail, so on failure the cast gate and the slot are undone in reverse order.
        boolean paid = spOnly ? points.spendSp(viewer, amount) : points.spendTp(viewer, amount);
        if (!paid) {
            plugin.endCast(target, key);
            releaseDispatch(dispatchToken);
            return "@" + viewer + " - not enough " + (spOnly ? "Special Points" : "Points")
                    + "! Need " + amount + (spOnly ? " SP." : " TP.");
        }
        // Recorded only after a successful spend, so a refund always has a real amount behind it.
        ChargeRegistry.Charge thisCharge = plugin.recordCharge(target, viewer, key, amount,
                spOnly ? ChargeRegistry.Kind.SP : ChargeRegistry.Kind.TP);
        // If the command can't run, refund the charge.
        boolean ok = plugin.dispatchTaleCommand(key, viewer, target, thisCharge);
        if (!ok) {
            releaseDispatch(dispatchToken);
            plugin.refundCharge(target, key, thisCharge, "nothing to run");
            return null;
        }
        if (!SELF_MANAGED.contains(key)) {
            // A command outside SELF_MANAGED can't refund itself, so its charge is cleared here.
            System.out.println("[ViewerControlledPlay] WARNING: " + key
                    + " is not in SELF_MANAGED - it cannot refund itself");
            // The charge of a command outside SELF_MANAGED is cleared once dispatch succeeds.
            plugin.clearCharge(target, key, thisCharge);
        }
        // Stamp only after a successful dispatch - never on a refusal.
        stampCooldown(cdKey, effectiveCooldownSeconds(key, price.cooldownSeconds));
        // Reached only after a successful dispatch, so refusals never count toward helper
        // tracking.
        if (HelperTracker.isHelpful(ChConfig.getCategory(key))) {
            plugin.getHelperTracker().record(viewer, 1);
        }
        return "@" + viewer + " - !" + name + " sent.";
    }

    // Commands that manage their own charge, so a refused dispatch can be refunded.
    private static final Set<String> SELF_MANAGED = Set.of(
            "ch_jail", "ch_tough", "ch_mystery",
            "ch_skydrop", "ch_storm", "ch_fog", "ch_mega",
            "ch_tornado", "ch_day", "ch_night",
            "ch_bloodmoon", "ch_jumble", "ch_hotbarwipe",
            "ch_deafen", "ch_weaponbuff", "ch_squishy", "ch_shield", "ch_bigshield",
            "ch_speed", "ch_stamina", "ch_slow", "ch_drunk",
            "ch_noweapon", "ch_heal", "ch_fullheal", "ch_kill",
            "ch_skeleton",
            "ch_raptors", "ch_rex", "ch_wolfes", "ch_bears", "ch_double", "ch_elite", "ch_swarm", "ch_fatman",
            "ch_deathray",
            "ch_norun",
            "ch_reverse", "ch_armor", "ch_weapon",
            "ch_arrows",
            "ch_food", "ch_repair", "ch_mithril", "ch_legendary", "ch_hurt", "ch_keepmoving"
    );
    // Commands locked while KEEP MOVING is active.
    private static final Set<String> HEAL_COMMANDS = Set.of(
            "ch_heal", "ch_fullheal"
    );

    /**
     * The cooldown actually applied for a command: the configured one, plus 90 seconds
     * for ch_keepmoving.
     */
    private static int effectiveCooldownSeconds(String key, int dur) {
        // Example: a configured 60s becomes 150s for ch_keepmoving, and every other key keeps its
        // configured value.
        if ("ch_keepmoving".equals(key)) return dur + 90;
        return dur;
    }

    /**
     * Stamp the cooldown of a viewer for a command, with the same keying and timing the
     * chat dispatch path uses.
     */
    public void stampCooldownFor(String viewer, String key) {
        if (viewer == null || viewer.isBlank()) return;
        ChConfig.CommandPrice price = plugin.getChConfig().get(key);
        if (price == null) return;
        int seconds = effectiveCooldownSeconds(key, price.cooldownSeconds);
        // A zero or negative effective cooldown stamps nothing.
        if (seconds > 0) stampCooldown(viewer.toLowerCase() + "|" + key, seconds);
    }

    /** Drop expired cooldown entries so the maps can't grow without bound. Only pruned when
     *  the cooldown map exceeds a cap. */
    private void pruneCooldowns() {
        long now = System.currentTimeMillis();
        // Only entries strictly before now are dropped. One expiring this very millisecond stays
        // until the next prune.
        cooldowns.entrySet().removeIf(e -> e.getValue() < now);
        infoCooldowns.entrySet().removeIf(e -> e.getValue() < now);
    }

    /** Forget the cooldown of a viewer for one command. */
    public void clearCooldownFor(String viewer, String key) {
        if (viewer == null || key == null) return;
        cooldowns.remove(viewer.toLowerCase() + "|" + key);
    }

    /** Stamp a per-user per-command cooldown, pruning expired entries first once the map
     *  grows past 500. */
    private void stampCooldown(String cdKey, int seconds) {
        if (seconds <= 0) return;
        // Pruning runs only past 500 cooldown entries. It clears infoCooldowns in the same pass,
        // which is never pruned anywhere else.
        if (cooldowns.size() > 500) pruneCooldowns();
        // Multiplies by 1000L so the product is long math and a large seconds value can't overflow
        // int.
        cooldowns.put(cdKey, System.currentTimeMillis() + seconds * 1000L);
    }

    /** Take back a dispatch slot where the refusal was decided after the gate. The token
     *  IS its timestamp, so removing by value gives the slot back. */
    private synchronized void releaseDispatch(long token) {
        // Deque.remove(Object) drops only the first entry equal to the token. Two dispatches in
        // the same millisecond share a token, but removing either one still frees exactly one
        // slot.
        dispatchTimes.remove(token);
    }

    /** Returns the dispatch token (its timestamp), or -1 if the global per second cap is
     *  reached. Entries older than a second are pruned on use. */
    private synchronized long allowDispatch() {
        long now = System.currentTimeMillis();
        // An entry counts toward the cap until it is more than 1000 ms old. With four entries
        // stamped at t=0, a call at t=1000 is refused and a call at t=1001 prunes them and passes.
        while (!dispatchTimes.isEmpty() && now - dispatchTimes.peekFirst() > 1000) {
            dispatchTimes.pollFirst();
        }
        // -1 can be the refusal marker because a current timestamp is never negative. Callers test
        // for a negative token, never for a specific value.
        if (dispatchTimes.size() >= MAX_DISPATCH_PER_SECOND) return -1;
        dispatchTimes.addLast(now);
        return now;
    }

    /** !commands reply. Names the category shortcuts and the info commands, skipping every
     *  category that currently holds no commands. */
    private String commandsReply() {
        StringBuilder sb = new StringBuilder("command panel navi: ");
        for (String[] c : new String[][]{
                {"Buffs", "cb"}, {"Debuffs", "cdb"}, {"Gear", "cg"},
                {"Mobs", "cm"}, {"Weather", "cw"}, {"Specials", "csp"}}) {
            // Categories with no mapped command are left out of the reply.
            if (countInCategory(c[0]) == 0) continue;
            sb.append(c[0].toLowerCase()).append(" -> !").append(c[1]).append(", ");
        }
        sb.append("ur points -> !points, pot -> !pot");
        return sb.toString();
    }

    /** Full category names as in ChConfig, paired with their chat shortcuts. */
    private static final String[][] CATEGORIES = {
            {"Buffs", "cb"}, {"Debuffs", "cdb"}, {"Mobs", "cm"},
            {"Gear", "cg"}, {"Weather", "cw"}, {"Specials", "csp"}
    };

    /** Number of mapped commands in a category. */
    private long countInCategory(String cat) {
        return commandMap.values().stream()
                .filter(k -> cat.equals(ChConfig.getCategory(k))).count();
    }

    /** The category a shortcut navigates to, or null. */
    private String categoryNameFor(String shortForm) {
        for (String[] c : CATEGORIES) if (c[1].equals(shortForm)) return c[0];
        return null;
    }

    public Map<String, String> getCommandMap() { return commandMap; }
}
