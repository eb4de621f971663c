/*
 * Declares the operations the editors use on a loaded ROM's game data: parsing it, reading tiles,
 * text and hacks, managing tileset membership and ROM space, and preparing it for saving.
 */
package bralavel;

import data.CompressedTiles;
import data.TextData;
import data.Tiles;

import hacks.Hack;

public interface GameDataModel
{
  void parseData();

  Tiles[] getTiles();
  TextData getTextData();
  Hack[] getHacks();
  void prepareSave();
  boolean canAddTileToTileset(Tiles tile);
  void addTileToTileset(Tiles tile);
  void removeTileFromTileset(Tiles tile);
  int makeSpace(final int size, final int bank);
  void updateTilesSource(CompressedTiles compressedTiles);
  void printResources();
  int getSpriteAttributeTableAddress();
}
