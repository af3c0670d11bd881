package com.norrebex.viewercontrol.commands;

import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.ChargeRegistry;
import com.norrebex.viewercontrol.util.JailManager;
import com.norrebex.viewercontrol.util.LootHelper;
import com.norrebex.viewercontrol.util.VisualHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nonnull;

/**
 * Cages the invoking player and hands them a random pickaxe to mine out. The charge is claimed
 * first, and every path that leaves the world unchanged refunds it.
 */
@SuppressWarnings("null")
public class JailTimeCommand extends AbstractPlayerCommand {

  // Preferred cage block. Its index is not hardcoded: resolveCageIndex()
  // looks it up in the live BlockType asset map.
  private static final String CAGE_BLOCK = "Ore_Adamantite_Stone";
  /**
   * One entry, so the random pick in execute always lands on it. More entries widen the draw with
   * equal odds.
   */
  private static final String[] PICKS = {"Tool_Pickaxe_Cobalt"};

  private final ViewerControl plugin;
  private final Random random = new Random();

  public JailTimeCommand(ViewerControl plugin) {
    super("ch_jail", "Jail Time - trapped in adamantite, random pickaxe to escape");
    this.plugin = plugin;
  }

  @Override
  protected void execute( @Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

    // Claimed before any check. Every early return below must therefore refund or clear it, and
    // myCharge may be null.
    ChargeRegistry.Charge myCharge = plugin.claimCharge(playerRef.getUuid(), "ch_jail");

    // Already jailed: nothing has been touched yet, but a charge was claimed,
    // so refund it.
    if (JailManager.isJailed(playerRef.getUuid())) {
      context.sendMessage(Message.raw("You are already jailed - nothing charged."));
      if (myCharge != null) {
        plugin.refundCharge(playerRef.getUuid(), "ch_jail", myCharge, "already jailed");
      }
      return;
    }

    TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
    if (transform == null) {
      context.sendMessage(Message.raw("Jail failed: no position for that player."));
      if (myCharge != null) {
        plugin.refundCharge(playerRef.getUuid(), "ch_jail", myCharge, "no transform for player");
      }
      return;
    }

    // floor rather than a cast, so negative positions pick the block they stand in: x = -0.5 gives
    // -1, where a plain cast would give 0.
    int bx = (int) Math.floor(transform.getPosition().x);
    int by = (int) Math.floor(transform.getPosition().y);
    int bz = (int) Math.floor(transform.getPosition().z);

    // PASS 1 - build the cage, ALL or NOTHING. buildCage only reports a
    // count; nothing below runs unless the FULL cage went up.
    final int expected = 42; // 9 floor + 24 walls + 9 roof
    // expected must match the shape built in buildCage and restored in clearCage. The 24 wall
    // blocks are 8 ring cells times 3 heights.
    int placed = buildCage(world, bx, by, bz);
    if (placed < expected) {
      System.out.println("[ViewerControlledPlay] jail: only " + placed + "/" + expected
          + " blocks placed - aborting, nothing confiscated");
      // Restores each cell from previousBlocks, so the cells placed before the shortfall get their
      // old blocks back.
      clearCage(world, bx, by, bz); // pull up what DID go in
      context.sendMessage(Message.raw("Jail failed: only " + placed + " of " + expected
          + " blocks could be placed here. Nothing was taken."));
      if (myCharge != null) {
        plugin.refundCharge(playerRef.getUuid(), "ch_jail", myCharge,
            "cage only placed " + placed + "/" + expected + " blocks");
      }
      return;
    }

    String pick = PICKS[random.nextInt(PICKS.length)];

    // PASS 2 - the single item is the only way out.
    if (!LootHelper.giveItemDirect(playerRef, ref, store, LootHelper.makeStack(pick))) {
      // The cage is already up at this point, so it must come down before returning.
      clearCage(world, bx, by, bz); // never trap someone without a way out
      context.sendMessage(Message.raw("Jail failed: your inventory could not take the pickaxe. Nothing was taken."));
      if (myCharge != null) {
        plugin.refundCharge(playerRef.getUuid(), "ch_jail", myCharge, "pickaxe could not be given");
      }
      return;
    }

    // PASS 3 - hand over to JailManager; a negative result means the jail
    // did not start and everything is rolled back.
    int confiscated = JailManager.start(playerRef, ref, store, world, pick, bx, by, bz);
    if (confiscated == -2) {
      // Already jailed: pull up this cage, the player keeps the pickaxe and
      // the charge stays spent.
      clearCage(world, bx, by, bz);
      context.sendMessage(Message.raw("You are already jailed - you keep the pickaxe."));
      plugin.clearCharge(playerRef.getUuid(), "ch_jail", myCharge);
      return;
    }
    if (confiscated < 0) {
      System.out.println("[ViewerControlledPlay] jail: inventory unreadable - aborting, refunding");
      // Undoes what JailManager.start did before the cage is removed, so the player is not left
      // marked as jailed without a cage.
      JailManager.rollbackStart(playerRef);
      clearCage(world, bx, by, bz);
      context.sendMessage(Message.raw("Jail failed: your inventory could not be read. Nothing was taken."));
      if (myCharge != null) {
        plugin.refundCharge(playerRef.getUuid(), "ch_jail", myCharge, "inventory unreadable");
      }
      return;
    }

    VisualHelper.showTitleToPlayer(playerRef, "JAIL TIME",
        "Mine out with the " + pretty(pick)
            + (confiscated > 0 ? " - your own pickaxe is safe" : ""));
    System.out.println("[ViewerControlledPlay] jail: " + placed + " blocks at "
        + bx + "," + by + "," + bz + " and gave " + pick);
    // previousBlocks is instance state shared by every redeem. Entries from a committed cage must
    // not be restored by a later failed jail.
    previousBlocks.clear(); // success committed: drop the undo map

    plugin.clearCharge(playerRef.getUuid(), "ch_jail", myCharge);
    // The pot contribution happens only on the success path, after the charge is cleared.
    plugin.contributePot(playerRef, "ch_jail", 10, myCharge);
  }

