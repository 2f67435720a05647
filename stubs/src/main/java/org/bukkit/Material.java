// Stand-in for the Paper API (not Paper's code): Material, the block and item types the plugin,
// its config.yml and its tests name.
package org.bukkit;

public enum Material {
    AIR(true, true), WATER(true, true), LAVA(true, true), SHORT_GRASS(true, true),
    STONE, GRASS_BLOCK, DIRT, OAK_PLANKS, GLASS, QUARTZ_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK,
    WHITE_WOOL, ORANGE_WOOL, MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL, PINK_WOOL, GRAY_WOOL, LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL, BLUE_WOOL, BROWN_WOOL, GREEN_WOOL, RED_WOOL, BLACK_WOOL,
    WHITE_CONCRETE, ORANGE_CONCRETE, MAGENTA_CONCRETE, LIGHT_BLUE_CONCRETE, YELLOW_CONCRETE, LIME_CONCRETE, PINK_CONCRETE, GRAY_CONCRETE, LIGHT_GRAY_CONCRETE, CYAN_CONCRETE, PURPLE_CONCRETE, BLUE_CONCRETE, BROWN_CONCRETE, GREEN_CONCRETE, RED_CONCRETE, BLACK_CONCRETE,
    WHITE_CONCRETE_POWDER, ORANGE_CONCRETE_POWDER, MAGENTA_CONCRETE_POWDER, LIGHT_BLUE_CONCRETE_POWDER, YELLOW_CONCRETE_POWDER, LIME_CONCRETE_POWDER, PINK_CONCRETE_POWDER, GRAY_CONCRETE_POWDER, LIGHT_GRAY_CONCRETE_POWDER, CYAN_CONCRETE_POWDER, PURPLE_CONCRETE_POWDER, BLUE_CONCRETE_POWDER, BROWN_CONCRETE_POWDER, GREEN_CONCRETE_POWDER, RED_CONCRETE_POWDER, BLACK_CONCRETE_POWDER,
    /** An item that is no block. */
    DIAMOND(false, false);

    private final boolean block;
    private final boolean passable;

    Material() {
        this(true, false);
    }

    Material(boolean block, boolean passable) {
        this.block = block;
        this.passable = passable;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Air, fluids and plants let a player through; the stand-in's Block.isPassable reads this. */
    public boolean isPassable() {
        return passable;
    }
}
