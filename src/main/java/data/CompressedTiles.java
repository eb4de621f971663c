/*
 * Edits tile graphics kept in ROM as run-length data with each bit plane stored on its own,
 * working on the ROM bytes in place. Every edit first calls decompress, which runs the supplied
 * decompressor until plane 0 holds only raw runs; the edit returns unchanged if that fails. Each
 * tile row of each plane is then mapped to its ROM byte by getAddresses, and bytes are read and
 * written directly after a transaction entry is added. The decoded length comes from feeding the
 * data to a TMS9918A and is cached in length until setSource clears it, and rewrite re-encodes the
 * tiles at a new address.
 */
package data;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;

import rom.RomManager;

import transactions.TransactionManager;

public class CompressedTiles extends Tiles {
	
	/**
	 * Called with this object when the data at source is not yet all raw runs; callers check
	 * isCompressed again afterwards and make no edit if it is still true.
	 */
	public interface TileDecompressor {
		
		public void decompress(CompressedTiles tiles);
	}
	
	private final TileDecompressor decompressor;
	/**
	 * Decoded VRAM byte count, cached by getVRAM; zero or below means not yet known, so getLength
	 * recomputes it.
	 */
	protected int length;
	
	public CompressedTiles(int address, int source, int destination, int bpp, boolean sprite, TileDecompressor decompressor) {
		super(address, source, destination, 0, 0, bpp, sprite);
		
		this.source = source;
		this.decompressor = decompressor;
	}
	
	public CompressedTiles(int address, int source, int destination, boolean sprite, TileDecompressor decompressor) {
		super(address, source, destination, 0, sprite);
		
		this.source = source;
		this.decompressor = decompressor;
	}
	
	/**
	 * Address layout is index (y * width + x) * 8 * bpp + plane * 8 + row, and each entry is the
	 * ROM byte for that row. Within a plane, row n = tile * 8 + row follows one header byte per
	 * started 127-byte run, hence + 1 + n / 127. Example: tile 2, row 3 gives n = 19 and source +
	 * 20 in plane 0, plus calcPlaneLength() for each later plane. Cells with a negative ref keep
	 * address 0, which the shift methods treat as no neighbour.
	 */
	protected int[] getAddresses(int[][] ref) {
		int planeLength = calcPlaneLength();
		int[] addresses = new int[ref.length * ref[0].length * 8 * bpp];
		
		for (int y = 0; y < ref.length; y++)
			for (int x = 0; x < ref[y].length; x++) {
				if (ref[y][x] < 0) continue;
				
				for (int i = 0; i < bpp; i++)
					for (int s = 0; s < 8; s++) {
						// ref[y][x] * 8 + s is the row's index within the plane; the extra terms
						// skip the run headers in front of it.
						int k = source + ref[y][x] * 8 + s + 1 + (ref[y][x] * 8 + s) / 127;
						
						addresses[(y * ref[y].length + x) * 8 * bpp + i * 8 + s] = k + i * planeLength;
					}
			}
		
		return addresses;
	}
	
	private int[] getAddresses(int ref) {
		return getAddresses(new int[][]{{ref}});
	}
	
