/*
 * Immutable block configuration: a selection mode plus block groups and allowed materials, none
 * null.
 */
package org.meltevan.parkour;

import java.util.List;
import java.util.Objects;

import org.bukkit.Material;

public record ResolvedBlockConfiguration(BlockSelectionMode mode, List<BlockGroup> blockGroups, List<Material> allowedBlocks) {
    public ResolvedBlockConfiguration {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(blockGroups, "blockGroups");
        Objects.requireNonNull(allowedBlocks, "allowedBlocks");

        // The copies shield the record from later changes to the caller's lists and reject null
        // elements.
        blockGroups = List.copyOf(blockGroups);
        allowedBlocks = List.copyOf(allowedBlocks);
    }

}
