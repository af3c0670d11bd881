package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Random;

/**
 * Convenience wrapper for giving items to players via the Hytale item system.
 * Uses ItemStack + Player.giveItem().
 */
public class LootHelper {

    /**
     * One shared Random serves every picker in this class.
     */
    private static final Random RANDOM = new Random();

    // -------------------------------------------------------------------------
    // Item ID constants
    // -------------------------------------------------------------------------

    // Armor pieces, copper through adamantite
    private static final String[] ALL_ARMORS = {
            "Armor_Copper_Head",        "Armor_Copper_Hands",
            "Armor_Copper_Chest",       "Armor_Copper_Legs",
            "Armor_Iron_Head",          "Armor_Iron_Hands",
            "Armor_Iron_Chest",         "Armor_Iron_Legs",
            "Armor_Thorium_Head",       "Armor_Thorium_Hands",
            "Armor_Thorium_Chest",      "Armor_Thorium_Legs",
            "Armor_Cobalt_Head",        "Armor_Cobalt_Hands",
            "Armor_Cobalt_Chest",       "Armor_Cobalt_Legs",
            "Armor_Adamantite_Head",    "Armor_Adamantite_Hands",
            "Armor_Adamantite_Chest",   "Armor_Adamantite_Legs"
    };

    /**
     * This pool includes the adamantite tier, so randomWeapon can also return a legendary weapon.
     */
    private static final String[] ALL_WEAPONS = {
            // Swords
            "Weapon_Sword_Cobalt",        "Weapon_Sword_Copper",
            "Weapon_Sword_Iron",          "Weapon_Sword_Thorium",
            "Weapon_Sword_Scrap",         "Weapon_Sword_Steel_Rusty",
            "Weapon_Sword_Bone",          "Weapon_Sword_Doomed",
            // Maces
            "Weapon_Mace_Cobalt",         "Weapon_Mace_Copper",
            "Weapon_Mace_Iron",           "Weapon_Mace_Thorium",
            "Weapon_Mace_Scrap",
            // Battleaxes
            "Weapon_Battleaxe_Cobalt",    "Weapon_Battleaxe_Copper",
            "Weapon_Battleaxe_Iron",      "Weapon_Battleaxe_Thorium",
            "Weapon_Battleaxe_Crude",     "Weapon_Battleaxe_Steel_Rusty",
            // Spears
            "Weapon_Spear_Bone",          "Weapon_Spear_Fishbone",
            "Weapon_Spear_Scrap",
            // Daggers
            "Weapon_Daggers_Bone",        "Weapon_Daggers_Cobalt",
            "Weapon_Daggers_Copper",      "Weapon_Daggers_Iron",
            "Weapon_Daggers_Thorium",     "Weapon_Daggers_Doomed",
            // Bows
            "Weapon_Shortbow_Cobalt",     "Weapon_Shortbow_Copper",
            "Weapon_Shortbow_Iron",       "Weapon_Shortbow_Thorium",
            "Weapon_Crossbow_Ancient_Steel", "Weapon_Crossbow_Iron",
            // Adamantite weapon tier
            "Weapon_Sword_Adamantite",    "Weapon_Mace_Adamantite",
            "Weapon_Battleaxe_Adamantite",
            "Weapon_Spear_Adamantite",    "Weapon_Daggers_Adamantite",
            "Weapon_Shortbow_Adamantite",
    };

    private static final String[] ALL_FOOD = {
            "Food_Kebab_Fruit",         "Food_Kebab_Meat",
            "Food_Kebab_Mushroom",      "Food_Kebab_Vegetable",
            "Food_Fish_Grilled",        "Food_Wildmeat_Cooked",
            "Food_Wildmeat_Raw",        "Food_Beef_Raw",
            "Food_Chicken_Raw",         "Food_Pork_Raw"
    };

    // -------------------------------------------------------------------------
    // Core give methods
    // -------------------------------------------------------------------------

    public static ItemStack makeStack(String itemId, int count) {
        // count is passed through unchecked.
        return new ItemStack(itemId, count);
    }

    public static ItemStack makeStack(String itemId) {
        return new ItemStack(itemId, 1);
    }

