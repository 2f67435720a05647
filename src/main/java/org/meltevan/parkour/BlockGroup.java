/*
 * Holds one configured group: its name, its materials and the particles shown for it. The compact
 * constructors reject a null name, block list, settings or particle type, store the blocks through
 * List.copyOf, which is unmodifiable, and raise a negative particle count to zero.
 */
package org.meltevan.parkour;

import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.Particle;

public record BlockGroup(String name, List<Material> blocks, ParticleSettings particleSettings) {

    public BlockGroup {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(blocks, "blocks");
        Objects.requireNonNull(particleSettings, "particleSettings");
        blocks = List.copyOf(blocks);
    }

    public record ParticleSettings(Particle type, int count, double offsetX, double offsetY, double offsetZ, double speed) {
        public ParticleSettings {
            Objects.requireNonNull(type, "type");
            count = Math.max(0, count);
        }
    }
}
