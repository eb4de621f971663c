package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editor.Z80Factory;

import bralavel.GameEditorModelManager;

import editors.TextProvider;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * Holds the location and metadata of an array of 8x8 tiles in a tile set in the
 * game ROM. Can also perform operations on these tiles such as mirroring,
 * shifting, and decompression.
 * 
 * @see data.CompressedTiles
 */
public class Tiles implements Changable {
  /**
   * source changes only through moveTo and rewrite. end is set whenever the data is decoded.
   */
  protected final int address;
  protected int source;
  protected final int destination;
  protected final int length;
  public int end;
  protected final int color, bpp;
  protected final boolean sprite;

  private final LinkedList<ChangeListener> listeners =
          new LinkedList<ChangeListener>();

  /**
   * Create a Tiles instance using uncompressed data palette 0.
   *
   * @param address Address of the decompression routine, 0 or less if none.
   * @param source Address in ROM containing first byte.
   * @param destination VRAM address to upload tiles to.
   * @param length Uncompressed length of the pattern.
   * @param sprite
   */
  public Tiles(final int address, final int source, final int destination,
          final int length, final boolean sprite) {
    this(address, source, destination, length, 0, sprite);
  }

  /**
   * Create a Tiles instance using the specified data palette.
   *
   * @param address Address of the decompression routine, 0 or less if none.
   * @param source Address in ROM containing first byte.
   * @param destination VRAM address to upload tiles to.
   * @param length Uncompressed length of the pattern.
   * @param color 0 for background and 1 for foreground of the target palette.
   * @param sprite
   */
  public Tiles(final int address, final int source, final int destination,
          final int length, final int color, final boolean sprite) {
    // The bit depth is derived when not given: any color above 0 gives 1, a decompression routine
    // (address above 0) gives 4, a negative address gives 2, and address 0 gives 3. For example,
    // address 0x30 with color 0 yields 4 bitplanes.
    this(address, source, destination, length, color, color > 0 ? 1
            : address > 0 ? 4 : address < 0 ? 2 : 3, sprite);
  }

  /**
   * Create a Tiles instance using the specified decompression and data
   * palette.
   *
   * @param address Address of the decompression routine, 0 or less if none.
   * @param source Address in ROM containing first byte.
   * @param destination VRAM address to upload tiles to.
   * @param length Uncompressed length of the pattern.
   * @param color 0 for background and 1 for foreground of the target palette.
   * @param bpp Bits per pixel of the tiles. Can be 1, 2, 3, or 4
   * @param sprite
   */
  public Tiles(final int address, final int source, final int destination,
          final int length, final int color, final int bpp,
          final boolean sprite) {
    if (address >= 49152) {
      System.err.println("Invalid address: " + Integer.toHexString(address));
    }
    if (length < 0)
      throw new IllegalArgumentException("Length must not be negative");
    this.address = address;
    this.source = source;

    // Check that the destination address is in VRAM, otherwise it's not
    // decompressed tiles:
    if (0 == (destination & 0x4000))
      System.err.println("Incorrect destination for tiles starting from "
              + Integer.toHexString(source));

    // Bit 0x4000 is always set so the value can be sent to the VDP as a VRAM write address.
    // getDestination strips it again, e.g. 0x0020 is stored as 0x4020.
    this.destination = 0x4000 | destination;
    this.length = length;
    this.color = color;
    this.bpp = bpp;
    this.sprite = sprite;
  }

  protected final static int[] MIRRORED_BITS = new int[256];
  static {
    for (int i = 0; i < MIRRORED_BITS.length; i++) {
      // Shift bits right and put them back in another register:
      // 0b12345678 -> 0b8_______ -> 0b87______ etc...
      int value = i, left;
      // Values with fewer significant bits end the loop early, and left holds the missing shifts.
      // For example, 0b00000011 reverses to 0b11 with left = 6, which then becomes 0b11000000. 0
      // skips the loop and stays 0.
      for (left = 8; value > 0; value >>= 1, --left) {
        MIRRORED_BITS[i] <<= 1;
        MIRRORED_BITS[i] |= value & 0b0000_0001;
      }
      MIRRORED_BITS[i] <<= left;
    }
  }

