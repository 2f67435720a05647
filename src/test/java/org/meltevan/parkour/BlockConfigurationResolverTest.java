/*
 * Checks BlockConfigurationResolver.resolve against small YAML configs: which selection mode it
 * picks, the blocks and groups it keeps, the particle settings each group ends up with, the
 * warnings it reports, and the IllegalStateException it throws for a conflicting or empty mode.
 * Every test builds its input through resolve, which sends each warning into this instance's list.
 * JUnit makes a new instance for each test method by default, so the list holds only that test's
 * warnings.
 */
package org.meltevan.parkour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class BlockConfigurationResolverTest {
    private final List<String> warnings = new ArrayList<>();

    /**
     * Parses the text with FileConfiguration.load and passes warnings::add as the warning sink, so
     * assertions can look for exact warning texts; a parse failure surfaces as the IOException.
     */
    private ResolvedBlockConfiguration resolve(String yaml) throws IOException {
        return BlockConfigurationResolver.resolve(FileConfiguration.load(new StringReader(yaml)), warnings::add);
    }

    @Test
    void allowedBlocksKeepKnownNamesInOrder() throws IOException {
        // ' stone ' is expected to be trimmed and matched regardless of case, 'nope' dropped with
        // a warning, and the repeated STONE kept, giving STONE, LIME_WOOL, STONE. The group whose
        // only block is unknown is ignored with a warning rather than causing the allowed-mode
        // refusal seen in the third assertRefused case.
        ResolvedBlockConfiguration resolved = resolve("blocks:\n  allowed_blocks: [' stone ', nope, lime_wool, STONE]\n"
                + "block_groups:\n  broken:\n    blocks: [nope]\n");
        assertEquals(BlockSelectionMode.ALLOWED_BLOCKS, resolved.mode());
        assertEquals(List.of(Material.STONE, Material.LIME_WOOL, Material.STONE), resolved.allowedBlocks());
        assertTrue(warnings.contains("Unknown material in config at blocks.allowed_blocks: nope"), warnings.toString());
        assertTrue(warnings.contains("Block group 'broken' has no valid blocks and will be ignored."), warnings.toString());
    }

    @Test
    void blockGroupsKeepConfigOrderAndInheritParticleSettings() throws IOException {
        ResolvedBlockConfiguration resolved = resolve("""
                blocks:
                  use_block_groups: true
                particles:
                  type: HEART
                  count: 4
                block_groups:
                  fire:
                    blocks: [RED_WOOL, RED_WOOL, ORANGE_WOOL]
                    particle:
                      type: flame
                      count: -3
                      offset_x: 0.5
                      offset: {x: 0.1, y: 0.9}
                      speed: 0.2
                  plain:
                    blocks: [BLUE_WOOL]
                  odd: just text
                  ghost:
                    particle: {type: NOPE}
                    blocks: [BLUE_WOOL]
                """);
        assertEquals(BlockSelectionMode.BLOCK_GROUPS, resolved.mode());
        // odd is skipped with a warning because it is plain text, while ghost keeps its place
        // after fire and plain despite its unknown particle type.
        assertEquals(List.of("fire", "plain", "ghost"), resolved.blockGroups().stream().map(BlockGroup::name).toList());
        assertEquals(List.of(Material.RED_WOOL, Material.RED_WOOL, Material.ORANGE_WOOL), resolved.blockGroups().getFirst().blocks());
        // For fire, count -3 is expected as 0, offset_x 0.5 wins over offset.x 0.1, y 0.9 comes
        // from the offset map, the unset z takes the same 0.3 default the global settings show,
        // and speed is 0.2.
        assertEquals(new BlockGroup.ParticleSettings(Particle.FLAME, 0, 0.5, 0.9, 0.3, 0.2), resolved.blockGroups().getFirst().particleSettings());
        BlockGroup.ParticleSettings global = new BlockGroup.ParticleSettings(Particle.HEART, 4, 0.3, 0.2, 0.3, 0.01);
        assertEquals(global, resolved.blockGroups().get(1).particleSettings());
        // ghost's unknown particle type falls back to the whole global settings, the same as
        // plain, which has no particle section at all.
        assertEquals(global, resolved.blockGroups().get(2).particleSettings());
        assertTrue(warnings.contains("Block group is not a valid section: odd"), warnings.toString());
        assertTrue(warnings.contains("Unknown particle type in config at block_groups.ghost.particle.type: NOPE"), warnings.toString());
    }

    @Test
    void refusesBothModesAtOnceAndAModeWithoutBlocks() {
        assertRefused("blocks:\n  use_block_groups: true\n  allowed_blocks: [STONE]\nblock_groups:\n  a:\n    blocks: [STONE]\n",
                "'blocks.use_block_groups' is true, but 'blocks.allowed_blocks' is also configured.");
        assertRefused("blocks:\n  use_block_groups: true\nblock_groups:\n  a:\n    blocks: [nope]\n",
                "'blocks.use_block_groups' is true, but no valid 'block_groups' are configured.");
        assertRefused("blocks:\n  allowed_blocks: [STONE]\nblock_groups:\n  a:\n    blocks: [STONE]\n",
                "'blocks.use_block_groups' is false, but 'block_groups' is also configured.");
        assertRefused("blocks:\n  allowed_blocks: [nope]\n",
                "'blocks.use_block_groups' is false, but no valid 'blocks.allowed_blocks' are configured.");
    }

    /**
     * Matches with contains, so the thrown message may carry extra text around the reason, as the
     * enable-failure messages checked in GameRulesIT do.
     */
    private void assertRefused(String yaml, String reason) {
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> resolve(yaml));
        assertTrue(refused.getMessage().contains(reason), refused.getMessage());
    }
}
