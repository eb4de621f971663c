package jalbenix;

import bralavel.GameDataModel;

import data.CompressedTiles;
import data.GameSettings;
import data.JankenMatch;
import data.Level;
import data.LevelPalette;
import data.LevelTileset;
import data.NameTable;
import data.Palette;
import data.Physics;
import data.Riddle;
import data.Shop;
import data.Sound;
import data.SpriteContainer;
import data.SpriteTileset;
import data.TextData;
import data.Tiles;
import data.Tileset;
import data.TitleScreen;

import hacks.Hack;

import java.util.HashSet;

import jalbenix.data.JalbeNixMetaTileset;

/**
 * Builds every data object of the game from the loaded ROM. The constructor reads nothing; the ROM
 * is loaded after it is created and parseData() builds everything.
 */
public class JalbeNixDataModel implements GameDataModel, JalbeNixAddresses {
	private static boolean movingEntityData;

	private Level[] levels = new Level[0];
	private LevelPalette[] levelPalettes = new LevelPalette[0];
	private Palette[] palettes = new Palette[0];
	private Palette[] nameTablePalettes = new Palette[0];
	private Tileset[] nameTableTilesets = new Tileset[0];
	private NameTable[] titleScreenNameTables = new NameTable[0];
	private NameTable[] nameTables = new NameTable[0];
	private Tiles[] tiles;
	private CompressedTiles[] levelMainTilesets = new CompressedTiles[0];
	private Tiles[] levelAdditionalTilesets = new Tiles[0];
	private Tileset[] levelTilesets = new Tileset[0];
	private LevelTileset[] tilesets = new LevelTileset[0];
	private SpriteTileset[] spriteTilesets = new SpriteTileset[0];
	private JalbeNixMetaTileset[] metaTilesets = new JalbeNixMetaTileset[0];
	private SpriteContainer[] sprites = new SpriteContainer[0];
	private CompressedTiles[] jankenMatchTiles = new CompressedTiles[0];
	private GameSettings initialValues;
	private Shop shop;
	private Sound sound;
	private Physics physics;
	private JankenMatch jankenMatch;
	private TitleScreen titleScreen;
	private Riddle riddle;
	private TextData textData;

	public JalbeNixDataModel() {
	}

	@Override
	public void parseData() {
	}

	public static Tiles createPetrifiedJankenTiles(final boolean rearrange) {
		return null;
	}

	public static boolean hasMetaTilesetsPerLevel() {
		return false;
	}

	public static boolean hasLevelTilesetsPerLevel() {
		return false;
	}

	public static boolean hasEntitiesInLevelBank() {
		return false;
	}

	public static boolean isMovingEntityData() {
		return movingEntityData;
	}

	public static boolean isCastleBreakablesDisabled() {
		return false;
	}

	public Level[] getLevels() {
		return levels;
	}

	public LevelPalette[] getLevelPalettes() {
		return levelPalettes;
	}

	public Palette[] getPalettes() {
		return palettes;
	}

	public Palette[] getNameTablePalettes() {
		return nameTablePalettes;
	}

	public Tileset[] getNameTableTilesets() {
		return nameTableTilesets;
	}

	public NameTable[] getTitleScreenNameTables() {
		return titleScreenNameTables;
	}

	public NameTable[] getNameTables() {
		return nameTables;
	}

	@Override
	public Tiles[] getTiles() {
		return tiles;
	}

	public CompressedTiles[] getLevelMainTilesets() {
		return levelMainTilesets;
	}

	public Tiles[] getLevelAdditionalTilesets() {
		return levelAdditionalTilesets;
	}

	public Tileset[] getLevelTilesets() {
		return levelTilesets;
	}

	public LevelTileset[] getTilesets() {
		return tilesets;
	}

	public SpriteTileset[] getSpriteTilesets() {
		return spriteTilesets;
	}

	public JalbeNixMetaTileset[] getMetaTilesets() {
		return metaTilesets;
	}

	public SpriteContainer[] getSprites() {
		return sprites;
	}

	public CompressedTiles[] getJankenMatchTiles() {
		return jankenMatchTiles;
	}

	public GameSettings getInitialValues() {
		return initialValues;
	}

	public Shop getShop() {
		return shop;
	}

	public Sound getSound() {
		return sound;
	}

	public Physics getPhysics() {
		return physics;
	}

	public JankenMatch getJankenMatch() {
		return jankenMatch;
	}

	public TitleScreen getTitleScreen() {
		return titleScreen;
	}

	public Riddle getRiddle() {
		return riddle;
	}

	@Override
	public TextData getTextData() {
		return textData;
	}

	@Override
	public Hack[] getHacks() {
		return JalbeNixHacks.getHacks();
	}

	public int getLevelNumber(int index) {
		return index < 17 ? index : 16;
	}

	public void resizeTitleScreenNameTable(int index, int width, int height) {
	}

	public void addAdditionalTileset() {
	}

	public void addAdditionalTileset(LevelTileset tileset) {
	}

	public void relocateMapTiles() {
	}

	public void combineSpriteTilesets() {
	}

	public void enableLevelTilesetsPerLevel() {
	}

	public boolean canSwapLevels(int i, int j) {
		return false;
	}

	public void swapLevels(int i, int j) {
	}

	public boolean moveMetaTileset(int level, int address) {
		return false;
	}

	public boolean moveMetaTilesets() {
		return false;
	}

	public boolean moveEntityData() {
		return false;
	}

	public void relocateDataInRange(int lower, int upper, HashSet<Integer> updated) {
	}

	public boolean isBonusLevelCompressed() {
		return false;
	}

	public boolean relocateBonusLevel() {
		return false;
	}

	public void fixBonusLevelEntities() {
	}

	public boolean isLevelMainTileset(Tiles tiles) {
		for(CompressedTiles mainTileset : levelMainTilesets) {
			if(mainTileset == tiles) {
				return true;
			}
		}

		return false;
	}

	public boolean isAlexWalkingToShopInGround() {
		return false;
	}

	public void relocateAssetsInBank(int page) {
	}

	public boolean canAddClearTiles() {
		return false;
	}

	public void addClearTiles(LevelTileset tileset) {
	}

	public boolean canAddMainTileset() {
		return false;
	}

	public void addMainTileset(LevelTileset tileset) {
	}

	public boolean canAddAdditionalTileset() {
		return false;
	}

	public void removeAdditionalTileset(LevelTileset tileset, int sourceTileAddress) {
	}

	public void removeClearTiles(LevelTileset tileset) {
	}

	public void removeMainTileset(LevelTileset tileset) {
	}

	public void swapDemoButtons() {
	}

	public void makeUpdateLevelColorsCodeAddressesConsistent() {
	}

	@Override
	public void prepareSave() {
	}

	@Override
	public boolean canAddTileToTileset(Tiles tile) {
		return false;
	}

	@Override
	public void addTileToTileset(Tiles tile) {
	}

	@Override
	public void removeTileFromTileset(Tiles tile) {
	}

	@Override
	public int makeSpace(final int size, final int bank) {
		return -1;
	}

	@Override
	public void updateTilesSource(CompressedTiles compressedTiles) {
	}

	@Override
	public void printResources() {
	}

	@Override
	public int getSpriteAttributeTableAddress() {
		return 0x2000;
	}
}
