/*
 * Edits the tile-loading code of one level's tileset, removing and then re-adding its main
 * tileset, its additional tileset and its clear tiles, and checks the tileset's view of that code
 * after each step. Every edit runs in its own transaction. Tileset 4's first additional address is
 * recorded before any edit, so the last checks show that another level's code keeps its values.
 */
package jalbenix;

import static org.junit.jupiter.api.Assertions.*;

import data.LevelTileset;

import org.junit.jupiter.api.Test;

import transactions.TransactionManager;

class LevelTilesetCodeTest {

	@Test
	void tilesetLoadsAreRemovedAndAddedInTheLevelCode() {
		JalbeNixDataModel model = (JalbeNixDataModel) new TestRom().load().getDataModel();
		model.enableLevelTilesetsPerLevel();
		LevelTileset tileset = model.getTilesets()[3];
		int other = model.getTilesets()[4].getAdditionalTilesetAddresses()[0];

		TransactionManager.getInstance().runTransaction(() -> JalbeNixEditorModel.removeMainTileset(tileset));
		assertFalse(tileset.hasMainTileset());
		TransactionManager.getInstance().runTransaction(() -> JalbeNixEditorModel.removeAdditionalTileset(tileset, tileset.getAdditionalTilesetAddresses()[0]));
		assertEquals(0, tileset.getAdditionalTilesetAddresses().length);

		assertTrue(JalbeNixEditorModel.canAddMainTileset());
		TransactionManager.getInstance().runTransaction(() -> JalbeNixEditorModel.addMainTileset(tileset));
		assertTrue(tileset.hasMainTileset());
		TransactionManager.getInstance().runTransaction(() -> JalbeNixEditorModel.addAdditionalTileset(tileset));
		assertEquals(1, tileset.getAdditionalTilesetAddresses().length);
		TransactionManager.getInstance().runTransaction(() -> JalbeNixEditorModel.addClearTiles(tileset));
		assertTrue(tileset.canRemoveClearTiles());
		TransactionManager.getInstance().runTransaction(() -> JalbeNixEditorModel.removeClearTiles(tileset));
		assertFalse(tileset.hasClearTiles());
		// The other levels keep their code.
		assertEquals(other, model.getTilesets()[4].getAdditionalTilesetAddresses()[0]);
		assertTrue(model.getTilesets()[4].hasMainTileset());
	}
}
