/*
 * Tells which of the two mutually exclusive block sources resolve chose.
 */
package org.meltevan.parkour;

public enum BlockSelectionMode {
    BLOCK_GROUPS,
    ALLOWED_BLOCKS
}
