/*
 * Places a requested number of NPCs at random points on a ring 3 to 8 blocks around a player
 * entity, at the player's height and facing. The short overload forwards with no model. The long
 * one reads the player's position and rotation once, then tries each spawn on its own, so one
 * rejected spawn doesn't stop the rest. It returns how many spawns succeeded, and 0 when it stops
 * before the loop.
 */
package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;

import java.util.Random;

import org.joml.Vector3d;

/** Spawns hostile mobs around a player. */
public class SpawnHelper {

    /**
     * One shared generator is used by every call to pick spawn angles and distances.
     */
    private static final Random RANDOM = new Random();

    public static int spawnHostileMobs(World world, PlayerRef player,
                                        Store<EntityStore> store, Ref<EntityStore> ref,
                                        String entityId, int count) {
        // Passes null as the model, so the entity id is used as the role.
        return spawnHostileMobs(world, player, store, ref, entityId, null, count);
    }

    /** Spawns {@code count} NPCs of the given role (and optional model) at random
     * points around the player. Returns how many spawns landed — spawnNPC returns
     * null when it rejects a request; each rejection is logged with its target
     * coordinates. */
    public static int spawnHostileMobs(World world, PlayerRef player,
                                        Store<EntityStore> store, Ref<EntityStore> ref,
                                        String role, String model, int count) {
        NPCPlugin npc = NPCPlugin.get();
        if (npc == null) {
            System.out.println("[ViewerControlledPlay] spawn failed: NPC plugin unavailable");
            return 0;
        }

        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        // Without a transform there is no centre to spawn around, so nothing is attempted.
        if (tc == null) return 0;

        Vector3d pos = tc.getPosition();
        Rotation3f rot = tc.getRotation();
        int placed = 0;

        // A count of zero or less skips the loop, so the method returns 0.
        for (int i = 0; i < count; i++) {
            // Random direction, 3-8 blocks away.
            double angle = RANDOM.nextDouble() * 2 * Math.PI;
            double dist = 3 + RANDOM.nextDouble() * 5;
            double x = pos.x + Math.cos(angle) * dist;
            double z = pos.z + Math.sin(angle) * dist;
            // Y is the player's own height, not fitted to terrain. For example, angle 0 and dist 5
            // put the mob 5 blocks along +x from the player.
            Vector3d spawnPos = new Vector3d(x, pos.y, z);

            Pair<Ref<EntityStore>, INonPlayerCharacter> spawned =
                npc.spawnNPC(store, role, model, spawnPos, rot);
            if (spawned == null) {
                System.out.println("[ViewerControlledPlay] spawn failed: role '" + role
                    + "' at " + (int) x + "," + (int) pos.y + "," + (int) z
                    + " (bad role id or no room)");
            } else {
                placed++;
            }
        }
        return placed;
    }

}
