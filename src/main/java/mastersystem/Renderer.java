/*
 * Draws 8x8 four-bitplane tiles and sprites pixel by pixel into Java2D targets, using lookup
 * tables built once in the static initializer. A tile word's bits choose the pattern (low 9 bits),
 * the palette half, vertical flip and horizontal bit order. renderMetaTile splits entry arrays
 * into such words and lays them out two characters wide, and renderCharacter also paints symbol
 * overlays chosen by the word's top bits. The shared static disabled flag makes every drawing
 * method return at once, and renderSpriteCharacter then reports true.
 */
package mastersystem;

import bralavel.GameEditorModelManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import rom.RomManager;

public final class Renderer {
    /**
     * MIRRORED_BITS[i] is i with its 8 bits reversed. For 0x03 the loop builds 0b11 with 6 bits
     * remaining, and the final shift gives 0xC0.
     */
    private static final int[] MIRRORED_BITS = new int[256];
    /**
     * STRETCHED_BITPLANE moves bit b of the index to bit 4*b, e.g. 0b101 becomes 0x101. Four
     * planes shifted by 0 to 3 and combined by OR then give one 4-bit colour index per nibble,
     * with bit 0's pixel in the lowest nibble.
     */
    private static final int[] STRETCHED_BITPLANE = new int[256];
    private static boolean disabled;

    static {
        for(int i = 0; i < MIRRORED_BITS.length; i++) {
            int value = i;
            int remaining = 8;

            while(value > 0) {
                MIRRORED_BITS[i] <<= 1;
                MIRRORED_BITS[i] |= value&1;
                value >>= 1;
                remaining--;
            }

            // Zero skips the loop and stays 0. The final shift by the unused bit count moves the
            // reversed bits up to the top of the byte.
            MIRRORED_BITS[i] <<= remaining;
        }

        for(int i = 0; i < STRETCHED_BITPLANE.length; i++) {
            for(int bit = 0; bit < 8; bit++) {
                if((i&(1 << bit)) != 0) {
                    STRETCHED_BITPLANE[i] |= 1 << (bit << 2);
                }
            }
        }
    }

    private Renderer() {
    }

    public static void setDisabled(boolean disabled) {
        Renderer.disabled = disabled;
    }

    public static void renderMetaTile(int[] patterns, int[] entries, int x, int y, boolean useHighBits, Color[] colors, Graphics2D graphics) {
        if(disabled) {
            return;
        }

        // With useHighBits false only the low four bits of the high byte survive, so the tile word
        // stays at or below 0xFFF and renderCharacter draws no overlay.
        int mask = useHighBits ? 0xFF : 0xF;

        // Entries come in low/high byte pairs, and pair n goes to column n%2 and row n/2. Eight
        // entries fill a 16x16 block (pair 3 lands at x+8, y+8), and an odd trailing entry is
        // ignored.
        for(int entry = 0; entry < entries.length/2; entry++) {
            renderCharacter(patterns, ((entries[entry*2 + 1]&mask) << 8) | entries[entry*2], x + (entry%2)*8, y + (entry/2)*8, colors, graphics);
        }
    }

    public static void blankLeftMostColumn(Color[] colors, BufferedImage image) {
        if(disabled) {
            return;
        }

        Graphics2D graphics = image.createGraphics();
        // colors must have at least 17 entries; index 16 is the first colour of the second palette
        // half.
        graphics.setColor(colors[16]);

        for(int i = 0; i < image.getHeight(); i++) {
            graphics.fillRect(0, i, 8, 1);
        }

        graphics.dispose();
    }

