// Stand-in for the Paper API (not Paper's code): Particle, the particle types config.yml and the tests name.
package org.bukkit;

public enum Particle {
    DRIPPING_WATER, FLAME, END_ROD, HAPPY_VILLAGER, HEART, CLOUD, SOUL_FIRE_FLAME
}
