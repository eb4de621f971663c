package gsengine;

import data.Level;
import data.LevelPalette;
import data.Tileset;

import java.io.File;
import java.io.IOException;

import jalbenix.data.JalbeNixMetaTileset;

/**
 * Writes one level as an assembler include file (.inc): its palette, background tiles, meta tiles
 * and screen layout as labelled data.
 */
public final class GSEngineExporter {
	private GSEngineExporter() {
	}

	public static void export(File file, LevelPalette palette, Tileset tileset, JalbeNixMetaTileset metaTileset, Level level) throws IOException {
	}
}
