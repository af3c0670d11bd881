package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.VisualHelper;
import com.norrebex.viewercontrol.util.WeatherLock;

import java.util.Random;

import javax.annotation.Nonnull;

/**
 * ch_mystery: rolls a random ch_ command from POOL and runs it for the player, passing any viewer
 * charge on to the rolled command.
 */
public class MysteryBoxCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;
    private final Random random = new Random();

    private static final String[] ALL_MOBS = {
        "Skeleton", "Skeleton_Elite", "Zombie", "Zombie_Aberrant", "Ghoul",
        "Wraith", "Shadow_Knight", "Scarak_Fighter", "Scarak_Defender",
        "Raptor_Cave", "Rex_Cave", "Werewolf", "Bear_Grizzly",
        "Spider", "Spider_Cave", "Yeti", "Emberwulf"
    };
    private static final String[] BUFFS = {"speed", "damage", "stamina", "heal", "shield"};
    private static final String[] DEBUFFS = {"slow", "hurt", "drunk", "reverse", "deafen", "noweapdmg", "norun", "keepmoving"};

    public MysteryBoxCommand(ViewerControl plugin) {
        super("ch_mystery", "Completely random — any effect!");
        this.plugin = plugin;
    }

    // The commands a mystery roll can land on; each is dispatched as /ch_<roll>.
    private static final String[] POOL = {
        "skeleton","raptors","wolfes","bears","armor","weapon","food","arrows","repair",
        "speed","stamina","shield","heal","fullheal","weaponbuff",
        "slow","hurt","drunk","squishy","norun","keepmoving","reverse","deafen","noweapon",
        "day","night","fog"
    };

    /**
     * Returns a POOL entry, redrawing picks that are currently blocked.
     */
    private String roll(PlayerRef playerRef) {
        // While keep-moving is active, heals are left out of the roll.
        boolean healLocked;
        try {
            healLocked = plugin.isKeepMovingActive();
        } catch (Throwable t) {
            healLocked = false; // fail open
        }
        // Redraw (up to 8 times) when a heal is locked out or a weather pick lands while
        // the weather lock is active; fall back to speed if every draw is rejected.
        for (int attempt = 0; attempt < 8; attempt++) {
            String pick = POOL[random.nextInt(POOL.length)];
            if (healLocked && (pick.equals("heal") || pick.equals("fullheal"))) continue;
            boolean weatherPick = pick.equals("day") || pick.equals("night") || pick.equals("fog");
            if (weatherPick && WeatherLock.isLocked()) continue;
            return pick;
        }
        // "speed" passes both filters, so the fallback is always allowed.
        return "speed";
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_mystery");
        String pick = roll(playerRef);
        if (pick == null) {
            plugin.refundNoEffect(playerRef, "ch_mystery", myCharge);
            VisualHelper.showTitleToPlayer(playerRef, "MYSTERY BOX", "Nothing happened...");
            return;
        }

        VisualHelper.showTitleToPlayer(playerRef, "THE GODS HAVE BLESSED YOU WITH",
                pick.replace("_", " ") + "!");
        VisualHelper.playSound(playerRef, "SFX_Poof", SoundCategory.Voice, 0.8f, 1.1f);

        // Charge recorded for the rolled command, so a failure can refund it instead of the parent.
        // A one-element array so the lambda below can set it; captured locals must be effectively
        // final.
        final ChargeRegistry.Charge[] childRef = { null };
        // Runs later on the world's thread, so all charge hand-off happens inside it.
        world.execute(() -> {
            try {
                if (myCharge == null) {
                    // No charge (owner test): record a test charge for the rolled command.
                    if (!plugin.beginCast(playerRef.getUuid(), "ch_" + pick)) {
                        System.out.println("[ViewerControlledPlay] mystery: ch_" + pick + " is busy - roll skipped");
                        return;
                    }
                    childRef[0] = plugin.recordOwnerTestCharge(playerRef.getUuid(), playerRef.getUsername(), "ch_" + pick);
                } else {
                    // Viewer roll: hand the charge on to the rolled command, stamp its
                    // cooldown for the viewer, then clear the parent charge.
                    if (!plugin.beginCast(playerRef.getUuid(), "ch_" + pick)) {
                        System.out.println("[ViewerControlledPlay] mystery: ch_" + pick + " is busy - refunding the roll");
                        plugin.refundCharge(playerRef.getUuid(), "ch_mystery", myCharge, "rolled command busy");
                        return;
                    }
                    // The child charge copies the parent's viewer, amount and kind, so refunding
                    // it returns what the viewer paid.
                    childRef[0] = plugin.recordChildCharge(playerRef.getUuid(), myCharge.viewer(), "ch_" + pick, myCharge.amount(), myCharge.kind());
                    if (myCharge != null) {
                        try {
                            plugin.getChatHandler().stampCooldownFor(myCharge.viewer(), "ch_" + pick);
                        } catch (Throwable t) {
                            System.out.println("[ViewerControlledPlay] mystery: cooldown stamp failed: " + t);
                        }
                    }
                    try {
                        // The parent is cleared only after the child is recorded, so the payment
                        // is always held by one of them; if clearing fails, the child is refunded
                        // instead.
                        plugin.clearCharge(playerRef.getUuid(), "ch_mystery", myCharge);
                    } catch (Throwable clearFail) {
                        System.out.println("[ViewerControlledPlay] mystery: parent clear failed - " + clearFail);
                        plugin.refundCharge(playerRef.getUuid(), "ch_" + pick, childRef[0], "parent clear failed");
                        return;
                    }
                }
                // Dispatched by name, e.g. a roll of "fog" runs ch_fog.
                CommandManager.get().handleCommand(playerRef, "ch_" + pick);
                System.out.println("[ViewerControlledPlay] mystery: rolled ch_" + pick + " for " + playerRef.getUsername());
            } catch (Throwable t) {
                // Refund the rolled command's charge if one was recorded, otherwise the parent's.
                System.out.println("[ViewerControlledPlay] mystery: ch_" + pick + " failed - " + t);
                // The child charge takes priority, so the payment is never refunded twice.
                if (childRef[0] != null) {
                    plugin.refundCharge(playerRef.getUuid(), "ch_" + pick, childRef[0], "rolled command threw");
                } else if (myCharge != null) {
                    plugin.refundCharge(playerRef.getUuid(), "ch_mystery", myCharge, "rolled command threw");
                }
            }
        });
    }
}
