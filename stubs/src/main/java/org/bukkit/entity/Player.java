// Stand-in for the Paper API (not Paper's code): Player, an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Declares only a small subset of the methods of Paper's Player interface, which has many more.
 */
public interface Player extends CommandSender, OfflinePlayer {
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void sendActionBar(String message);

    /** Shown to this player alone. */
    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, double x, double y, double z, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    void playSound(Location location, Sound sound, float volume, float pitch);

    boolean isOnGround();

    void setFallDistance(float distance);
}
