// Stand-in for the Hytale server API (not the real server): a block type asset.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.protocol.BlockMaterial;

public class BlockType {
    private static final BlockTypeAssetMap<String, BlockType> MAP = new BlockTypeAssetMap<>();

    static {
        // Index 0 is open air, what the world holds above ground and where a block was cleared
        // (the plugin's shelter and ground checks read 0 as empty); 1 is the other non-block (the
        // plugin treats ids <= 1 as nothing). The rest are the flat world's ground and the cage
        // block JailTimeCommand looks for first.
        register(new BlockType("Air", BlockMaterial.Empty, null));
        register(new BlockType("Empty", BlockMaterial.Empty, null));
        register(new BlockType("Rock_Stone", BlockMaterial.Solid, "Rocks"));
        register(new BlockType("Soil_Grass", BlockMaterial.Solid, "Soils"));
        register(new BlockType("Ore_Adamantite_Stone", BlockMaterial.Solid, "Rocks"));
    }

    private static void register(BlockType t) { MAP.register(t.id, t); }

    private final String id;
    private final BlockMaterial material;
    private final String gatherType;

    /** host side; gatherType is the tool gather type that breaks it (null: unbreakable). */
    public BlockType(String id, BlockMaterial material, String gatherType) {
        this.id = id; this.material = material; this.gatherType = gatherType;
    }

    public static BlockTypeAssetMap<String, BlockType> getAssetMap() { return MAP; }

    public String getId() { return id; }

    public BlockMaterial getMaterial() { return material; }

    public String getGatherType() { return gatherType; }
}