  /**
   * Change pixels to the same indices but one column to the left.
   */
  public void moveLeft(final int tile) {
    TransactionManager.getInstance().addTransactionObject(this, tile);
    for (int row = 0; row < 8; ++row) {
      // A tile is 8 rows of bpp consecutive bitplane bytes. For tile 2, row 3 and bpp 3, that is
      // source + 48 + 9.
      final int rowaddress = source + tile * 8 * bpp + row * bpp;
      for (int i = 0; i < bpp; ++i)
        writeByte(rowaddress + i,
                (RomManager.StaticAccess.readByte(rowaddress + i) << 1) & 0xff);
    }
  }
  public void moveLeft(final int[][] tileIds) {
    // One transaction is recorded for the whole selection, keyed by its first entry, so tileIds
    // must not be empty.
    TransactionManager.getInstance().addTransactionObject(this,
            tileIds[0][0]);
    for (int ty = 0; ty < tileIds.length; ++ty) {
      for (int tx = 0; tx < tileIds[ty].length; ++tx) {
        if (tileIds[ty][tx] >= 0) {
          for (int row = 0; row < 8; ++row) {
            final int rowaddress = source + tileIds[ty][tx] * 8 * bpp
                    + row * bpp;
            // When wrapping add 1st bit of the same row of the next tile:
            int wrapaddress = 0;
            // Unless tile is last in row:
            if (tx < tileIds[ty].length - 1 && tileIds[ty][tx + 1] >= 0)
              wrapaddress = source + tileIds[ty][tx + 1] * 8 * bpp + row * bpp;
            for (int i = 0; i < bpp; ++i) {
              // Tiles are visited left to right, so the next tile has not been shifted yet when
              // its top bit is read. Reversing the loop would pull in already shifted bits.
              writeByte(rowaddress + i, (RomManager.StaticAccess.readByte(rowaddress + i) << 1) & 0xff);
              if (wrapaddress > 0)
                RomManager.StaticAccess.orByteWith(rowaddress + i, RomManager.StaticAccess.readByte(wrapaddress + i) >> 7);
            }
          }
        }
      }
    }
  }

  /**
   * Change pixels to same indices but one row up.
   */
  public void moveUp(final int tile) {
    TransactionManager.getInstance().addTransactionObject(this, tile);
    // Rows go top to bottom, so row + 1 is read before it is overwritten.
    for (int row = 0; row < 8; ++row) {
      final int rowaddress = source + tile * 8 * bpp + row * bpp;
      final int coladdress = source + tile * 8 * bpp + (row + 1) * bpp;
      for (int i = 0; i < bpp; ++i)
        // The last row is cleared:
        writeByte(rowaddress + i,
                row == 7 ? 0x00 : RomManager.StaticAccess.readByte(coladdress + i));
    }
  }

  /**
   * This works like moveUp with indices in a 2D array instead of a 1D array.
   * 
   * @see moveUp
   */
  public void moveUp(final int[][] tileIds) {
    TransactionManager.getInstance().addTransactionObject(this,
            tileIds[0][0]);
    for (int ty = 0; ty < tileIds.length; ++ty) {
      for (int tx = 0; tx < tileIds[ty].length; ++tx) {
        if (tileIds[ty][tx] >= 0) {
          for (int row = 0; row < 8; ++row) {
            final int rowaddress = source + tileIds[ty][tx] * 8 * bpp
                    + row * bpp;
            int coladdress = source + tileIds[ty][tx] * 8 * bpp
                     + (row + 1) * bpp;
            // On the last row wrap around from the tile below or make nothing.
            if (row == 7) {
              // Tiles are visited top to bottom, so the tile below still holds its original first
              // row when it is read.
              if (ty < tileIds.length - 1 && tileIds[ty + 1][tx] >= 0)
                coladdress = source + tileIds[ty + 1][tx] * 8 * bpp;
              else
                coladdress = 0;
            }
            for (int i = 0; i < bpp; ++i)
              writeByte(rowaddress + i,
                      coladdress > 0 ? RomManager.StaticAccess.readByte(coladdress + i) : 0);
          }
        }
      }
    }
  }

  /**
   * Change pixels to same indices but one column to the right.
   */
  public void moveRight(final int tile) {
    TransactionManager.getInstance().addTransactionObject(this, tile);
    for (int row = 0; row < 8; ++row) {
      final int rowaddress = source + tile * 8 * bpp + row * bpp;
      for (int i = 0; i < bpp; ++i)
        RomManager.StaticAccess.shiftByteRight(rowaddress + i, 1);
    }
  }