  // Key of the cage block, cached so the asset-map search does not run on
  // every redeem. Cached only after a getIndex() hit, and re-verified so a
  // reloaded asset map can't serve a stale id.
  private static String cageKey = null;

  /**
   * Search order is the cached key, the listed adamantite ids, any key containing "adamantite",
   * the listed rocks, then any key containing "rock". It sets cageKey on every hit, and buildCage
   * reads that key back as its log label. Returns -1 when nothing matches.
   */
  private static int resolveCageIndex() {
    BlockTypeAssetMap<String, BlockType> map = BlockType.getAssetMap();
    if (cageKey != null) {
      int i = map.getIndex(cageKey);
      if (i >= 0) return i;
      cageKey = null; // asset map was rebuilt under us - re-resolve
    }

    // 1) exact adamantite ore ids, plain stone first.
    String[] prefs = {CAGE_BLOCK, "Ore_Adamantite_Magma", "Ore_Adamantite_Basalt",
        "Ore_Adamantite_Slate", "Ore_Adamantite_Shale", "Ore_Adamantite_Volcanic"};
    for (String p : prefs) {
      int i = map.getIndex(p);
      if (i >= 0) { cageKey = p; return i; }
    }
    // 2) ANY adamantite block, matched case-insensitively on the raw key.
    for (String k : map.getAssetMap().keySet()) {
      if (k != null && k.toLowerCase().contains("adamantite")) {
        int i = map.getIndex(k);
        if (i >= 0) { cageKey = k; return i; }
      }
    }
    // 3) last resort: any rock cage beats no cage.
    String[] rocks = {"Rock_Volcanic", "Rock_Basalt", "Rock_Slate", "Rock_Stone"};
    for (String r : rocks) {
      int i = map.getIndex(r);
      if (i >= 0) { cageKey = r; return i; }
    }
    for (String k : map.getAssetMap().keySet()) {
      if (k != null && k.toLowerCase().contains("rock")) {
        int i = map.getIndex(k);
        if (i >= 0) { cageKey = k; return i; }
      }
    }
    return -1; // nothing usable: the caller falls back or reports failure
  }

