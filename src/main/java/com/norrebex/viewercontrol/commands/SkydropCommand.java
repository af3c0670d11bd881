package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.VisualHelper;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Launches the player straight up by a random 10 to 50 blocks and lets normal gravity bring them
 * down. The charge is either refunded or cleared on every path.
 */
public class SkydropCommand extends AbstractPlayerCommand {

    private final ViewerControl plugin;
    private static final int MIN_BLOCKS = 10;
    private static final int MAX_BLOCKS = 50;

    // Right-leaning height distribution. Small drops (10) are common, big drops (50)
    // are rare. Exponent > 1 skews the uniform roll toward the low end: pow(u, 1.8)
    // gives mean 0.36 of the range, so the average drop is ~24 blocks. Raise
    // HEIGHT_SKEW for shorter average flights, lower it (1.0 = uniform) for fairer odds.
    private static final double HEIGHT_SKEW = 1.8;

    public SkydropCommand(ViewerControl plugin) {
        super("ch_skydrop", "Skydrop - 10-50 blocks up, then gravity");
        this.plugin = plugin;
    }

    @Override
    protected void execute(
        @Nonnull CommandContext context,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world
    ) {
        // The charge is claimed before any checks, so each early return below has to hand it back.
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_skydrop");

        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) {
            System.err.println("[ViewerControlledPlay] skydrop: no TransformComponent");
            if (myCharge != null) plugin.refundCharge(playerRef.getUuid(), "ch_skydrop", myCharge, "no transform for player");
            return;
        }

        // Roll a distance from the right-leaning distribution described on HEIGHT_SKEW.
        double u = ThreadLocalRandom.current().nextDouble();
        // Scaling by the range plus one (41) lets truncation reach the top value. For example, u =
        // 0.5 gives 0.5^1.8 ≈ 0.287, times 41 is 11.77, truncated to 11, so 21 blocks. As u nears
        // 1 the product stays under 41, which gives 40 and so 50 blocks.
        int blocks = MIN_BLOCKS + (int) (Math.pow(u, HEIGHT_SKEW) * (MAX_BLOCKS - MIN_BLOCKS + 1));
        // These clamps keep the roll inside MIN_BLOCKS..MAX_BLOCKS if the skew or the bounds are
        // edited.
        if (blocks > MAX_BLOCKS) blocks = MAX_BLOCKS;
        if (blocks < MIN_BLOCKS) blocks = MIN_BLOCKS;

        // The target is built from this separate vector, so the transform's own position is left
        // alone.
        Vector3d from = new Vector3d(tc.getPosition());
        // The current rotation is reused so the player keeps facing the same way after the lift.
        Rotation3f rot = new Rotation3f(tc.getRotation());

        // Move straight up along Y; server gravity takes care of the fall.
        Vector3d to = new Vector3d(from.x, from.y + blocks, from.z);

        Teleport tp = Teleport.createForPlayer(world, to, rot);
        // A null teleport means nothing will move, so the charge goes back.
        if (tp == null) {
            System.out.println("[ViewerControlledPlay] skydrop: teleport could not be built - refunding");
            plugin.refundNoEffect(playerRef, "ch_skydrop", myCharge);
            return;
        }
        store.putComponent(ref, Teleport.getComponentType(), tp);

        // The component is read back after the put, and a refund is issued if the store did not
        // keep it.
        if (store.getComponent(ref, Teleport.getComponentType()) == null) {
            System.out.println("[ViewerControlledPlay] skydrop: teleport refused by the store - refunding");
            plugin.refundNoEffect(playerRef, "ch_skydrop", myCharge);
            return;
        }
        // The title and sound go out only once the teleport is confirmed, so a refunded drop
        // announces nothing.
        VisualHelper.showTitleToPlayer(playerRef, "SKY DROP", blocks + " blocks up - enjoy the fall");
        VisualHelper.playSound(playerRef, "SFX_Wind_Howl_Short", SoundCategory.Ambient, 0.9f, 1.1f);
        System.out.println("[ViewerControlledPlay] skydrop: " + playerRef.getUsername() +
            " rolled " + blocks + " blocks (" + String.format("%.1f", from.y) +
            " -> " + String.format("%.1f", to.y) + ")");
        // The charge is settled only once the teleport is confirmed in the store. The pot gets 15.
        plugin.clearCharge(playerRef.getUuid(), "ch_skydrop", myCharge);
        plugin.contributePot(playerRef, "ch_skydrop", 15, myCharge);
    }
}