  /**
   * This works like moveRight with indices in a 2D array instead of a 1D
   * array.
   * 
   * @see moveRight
   */
  public void moveRight(final int[][] tileIds) {
    TransactionManager.getInstance().addTransactionObject(this,
            tileIds[0][0]);
    for (int ty = 0; ty < tileIds.length; ++ty) {
      // Visited right to left, so the previous tile has not been shifted yet when its lowest bit
      // is read.
      for (int tx = tileIds[ty].length-1; tx >= 0; --tx) {
        if (tileIds[ty][tx] >= 0) {
          for (int row = 0; row < 8; ++row) {
            final int rowaddress = source + tileIds[ty][tx] * 8 * bpp
                    + row * bpp;
            // When wrapping add last bit of the same row of the previous tile:
            int wrapaddress = 0;
            // Unless tile is first in row:
            if (tx > 0 && tileIds[ty][tx - 1] >= 0)
              wrapaddress = source + tileIds[ty][tx - 1] * 8 * bpp + row * bpp;
            for (int i = 0; i < bpp; ++i) {
              RomManager.StaticAccess.shiftByteRight(rowaddress + i, 1);
              if (wrapaddress > 0)
                RomManager.StaticAccess.orByteWith(rowaddress + i,
                        (RomManager.StaticAccess.readByte(wrapaddress + i) & 1) << 7);
            }
          }
        }
      }
    }
  }

  /**
   * Change pixels to same indices but one row to the bottom.
   */
  public void moveDown(final int tile) {
    TransactionManager.getInstance().addTransactionObject(this, tile);
    // Rows go bottom to top, so row - 1 is read before it is overwritten.
    for (int row = 7; row >= 0; --row) {
      final int rowaddress = source + tile * 8 * bpp + row * bpp;
      final int coladdress = source + tile * 8 * bpp + (row - 1) * bpp;
      for (int i = 0; i < bpp; ++i)
        // The first row is cleared:
        writeByte(rowaddress + i,
                row == 0 ? 0x00 : RomManager.StaticAccess.readByte(coladdress + i));
    }
  }

  /**
   * This works like moveDown with indices in a 2D array instead of a 1D array.
   * 
   * @see moveDown
   */
  public void moveDown(final int[][] tileIds) {
    TransactionManager.getInstance().addTransactionObject(this,
            tileIds[0][0]);
    // Tiles are visited bottom to top, so the tile above still holds its original last row when it
    // is read.
    for (int ty = tileIds.length-1; ty >= 0; --ty) {
      for (int tx = 0; tx < tileIds[ty].length; ++tx) {
        if (tileIds[ty][tx] >= 0) {
          for (int row = 7; row >= 0; --row) {
            final int rowaddress = source + tileIds[ty][tx] * 8 * bpp
                    + row * bpp;
            int coladdress = source + tileIds[ty][tx] * 8 * bpp 
                    + (row - 1) * bpp;
            // On the first row wrap around from the tile above or make nothing.
            if (row == 0) {
              if (ty > 0 && tileIds[ty - 1][tx] >= 0)
                coladdress = source + tileIds[ty - 1][tx] * 8 * bpp + 7 * bpp;
              else
                coladdress = 0;
            }
            for (int i = 0; i < bpp; ++i)
              writeByte(rowaddress + i,
                      coladdress > 0 ? RomManager.StaticAccess.readByte(coladdress + i) : 0);
          }
        }
      }
    }
  }
  
  /**
   * Horizontally mirror the whole tile.
   */
  public void flipH(final int tile) {
    TransactionManager.getInstance().addTransactionObject(this, tile);
    for (int row = 0; row < 8; ++row) {
      final int rowaddress = source + tile * 8 * bpp + row * bpp;
      for (int i = 0; i < bpp; ++i)
        writeByte(rowaddress + i,
                MIRRORED_BITS[RomManager.StaticAccess.readByte(rowaddress + i)]);
    }
  }

