package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec;
import com.hypixel.hytale.server.core.entity.ExplosionConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An {@link ExplosionConfig} whose {@code itemTool} is built to break blocks of
 * every gather type the asset store knows about.
 */
public class ChExplosionConfig extends ExplosionConfig {

    /** Power given to every gather type of the built tool. */
    private static final float POWER = 9999.0f;

    public ChExplosionConfig(boolean damageBlocks, boolean damageEntities,
                             int blockRadius, float entityRadius, float entityDamage,
                             float blockDropChance, String soundEventId) {
        this.damageBlocks = damageBlocks;
        this.damageEntities = damageEntities;
        this.blockDamageRadius = blockRadius;
        this.entityDamageRadius = entityRadius;
        this.entityDamage = entityDamage;
        this.blockDropChance = blockDropChance;
        this.soundEventId = soundEventId;
        // May be null; the config is still built, just without a tool.
        this.itemTool = buildTool();
        // Runs last, after every field including itemTool has been assigned.
        processConfig();
    }

    /** The tool built for this explosion, or null if it could not be built. */
    public ItemTool tool() {
        return this.itemTool;
    }

    /**
     * Build the tool from every {@link ItemToolSpec} the asset store knows about,
     * each at {@link #POWER}. Returns null when there are none or building fails.
     */
    private static ItemTool buildTool() {
        try {
            Map<String, ItemToolSpec> specs = ItemToolSpec.getAssetMap().getAssetMap();
            // With no known gather types there is no tool at all, rather than one with an empty
            // spec list.
            if (specs == null || specs.isEmpty()) return null;

            List<ItemToolSpec> powered = new ArrayList<>(specs.size());
            // One spec per asset key, so the tool covers exactly the gather types loaded when this
            // config is constructed.
            for (String gatherType : specs.keySet()) {
                powered.add(new ItemToolSpec(gatherType, POWER, 0));
            }
            System.out.println("[ViewerControlledPlay] explosion ItemTool built for "
                    + powered.size() + " gather types");
            return new ItemTool(powered.toArray(new ItemToolSpec[0]), 1.0f, null);
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] could not build explosion ItemTool: " + e);
            return null;
        }
    }
}
