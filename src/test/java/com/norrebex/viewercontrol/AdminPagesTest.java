package com.norrebex.viewercontrol;

import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.norrebex.viewercontrol.twitch.ChatPoints;
import com.norrebex.viewercontrol.twitch.PricesPage;
import com.norrebex.viewercontrol.twitch.RewardsEditorPage;
import com.norrebex.viewercontrol.util.LootStash;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 28-34: the admin commands and the prices / rewards pages. */
class AdminPagesTest {

    private static void saw(Harness h, String line) { assertTrue(h.output().contains(line), line); }

    @Test
    void chPointsGrantsAndBans() throws Exception {
        try (Harness h = new Harness()) {
            h.command("ch_points bob 500");
            h.command("ch_points bob 30 sp");
            h.command("ch_points bob 50 20");
            saw(h, "[to Steve] message: Gave bob: 50 TP, 20 SP  (now 550 TP / 50 SP)");
            h.command("ch_points bob 5 bc");
            saw(h, "[to Steve] message: Bits are Twitch's own currency - you can't hand those out. Use TP or SP.");
            assertEquals(550, h.account("bob").tp);
            assertEquals(50, h.account("bob").sp);

            h.command("ch_points deny bob");
            saw(h, "[to Steve] message: bob is now banned from earning.");
            assertTrue(h.points().isDenied("bob"));
            h.command("ch_points denied");
            assertTrue(h.output().matches("(?s).*\\[to Steve] message: Banned \\(\\d+\\): [^\\n]*\\bbob\\b.*"));
            h.command("ch_points unban bob");
            assertFalse(h.points().isDenied("bob"));
            assertTrue(Files.readString(h.data().resolve("points.properties")).contains("!allow|bob"));
        }
    }

    @Test
    void rewardsPageEditsValuesLiveAndSavesThem() throws Exception {
        try (Harness h = new Harness()) {
            h.command("ch_points");
            saw(h, "[to Steve] page: #ListTp[0] #Cost.Text = 10");
            h.click("#ListTp[0] #Plus", false);   // 10 + 5
            h.click("#ListTp[0] #Plus", false);   // a fast second click steps 10
            assertEquals(25, ChatPoints.TP_PER_CHAT);
            saw(h, "[to Steve] page: #ListTp[0] #Cost.Text = 25");

            h.click("#ListTp[2] #Plus", false);   // point timer 30 s -> 35 s
            h.click("#ListTp[1] #Plus", false);   // -> 1 min 35 s
            assertEquals(95, ChatPoints.TP_CHAT_COOLDOWN_SECONDS);
            saw(h, "[to Steve] page: #ListTp[1] #Cost.Text = 1");

            h.click("#ListSp[1] #Minus", false);  // vote every 15 -> 10 min
            h.click("#ListSp[2] #Plus", false);   // panel side right -> left
            assertEquals(10, h.plugin.getVoteManager().getIntervalMinutes());
            assertEquals("left", h.plugin.getVoteManager().getSide());
            saw(h, "[to Steve] page: #ListSp[2] #Cost.Text = LEFT");

            String saved = Files.readString(h.data().resolve("rewards.properties"));
            assertTrue(saved.contains("tp.per_message=25\n") && saved.contains("tp.chat_cooldown=95\n"), saved);

            h.click("#Tabs[0] #Tab", false);
            assertInstanceOf(PricesPage.class, h.pages().getOpenPage());
        }
    }

    @Test
    void pricesPageNudgesCostCyclesCurrencyAndIsLiveInChat() throws Exception {
        try (Harness h = new Harness()) {
            h.command("ch_prices");
            // rows are sorted by id: bigshield, fullheal, heal, ...
            saw(h, "[to Steve] page: #ListBuffs[2] #Name.Text = heal");
            h.click("#ListBuffs[2] #Plus", false);  // 100 + 5
            h.click("#ListBuffs[2] #Plus", true);   // fast again, Shift: 10 x2
            h.click("#ListBuffs[2] #Minus", true);  // the other way starts over: -10
            assertEquals(115, h.plugin.getChConfig().get("ch_heal").pointCost);
            saw(h, "[to Steve] page: #ListBuffs[2] #Cost.Text = 115");

            h.click("#ListBuffs[2] #Cur", false);   // TP -> SP
            saw(h, "[to Steve] page: #ListBuffs[2] #Cur.Text = SP");
            assertEquals("@bob - not enough Special Points! Need 115 SP.", h.say("bob", "!heal"));
            h.click("#ListBuffs[2] #Cur", false);   // SP -> B
            assertEquals("@bob - that one is bits-only - cheer 115 bits with !heal to run it.", h.say("bob", "!heal"));
            String saved = Files.readString(h.data().resolve("prices.properties"));
            assertTrue(saved.contains("ch_heal.currency=bits\nch_heal.cost=115\n"), saved);

            h.click("#Tabs[1] #Tab", false);
            assertInstanceOf(RewardsEditorPage.class, h.pages().getOpenPage());
        }
    }