  /**
   * This works like flipH with indices in a 2D array instead of a 1D array.
   * 
   * @see flipH
   */
  public void flipH(final int[][] tileIds) {
    TransactionManager.getInstance().addTransactionObject(this,
            tileIds[0][0]);
    for (int ty = 0; ty < tileIds.length; ++ty) {
      // Flip and swap tiles:
      // Maximum of half pattern length:
      for (int tx = 0; tx < (tileIds[ty].length + 1) / 2; ++tx) {
        if (tileIds[ty][tx] >= 0 || tileIds[ty][tileIds[ty].length - 1 - tx] >= 0) {
          for (int row = 0; row < 8; ++row) {
            final int rowaddress = source + (tileIds[ty][tx] >= 0 ? tileIds[ty][tx]
                    : tileIds[ty][tileIds[ty].length - 1 - tx]) * 8 * bpp
                    + row * bpp;
            final int coladdress = source
                    + tileIds[ty][tileIds[ty].length - 1 - tx] * 8 * bpp
                    + row * bpp;
            // Without a mirrored counterpart just mirror this tile in place:
            final int coladdress2 =
                    tileIds[ty][tileIds[ty].length - 1 - tx] >= 0
                            ? coladdress
                            : rowaddress;
            for (int i = 0; i < bpp; ++i) {
              // The mirrored copy of this side is kept before the write, so the swap loses
              // nothing.
              final int current = MIRRORED_BITS[RomManager.StaticAccess.readByte(rowaddress + i)];
              writeByte(rowaddress + i,
                      MIRRORED_BITS[RomManager.StaticAccess.readByte(coladdress2 + i)]);
              writeByte(coladdress2 + i, current);
            }
          }
        }
      }
    }
  }

  /**
   * Vertically mirror the whole tile.
   */
  public void flipV(final int tile) {
    TransactionManager.getInstance().addTransactionObject(this, tile);
    // Only rows 0-3 are visited because row ^ 7 pairs them with rows 7-4, e.g. row 2 with row 5.
    // Visiting all 8 rows would swap each pair back.
    for (int row = 0; row < 4; ++row) {
      final int rowaddress = source + tile * 8 * bpp + row * bpp;
      final int coladdress = source + tile * 8 * bpp + (row ^ 7) * bpp;
      for (int i = 0; i < bpp; ++i) {
        final int current = RomManager.StaticAccess.readByte(rowaddress + i);
        writeByte(rowaddress + i, RomManager.StaticAccess.readByte(coladdress + i));
        writeByte(coladdress + i, current);
      }
    }
  }

  /**
   * This works like flipV with indices in a 2D array instead of a 1D array.
   * 
   * @see flipV
   */
  public void flipV(final int[][] tileIds) {
    TransactionManager.getInstance().addTransactionObject(this,
            tileIds[0][0]);
    // Maximum of half pattern height:
    for (int ty = 0; ty < (tileIds.length + 1) / 2; ++ty) {
      for (int tx = 0; tx < tileIds[ty].length; ++tx) {
        if (tileIds[ty][tx] >= 0 || tileIds[tileIds.length - 1 - ty][tx] >= 0) {
          for (int row = 0; row < 8; ++row) {
            final int rowaddress = source + (tileIds[ty][tx] >= 0 ? tileIds[ty][tx]
                    : tileIds[tileIds.length - 1 - ty][tx]) * 8 * bpp
                    + row * bpp;
            // Flip and swap tiles:
            int coladdress = source
                    + tileIds[tileIds.length - 1 - ty][tx] * 8 * bpp
                    + (row ^ 7) * bpp;
            // Without a mirrored counterpart just mirror this tile in place:
            if (tileIds[tileIds.length - 1 - ty][tx] < 0)
              coladdress = source + tileIds[ty][tx] * 8 * bpp + (row ^ 7) * bpp;
            // Avoid flipping twice when having reached halfway:
            if (row >= 4 && (tileIds[ty][tx] < 0 || tileIds[tileIds.length - 1 - ty][tx] < 0
                    || tileIds[tileIds.length - 1 - ty][tx] == tileIds[ty][tx]))
              break;
            for (int i = 0; i < bpp; ++i) {
              final int current = RomManager.StaticAccess.readByte(rowaddress + i);
              writeByte(rowaddress + i, RomManager.StaticAccess.readByte(coladdress + i));
              writeByte(coladdress + i, current);
            }
          }
        }
      }
    }
  }

