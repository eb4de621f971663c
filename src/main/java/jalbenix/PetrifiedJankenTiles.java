/*
 * Builds tile data by running game routines on an emulated Z80 wired to a TMS9918A, and records
 * for each VRAM row the banked address formed from HL when the VDP reported the write.
 * getVRAM(TMS9918A) sets up memory and listeners, executes the routines, and in rearrange mode
 * packs the written tiles together and rebuilds length. getAddresses and setPixels then map tile
 * rows back through pixelSources to ROM bytes, so their addresses only mean something after
 * getVRAM has run. Edits go through TransactionManager and writeByte, and relocating or resizing
 * the tiles always throws.
 */
package jalbenix;

import data.CompressedTiles;

import editor.Z80Factory;

import java.util.Arrays;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * Tiles whose layout comes from running game code on an emulated Z80. Each VRAM row write is
 * recorded together with the ROM offset it came from.
 */
class PetrifiedJankenTiles extends CompressedTiles {
    /**
     * Indexed by VRAM byte address / 4. Filled by getVRAM and read by getAddresses and setPixels.
     */
    final int[] pixelSources;

    /**
     * When true, getVRAM uses a fresh VDP, compacts the written tiles and recomputes length.
     * Otherwise the superclass VRAM path is used.
     */
    private final boolean rearrange;

    PetrifiedJankenTiles(int source, int length, int bpp, boolean compress, CompressedTiles.TileDecompressor decompressor, boolean rearrange) {
        super(source, length, bpp, compress, decompressor);
        // There is one slot per 4 VRAM bytes (one row of 4 planes): 4096 slots cover 16 KB. A slot
        // is -1 until a write reaches it.
        this.pixelSources = new int[256*16];
        this.rearrange = rearrange;
    }

    @Override
    public int[] getVRAM() {
        if(rearrange) {
            // A new VDP, so the result holds only what the emulated code writes.
            return getVRAM(new TMS9918A(262));
        }

        return super.getVRAM();
    }