  // Pre-cage state (original block index per cell, long-packed key) so
  // clearCage() can undo a failed jail. Cleared once a jail succeeds or its cage is cleared.
  private final Map<Long, Integer> previousBlocks = new HashMap<>();

  /** Seals the player in a cage with a 3x3 footprint: a floor below them,
   *  walls three blocks tall around them and a roof above. Returns the
   *  number of blocks actually placed; the caller compares it against the
   *  expected total. Each cell's prior block is recorded in previousBlocks
   *  before it is overwritten, for clearCage(). */
  private int buildCage(World world, int bx, int by, int bz) {
    @SuppressWarnings({"deprecation", "removal"})
    BlockTypeAssetMap<String, BlockType> map = BlockType.getAssetMap();
    ChunkStore chunkStore = world.getChunkStore();
    @SuppressWarnings({"deprecation", "removal"})
    BlockType type = null;
    String usedId = null;
    int useIndex = -1;

    // Must run before cageKey is read below, because the lookup is what sets it.
    int blockIndex = resolveCageIndex();
    if (blockIndex >= 0) {
      @SuppressWarnings({"deprecation", "removal"})
      BlockType bt = map.getAsset(blockIndex);
      type = bt;
      useIndex = blockIndex;
      usedId = cageKey;
    }

    // Fallback: build the cage from the block under the player so they are
    // still encased.
    if (type == null || useIndex < 0) {
      try {
        Ref<ChunkStore> ground =
            chunkStore.getChunkSectionReferenceAtBlock(bx, by - 1, bz);
        if (ground != null && ground.isValid()) {
          @SuppressWarnings({"deprecation", "removal"})
          BlockSection bs = chunkStore.getStore().getComponent(ground,
              BlockSection.getComponentType());
          if (bs != null) {
            int groundId = bs.get(bx, by - 1, bz);
            // Only ids above 1 are used as cage material. clearCage applies the same threshold
            // when restoring.
            if (groundId > 1) {
              @SuppressWarnings({"deprecation", "removal"})
              BlockType bt = map.getAsset(groundId);
              type = bt;
              useIndex = groundId;
              usedId = "ground block #" + groundId;
            }
          }
        }
      } catch (Throwable t) {
        System.out.println("[ViewerControlledPlay] jail: ground lookup failed - " + t);
      }
    }

    if (type != null && useIndex >= 0) {
      System.out.println("[ViewerControlledPlay] jail: cage block = " + usedId);
      int placed = 0;
      int tried = 0;
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          // dy -1 is the floor and dy 3 the roof, both over all 9 cells. dy 0..2 are walls on the
          // 8 ring cells only, which leaves the centre column 3 blocks tall for the player.
          for (int dy = -1; dy <= 3; dy++) {
            boolean floor = dy == -1;
            boolean wall = (dx != 0 || dz != 0) && dy >= 0 && dy < 3;
            boolean roof = dy == 3;
            if (floor || wall || roof) {
              int x = bx + dx, y = by + dy, z = bz + dz;
              tried++;
              try {
                Ref<ChunkStore> section =
                    chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
                // A missing or invalid section counts as tried but not placed. The total then
                // falls short of 42 and the caller aborts.
                if (section == null || !section.isValid()) continue;
                // Record the pre-cage block (undo map) before overwriting.
                try {
                  @SuppressWarnings({"deprecation", "removal"})
                  BlockSection bs = chunkStore.getStore().getComponent(section,
                      BlockSection.getComponentType());
                  // The same packing is used in clearCage, and the two must stay identical.
                  // Example: x=1, y=2, z=3 gives 4398046511104 ^ 4194304 ^ 3 = 4398050705411.
                  // putIfAbsent keeps the first block recorded for a cell.
                  if (bs != null) previousBlocks.putIfAbsent(
                      ((long) x << 42) ^ ((long) y << 21) ^ z, bs.get(x, y, z));
                } catch (Throwable ignored) {}
                // Only a true result counts toward placed. A refused write is not an exception.
                if (BlockOperations.setBlock(chunkStore, section, x, y, z,
                        useIndex, type, 0, 0, 0)) {
                  placed++;
                }
              } catch (Throwable t) {
                System.out.println("[ViewerControlledPlay] jail: block at " + x + "," + y
                    + "," + z + " failed - " + t);
              }
            }
          }
        }
      }
      if (placed == 0) {
        System.out.println("[ViewerControlledPlay] jail: setBlock refused all " + tried
            + " positions (world=" + world.getName() + ")");
      }
      return placed;
    }
    System.out.println("[ViewerControlledPlay] jail: no usable block (map size "
        + map.getAssetCount() + ") - cage skipped");
    return 0;
  }

  private static String pretty(String itemId) {
    String s = itemId.replace("Tool_Pickaxe_", "");
    // "Tool_Pickaxe_Cobalt" becomes "Cobalt". An id equal to the bare prefix would come out empty,
    // so the full id is returned instead.
    return s.isEmpty() ? itemId : s;
  }

  /** Removes the cage: every cage cell is restored to the block recorded in
   *  previousBlocks, or set to air when no usable block was recorded.
   *  Best effort per cell. */
  private void clearCage(World world, int bx, int by, int bz) {
    try {
      @SuppressWarnings({"deprecation", "removal"})
      BlockTypeAssetMap<String, BlockType> map = BlockType.getAssetMap();
      int airIndex = map.getIndex("Air");
      @SuppressWarnings({"deprecation", "removal"})
      BlockType airType = map.getAsset(airIndex);
      // Same cells as buildCage, visited in a different order. Each cell is independent, so the
      // order does not matter.
      for (int y = -1; y <= 3; y++) {
        for (int x = -1; x <= 1; x++) {
          for (int z = -1; z <= 1; z++) {
            boolean floor = y == -1;
            boolean wall = (x != 0 || z != 0) && y >= 0 && y < 3;
            boolean roof = y == 3;
            if (!(floor || wall || roof)) continue;
            try {
              ChunkStore chunkStore = world.getChunkStore();
              int ax = bx + x, ay = by + y, az = bz + z;
              Ref<ChunkStore> section =
                  chunkStore.getChunkSectionReferenceAtBlock(ax, ay, az);
              if (section == null || !section.isValid()) continue;
              // Cells never recorded default to -1 and fall through to air.
              int prev = previousBlocks.getOrDefault(
                  ((long) ax << 42) ^ ((long) ay << 21) ^ az, -1);
              int id = prev > 1 ? prev : airIndex;
              @SuppressWarnings({"deprecation", "removal"})
              BlockType t = prev > 1 ? map.getAsset(prev) : airType;
              BlockOperations.setBlock(chunkStore, section, ax, ay, az, id, t, 0, 0, 0);
            } catch (Throwable ignored) {
              // best-effort per cell - keep clearing the rest
            }
          }
        }
      }
      System.out.println("[ViewerControlledPlay] jail: cage cleared after abort");
    } catch (Throwable t) {
      // If the asset map lookup itself throws, no cell is cleared.
      System.out.println("[ViewerControlledPlay] jail: could not clear cage: " + t);
    }
    // This cage's undo entries are spent: a later jail over the same cells, or at the same
    // coordinates in another world, records its own.
    previousBlocks.clear();
  }
}