  /**
   * Get colour index of one pixel within the tile.
   * 
   * @param y
   *          index of the tile
   * @param x
   *          pixel index within the tile, row * 8 + column
   * @return The colour index from 0 to 15
   */
  public int getPixel(final int y, final int x) {
    // Correct from the output rather than input data format for Master System:
    final int vram[] = getVRAM();
    // VRAM always holds 4 bitplanes, so each tile is 32 bytes and each row 4 bytes whatever bpp
    // is. For x = 19, the pixel is row 2, column 3, at bytes +8..+11, bit 4. Every call decodes
    // the whole set again.
    final int row = getDestination() + y * 32;
    // Group of tiles is provided and add offset for the correct row of this
    // tile, then select the 4 bytes containing the desired pixel:
    final int nudge = 7 - (x % 8);
    int colour = 0;
    for (int i = 0; i < 4; i++)
      colour |= (vram[row + (x / 8) * 4 + i] >> nudge & 1) << i;
    return colour;
  }

  /**
   * Set colour of one pixel in the tile data, using data format as used in ROM.
   * 
   * @param tile
   *          index of the tile
   * @param pixel
   *          pixel index within the tile, row * 8 + column
   * @param colour
   *          colour, 0-3 for SMS or 0-15 for MM
   */
  public void setPixel(final int tile, final int pixel, final int colour) {
    // pixel is an index (row * 8 + column), so pixel / 8 picks the tile row and pixel % 8 the bit.
    final int address = source + tile * 8 * bpp + pixel / 8 * bpp;
    final int nudge = 7 - (pixel % 8);
    final int nudged = ~(1 << nudge);
    // Test if pixel has not changed to avoid pointless transaction:
    boolean hasChanged = false;
    // The check stops at the first bitplane that would change. A transaction is recorded only when
    // some bit differs.
    for (int n = 0; n < bpp && !hasChanged; ++n)
      if (RomManager.StaticAccess.readByte(address + n)
              != (RomManager.StaticAccess.readByte(address + n) & nudged
                      | (colour >> n & 0b0000_0001) << nudge))
        hasChanged = true;
    if (hasChanged) {
      TransactionManager.getInstance().addTransactionObject(this, tile);
      // Set 1 bit per colour bit after clearing current pixel colour:
      for (int n = 0; n < bpp; ++n)
        writeByte(address + n, RomManager.StaticAccess.readByte(address + n) & nudged
                | (colour >> n & 0b0000_0001) << nudge);
    }
  }

  /**
   * Write colours to the tiles, laid out as one picture.
   * 
   * @param rows
   *          2D array of colours.
   */
  public void setPixels(final int[][] rows) {
    // Avoid writing past the end of the tile:
    final int max = getLength() * bpp / 4;
    // Records -1 rather than a tile index, since any tile of the set may change.
    TransactionManager.getInstance().addTransactionObject(this, -1);
    for (int row = 0; row < rows.length; ++row) {
      for (int col = 0; col < rows[row].length; ++col) {
        // One row of tiles spans the picture width times bpp bytes. With width 16 and bpp 2, pixel
        // (9, 10) lies at 32 + 16 + 2 = 50.
        final int address = source + row / 8 * rows[row].length * bpp
                + col / 8 * 8 * bpp + row % 8 * bpp;
        // This leaves only the current row. Later rows are checked again and stop at the same
        // limit.
        if (address - source >= max)
          break;
        final int nudge = 7 - (col & 0b0000_0111);
        final int nudged = ~(1 << nudge);
        // Set 1 bit per colour bit after clearing current pixel colour:
        for (int n = 0; n < bpp; ++n)
          writeByte(address + n, RomManager.StaticAccess.readByte(address + n) & nudged
                  | (rows[row][col] >> n & 0b0000_0001) << nudge);
      }
    }
  }
  /**
   * Set colours of the pixels of one tile in the tile data.
   * 
   * @param tile tile index
   * @param colours 2D array of pixel colours
   */
  public void setPixels(final int tile, final int[][] colours) {
    // Set row-per-row:
    TransactionManager.getInstance().addTransactionObject(this, tile);
    for (int row = 0; row < colours.length; ++row) {
      final int rowaddress = source + tile * 8 * bpp + row * bpp;
      for (int col = 0; col < colours[row].length; ++col) {
        // Column 0 is the most significant bit, so each colour row may hold at most 8 entries.
        final int nudge = 7 - col;
        final int nudged = ~(1 << nudge);
        // Set 1 bit per colour bit after clearing current pixel colour:
        for (int n = 0; n < bpp; ++n)
          writeByte(rowaddress + n, RomManager.StaticAccess.readByte(rowaddress + n) & nudged
                  | (colours[row][col] >> n & 0b0000_0001) << nudge);
      }
    }
  }