    @Override
    protected int[] getVRAM(TMS9918A vdp) {
        final int[] vram;
        final Z80 cpu;
        final int[] memory;

        // The full 64 KB Z80 address space. The lower 32 KB are filled from ROM offset 0 upward.
        memory = new int[65536];
        RomManager.StaticAccess.copyFromROM(0, memory, 0, 32768);
        // Loads the 16 KB bank that holds source, e.g. source 0x14000 gives bank 5.
        RomManager.StaticAccess.loadBank2(memory, getSource()/16384);
        cpu = Z80Factory.create(memory);

        // In rearrange mode the writes land in the VDP's own array. Otherwise the array comes from
        // the superclass's getVRAM for the same vdp.
        vram = rearrange ? vdp.getVRAM() : super.getVRAM(vdp);
        // Cleared on every call so slots from an earlier run do not survive. This must happen
        // before the CPU executes.
        Arrays.fill(pixelSources, -1);
        cpu.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int port, int value, int cycle) {
                // A write to 0xFFFF selects the bank. Ports 0x80-0xBF go to the VDP, where the low
                // bit picks data or control. A negative value is a read, answered through
                // setInput.
                if(port == 0xFFFF) {
                    RomManager.StaticAccess.loadBank2(memory, value);
                } else {
                    if((port >> 6) == 2) {
                        if(value < 0) {
                            cpu.setInput(vdp.readByte(port&0x1, cycle));
                        } else {
                            vdp.processInput(port&0x1, value, cycle);
                        }
                    }
                }
            }
        });
        vdp.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int port, int value, int cycle) {
                if(port == 0x3) {
                    // Slot of the written VRAM address. For example, 0x0124 gives 0x124 / 4 =
                    // 0x49.
                    int index = (value&0x3FFF)/4;
                    // Combines the selected bank with the low 14 bits of HL. For example, bank 5
                    // with HL 0x8123 gives 0x14123.
                    int address = ((memory[0xFFFF]&0x3F) * 0x4000) | (cpu.getHL()&0x3FFF);

                    // Only the first write to a slot is kept. end grows to cover the highest
                    // source byte seen.
                    if(pixelSources[index] < 0) {
                        pixelSources[index] = address;
                    }

                    if(address + 1 > end) {
                        end = address + 1;
                    }
                }
            }
        });
        // Both listeners must already be registered so that every bank switch and VDP write during
        // the run is seen.
        cpu.execute(0x745C);

        // Re-run the routine for as long as it leaves the pending flag set
        while(memory[0xC202] == 0x88) {
            memory[0xC202] = 0x0;
            cpu.execute(0x437D);
        }

        // length is rebuilt only in rearrange mode. Otherwise it stays 0.
        length = 0;

        if(rearrange) {
            // Each group of 8 slots is one 32-byte tile. Tiles whose first row was written are
            // packed down in order. target never passes source, so no tile is overwritten before
            // it is copied.
            for(int source = 0, target = 0; source < pixelSources.length; source += 8) {
                if(pixelSources[source] >= 0) {
                    if(source != target * 8) {
                        // Moves the 32 VRAM bytes of slots source to source+7 to tile position
                        // target, then clears the old place. For example, source 24 and target 1
                        // copy bytes 96-127 to 32-63.
                        System.arraycopy(vram, source*4, vram, target * 32, 32);
                        Arrays.fill(vram, source*4, source*4 + 32, 0x00);
                        System.arraycopy(pixelSources, source, pixelSources, target * 8, 8);
                        Arrays.fill(pixelSources, source, source + 8, -1);
                    }
                    target++;
                    length += 32;
                }
            }

            return vram;
        }

        return vram;
    }

    @Override
    public boolean isValid() {
        // Always reports valid and uncompressed, whatever compress flag the constructor was given.
        return true;
    }

    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    protected int[] getAddresses(int[][] indices) {
        // There are 8*bpp entries per cell, in row-major cell order. Cells with a negative index
        // stay 0. Every row of indices is taken to have the length of row 0.
        int[] addresses = new int[indices.length*indices[0].length*8*bpp];
        for(int i = 0; i < indices.length; i++) {
            for(int j = 0; j < indices[i].length; j++) {
                if(indices[i][j] >= 0) {
                    for(int b = 0; b < bpp; b++) {
                        // Entry b*8+p pairs plane b with tile row p. For example, with bpp 4, cell
                        // 2, row 3 and plane 1, the entry lands at 64+8+3 = 75. setPixels orders
                        // each tile row by row and then by plane instead.
                        for(int p = 0; p < 8; p++) {
                            // Plane b of a row is read from that row's recorded source plus b.
                            addresses[(i*indices[i].length + j)*8*bpp + b*8 + p] = pixelSources[indices[i][j]*8 + p] + b;
                        }
                    }
                }
            }
        }

        return addresses;
    }

    @Override
    public void setPixels(int[][] pixels) {
        int stride = bpp * 8;
        // limit/stride is roughly getLength()/32 tiles. For example, length 640 allows 20 tiles.
        int limit = getLength()*bpp/4;
        // Each tile takes a stride of 8*bpp entries, ordered by row and then by plane, so an entry
        // sits at tile*stride + row*bpp + plane.
        int[] addresses = new int[pixels.length*pixels[0].length/8*bpp];
        for(int row = 0; row < pixels.length; row++) {
            for(int col = 0; col < pixels[row].length; col += 8) {
                // Tiles are numbered row-major across an image that is 8 pixels per tile wide.
                int tile = (row/8)*pixels[row].length/8 + col/8;

                // The break only leaves the current pixel row. Later rows are still visited and
                // stop at the same limit.
                if(tile >= limit/stride) {
                    break;
                }

                for(int plane = 0; plane < bpp; plane++) {
                    // For example, with bpp 4, tile 3 and row 10, the entry is 3*32 + 2*4 + plane,
                    // and its address is pixelSources[26] + plane.
                    addresses[tile*stride + (row%8)*bpp + plane] = pixelSources[tile*8 + row%8] + plane;
                }
            }
        }

        // Registered before the writes so they can be undone as one transaction.
        TransactionManager.getInstance().addTransactionObject(this, -1);
        for(int row = 0; row < pixels.length; row++) {
            for(int col = 0; col < pixels[row].length; col++) {
                int tile = (row/8)*pixels[row].length/8 + col/8;

                if(tile >= limit/stride) {
                    break;
                }

                // Column 0 of a tile is bit 7 of each plane byte. Only this pixel's bit is
                // replaced in each plane.
                int shift = 7 - (col&7);
                int mask = ~(1<<shift);

                for(int plane = 0; plane < bpp; plane++) {
                    // Read-modify-write on the current ROM byte. For example, with bpp 4, pixel 5
                    // (binary 0101) sets the bit in planes 0 and 2 and clears it in planes 1 and
                    // 3.
                    writeByte(addresses[tile*stride + (row%8)*bpp + plane], (RomManager.StaticAccess.readByte(addresses[tile*stride + (row%8)*bpp + plane])&mask) | (((pixels[row][col] >> plane)&1) << shift));
                }
            }
        }
    }

    @Override
    public boolean rewrite(int source, int destination) {
        // Always throws. Moving, re-pointing and sizing these tiles are not supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSource(int source) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int calcDecompressedSize() {
        throw new UnsupportedOperationException();
    }
}