    /**
     * Gives an item to an online player entity. The result is derived from
     * the transaction: succeeded() plus an empty remainder means the whole
     * stack was delivered.
     *
     * When the give is refused, throws, or leaves a remainder, the undelivered
     * part is parked in the player's {@link LootStash} and the method reports
     * success. Only when the stash can't park it does it report failure so
     * the caller can refund.
     */
    public static boolean giveItem(PlayerRef player, Ref<EntityStore> ref,
                                    ComponentAccessor<EntityStore> store,
                                    ItemStack stack) {
        // An empty or null stack fails without stashing, so the caller refunds.
        if (stack == null || stack.isEmpty()) {
            System.out.println("[ViewerControlledPlay] giveItem: empty stack - nothing given");
            return false;
        }
        try {
            ItemStackTransaction tx = Player.giveItem(stack, ref, store);
            // A null or unsuccessful transaction parks the whole stack.
            if (tx == null || !tx.succeeded()) {
                return parkOrFail(player, stack, "inventory full");
            }
            // An empty remainder means the whole stack was placed.
            ItemStack remainder = tx.getRemainder();
            // A null or empty remainder both count as full delivery.
            if (remainder == null || remainder.isEmpty()) return true;   // full stack delivered
            // The placed part is in the inventory; stash the rest.
            System.out.println("[ViewerControlledPlay] giveItem: partial for " + stack.getItemId()
                    + " - " + remainder.getQuantity() + " left over, stashing the rest");
            // Only the remainder is parked; the placed part stays in the inventory, and success is
            // reported if the stash takes the rest.
            return parkOrFail(player, remainder, "partial add");
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] giveItem failed: " + t);
            // On a throw, the whole original stack is parked.
            return parkOrFail(player, stack, "give threw");
        }
    }

    /**
     * Gives an item but never parks it in the stash. Reports true only when
     * the transaction succeeded with no remainder; callers refund on false.
     */
    public static boolean giveItemDirect(PlayerRef player, Ref<EntityStore> ref,
                                         ComponentAccessor<EntityStore> store,
                                         ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        try {
            ItemStackTransaction tx = Player.giveItem(stack, ref, store);
            // This returns false also when part of the stack was placed; those placed items stay
            // in the inventory.
            if (tx == null || !tx.succeeded()) return false;
            ItemStack remainder = tx.getRemainder();
            return remainder == null || remainder.isEmpty();   // true iff the whole stack landed
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] giveItemDirect failed: " + t);
            return false;
        }
    }

    /** Parks a refused delivery in the player's LootStash and reports
     *  success, or failure when the stash is unavailable so the caller can
     *  refund. The stash key is the player's username (null without a player). */
    private static boolean parkOrFail(PlayerRef player, ItemStack stack, String why) {
        // With no player, null is passed as the stash key; the result then depends on
        // LootStash.park.
        String viewer = (player == null) ? null : player.getUsername();
        // A false from park is the only way a refused give reports failure to the caller.
        if (!LootStash.park(viewer, stack)) {
            System.out.println("[ViewerControlledPlay] giveItem: refused " + stack.getItemId()
                    + " (" + why + ") and the stash is unavailable - refunding");
            return false;
        }
        System.out.println("[ViewerControlledPlay] giveItem: " + stack.getItemId()
                + " did not fit (" + why + ") - stashed for " + viewer);
        return true;
    }

    // -------------------------------------------------------------------------
    // Convenience random pickers
    // -------------------------------------------------------------------------

    public static ItemStack randomArmorPiece() {
        // Each entry is equally likely; the pickers always return a single item.
        return makeStack(ALL_ARMORS[RANDOM.nextInt(ALL_ARMORS.length)]);
    }

    public static ItemStack randomWeapon() {
        return makeStack(ALL_WEAPONS[RANDOM.nextInt(ALL_WEAPONS.length)]);
    }

    public static ItemStack randomFood() {
        return makeStack(ALL_FOOD[RANDOM.nextInt(ALL_FOOD.length)]);
    }

    public static ItemStack repairKit() {
        return makeStack("Tool_Repair_Kit_Iron");
    }

    public static ItemStack stoneArrows() {
        // Unlike the other pickers, this one gives a stack of 50.
        return makeStack("Weapon_Arrow_Crude", 50);
    }

    /** The four-piece mithril armor set. */
    public static ItemStack[] mithrilArmorSet() {
        return new ItemStack[]{
                makeStack("Armor_Mithril_Head"),
                makeStack("Armor_Mithril_Chest"),
                makeStack("Armor_Mithril_Hands"),
                makeStack("Armor_Mithril_Legs")
        };
    }

    // Mithril weapon tier.
    private static final String[] MITHRIL_WEAPONS = {
            "Weapon_Sword_Mithril", "Weapon_Mace_Mithril", "Weapon_Battleaxe_Mithril",
            "Weapon_Spear_Mithril", "Weapon_Daggers_Mithril", "Weapon_Shortbow_Mithril"
    };

    /** A random mithril weapon. */
    public static ItemStack randomMithrilWeapon() {
        // These names also appear in LEGENDARY_WEAPONS.
        return makeStack(MITHRIL_WEAPONS[RANDOM.nextInt(MITHRIL_WEAPONS.length)]);
    }

    // Legendary pool: the mithril and adamantite weapon tiers.
    private static final String[] LEGENDARY_WEAPONS = {
            "Weapon_Sword_Mithril", "Weapon_Mace_Mithril", "Weapon_Battleaxe_Mithril",
            "Weapon_Spear_Mithril", "Weapon_Daggers_Mithril", "Weapon_Shortbow_Mithril",
            "Weapon_Sword_Adamantite", "Weapon_Mace_Adamantite", "Weapon_Battleaxe_Adamantite",
            "Weapon_Spear_Adamantite", "Weapon_Daggers_Adamantite", "Weapon_Shortbow_Adamantite"
    };

    /** A random weapon from the legendary (mithril + adamantite) pool. */
    public static ItemStack randomLegendaryWeapon() {
        // Each of the 12 entries is equally likely, so mithril and adamantite are each picked half
        // the time.
        return makeStack(LEGENDARY_WEAPONS[RANDOM.nextInt(LEGENDARY_WEAPONS.length)]);
    }
}
