package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.VisualHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Buffs non-friendly NPCs near the player once, then keeps a timed aura that re-buffs them. The
 * charge is refunded when there is no transform or nothing gets buffed.
 */
public class ToughEnemiesCommand extends AbstractPlayerCommand {

    // TUNE: "nearby" radius in blocks - how far from you counts.
    private static final double RADIUS = 30;

    // TUNE: how long the whole aura lasts, in seconds. While it runs the
    // server re-buffs freshly-spawned nearby enemies every few seconds.
    private static final int SECONDS = 45;

    // Entity effect applied to each enemy, looked up by this name.
    private static final String BUFF = "Ability_Enrage_Buff";

    // Role-name fragments that mark an entity as FRIENDLY (tameable, a
    // pet, or a harmless townsfolk) - we must NOT enrage these. Anything
    // whose role contains one of these is skipped; everything else
    // IS buffed.
    private static final String[] FRIENDLY = {
        // livestock & passive animals
        "sheep", "cow", "pig", "chicken", "chick", "pigeon", "sparrow",
        "duck", "bunny", "rabbit", "lamb", "goat", "frog", "fish", "turkey",
        "flamingo", "woodpecker", "squirrel", "mouse", "owl",
        // sentient / tamed NPCs
        "kweebec", "feran", "meerkat", "villager", "merchant",
        "peddler", "farmer", "courier", "tamed",
        // mounts & any camel variant (riding family)
        "horse", "camel", "deer",
        // pets / companions
        "dog", "cat", "yak", "llama", "mount", "pet",
        // generic harmless creatures
        "antelope", "bison", "moose", "ram", "calf", "piglet", "lamb",
        "bunny",
        // more docile species
        "finch", "bluebird", "robin", "gull", "seal", "walrus", "penguin",
        "snail", "crab", "turtle", "donkey", "mule", "otter", "beaver",
        "hedgehog", "turkey", "flamingo", "woodpecker", "squirrel", "mouse",
        "owl", "frog"
    };

    private final ViewerControl plugin;

    public ToughEnemiesCommand(ViewerControl plugin) {
        super("ch_tough", "Tough Mobs - enemies within 30 blocks buffed for 45 seconds");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_tough");

        TransformComponent self = store.getComponent(ref,
            TransformComponent.getComponentType());
        // Without a transform there is no position to search around, so the charge is returned.
        if (self == null) {
            if (myCharge != null) plugin.refundCharge(playerRef.getUuid(), "ch_tough", myCharge,
                "no transform for player");
            return;
        }
        // This position is used for the first buff only. Later pulses re-read the player's current
        // position.
        double px = self.getPosition().x, py = self.getPosition().y, pz = self.getPosition().z;

        // one-shot buff for everything already nearby, THEN an aura loop
        // keeps re-buffing freshly-spawned enemies for SECONDS.
        int buffed = buffNearby(world, store, px, py, pz);
        // Zero also covers a missing effect asset and targets with no effect controller. In every
        // such case the charge is refunded and no aura starts.
        if (buffed == 0) {
            System.out.println("[ViewerControlledPlay] toughmobs: no enemies within "
                + (int) RADIUS + " blocks of " + playerRef.getUsername() + " - nothing buffed");
            VisualHelper.showTitleToPlayer(playerRef, "TOUGH ENEMIES",
                "No enemies nearby");
            if (myCharge != null) plugin.refundCharge(playerRef.getUuid(), "ch_tough", myCharge,
                "no enemies in range");
            return;
        }
        VisualHelper.showTitleToPlayer(playerRef, "ENEMIES BUFFED",
            buffed + " enemies, " + SECONDS + "s");
        VisualHelper.playSound(playerRef, "SFX_Evil_Laugh",
            SoundCategory.Voice, 0.7f, 0.9f);
        plugin.clearCharge(playerRef.getUuid(), "ch_tough", myCharge);
        plugin.contributePot(playerRef, "ch_tough", 5, myCharge);
        System.out.println("[ViewerControlledPlay] toughmobs: buffed " + buffed
            + " enemies around " + playerRef.getUsername() + " - aura for " + SECONDS + "s");

        // Each viewer's aura gets a generation. A NEW aura bumps the
        // generation, orphaning this viewer's OLD pulse loop (it sees
        // a stale gen and stops) - so repeat uses can't stack or outlive
        // the timer. Distinct viewers = distinct keys = independent auras.
        String payerKey = (myCharge == null) ? playerRef.getUsername() : myCharge.viewer();
        // merge returns the new generation for this key: 1 on first use, then 2, 3 and so on.
        // Older loops holding a smaller number stop at their next pulse.
        int gen = AURA_GEN.merge(payerKey, 1, Integer::sum);
        // The first buff already counts as t=0, so remaining starts at 45 - 5 = 40. Pulses then
        // run at t=5, 10, ..., 40, eight in all, and the loop ends when remaining reaches 0.
        pulse(payerKey, world, store, ref, playerRef, SECONDS - PULSE_SECONDS, gen);
    }

