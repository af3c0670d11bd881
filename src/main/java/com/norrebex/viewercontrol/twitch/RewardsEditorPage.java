/*
 * Builds an in-game editor page with one row per reward setting in four boxes, each row having
 * minus and plus buttons, and writes each click straight back to the rewards config or the vote
 * manager. build walks BOXES to append the rows, records in slotKey which config key each slot
 * string points to, and binds both buttons of a row to that slot; render then fills in names and
 * current values. handleDataEvent reads the slot and direction from the payload, resolves the key
 * through slotKey and sends back only the changed cost text, so build must run before any click
 * can be resolved. The point-timer minutes and seconds rows share one stored seconds value, and
 * the vote rows go to the vote manager instead of the config.
 */
package com.norrebex.viewercontrol.twitch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.config.RewardsConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Two tabs: REWARD VALUES (edit live effect strengths) and COMMAND PRICES
 * (re-routes to the PricesPage). The reward rows bind two events (slot+dir) to
 * one handler, so handleDataEvent parses the UIEventBuilder-shape payload
 * ({"slot":"Tp:0","dir":"-"}).
 */
public class RewardsEditorPage extends CustomUIPage {

    /**
     * Base amount per click for ordinary reward rows. Clicks closer together than RAPID_WINDOW_MS
     * raise a multiplier up to MAX_MULTIPLIER, so one click changes a value by anything from 5 to
     * 40.
     */
    private static final int STEP = 5;
    private static final long RAPID_WINDOW_MS = 400L;
    private static final int MAX_MULTIPLIER = 8;

    /**
     * Pseudo-keys for rows that are not reward entries of their own. The two point-timer rows are
     * views on the single tp.chat_cooldown value, and the vote rows are read from and written to
     * the vote manager.
     */
    private static final String V_MIN = "ui.cooldown_min";
    private static final String V_SEC = "ui.cooldown_sec";
    private static final String V_VOTE = "ui.vote_interval"; // minutes; 0 = off
    private static final String V_SIDE = "ui.vote_side";     // left|right panel side
    private static final int MIN_MINUTES = 0;   // 0 = no cooldown
    private static final int MAX_MINUTES = 720; // 12h
    /**
     * Seconds move in steps of 5 and are shown from 0 to 55, so every whole minute is held by the
     * minutes row.
     */
    private static final int SEC_STEP = 5;
    private static final int MIN_SECONDS = 5;
    private static final int MAX_SECONDS = 55;

    /** {boxId, ListId, key...} */
    private static final String[][] BOXES = {
            {"Bits", "#ListBits", "sp.bits_command", "sp.bits_command_double"},
            {"Subs", "#ListSubs", "sp.per_sub", "sp.per_gift", "sp.per_gift_bonus"},
            {"Tp", "#ListTp", "tp.per_message", V_MIN, V_SEC, "tp.chat_window", "tp.chat_bonus"},
            {"Sp", "#ListSp", "sp.per_help", V_VOTE, V_SIDE}
    };
    /**
     * Maps a box id to its header text, which is set on the element named #H plus the box id.
     */
    private static final Map<String, String> HEADERS = new LinkedHashMap<>();
    private static final Map<String, String> LABELS = new LinkedHashMap<>();

    static { HEADERS.put("Bits", "BITS"); HEADERS.put("Subs", "SUBS");
        HEADERS.put("Tp", "TP - CHAT"); HEADERS.put("Sp", "SP");
        // Special rows whose label does not come from a reward entry.
        LABELS.put("ui.cooldown_min", "Point timer - min");
        LABELS.put("ui.cooldown_sec", "Point timer - sec");
        LABELS.put("ui.vote_interval", "Vote every (min)");
        LABELS.put("ui.vote_side", "Vote panel side"); }

    private final ViewerControl plugin;
    private final PlayerRef playerRef;
    /**
     * Maps a slot string such as Tp:2 (box id, colon, row index) to the config key shown on that
     * row. build fills it and handleDataEvent reads it; a click on a slot it does not contain is
     * ignored.
     */
    private final Map<String, String> slotKey = new HashMap<>();
    /**
     * Click-acceleration state is shared by all rows of this page, so quick clicks on different
     * rows also build up the multiplier.
     */
    private long lastClickMs = 0L;
    private int multiplier = 1;

    public RewardsEditorPage(PlayerRef playerRef, ViewerControl plugin) {
        super(playerRef, CustomPageLifetime.CanDismiss);
        this.playerRef = playerRef;
        this.plugin = plugin;
    }

