// Stand-in for the Paper API (not Paper's code): World, one in-memory world, all air until a block is set.
package org.bukkit;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class World {
    private final String name;
    /** Non-air blocks by their corner location. */
    private final Map<Location, Material> blocks = new ConcurrentHashMap<>();
    private volatile String lastParticles;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        lastParticles = String.format("%s x%d at %.1f %.1f %.1f", particle, count, x, y, z);
    }

    /** Where particles were last shown to everyone; null when none were. */
    public String getLastParticles() {
        return lastParticles;
    }

    /** Non-air blocks, ordered by x, y, z. */
    public Map<Location, Material> getBlocks() {
        Map<Location, Material> sorted = new TreeMap<>((a, b) -> a.getX() != b.getX() ? Double.compare(a.getX(), b.getX())
                : a.getY() != b.getY() ? Double.compare(a.getY(), b.getY()) : Double.compare(a.getZ(), b.getZ()));
        sorted.putAll(blocks);
        return sorted;
    }

    public Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(new Location(this, x, y, z), Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        Location key = new Location(this, x, y, z);
        if (type == Material.AIR) {
            blocks.remove(key);
        } else {
            blocks.put(key, type);
        }
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