    // Aura loop: re-buffs nearby enemies every PULSE_SECONDS. Each pulse
    // checks this viewer's CURRENT generation and stops if a newer aura
    // has replaced it.
    private static final Map<String, Integer> AURA_GEN = new ConcurrentHashMap<>();
    private static final int PULSE_SECONDS = 5;
    private static void pulse(String payerKey, World world, Store<EntityStore> store,
                              Ref<EntityStore> ref, PlayerRef playerRef, int remaining, int gen) {
        // Only the current generation gets here, since superseded loops return before
        // rescheduling. So this never removes a newer aura's entry.
        if (remaining <= 0) { AURA_GEN.remove(payerKey); return; }
        // scheduleAfter supplies the 5-second delay. The body itself, including the store access,
        // is handed to world.execute.
        world.scheduleAfter(() -> world.execute(() -> {
            try {
                Integer current = AURA_GEN.get(payerKey);
                if (current == null || current.intValue() != gen) return; // superseded
                // Once the player ref is gone the aura ends, and its entry is dropped so it does
                // not linger in the map.
                if (ref == null || !ref.isValid()) { AURA_GEN.remove(payerKey); return; }
                TransformComponent tc = store.getComponent(ref,
                    TransformComponent.getComponentType());
                if (tc == null) return;
                int n = buffNearby(world, store, tc.getPosition().x,
                    tc.getPosition().y, tc.getPosition().z);
                if (n > 0) System.out.println("[ViewerControlledPlay] toughmobs aura: re-buffed "
                    + n + " enemies (" + remaining + "s left)");
                pulse(payerKey, world, store, ref, playerRef, remaining - PULSE_SECONDS, gen);
            } catch (Throwable t) {
                System.out.println("[ViewerControlledPlay] toughmobs aura failed: " + t);
            }
        }), (long) PULSE_SECONDS, TimeUnit.SECONDS);
    }

    // is this role a friendly/tameable entity we should NOT enrage?
    public static boolean isFriendly(String role) {
        // This is a case-insensitive substring match, so short fragments such as "cat" or "ram"
        // match any role that contains them. Duplicate entries in FRIENDLY change nothing. The
        // role must not be null.
        String r = role.toLowerCase();
        for (String f : FRIENDLY) if (r.contains(f)) return true;
        return false;
    }

    // number of non-friendly NPCs within RADIUS of the player - the buff candidates.
    public static int countTargets(World world, Store<EntityStore> store, Ref<EntityStore> ref) {
        // The world argument is not used. This counts candidates before the effect-controller
        // check, so it can exceed the number actually buffed.
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) return 0;
        return collectTargets(store, tc.getPosition().x, tc.getPosition().y, tc.getPosition().z).size();
    }

    // Returns how many enemies received the buff.
    private static int buffNearby(World world, Store<EntityStore> store,
                                  double px, double py, double pz) {
        // The asset is looked up on every call. If it is missing, the result is 0, which on the
        // first call causes a refund.
        EntityEffect effect = EntityEffect.getAssetMap()
            .getAsset(EntityEffect.getAssetMap().getIndex(BUFF));
        if (effect == null) {
            System.out.println("[ViewerControlledPlay] toughmobs: effect '" + BUFF + "' not found");
            return 0;
        }

        // Collect the targets first, then apply the buff outside the
        // chunk scan.
        List<Ref<EntityStore>> targets = collectTargets(store, px, py, pz);
        if (targets.isEmpty()) return 0;

        int applied = 0;
        // Each target has its own try block, so one failure does not stop the rest. Entities
        // without an effect controller are skipped and not counted.
        for (Ref<EntityStore> r : targets) {
            try {
                EffectControllerComponent ec = store.getComponent(r,
                    EffectControllerComponent.getComponentType());
                if (ec == null) continue;
                // OVERWRITE lets each pulse replace the running buff rather than add a second
                // copy. The 6.0 duration is longer than the 5-second pulse interval.
                ec.addEffect(r, effect, 6.0f, OverlapBehavior.OVERWRITE, store);
                applied++;
            } catch (Throwable t) {
                System.out.println("[ViewerControlledPlay] toughmobs: could not buff an enemy - " + t);
            }
        }
        return applied;
    }

    // Collect refs of NPCs (WITH TransformComponent + NPCEntity) within
    // RADIUS of (px,py,pz). Friendly/tameable roles are skipped. Returns
    // refs ONLY - no buffing here.
    private static List<Ref<EntityStore>> collectTargets(Store<EntityStore> store,
                                  double px, double py, double pz) {
        List<Ref<EntityStore>> targets = new ArrayList<>();
        // This is a one-element array because the chunk lambda cannot assign to a local counter.
        int[] skipped = {0};
        try {
            @SuppressWarnings("unchecked")
            Query<EntityStore> query = Query.<EntityStore>and(
                TransformComponent.getComponentType(),
                NPCEntity.getComponentType());
            store.forEachChunk(query, (chunk, buffer) -> {
                for (int i = 0; i < chunk.size(); i++) {
                    TransformComponent tc = chunk.getComponent(i,
                        TransformComponent.getComponentType());
                    if (tc == null) continue;
                    double dx = tc.getPosition().x - px;
                    double dy = tc.getPosition().y - py;
                    double dz = tc.getPosition().z - pz;
                    // Squared distances avoid a square root: 30 blocks becomes 900. The check is a
                    // sphere, so height difference counts as well.
                    if (dx * dx + dy * dy + dz * dz > RADIUS * RADIUS) continue;

                    // role-based filter: if the role can't be read, skip the
                    // entity - never buff an unverified one.
                    NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                    String role = (npc == null) ? null : npc.getRoleName();
                    if (role == null) { skipped[0]++; continue; }
                    if (isFriendly(role)) { skipped[0]++; continue; }

                    // Only refs still valid at scan time are kept.
                    Ref<EntityStore> r = chunk.getReferenceTo(i);
                    if (r != null && r.isValid()) targets.add(r);
                }
            });
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] toughmobs: entity scan failed - " + t);
            // Targets collected before the failure are still returned and buffed.
            return targets;
        }
        if (skipped[0] > 0)
            System.out.println("[ViewerControlledPlay] toughmobs: skipped " + skipped[0]
                + " friendly NPC(s) in range");
        return targets;
    }
}
