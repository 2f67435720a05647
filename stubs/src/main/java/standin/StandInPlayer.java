// Stand-in for a player on the Paper server (not Paper's code): keeps what the player receives,
// where it stands and whether it stands on a solid block.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private volatile Location location;
    private volatile boolean online = true;
    private volatile boolean op;
    private volatile boolean onGround;
    private volatile String lastParticles;
    private volatile Consumer<String> echo;
    private final List<String> received = new CopyOnWriteArrayList<>();

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    /** Text without its section-sign colour codes. */
    public static String plain(String text) {
        return text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }

    private void receive(String line) {
        received.add(line);
        Consumer<String> out = echo;
        if (out != null) {
            out.accept(plain(line));
        }
    }

    /** Chat lines as sent; titles, action bars and sounds with a [title], [action bar] or [sound] tag. */
    public List<String> getReceived() {
        return received;
    }

    public void setEcho(Consumer<String> echo) {
        this.echo = echo;
    }

    public String getLastParticles() {
        return lastParticles;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    /** On ground when the feet are at the top face of a block that is not passable. */
    void moveTo(Location to) {
        location = to.clone();
        onGround = to.getY() - Math.floor(to.getY()) < 0.05 && !to.clone().subtract(0, 0.5, 0).getBlock().isPassable();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(op, permission);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location to) {
        moveTo(to);
        return true;
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("[title] " + title + " | " + subtitle);
    }

    @Override
    public void sendActionBar(String message) {
        receive("[action bar] " + message);
    }

    @Override
    public void spawnParticle(Particle particle, Location at, int count) {
        spawnParticle(particle, at.getX(), at.getY(), at.getZ(), count, 0, 0, 0, 0);
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        lastParticles = String.format("%s x%d at %.1f %.1f %.1f", particle, count, x, y, z);
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        receive("[sound] " + sound);
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public void setFallDistance(float distance) {
        // The stand-in deals no fall damage, so there is nothing to reset.
    }
}