    public static void renderCharacter(int[] patterns, int tile, int x, int y, Color[] colors, Graphics2D graphics) {
        if(disabled) {
            return;
        }

        // Bit 11 picks palette offset 0 or 16.
        int paletteBase = (tile&0x800) >> 7;
        int flipY = (tile&0x400) != 0 ? 1 : 0;
        int noMirror = (tile&0x200) != 0 ? 1 : 0;
        int rowIndex = (tile&0xFFF) << 3;
        // Masking after the shift keeps only tile bits 0 to 8, so offset is (tile&0x1FF)*32, at 32
        // bytes per tile. For tile 0x205 this gives 0x1028, then 0x028, then 160, the start of
        // pattern 5.
        int offset = (rowIndex&0xFFF) << 2;

        if(flipY != 0) {
            // Setting the row bits to 7 starts at the tile's last row, and the loop then steps
            // back 4 bytes per row.
            offset ^= 0x1C;
        }

        for(int row = 0; row < 8; row++, rowIndex++, offset += (flipY != 0 ? -4 : 4), y++) {
            int plane0 = patterns[offset];
            int plane1 = patterns[offset | 1];
            int plane2 = patterns[offset | 2];
            int plane3 = patterns[offset | 3];

            // A row with all four planes zero is drawn as one fill in the palette half's first
            // colour instead of eight single pixels.
            if(plane0 == 0 && plane1 == 0 && plane2 == 0 && plane3 == 0) {
                graphics.setColor(colors[paletteBase]);
                graphics.fillRect(x, y, 8, 1);
            } else {
                // Unless bit 9 is set, the bytes are reversed so bit 7 lands in column 0; with bit
                // 9 set, bit 0 is drawn leftmost.
                if(noMirror == 0) {
                    plane0 = MIRRORED_BITS[plane0];
                    plane1 = MIRRORED_BITS[plane1];
                    plane2 = MIRRORED_BITS[plane2];
                    plane3 = MIRRORED_BITS[plane3];
                }

                int packed = (STRETCHED_BITPLANE[plane3] << 3) | (STRETCHED_BITPLANE[plane2] << 2) | (STRETCHED_BITPLANE[plane1] << 1) | STRETCHED_BITPLANE[plane0];
                for(int col = 0; col < 8; col++) {
                    int index = packed&0xF;
                    packed >>= 4;
                    graphics.setColor(colors[paletteBase | index]);
                    graphics.fillRect(x + col, y, 1, 1);
                }
            }
        }

        // The row loop advanced y by 8, so this restores the tile's top. drawString takes the text
        // baseline, hence y + 8 below.
        y -= 8;
        int low = tile&0xFF;
        int high = tile >> 8;
        // Bits 13 to 15 of the tile choose the overlay, and a value of 0 draws none. Cases 2 and 3
        // compare the low byte with a byte read from the ROM, and cases 3 and 5 single out low
        // byte 63.
        switch(high >> 5) {
            case 1:
                graphics.setColor(Color.CYAN);
                graphics.drawString("~", x, y + 8);
                break;
            case 2:
                if(low < RomManager.StaticAccess.readByte(15461)) {
                    graphics.setColor(Color.YELLOW);
                    graphics.drawString("$", x, y + 8);
                } else {
                    graphics.setColor(Color.ORANGE);
                    graphics.drawString("S", x, y + 8);
                }

                break;
            case 3:
                if(low < RomManager.StaticAccess.readByte(15573)) {
                    if(low == 63) {
                        graphics.setColor(Color.GREEN);
                        graphics.drawString("#", x, y + 8);
                    } else {
                        graphics.setColor(Color.RED);
                        graphics.drawString("X", x, y + 8);
                    }
                } else {
                    graphics.setColor(Color.YELLOW);
                    graphics.drawString("S", x, y + 8);
                }

                break;
            case 4:
                graphics.setColor(Color.RED);
                graphics.drawRect(x, y, 7, 7);
                break;
            case 5:
                if(low == 63) {
                    graphics.setColor(Color.GREEN);
                    graphics.drawString("L", x, y + 8);
                } else {
                    graphics.setColor(Color.GREEN);
                    graphics.drawString("T", x, y + 8);
                }

                break;
            case 6:
                graphics.setColor(Color.GRAY);
                graphics.drawString("*", x + 2, y + 8 + 2);
                break;
            case 7:
                graphics.setColor(Color.MAGENTA);
                graphics.drawString("?", x, y + 8);
                break;
        }

        // Bit 12 adds a black square with a white one offset by a pixel, in the lower right of the
        // character.
        if((high&0x10) != 0) {
            graphics.setColor(Color.BLACK);
            graphics.fillRect(x + 4, y + 4, 3, 3);
            graphics.setColor(Color.WHITE);
            graphics.fillRect(x + 5, y + 5, 3, 3);
        }
    }

    public static boolean renderSpriteCharacter(int[] patterns, int sprite, int x, int y, Color[] colors, BufferedImage image) {
        if(disabled) {
            return true;
        }

        boolean drawn = false;
        Graphics2D graphics = image.createGraphics();
        // This base is combined by OR with sprite*32 and row*4; base 0x2000, sprite 3, row 2 gives
        // 0x2068. The four plane bytes of that row are at index through index|3.
        int spriteAttributeTableAddress = GameEditorModelManager.getGameDataModel().getSpriteAttributeTableAddress();

        // Rows and columns past the image's bottom or right edge are skipped. Sprite bytes are
        // always reversed, so bit 7 is drawn leftmost.
        for(int row = 0; row < 8 && y + row < image.getHeight(); row++) {
            int index = spriteAttributeTableAddress | sprite<<5 | row<<2;
            int plane0 = MIRRORED_BITS[patterns[index    ]];
            int plane1 = MIRRORED_BITS[patterns[index | 1]];
            int plane2 = MIRRORED_BITS[patterns[index | 2]];
            int plane3 = MIRRORED_BITS[patterns[index | 3]];

            if(plane0 != 0 || plane1 != 0 || plane2 != 0 || plane3 != 0) {
                int packed = (STRETCHED_BITPLANE[plane3] << 3) | (STRETCHED_BITPLANE[plane2] << 2) | (STRETCHED_BITPLANE[plane1] << 1) | STRETCHED_BITPLANE[plane0];
                for(int col = 0; col < 8 && x + col < image.getWidth(); col++) {
                    int pixel = packed&0xF;
                    packed >>= 4;

                    // Index 0 is transparent: it leaves the image untouched and doesn't count as
                    // drawn. Other indices use the second palette half.
                    if(pixel != 0) {
                        graphics.setColor(colors[0x10 | pixel]);
                        graphics.fillRect(x + col, y + row, 1, 1);
                        drawn = true;
                    }
                }
            }
        }

        graphics.dispose();
        return drawn;
    }
}