  /**
   * Set pixels of multiple tiles at once, e.g. for clipboard paste.
   * 
   * @param tileIds Numbers identifying tiles to be rewritten, negative to skip.
   * @param colours Pixel colours per tile, null to skip.
   */
  public void setPixels(final int[][] tileIds, final int[][][][] colours) {
    TransactionManager.getInstance().addTransactionObject(this,
            tileIds[0][0]);
    for (int ty = 0; ty < tileIds.length; ++ty) {
      for (int tx = 0; tx < tileIds[ty].length; ++tx) {
        // colours must have at least the shape of tileIds. Negative ids and null entries are both
        // skipped.
        if (tileIds[ty][tx] >= 0 && colours[ty][tx] != null) {
          // Set row-per-row:
          for (int row = 0; row < colours[ty][tx].length; ++row) {
            final int rowaddress = source + tileIds[ty][tx] * 8 * bpp + row * bpp;
            for (int col = 0; col < colours[ty][tx][row].length; ++col) {
              final int nudge = 7 - col;
              final int nudged = ~(1 << nudge);
              // Set 1 bit per colour bit after clearing current pixel colour:
              for (int n = 0; n < bpp; ++n)
                writeByte(rowaddress + n, RomManager.StaticAccess.readByte(rowaddress + n) & nudged
                        | (colours[ty][tx][row][col] >> n & 0b0000_0001) << nudge);
            }
          }
        }
      }
    }
  }

  /**
   * Retrieves tile data from a VRAM data copy to represent the current pixel
   * data of that tile. Doing it this way means extra bits beyond bpp (e.g. 5th)
   * can be used.
   * 
   * @param index
   *          of tile within the tile set, starting from 0.
   * @return the 32 VRAM bytes of the tile
   */
  public int[] getTile(int index) {
    int[] tile = new int[32];
    // Tiles are 32 bytes apart in VRAM, so tile 3 starts at destination + 96.
    System.arraycopy(getVRAM(), getDestination() + index * 32, tile,
            0, tile.length);
    return tile;
  }

  /**
   * Copies all the tiles data to a new location in the ROM.
   */
  public void moveTo(int address) {
    TransactionManager.getInstance().addTransactionObject(this, -1);
    // The old bytes stay where they were. Unlike rewrite, the target is neither checked nor
    // cleared.
    RomManager.StaticAccess.copyBytes(source, address, getSize());
    source = address;
  }

  /**
   * Rewrites all the tiles data to a new location in the ROM, overwriting old
   * one.
   * 
   * @param address ROM address to write to.
   * @param length
   *          Length of data to write must equal the length of the tiles.
   * @return true if data was written, false if address same as current.
   */
  public boolean rewrite(final int address, final int length) {
    // An unchanged address returns before the length is checked.
    if (address == source)
      return false;
    if (length != this.length)
      throw new IllegalArgumentException(
              "Length of Tiles cannot change! Is " + this.length
                      + " bytes, desired " + length + " bytes.");
    TransactionManager.getInstance().addTransactionObject(this, -1);
    final int size = getSize();
    // Read before the fill erases the old bytes. The fill runs before the free check, so a new
    // range overlapping the old one counts as free.
    int[] originalBytes = RomManager.StaticAccess.readBytes(new int[size], source);
    // Clear old data:
    RomManager.StaticAccess.fill(source, source + size, 0xff);
    // Fail if there is data in the new location:
    for (int n = 0; n < size; ++n)
      if (RomManager.StaticAccess.readByte(address + n) != 0xff)
        throw new RuntimeException("rewrite: " + Integer.toHexString(address + n)
                + " isn't free: " + Integer.toHexString(RomManager.StaticAccess.readByte(address + n))
                + " expected: ff");
    // Write the old data to the new location:
    RomManager.StaticAccess.writeBytes(originalBytes, address);
    // Update location in this object:
    source = address;
    return true;
  }

  /**
   * @return Address of the decompression routine, 0 or less if uncompressed.
   */
  public int getAddress() {
    return address;
  }

