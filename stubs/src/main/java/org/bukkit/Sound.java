// Stand-in for the Paper API (not Paper's code): Sound, the sounds config.yml and the tests name.
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_NOTE_BLOCK_PLING, ENTITY_PLAYER_LEVELUP
}