    @Test
    void pointsWipeAsksThenWipes() throws Exception {
        try (Harness h = new Harness()) {
            h.points().addTp("bob", 100, false);
            h.points().addSp("carol", 70, false);
            int n = h.points().accountCount();
            h.command("ch_points_wipe");
            saw(h, "[to Steve] message: This wipes ALL points for " + n + " viewer(s). Run /ch_points_wipe confirm to do it.");
            assertEquals(100, h.points().tpOf("bob"));
            h.command("ch_points_wipe confirm");
            saw(h, "[to Steve] message: Wiped the points list (" + n + " viewer(s) cleared).");
            assertEquals(0, h.points().tpOf("bob"));
            assertEquals(0, h.points().spOf("carol"));
            assertFalse(Files.readString(h.data().resolve("points.properties")).contains("bob|"));
        }
    }

    @Test
    void testGiftAwardsGiftSp() throws Exception {
        try (Harness h = new Harness()) {
            h.command("ch_testgift bob 3");
            saw(h, "[to Steve] message: [test] @bob gifted 3 subs and earned 1200 Special Points!");
            h.command("ch_testgift bob many");
            saw(h, "[to Steve] message: Count must be a number.");
            assertEquals(1200, h.account("bob").sp);
        }
    }

    @Test
    void collectHandsOverParkedLootAfterARestart() throws Exception {
        Path server;
        String item;
        try (Harness h = new Harness()) {
            server = h.server;
            h.onWorld(() -> {  // a full inventory
                for (var c : new com.hypixel.hytale.server.core.inventory.container.ItemContainer[] {
                        h.store().getComponent(h.ref(), InventoryComponent.Hotbar.getComponentType()).getInventory(),
                        h.store().getComponent(h.ref(), InventoryComponent.Storage.getComponentType()).getInventory()})
                    for (short i = 0; i < c.getCapacity(); i++) c.setItemStackForSlot(i, new ItemStack("Food_Beef_Raw", 1));
                return null;
            });
            h.command("ch_armor");
            String stash = Files.readString(h.data().resolve("loot_stash.properties"));
            assertTrue(stash.contains("steve=Armor_"), stash);
            item = stash.substring(stash.indexOf("steve=") + 6).split(":")[0];
        }
        // A restart is a new process: the stash kept in memory is gone, only the file remains.
        var owed = LootStash.class.getDeclaredField("OWED");
        owed.setAccessible(true);
        ((Map<?, ?>) owed.get(null)).clear();

        try (Harness h = new Harness(server)) {
            h.onWorld(() -> { h.store().getComponent(h.ref(), InventoryComponent.Hotbar.getComponentType()).getInventory().clear(); return null; });
            h.command("ch_collect");
            saw(h, "[to Steve] message: Stash collected: 1 stack(s).");
            assertEquals(item, h.onWorld(() -> h.store().getComponent(h.ref(), InventoryComponent.Hotbar.getComponentType())
                    .getInventory().getItemStack((short) 0).getItemId()));
            assertEquals(0, LootStash.count("Steve"));
            // More stacks than the room left are refused whole, so the caller refunds them all.
            assertFalse(LootStash.parkAll("v_many", java.util.Collections.nCopies(101, new ItemStack("Food_Beef_Raw", 1))));
            assertEquals(0, LootStash.count("v_many"));
        }
    }

    @Test
    void nonOpIsRefusedTheAdminCommands() throws Exception {
        try (Harness h = new Harness()) {
            PlayerRef guest = Universe.get().addPlayer("Guest", false);
            Map<String, String> refusals = Map.of(
                    "ch_points bob 500", "You don't have permission to grant points. (op only)",
                    "ch_pot fill bob 10", "You don't have permission to use the pot test. (op only)",
                    "ch_vote start", "You don't have permission to use the vote command. (op only)",
                    "ch_points_wipe confirm", "You don't have permission to wipe points. (op only)",
                    "ch_testgift bob 3", "You don't have permission. (op only)",
                    "ch_prices", "You don't have permission to edit prices. (op only)",
                    "ch_twitch clientid evil", "You don't have permission to manage Twitch. (op only)");
            h.points().addTp("carol", 5, false);
            for (var e : refusals.entrySet()) {
                CommandManager.get().handleCommand(guest, e.getKey()).get();
                saw(h, "[to Guest] message: " + e.getValue());
            }
            assertEquals(0, h.points().tpOf("bob"));
            assertEquals(0, h.points().spOf("bob"));
            assertEquals(5, h.points().tpOf("carol"));
            assertNotEquals("evil", h.plugin.getTwitchConfig().clientId);
            assertEquals(0, h.plugin.getChPot().getPot());
            assertFalse(h.plugin.getVoteManager().isOpen());
        }
    }
}
