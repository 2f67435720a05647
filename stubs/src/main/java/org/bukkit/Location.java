// Stand-in for the Paper API (not Paper's code): Location, a point in a world.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;

/**
 * Unlike Paper's Location, this stub has no yaw, no pitch and no setters for the world or
 * coordinates, so equals, hashCode and toString cover only the world and x, y and z.
 */
public class Location implements Cloneable {
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /** The block this point lies in. */
    public Block getBlock() {
        return new Block(world, getBlockX(), getBlockY(), getBlockZ());
    }

    /** Moves this location and returns it, as the API does. */
    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location subtract(double dx, double dy, double dz) {
        return add(-dx, -dy, -dz);
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Location location && Objects.equals(world, location.world)
                && Double.compare(x, location.x) == 0 && Double.compare(y, location.y) == 0
                && Double.compare(z, location.z) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ", x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