    private RewardsConfig rewards() { return plugin.getRewardsConfig(); }

    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder ui,
            @Nonnull UIEventBuilder events,
            @Nonnull Store<EntityStore> store) {
        // Any exception while building is logged and swallowed, leaving whatever commands were
        // already added.
        try {
        ui.append("Pages/ChRewardsPage.ui");

        ui.clear("#Tabs");
        appendTabs(ui, events);

        for (String[] box : BOXES) {
            String id = box[0];
            String list = box[1];
            ui.clear(list);
            ui.set("#H" + id + ".Text", HEADERS.get(id));
            // The first two entries of a box are its id and list selector, so a box of n entries
            // yields n - 2 rows. Tp, with seven entries, gives rows #ListTp[0] to #ListTp[4] and
            // slots Tp:0 to Tp:4.
            for (int i = 0; i < box.length - 2; i++) {
                String key = box[i + 2];
                ui.append(list, "Pages/ChRewardRow.ui");
                String row = list + "[" + i + "]";
                String slot = id + ":" + i;
                slotKey.put(slot, key);

                // Both buttons send the same slot and differ only in dir, so one handler serves
                // both.
                events.addEventBinding(CustomUIEventBindingType.Activating,
                        row + " #Minus", EventData.of("slot", slot).append("dir", "-"));
                events.addEventBinding(CustomUIEventBindingType.Activating,
                        row + " #Plus", EventData.of("slot", slot).append("dir", "+"));
            }
        }
        // Values are filled only after every row has been appended, because render addresses rows
        // by index.
        render(ui);
        System.out.println("[ViewerControlledPlay] RewardsEditorPage built slots=" + slotKey.size());
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] RewardsEditorPage build FAILED: " + e);
            e.printStackTrace();
        }
    }

    /**
     * The prices tab is appended first and the rewards tab second, so their indexes in #Tabs are 0
     * and 1. The Off and On templates mark which tab is the current one.
     */
    private void appendTabs(UICommandBuilder ui, UIEventBuilder events) {
        ui.append("#Tabs", "Pages/ChTabOff.ui");
        ui.set("#Tabs[0] #Tab.Text", "COMMAND PRICES");
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#Tabs[0] #Tab", EventData.of("tab", "prices"));
        ui.append("#Tabs", "Pages/ChTabOn.ui");
        ui.set("#Tabs[1] #Tab.Text", "REWARD VALUES");
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#Tabs[1] #Tab", EventData.of("tab", "rewards"));
    }

    private void render(UICommandBuilder ui) {
        // Read once here and shared by both point-timer rows.
        int cooldown = cooldownSeconds();
        for (String[] box : BOXES) {
            String list = box[1];
            for (int i = 0; i < box.length - 2; i++) {
                String key = box[i + 2];
                String row = list + "[" + i + "]";
                ui.set(row + " #Name.Text", labelFor(key));
                // The side row shows text rather than a number; with no vote manager it shows
                // RIGHT.
                if (V_SIDE.equals(key)) {
                    VoteManager vmSide = plugin.getVoteManager();
                    ui.set(row + " #Cost.Text", vmSide == null ? "RIGHT" : vmSide.getSide().toUpperCase());
                } else {
                    ui.set(row + " #Cost.Text", String.valueOf(displayValue(key, cooldown)));
                }
            }
        }
    }

    private String labelFor(String key) {
        String special = LABELS.get(key);
        if (special != null) return special;
        RewardsConfig.Entry e = rewards().get(key);
        return e == null ? key : e.label;
    }

    /**
     * Splits the cooldown seconds across the two timer rows. 125 seconds shows as 2 minutes and 5
     * seconds, and 67 seconds shows as 1 minute and 5 seconds, because seconds round down to a
     * multiple of SEC_STEP. Reward rows show the entry value, and a key with no entry shows 0.
     */
    private int displayValue(String key, int cooldown) {
        if (V_MIN.equals(key)) return Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, cooldown / 60));
        if (V_VOTE.equals(key)) {
            VoteManager vm = plugin.getVoteManager();
            return vm == null ? 0 : vm.getIntervalMinutes();
        }
        if (V_SEC.equals(key)) {
            return Math.max(0, Math.min(MAX_SECONDS, (cooldown % 60 / SEC_STEP) * SEC_STEP));
        }
        RewardsConfig.Entry e = rewards().get(key);
        return e == null ? 0 : e.value;
    }

    /**
     * Falls back to 30 seconds, shown as 0 min 30 sec, when the config has no tp.chat_cooldown
     * entry.
     */
    private int cooldownSeconds() {
        RewardsConfig.Entry e = rewards().get("tp.chat_cooldown");
        return e == null ? 30 : e.value;
    }

    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull String data) {
        try {
        // Tab click -> switch to the other page. data is a UIEventBuilder value:
        // {"tab":"prices"}.
        String tabReq = field(data, "tab");
        // A tab payload is handled here and nothing more; a click on the current rewards tab does
        // nothing.
        if (tabReq != null) {
            if ("prices".equals(tabReq)) openPrices(ref, store);
            return;
        }
        String slot = field(data, "slot");
        String dir = field(data, "dir");
        if (slot == null || dir == null) return;
        String key = slotKey.get(slot);
        if (key == null) return;
        // Any dir containing a minus counts as a decrease, and everything else counts as an
        // increase.
        int sign = dir.contains("-") ? -1 : 1;

        // Both timer rows recompute minutes and seconds from the stored total the same way
        // displayValue does, change one part, and then save the recombined total.
        if (V_MIN.equals(key) || V_SEC.equals(key)) {
            int total = cooldownSeconds();
            int mins = Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, total / 60));
            int secs = Math.max(0, Math.min(MAX_SECONDS, (total % 60 / SEC_STEP) * SEC_STEP));
            if (V_MIN.equals(key)) {
                int next = mins + sign;
                // At 0:05, a minus on the minutes row cannot go below 0 minutes, so it takes 5
                // seconds off instead and lands at 0:00.
                if (next < MIN_MINUTES && secs > 0) { // 0:5 + minus -> 0:0 (immediate)
                    mins = Math.max(MIN_MINUTES, next);
                    secs = Math.max(0, secs - SEC_STEP);
                    if (secs == 0 && mins > 0) { mins--; secs = MAX_SECONDS; }
                } else {
                    // Otherwise minutes are clamped to 0..720, so 2:30 plus one gives 3:30, which
                    // is saved as 210 seconds.
                    mins = Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, next));
                }
            } else {
                int next = secs + sign * SEC_STEP;
                // At 1:00, a minus on seconds borrows a minute and gives 0:55. At 0:00 it stays at
                // 0:00, and at 0:55 a plus stays at 0:55 because seconds do not carry upward.
                if (next < 0 && mins > 0) { mins--; secs = MAX_SECONDS; } // cross minute
                else secs = Math.max(0, Math.min(MAX_SECONDS, next));
            }
            int next = mins * 60 + secs;
            rewards().set("tp.chat_cooldown", next);
            UICommandBuilder ui = new UICommandBuilder();
            // Rows 1 and 2 of the Tp list are the minutes and seconds rows, following the key
            // order in BOXES.
            ui.set("#ListTp[1] #Cost.Text", String.valueOf(mins));
            ui.set("#ListTp[2] #Cost.Text", String.valueOf(secs));
            sendUpdate(ui);
            System.out.println("[ViewerControlledPlay] point timer -> " + mins + "m " + secs
                    + "s = " + next + "s  [live cooldown=" + ChatPoints.TP_CHAT_COOLDOWN_SECONDS + "]");
            return;
        }

        if (V_SIDE.equals(key)) {
            VoteManager vmSide = plugin.getVoteManager();
            if (vmSide == null) return;
            // Any side other than left switches to left.
            String nextSide = "left".equalsIgnoreCase(vmSide.getSide()) ? "right" : "left";
            String applied = vmSide.setSide(nextSide);
            // A null result from setSide leaves the row unchanged and sends no update.
            if (applied == null) return;
            UICommandBuilder uiSide = new UICommandBuilder();
            for (String[] box : BOXES) for (int i = 0; i < box.length - 2; i++)
                if (box[i + 2].equals(V_SIDE)) uiSide.set(box[1] + "[" + i + "] #Cost.Text", applied.toUpperCase());
            sendUpdate(uiSide);
            System.out.println("[ViewerControlledPlay] vote panel side -> " + applied);
            return;
        }

        if (V_VOTE.equals(key)) {
            VoteManager vm = plugin.getVoteManager();
            if (vm == null) return;
            int cur = vm.getIntervalMinutes();
            int next;
            // From off, a plus jumps straight to VoteManager.MIN_INTERVAL and a minus stays off.
            // While voting is running, a step that would fall below MIN_INTERVAL turns it off by
            // setting 0.
            if (cur <= 0) next = (sign > 0) ? VoteManager.MIN_INTERVAL : 0;
            else { next = cur + sign * VoteManager.INTERVAL_STEP; if (next < VoteManager.MIN_INTERVAL) next = 0; }
            // The row shows the value that setIntervalMinutes returns rather than the requested
            // one.
            int applied = vm.setIntervalMinutes(next);
            UICommandBuilder uiV = new UICommandBuilder();
            for (String[] box : BOXES) for (int i = 0; i < box.length - 2; i++)
                if (box[i + 2].equals(V_VOTE)) uiV.set(box[1] + "[" + i + "] #Cost.Text", String.valueOf(applied));
            sendUpdate(uiV);
            System.out.println("[ViewerControlledPlay] vote interval -> " + applied + " min");
            return;
        }

        RewardsConfig.Entry e = rewards().get(key);
        if (e == null) return;
        // Each click goes through step, so rapid clicks make the amount grow.
        int amount = stepFor(key) * sign;
        // The sum is rounded to the nearest multiple of 5 and then clamped to the entry's min and
        // max. For example, a value of 12 plus 5 gives 17, which rounds to 15.
        int next = Math.max(e.min, Math.min(e.max, snap5(e.value + amount)));
        next = Math.max(e.min, Math.min(e.max, snap5(next)));
        rewards().set(key, next);

        UICommandBuilder ui = new UICommandBuilder();
        // Updates every row that shows this key, not only the row that was clicked.
        for (String[] box : BOXES)
            for (int i = 0; i < box.length - 2; i++)
                if (box[i + 2].equals(key))
                    ui.set(box[1] + "[" + i + "] #Cost.Text", String.valueOf(next));
        sendUpdate(ui);
        // Log the change together with the current live values.
        System.out.println("[ViewerControlledPlay] reward " + key + " " + (amount > 0 ? "+" : "")
                + amount + " -> " + next
                + "  [live: TP_PER_CHAT=" + ChatPoints.TP_PER_CHAT
                + " cooldown=" + ChatPoints.TP_CHAT_COOLDOWN_SECONDS
                + " window=" + ChatPoints.CHAT_WINDOW_SECONDS
                + " bonus=" + ChatPoints.CHAT_BONUS_PERCENT + "%"
                + " SP_HELP=" + HelperTracker.SP_PER_HELP
                + " SP_SUB=" + HelperTracker.SP_PER_OWN_SUB + "]");
        } catch (Exception ex) {
            System.err.println("[ViewerControlledPlay] RewardsEditorPage event failed: " + ex);
            ex.printStackTrace();
        }
    }

    private void openPrices(Ref<EntityStore> ref, Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        // The component lookup and page switch are queued on the world with execute instead of
        // running inside the event handler; errors there are only logged.
        world.execute(() -> {
            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                // Nothing happens if the entity has no Player component.
                if (player == null) return;
                player.getPageManager().openCustomPage(ref, store, new PricesPage(playerRef, plugin));
            } catch (Throwable t) {
                System.err.println("[ViewerControlledPlay] open prices failed: " + t);
                t.printStackTrace();
            }
        });
    }

    /**
     * Rounds to the nearest multiple of 5: 17 becomes 15 and 18 becomes 20.
     */
    private static int snap5(int v) { return Math.round(v / 5.0f) * 5; }

    private int stepFor(String key) { return step(); }

    /**
     * A click within 400 ms of the previous one raises the multiplier by one, up to 8; a slower
     * click resets it to 1. Five quick clicks give amounts of 5, 10, 15, 20 and 25.
     */
    private int step() {
        long now = System.currentTimeMillis();
        if (now - lastClickMs < RAPID_WINDOW_MS) multiplier = Math.min(MAX_MULTIPLIER, multiplier + 1);
        else multiplier = 1;
        lastClickMs = now;
        return STEP * multiplier;
    }

    /**
     * Pulls one value out of a flat JSON-like payload without a parser. It finds the quoted key,
     * then the next colon after it, and returns either the quoted string that follows or the bare
     * text up to the next comma or closing brace. It returns null when the key or a value is not
     * found.
     */
    private static String field(String data, String key) {
        if (data == null) return null;
        int at = data.indexOf("\"" + key + "\"");
        if (at >= 0) {
            // The search starts just past the quoted key, so a colon inside a value, as in Tp:0,
            // is never taken as the separator.
            int colon = data.indexOf(':', at + key.length() + 2);
            if (colon > 0) {
                int q1 = data.indexOf('"', colon + 1);
                int bare = data.indexOf(',', colon + 1);
                // A quote before the next comma means a string value; for
                // {"slot":"Tp:0","dir":"-"} the key slot yields Tp:0.
                if (q1 > 0 && (bare < 0 || q1 < bare)) {
                    int q2 = data.indexOf('"', q1 + 1);
                    if (q2 > q1) return data.substring(q1 + 1, q2);
                }
                int stop = bare; int brace = data.indexOf('}', colon + 1);
                // A bare value such as 3 in {"n":3} ends at whichever of the comma or brace comes
                // first, and it is trimmed.
                if (stop < 0 || (brace > 0 && brace < stop)) stop = brace;
                if (stop > colon) return data.substring(colon + 1, stop).trim();
            }
        }
        return null;
    }
}
