/*
 * Collects named int offsets as compile-time constants. Interface fields are implicitly public,
 * static and final, so a class can implement this interface to use them without qualification. The
 * values are not in ascending order: 0xAE6 follows 0x1112, and 0xC480 comes before 0x6E81. Nothing
 * may rely on declaration order to search or bound them.
 */
package jalbenix;

public interface JalbeNixAddresses {
    /**
     * As compile-time constants these values are inlined into the classes that read them, so
     * changing one here takes effect only once those classes are recompiled too.
     */
    public static final int ADDRESS_LOAD_TILES = 0x145;
    public static final int ADDRESS_WRITE_L_TO_VRAM = 0x184;
    public static final int ADDRESS_LOAD_NAME_TABLE = 0x193;
    public static final int ADDRESS_LOAD_ONE_BPP = 0x1D6;
    public static final int ADDRESS_LOAD_TILES_4BIT_RLE_NO_DI = 0x293;
    public static final int ADDRESS_LOAD_TILES_MIRRORED = 0x2C5;
    public static final int ADDRESS_PALETTE_TITLE_SCREEN = 0x7D2;
    public static final int ADDRESS_INITIAL_GAME_SETTINGS = 0x824;
    public static final int ADDRESS_CALL_SET_ALEX_FRAME = 0x906;
    public static final int ADDRESS_DEMO_COUNT = 0x9F4;
    public static final int ADDRESS_DEMO_BANK = 0xA36;
    public static final int ADDRESS_DEMO_LEVELS = 0xA7C;
    public static final int ADDRESS_DEMO_POINTERS = 0xA80;
    public static final int ADDRESS_CALL_UPDATE_LEVEL_ENTITIES = 0xA91;
    public static final int ADDRESS_CALL_LOAD_LEVEL = 0xB5C;
    public static final int ADDRESS_UPDATE_SCROLL_FLAGS = 0xD0A;
    public static final int ADDRESS_CODE_POINTERS_UPDATE_LEVEL_COLORS = 0xD2C;
    public static final int ADDRESS_CODE_POINTERS_UPDATE_LEVEL_ENTITIES = 0xD4E;
    public static final int ADDRESS_LEVEL_SHOP_ENTRANCE_DATA = 0xD70;
    public static final int ADDRESS_LEVEL_START_POSITIONS = 0xDA3;
    public static final int ADDRESS_LEVEL_SOUND_CONTROL_VALUES = 0xDC5;
    public static final int ADDRESS_QUESTIONMARK_BOX_CONTENTS = 0xDD7;
    public static final int ADDRESS_LEVEL_START_VEHICLES = 0xE1F;
    public static final int ADDRESS_LEVEL_QUESTIONMARK_BOX_INDEX = 0xE30;
    public static final int ADDRESS_DECOMPRESS_NAME_TABLE = 0xE41;
    public static final int ADDRESS_LOAD_LEVEL_TILESETS = 0xE6C;
    public static final int ADDRESS_TABLE_LOAD_LEVEL_TILESETS = 0xE7D;
    public static final int ADDRESS_LEVEL_PALETTES = 0x1112;
    public static final int ADDRESS_CALL_LOAD_LEVEL_SPRITE_TILESETS = 0xAE6;
    public static final int ADDRESS_CODE_POINTERS_LOAD_LEVEL_SPRITE_TILESETS = 0x1142;
    public static final int ADDRESS_CODE_POINTERS_UPDATE_LEVEL_TILES = 0x156D;
    public static final int ADDRESS_FALL_INTO_WATER_FLAG = 0x3904;
    public static final int ADDRESS_LEVEL_UPDATE_ENTITY_ALEX = 0x3F3A;
    public static final int ADDRESS_UPDATE_LEVEL_TILES = 0x158F;
    public static final int ADDRESS_BONUS_LEVEL_DATA = 0x177D;
    public static final int ADDRESS_CRAGG_LAKE_BONUS_LEVEL_DATA = 0x178F;
    public static final int ADDRESS_INIT_GAME_STATE_5 = 0x1D04;
    public static final int ADDRESS_PALETTE_SHOP = 0x1DE6;
    public static final int ADDRESS_SHOP_PRICE_TABLE = 0x1F6E;
    public static final int ADDRESS_LEVEL_SHOP_WINDOW_NAME_TABLE_DESCS = 0x1F89;
    public static final int ADDRESS_LEVEL_SHOP_DATA = 0x1FAB;
    public static final int ADDRESS_PALETTE_MAP = 0x233D;
    public static final int ADDRESS_PALETTE_HIROTTA_STONE = 0x25E7;
    public static final int ADDRESS_UPDATE_ENTITIES = 0x2694;
    public static final int ADDRESS_LEVEL_DESCS = 0x66D6;
    public static final int ADDRESS_TILESET_POINTERS = 0xC480;
    public static final int ADDRESS_CONTINUE_LIVES = 0x6E81;
    public static final int ADDRESS_HITBOXES = 0x91D0;
    public static final int ADDRESS_UPDATE_SOUND = 0x984F;
    public static final int ADDRESS_POINTERS_SOUND_HEADERS = 0x98DD;
    public static final int ADDRESS_POINTERS_LEVEL_MAIN_TILESETS = 0x8480;
    public static final int ADDRESS_ENTITY_DATA_POINTERS = 0xB505;
    public static final int ADDRESS_TILES_BOXES = 0xC000;
    /**
     * This entry and the next exceed 0xFFFF, so any code storing these offsets needs more than 16
     * bits.
     */
    public static final int ADDRESS_ALEX_FRAME_DESCS = 0x10000;
    public static final int ADDRESS_ALEX_TILES = 0x10341;
}
