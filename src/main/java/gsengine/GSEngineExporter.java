/*
 * Writes one level as assembler source: .define lines give its size in screens, then labelled hex
 * rows hold the palette, the 256 background tiles, each meta tile's words, a grid of screen labels
 * and one layout block per screen. isScreen decides both which grid cells name a label and which
 * layout blocks are written, so every label the grid names is defined. write splits an array into
 * directive lines.
 */
package gsengine;

import data.Level;
import data.LevelPalette;
import data.Tileset;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import jalbenix.data.JalbeNixMetaTileset;

/**
 * Writes one level as an assembler include file (.inc): its palette, background tiles, meta tiles
 * and screen layout as labelled data. Labels start with the file name, e.g. level03_Palette.
 */
public final class GSEngineExporter {
	private GSEngineExporter() {
	}

	public static void export(File file, LevelPalette palette, Tileset tileset, JalbeNixMetaTileset metaTileset, Level level) throws IOException {
		// The label prefix drops the last extension and turns every character other than a letter,
		// digit or underscore into an underscore: "my-level.v2.inc" becomes "my-level.v2", then
		// "my_level_v2".
		String name = file.getName().replaceFirst("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9_]", "_");
		// Screen numbers are 0-based, so a highest horizontal screen of 3 gives a width of 4.
		int width = level.getMaxHorizontalScreenNumber() + 1;
		int height = level.getMaxVerticalScreenNumber() + 1;

		try (PrintWriter out = new PrintWriter(file, "US-ASCII")) {
			out.println("; " + file.getName() + ": a level exported by KiddEd");
			out.println(".define " + name + "_WIDTH " + width);
			out.println(".define " + name + "_HEIGHT " + height);
			out.println();
			// 32 colours as the ROM holds them, without the animation's: %00BBGGRR.
			out.println(name + "_Palette:");
			write(out, ".db", palette.getRomColors(), palette.getSize(), 16);
			// The 256 background tiles: 32 bytes each, four bitplanes interleaved row by row.
			out.println(name + "_Tiles:");
			write(out, ".db", tileset.getVRAM(), 256 * 32, 32);
			// Four name table words per meta tile, in the game's order: tile number, then the
			// flags in the high byte.
			out.println(name + "_MetaTiles:");
			int[][] metaTiles = metaTileset.getMetaTiles();
			for (int[] metaTile : metaTiles) {
				int[] words = new int[metaTile.length / 2];
				for (int i = 0; i < words.length; i++) {
					// Each pair of bytes becomes one word, low byte first: {0x12, 0x09} gives
					// 0x0912.
					words[i] = metaTile[i * 2] | metaTile[i * 2 + 1] << 8;
				}
				write(out, ".dw", words, words.length, words.length);
			}
			// One word per screen, row by row: the screen's label, or 0 where there is none. Only a
			// castle (scrollability 0x80) leaves screens out.
			out.println(name + "_Screens:");
			for (int v = 0; v < height; v++) {
				StringBuilder row = new StringBuilder(".dw");
				for (int h = 0; h < width; h++) {
					row.append(h == 0 ? " " : ", ").append(isScreen(level, h, v) ? name + "_Screen_" + h + "_" + v : "0");
				}
				out.println(row);
			}
			// Each screen: 16 x 12 meta tile numbers, row by row.
			for (int v = 0; v < height; v++) {
				for (int h = 0; h < width; h++) {
					if (isScreen(level, h, v)) {
						out.println(name + "_Screen_" + h + "_" + v + ":");
						int[] layout = level.getLayout(h, v);
						write(out, ".db", layout, layout.length, 16);
					}
				}
			}
		}
	}

	private static boolean isScreen(Level level, int h, int v) {
		return level.getScrollability() != 0x80 || level.isValidScreen(h, v);
	}

	/**
	 * Splits values[0..end) into lines of perLine values, with no masking. .db prints at least two
	 * hex digits per value and any other directive at least four. With end 32 and perLine 16 this
	 * gives two full lines; any other end leaves a short last line.
	 */
	private static void write(PrintWriter out, String directive, int[] values, int end, int perLine) {
		for (int i = 0; i < end; i += perLine) {
			StringBuilder line = new StringBuilder(directive);
			for (int j = i; j < Math.min(end, i + perLine); j++) {
				line.append(j == i ? " " : ",").append(String.format(directive.equals(".db") ? "$%02X" : "$%04X", values[j]));
			}
			out.println(line);
		}
	}
}