  /**
   * @return Position in ROM where these tiles begin.
   */
  public int getSource() {
    return source;
  }

  /**
   * @return Make VRAM address from 14-bit address by discarding 2 high bits.
   */
  public int getDestination() {
    return destination & 0x3fff;
  }

  /**
   * @return Uncompressed length of the tiles in bytes.
   */
  public int getLength() {
    // With a color set, each stored byte becomes 4 VRAM bytes, so the length is scaled by 4.
    if (color > 0)
      return length * 4;
    return length;
  }

  /**
   * Checks end byte by comparing it with its offset.
   * 
   * @return Total size of the tiles as stored compressed, in bytes.
   */
  public int getSize() {
    // end starts at 0 and is only set as a side effect of getVRAM, so it is decoded first when
    // still unset.
    if (end < getSource())
      getVRAM();
    final int size = end - getSource();
    if (size < 0)
      throw new IllegalStateException("Size must not be negative.");
    return size;
  }

  /**
   * @return Bit depth/number of bit-planes: 1, 2, 3, or 4 only for SMS.
   */
  public int getBPP() {
    return bpp;
  }

  /**
   * @return If true, then transparent pixels are shown as palette index 0.
   */
  public boolean isSprite() {
    return sprite;
  }

  /**
   * @return If true, then this description matches all the data in ROM.
   */
  public boolean isValid() {
    return true;
  }

  /**
   * @return always false, overridden in CompressedTiles to return true.
   */
  public boolean isCompressed() {
    return false;
  }

  /**
   * @return whether a tile can be added to the tile set.
   */
  public boolean canAddTileToTileset() {
    return GameEditorModelManager.getGameDataModel().canAddTileToTileset(this);
  }

  /**
   * Adds a tile to the tile set.
   */
  public void addTile() {
    GameEditorModelManager.getGameDataModel().addTileToTileset(this);
  }

  /**
   * Removes a tile from the tile set.
   */
  public void removeTile() {
    GameEditorModelManager.getGameDataModel().removeTileFromTileset(this);
  }

  /**
   * Creates copy of self but with compression turned on.
   */
  public CompressedTiles toCompressedTiles(int address) {
    // Listeners move to the copy and are removed here, so this instance no longer notifies anyone.
    // length and color are not passed on.
    CompressedTiles dup = new CompressedTiles(address, source, destination, bpp, sprite, null);
    for (ChangeListener listener : listeners) {
      dup.addChangeListener(listener);
    }
    listeners.clear();
    TransactionManager.getInstance().addTransactionObject(dup, -1);
    return dup;
  }

  /**
   * @return byte array representing uncompressed tile data.
   */
  public int[] getVRAM() {
    return getVRAM(new TMS9918A(262));
  }