	@Override
	public void moveLeft(int ref) {
		decompress();
		if (isCompressed()) return;
		
		// Shifts every row one bit left and drops the top bit, so the rightmost pixel column
		// becomes colour 0.
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref);
		for (int i = 0; i < bpp; i++)
			for (int s = 0; s < 8; s++)
				writeByte(addresses[i * 8 + s], (RomManager.StaticAccess.readByte(addresses[i * 8 + s]) << 1) & 0xff);
	}
	
	@Override
	public void moveLeft(int[][] ref) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref[0][0]);
		// Left to right order matters: the right neighbour has not yet been shifted, so its
		// original top bit can be carried into bit 0 of this row.
		for (int j = 0; j < ref.length; j++)
			for (int i = 0; i < ref[j].length; i++) {
				if (ref[j][i] < 0) continue;
				
				for (int p = 0; p < bpp; p++)
					for (int s = 0; s < 8; s++) {
						int a = addresses[(j * ref[j].length + i) * 8 * bpp + p * 8 + s];
						int b = 0;
						
						if (i < ref[j].length - 1 && ref[j][i + 1] >= 0)
							b = addresses[(j * ref[j].length + i + 1) * 8 * bpp + p * 8 + s];
						
						writeByte(a, (RomManager.StaticAccess.readByte(a) << 1) & 0xff);
						if (b > 0)
							RomManager.StaticAccess.orByteWith(a, RomManager.StaticAccess.readByte(b) >> 7);
					}
			}
	}
	
	@Override
	public void moveUp(int ref) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref);
		// Rows go top to bottom, so row s + 1 is read before it is overwritten; the bottom row
		// becomes 0.
		for (int i = 0; i < bpp; i++)
			for (int s = 0; s < 8; s++)
				writeByte(addresses[i * 8 + s], s == 7 ? 0 : RomManager.StaticAccess.readByte(addresses[i * 8 + s + 1]));
	}
	
	@Override
	public void moveUp(int[][] ref) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref[0][0]);
		for (int j = 0; j < ref.length; j++)
			for (int i = 0; i < ref[j].length; i++) {
				if (ref[j][i] < 0) continue;
				
				for (int p = 0; p < bpp; p++)
					for (int s = 0; s < 8; s++) {
						int a = addresses[(j * ref[j].length + i) * 8 * bpp + p * 8 + s];
						int b = 0;
						
						// The bottom row takes row 0 of the tile below, which rows processed in
						// order from the top have not touched yet.
						if (s == 7) {
							if (j < ref.length - 1 && ref[j + 1][i] >= 0)
								b = addresses[((j + 1) * ref[j].length + i) * 8 * bpp + p * 8];
						} else
							b = addresses[(j * ref[j].length + i) * 8 * bpp + p * 8 + s + 1];
						
						writeByte(a, b > 0 ? RomManager.StaticAccess.readByte(b) : 0);
					}
			}
	}
	
	@Override
	public void moveRight(int ref) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref);
		for (int i = 0; i < bpp; i++)
			for (int s = 0; s < 8; s++)
				RomManager.StaticAccess.shiftByteRight(addresses[i * 8 + s], 1);
	}
	
	@Override
	public void moveRight(int[][] ref) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref[0][0]);
		// Columns run right to left, so the left neighbour's bit 0 is read before that neighbour
		// is shifted and goes into bit 7 here.
		for (int j = 0; j < ref.length; j++)
			for (int i = ref[j].length - 1; i >= 0; i--) {
				if (ref[j][i] < 0) continue;
				
				for (int p = 0; p < bpp; p++)
					for (int s = 0; s < 8; s++) {
						int a = addresses[(j * ref[j].length + i) * 8 * bpp + p * 8 + s];
						int b = 0;
						
						// An absent left neighbour has address 0, so the b > 0 check below skips
						// the carry.
						if (i > 0)
							b = addresses[(j * ref[j].length + i - 1) * 8 * bpp + p * 8 + s];
						RomManager.StaticAccess.shiftByteRight(a, 1);
						if (b > 0)
							RomManager.StaticAccess.orByteWith(a, (RomManager.StaticAccess.readByte(b) & 1) << 7);
					}
			}
	}
	
	@Override
	public void moveDown(int ref) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref);
		// Rows go bottom to top, so row s - 1 is read before it changes; the top row becomes 0.
		for (int i = 0; i < bpp; i++)
			for (int s = 7; s >= 0; s--)
				writeByte(addresses[i * 8 + s], s == 0 ? 0 : RomManager.StaticAccess.readByte(addresses[i * 8 + s - 1]));
	}
	
	@Override
	public void moveDown(int[][] ref) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref[0][0]);
		for (int j = ref.length - 1; j >= 0; j--)
			for (int i = 0; i < ref[j].length; i++) {
				if (ref[j][i] < 0) continue;
				
				for (int p = 0; p < bpp; p++)
					for (int s = 7; s >= 0; s--) {
						int a = addresses[(j * ref[j].length + i) * 8 * bpp + p * 8 + s];
						int b = 0;
						
						// The top row takes row 7 of the tile above, which is still unchanged
						// because grid rows are processed from the bottom up.
						if (s == 0) {
							if (j > 0)
								b = addresses[((j - 1) * ref[j].length + i) * 8 * bpp + p * 8 + 7];
						} else
							b = addresses[(j * ref[j].length + i) * 8 * bpp + p * 8 + s - 1];
						
						writeByte(a, b > 0 ? RomManager.StaticAccess.readByte(b) : 0);
					}
			}
	}
	
	@Override
	public void flipH(int ref) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref);
		// MIRRORED_BITS reverses the bit order of each row byte, which mirrors the 8 pixels of
		// that row in every plane.
		for (int i = 0; i < bpp; i++)
			for (int s = 0; s < 8; s++)
				writeByte(addresses[i * 8 + s], MIRRORED_BITS[RomManager.StaticAccess.readByte(addresses[i * 8 + s])]);
	}
	
	@Override
	public void flipH(int[][] ref) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref[0][0]);
		// Columns x and width - 1 - x are handled as a pair: each gets the mirrored rows of the
		// other. If only one is present, b equals a and that tile is mirrored in place; the middle
		// column of an odd width pairs with itself and is just mirrored.
		for (int j = 0; j < ref.length; j++)
			for (int x = 0; x < (ref[j].length + 1) / 2; x++)
				if (ref[j][x] >= 0 || ref[j][ref[j].length - 1 - x] >= 0)
					for (int i = 0; i < bpp; i++) {
						for (int k = 0; k < 8; k++) {
							int a = addresses[(j * ref[j].length + (ref[j][x] >= 0 ? x : ref[j].length - 1 - x)) * 8 * bpp + i * 8 + k];
							int b = a;
							
							if (ref[j][ref[j].length - 1 - x] >= 0)
								b = addresses[(j * ref[j].length + ref[j].length - 1 - x) * 8 * bpp + i * 8 + k];
							
							int c = MIRRORED_BITS[RomManager.StaticAccess.readByte(a)];
							writeByte(a, MIRRORED_BITS[RomManager.StaticAccess.readByte(b)]);
							writeByte(b, c);
						}
					}
	}
	
	@Override
	public void flipV(int ref) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref);
		// s ^ 7 equals 7 - s for s in 0..7, so swapping rows 0..3 with 7..4 flips the tile upside
		// down.
		for (int i = 0; i < bpp; i++)
			for (int s = 0; s < 4; s++) {
				int c = RomManager.StaticAccess.readByte(addresses[i * 8 + s]);
				writeByte(addresses[i * 8 + s], RomManager.StaticAccess.readByte(addresses[i * 8 + (s ^ 7)]));
				writeByte(addresses[i * 8 + (s ^ 7)], c);
			}
	}
	
	@Override
	public void flipV(int[][] ref) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		
		TransactionManager.getInstance().addTransactionObject(this, ref[0][0]);
		
		int h = ref.length;
		// Grid rows j and h - 1 - j are paired in the same way as the columns in flipH, with t
		// picking whichever of the two is present.
		for (int j = 0; j < (h + 1) / 2; j++)
			for (int x = 0; x < ref[j].length; x++)
				if (ref[j][x] >= 0 || ref[h - 1 - j][x] >= 0)
					for (int i = 0; i < bpp; i++) {
						for (int k = 0; k < 8; k++) {
							int t = ref[j][x] >= 0 ? j : h - 1 - j;
							int a = addresses[(t * ref[j].length + x) * 8 * bpp + i * 8 + k];
							int b = addresses[(t * ref[j].length + x) * 8 * bpp + i * 8 + (k ^ 7)];
							
							if (ref[h - 1 - j][x] >= 0)
								b = addresses[((h - 1 - j) * ref[j].length + x) * 8 * bpp + i * 8 + (k ^ 7)];
							
							// Stops once the swap passes the middle, so a tile flipped in place
							// (the middle row, one with no partner, or one whose partner is the
							// same tile) is not swapped back.
							if (k >= 4 && (ref[h - 1 - j][x] < 0 || ref[h - 1 - j][x] == ref[t][x]))
								break;
							
							int c = RomManager.StaticAccess.readByte(a);
							writeByte(a, RomManager.StaticAccess.readByte(b));
							writeByte(b, c);
						}
					}
	}
	
	/**
	 * pos counts pixels across then down within the tile, so pos / 8 is the row and bit 7 - pos %
	 * 8 is the column. Example: pos 10 is row 1, bit 5. Bit i of color goes to plane i.
	 */
	@Override
	public void setPixel(int ref, int pos, int color) {
		decompress();
		if (isCompressed()) return;
		
		int x = pos / 8;
		int[] addresses = getAddresses(ref);
		
		int s = 7 - pos % 8;
		int mask = ~(1 << s);
		
		// Only when some plane bit actually changes is a transaction added and a write made.
		boolean modify = false;
		for (int i = 0; i < bpp && !modify; i++)
			if (RomManager.StaticAccess.readByte(addresses[i * 8 + x]) !=
					((RomManager.StaticAccess.readByte(addresses[i * 8 + x]) & mask) | (((color >> i) & 1) << s)))
				modify = true;
		
		if (modify) {
			TransactionManager.getInstance().addTransactionObject(this, ref);
			for (int i = 0; i < bpp; i++)
				writeByte(addresses[i * 8 + x], (RomManager.StaticAccess.readByte(addresses[i * 8 + x]) & mask) | (((color >> i) & 1) << s));
		}
	}
	
	@Override
	public void setPixels(int[][] pixels) {
		decompress();
		if (isCompressed()) return;
		
		// planeLength here is the number of row bytes per tile across the used planes, and length
		// / planeLength reduces to getLength() / 32, the tile count; pixels beyond it are skipped.
		int planeLength = 8 * bpp;
		int length = getLength() * bpp / 4;
		int tilePlaneLength = calcPlaneLength();
		// This array uses its own layout, tile * 8 * bpp + row * bpp + plane, and not the one from
		// getAddresses.
		int[] addresses = new int[pixels.length * pixels[0].length / 8 * bpp];
		
		for (int y = 0; y < pixels.length; y++)
			for (int x = 0; x < pixels[y].length; x += 8) {
				// Tiles are numbered across the image in rows of pixels[y].length / 8 tiles, so
				// the image width should be a multiple of 8.
				int t = (y / 8) * pixels[y].length / 8 + x / 8;
				
				if (t >= length / planeLength) break;
				
				// The same row-to-ROM mapping as getAddresses, with t as the tile and y % 8 as the
				// row.
				int b = source + t * 8 + y % 8 + 1 + (t * 8 + y % 8) / 127;
				
				for (int i = 0; i < bpp; i++)
					addresses[t * planeLength + (y % 8) * bpp + i] = b + i * tilePlaneLength;
			}
		
		// The transaction is added with -1 and not a tile index, as this call may touch every
		// tile.
		TransactionManager.getInstance().addTransactionObject(this, -1);
		for (int y = 0; y < pixels.length; y++)
			for (int x = 0; x < pixels[y].length; x++) {
				int t = (y / 8) * pixels[y].length / 8 + x / 8;
				
				if (t >= length / planeLength) break;
				
				int s = 7 - (x & 7);
				int mask = ~(1 << s);
				
				for (int i = 0; i < bpp; i++) {
					writeByte(addresses[t * planeLength + (y % 8) * bpp + i],
							(RomManager.StaticAccess.readByte(addresses[t * planeLength + (y % 8) * bpp + i]) & mask) |
									(((pixels[y][x] >> i) & 1) << s));
				}
			}
	}
	
	@Override
	public void setPixels(int ref, int[][] pixels) {
		decompress();
		if (isCompressed()) return;
		
		TransactionManager.getInstance().addTransactionObject(this, ref);
		int[] addresses = getAddresses(ref);
		
		// At most an 8 by 8 block is copied; smaller arrays set only their top-left pixels.
		for (int y = 0, h = Math.min(8, pixels.length); y < h; y++)
			for (int x = 0, w = Math.min(8, pixels[y].length); x < w; x++) {
				int s = 7 - x;
				int mask = ~(1 << s);
				
				for (int i = 0; i < bpp; i++)
					writeByte(addresses[i * 8 + y],
							(RomManager.StaticAccess.readByte(addresses[i * 8 + y]) & mask) |
									(((pixels[y][x] >> i) & 1) << s));
			}
	}
	
	@Override
	public void setPixels(int[][] ref, int[][][][] pixels) {
		decompress();
		if (isCompressed()) return;
		
		int[] addresses = getAddresses(ref);
		TransactionManager.getInstance().addTransactionObject(this, ref[0][0]);
		for (int j = 0; j < ref.length; j++)
			for (int i = 0; i < ref[j].length; i++) {
				// Grid cells with a negative ref or a null pixel block are left as they are.
				if (ref[j][i] < 0 || pixels[j][i] == null) continue;
				
				for (int y = 0, h = Math.min(8, pixels[j][i].length); y < h; y++)
					for (int x = 0, w = Math.min(8, pixels[j][i][y].length); x < w; x++) {
						int s = 7 - x;
						int mask = ~(1 << s);
						
						for (int p = 0; p < bpp; p++)
							writeByte(addresses[(j * ref[j].length + i) * 8 * bpp + p * 8 + y],
									(RomManager.StaticAccess.readByte(addresses[(j * ref[j].length + i) * 8 * bpp + p * 8 + y]) &
											mask) | (((pixels[j][i][y][x] >> p) & 1) << s));
					}
			}
	}
	
	@Override
	public CompressedTiles toCompressedTiles(int address) {
		// The tiles are already in compressed form, so address is ignored.
		return this;
	}
	
	@Override
	public int[] getVRAM() {
		TMS9918A vdp = new TMS9918A(262);
		// A one-element array so the listener can update the running end; it starts at the
		// destination, giving a length of 0 if nothing is reported.
		final int[] tmpEnd = new int[]{ getDestination() };
		
		vdp.addOutputListener(new OutputListener() {
			
			@Override
			public void outputAvailable(int type, int addr, int cycles) {
				// Each address reported with type 3 is rounded down to its 32-byte block and the
				// block's end is kept as the maximum. Example: destination 0 and a report at 0x45
				// give 0x40 + 32 = 0x60, a length of 96 bytes or three tiles.
				if (type == 3) {
					if ((addr & 0x3fe0) + 32 > tmpEnd[0])
						tmpEnd[0] = (addr & 0x3fe0) + 32;
				} else if (type == 2)
					throw new IllegalStateException("Tiles must not write to cram.");
			}
		});
		
		int[] vram = getVRAM(vdp);
		// Stored so getLength and calcPlaneLength can reuse it without running the VDP again.
		length = tmpEnd[0] - getDestination();
		
		return vram;
	}
	
	@Override
	public int getSource() {
		return source;
	}
	
	private void decompress() {
		// end is reset after decompression, as the decompressor may have changed how far the data
		// reaches.
		if (decompressor != null && isCompressed()) {
			decompressor.decompress(this);
			end = 0;
		}
	}
	
	/**
	 * Walks plane 0 over headers with bit 7 set, adding four VRAM bytes per listed entry, since
	 * each plane byte is one of four interleaved bytes. The data counts as editable only if these
	 * raw runs add up to exactly getLength(). Example: for 256 bytes a single header 0x80 | 64
	 * gives 256 and returns false; a first header without bit 7 stops the walk at 0 and returns
	 * true.
	 */
	@Override
	public boolean isCompressed() {
		int k = source;
		int i = 0;
		
		while (i < getLength() && (RomManager.StaticAccess.readByte(k) & 0x80) != 0) {
			int length = RomManager.StaticAccess.readByte(k) & 0x7f;
			
			i += length * 4;
			k += length + 1;
		}
		
		return i != getLength();
	}
	
	/**
	 * Walks plane 0 to its zero terminator, summing run counts: a header with bit 7 set is
	 * followed by that many bytes, one without it by a single byte. Each later used plane must add
	 * up to the same total, the total must be in 1..0x4000, and every step must stay in the 16 KB
	 * bank that holds source.
	 */
	@Override
	public boolean isValid() {
		int k = source;
		int s = 0;
		
		do {
			if (RomManager.StaticAccess.readByte(k) <= 0) {
				for (int i = 1; i < bpp; i++) {
					k++;
					int t = s;
					s = 0;
					
					// Stops once the sum passes plane 0's total, at a terminator or at the end of
					// the ROM.
					while (s <= t && k < RomManager.StaticAccess.getRomLength() && RomManager.StaticAccess.readByte(k) > 0) {
						int length = RomManager.StaticAccess.readByte(k) & 0x7f;
						
						s += length;
						
						if ((RomManager.StaticAccess.readByte(k) & 0x80) != 0)
							k += length;
						else
							k++;
						
						k++;
						
						if ((k & ~0x3fff) != (source & ~0x3fff))
							return false;
					}
					
					if (s != t)
						return false;
				}
				
				if (s <= 0 || s > 0x4000)
					return false;
				
				return true;
			} else {
				int length = RomManager.StaticAccess.readByte(k) & 0x7f;
				s += length;
				
				if ((RomManager.StaticAccess.readByte(k) & 0x80) != 0)
					k += length;
				else
					k++;
				
				k++;
				
				if ((k & ~0x3fff) != (source & ~0x3fff))
					return false;
			}
		} while (true);
	}
	
	/**
	 * Clearing end and length makes both be derived again from the data at the new address.
	 */
	public void setSource(int source) {
		this.source = source;
		end = 0;
		length = 0;
	}
	
	@Override
	public void moveTo(int source) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean rewrite(int newSource, int newLength) {
		// With an unchanged length the bytes are only moved: they are copied out before the old
		// area is filled with 0xff, so a new range that overlaps the old one counts as free.
		// Returns false when neither source nor length changes.
		if (newLength <= 0)
			throw new IllegalArgumentException("The length of tiles must be positive.");
		
		int source = getSource();
		int size = getSize();
		
		if (newLength == getLength()) {
			if (newSource == source)
				return false;
			
			TransactionManager.getInstance().addTransactionObject(this, -1);
			
			int[] compressedTiles = RomManager.StaticAccess.readBytes(new int[size], source);
			
			RomManager.StaticAccess.fill(source, source + size, 0xff);
			for (int k = 0; k < size; k++)
				if (RomManager.StaticAccess.readByte(newSource + k) != 0xff)
					throw new RuntimeException("rewrite: " + Integer.toHexString(newSource + k) + " isn't free: " + Integer.toHexString(RomManager.StaticAccess.readByte(newSource + k)) + " expected: ff");
			
			RomManager.StaticAccess.writeBytes(compressedTiles, newSource);
			
			this.source = newSource;
			end = newSource + size;
			
			return true;
		}
		
		TransactionManager.getInstance().addTransactionObject(this, -1);
		
		// The current tiles are decoded before their old bytes are erased, since the new data is
		// written from this VRAM image.
		int[] vram = getVRAM();
		int k = newSource;
		
		RomManager.StaticAccess.fill(source, source + size, 0xff);
		// The re-encoded data may be longer than the old bytes, so its whole range is checked.
		int newSize = 0;
		for (int p = 0; p < 4; p++) {
			// c is the number of VRAM bytes for plane p, at offsets p, p + 4, and so on; a used
			// plane takes c data bytes, one header per 127 of them and a terminator. An unused
			// plane takes a header and zero-byte pair per 0x1fc (127 * 4) VRAM bytes plus a
			// terminator. Example: 256 bytes at bpp 4 need 4 * (64 + 1 + 1) = 264 bytes.
			int c = p < getBPP() ? (newLength - p + 3) / 4 : 0;
			newSize += p < getBPP() ? c + (c + 126) / 127 + 1 : 2 * ((newLength + 0x1fb) / 0x1fc) + 1;
		}
		for (int i = 0; i < Math.max(size, newSize); i++)
			if (RomManager.StaticAccess.readByte(newSource + i) != 0xff)
				throw new RuntimeException("rewrite: " + Integer.toHexString(newSource + i) + " isn't free: " + Integer.toHexString(RomManager.StaticAccess.readByte(newSource + i)) + " expected: ff");
		
		// Each used plane: raw runs of up to 127 bytes (header 0x80 | count), terminated by 0
		for (int i = 0; i < getBPP(); i++) {
			// n counts plane bytes and a new 0x80 | count header starts every 127 of them, so
			// plane 0 becomes raw runs only.
			for (int j = i, n = 0; j < newLength; j += 4, n++) {
				if (n % 127 == 0)
					RomManager.getInstance().writeByte(k++, 0x80 | Math.min(127, (newLength / 4) - n));
				
				RomManager.getInstance().writeByte(k++, vram[getDestination() + j]);
			}
			
			RomManager.getInstance().writeByte(k++, 0);
		}
		
		// Unused planes: repeated runs of zero bytes, terminated by 0
		for (int i = getBPP(); i < 4; i++) {
			for (int j = 0; j < newLength; j += 0x1fc) {
				// Headers without bit 7 are each followed by a single 0 byte, the form isValid
				// reads as a one-byte run.
				RomManager.getInstance().writeByte(k++, Math.min(127, (newLength - j) / 4));
				RomManager.getInstance().writeByte(k++, 0);
			}
			
			RomManager.getInstance().writeByte(k++, 0);
		}
		
		// If the bank offset of the last byte is below that of the start, writing has wrapped into
		// the next 16 KB bank. Example: start 0x7ff0 (offset 0x3ff0) and last byte 0x8010 (offset
		// 0x0010).
		if (((k - 1) & 0x3fff) < (newSource & 0x3fff))
			throw new IllegalArgumentException("Tiles exceeded bank boundaries.");
		
		// Clears the cached end and length, so the next getLength decodes the new data.
		setSource(newSource);
		return true;
	}
	
	@Override
	public int getLength() {
		// A zero or negative cached length triggers getVRAM, which sets the field as a side
		// effect.
		if (length <= 0)
			getVRAM();
		
		return length;
	}
	
	public int calcDecompressedSize() {
		// The byte count of all four planes once stored as raw runs; for 256 VRAM bytes this is 4
		// * 66 = 264, the same count rewrite writes at bpp 4.
		return 4 * calcPlaneLength();
	}
	
	private int calcPlaneLength() {
		// Plane data bytes, plus one header per started 127 bytes, plus the zero terminator.
		// Example: length 256 gives 64 + 1 + 1 = 66.
		return (getLength() / 4) + ((getLength() - 1) / 4 / 127 + 1 + 1);
	}
	
	@Override
	public String toString() {
		return "#" + super.toString();
	}
}