  /**
   * For those clients who want to keep the VDP they've created anyway, e.g.
   * Editor, to get their tiles data and use that to write the screen tiles.
   * 
   * @param vdp
   *          to use for getting the tiles.
   * @return byte array representing uncompressed tile data.
   */
  protected int[] getVRAM(TMS9918A vdp) {
    // For compressed tiles run the decompression routine:
    if (address > 0) {
      // A full 64 KiB address space. The first two 16 KiB banks are copied, and bank 2 holds the
      // bank containing the source.
      final int[] memory = new int[0x10000];
      RomManager.StaticAccess.copyFromROM(0, memory, 0, 0x4000 * 2);
      RomManager.StaticAccess.loadBank2(memory, getSource() / 0x4000);
      final Z80 cpu = Z80Factory.create(memory);
      final int[] vram = vdp.getVRAM();
      cpu.addOutputListener(new OutputListener() {
        @Override
        public void outputAvailable(int port, int value, int cycles) {
          // A write reported at 0xffff reloads bank 2. Ports whose top two bits are 10 go to the
          // VDP, with bit 0 choosing the port. A negative value marks a read whose result is fed
          // back to the CPU.
          if (port == 0xffff)
            RomManager.StaticAccess.loadBank2(memory, value);
          else if (port >> 6 == 0b10)
            if (value < 0)
              cpu.setInput(vdp.readByte(port & 1, cycles));
            else
              vdp.processInput(port & 1, value, cycles);
        }
      });
      // Sends the VRAM address low byte first, then the high byte carrying the 0x4000 write bit
      // set in the constructor.
      vdp.processInput(1, destination & 0xff, 0);
      vdp.processInput(1, destination >> 8, 0);
      // The colour is passed to the routine in register A.
      cpu.setAF(color << 8);
      // Addresses below 0x8000 are used directly because the first two banks are copied as is.
      // Higher addresses are mapped into the 0x8000-0xBFFF slot, e.g. 0x1A345 becomes 0xA345.
      cpu.setHL(getSource() < 0x8000 ? getSource() : 0x8000 | getSource() & 0x3fff);
      cpu.setDE(destination);
      // The routine at 0x30 receives the length in B and 0 in C. Every other routine receives it
      // in the whole of BC.
      cpu.setBC(address == 0x30 ? length << 8 : length);
      cpu.execute(address);
      // HL points one past the last byte the routine read. Taking HL - 1 before masking keeps a
      // read ending exactly at 0xC000 inside the same bank. For example, source 0x1A345 with HL
      // ending at 0xA400 gives 0x18000 | 0x23FF, plus 1, which is 0x1A400.
      end = (getSource() & ~0x3fff | cpu.getHL() - 1 & 0x3fff) + 1;
      return vram;
    }
    // For non-compressed tiles:
    final int[] vram = vdp.getVRAM();
    int a = getSource();// Separate var because is end point.
    // Copy data to VRAM, padding each row to four bitplanes:
    for (int i = destination & 0x3fff, n = 0; n < length; n += 4) {
      // Each pass writes 4 VRAM bytes and counts 4 of length. One 32-byte tile with bpp 3 reads 24
      // ROM bytes.
      vram[i++] = RomManager.StaticAccess.readByte(a++);
      vram[i++] = RomManager.StaticAccess.readByte(a++);
        // Can have a 3rd bitplane or be 2bpp:
      vram[i++] = bpp >= 3 ? RomManager.StaticAccess.readByte(a++) : 0;
      // Uncompressed tiles always have a blank 4th bitplane:
      vram[i++] = 0;
    }
    // end becomes one past the last ROM byte read.
    end = a;
    return vram;
  }
  
  /**
   * Writes data to the current tiles location while ensuring this writing is OK.
   * 
   * @param address in ROM to write to.
   * @param b byte to write to it.
   * @return the result of the ROM write.
   */
  protected int writeByte(int address, int b) {
    // Writes are accepted only within source to source + getSize(), which may decode the tiles
    // first. Validity is checked after the write.
    if (address >= getSource() && address < getSource() + getSize()) {
      int len = RomManager.getInstance().writeByte(address, b);
      if (!isValid())
        throw new IllegalStateException("Failed to write to "
                + Integer.toHexString(address)
                + " because the tiles starting from "
                + Integer.toHexString(getSource()) + " are invalid.");
      return len;
    }
    throw new IllegalArgumentException(Integer.toHexString(address)
            + " is outside of current tiles.");
  }

  /**
   * Returns a human-readable name of the action being performed with this
   * object.
   *
   * @return localised change name.
   */
  @Override
  public final String getChangeName() {
    return TextProvider.get("ChangeTiles");
  }
  /**
   * @param change to propagate to listeners.
   */
  @Override
  public final void fireChangeOccurred(Change change) {
    // The model's source for compressed tiles is updated before any listener runs.
    if (this instanceof CompressedTiles)
      GameEditorModelManager.getGameDataModel()
              .updateTilesSource((CompressedTiles) this);
    for (ChangeListener listener : listeners) {
      listener.changeOccurred(change);
    }
  }

  /**
   * Adds a ChangeListener to notify when the data changes.
   *
   * @param listener
   *          to notify.
   */
  @Override
  public final void addChangeListener(ChangeListener listener) {
    // Duplicates are ignored. The newest listener is notified first.
    if (!listeners.contains(listener))
      listeners.addFirst(listener);
  }

  /**
   * Removes a ChangeListener so it will not be notified.
   *
   * @param listener
   *          to remove.
   */
  @Override
  public final void removeChangeListener(ChangeListener listener) {
    listeners.remove(listener);
  }
  
  @Override
  public String toString() {
    if (end == 0) // VRAM not obtained yet.
      getVRAM();
    return TextProvider.get("Tiles")
            + "@" + Integer.toHexString(source).toUpperCase()
            + "-" + Integer.toHexString(end).toUpperCase();
  }
}
