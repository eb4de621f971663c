/*
 * Renders a name table into an image with 8 pixels per tile, using the tileset's VRAM and the
 * palette converted to a 32-entry AWT color table, then paints it scaled and centered. Change
 * listeners on the tileset, palette and name table re-render through update(), so the panel
 * follows edits made anywhere. Mouse clicks are mapped back through the offset and scale from the
 * last paint to pick a tile, and that selection notifies action listeners. Edits to the selected
 * tile, and a pasted picture matched tile by tile against every character and attribute
 * combination, go through TransactionManager transactions.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.NameTable;
import data.Palette;
import data.Tileset;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import mastersystem.Renderer;

import transactions.TransactionManager;

public class NameTablePanel extends ScalablePanel {
    private BufferedImage image;
    /**
     * Holds 32 entries indexed like palette.getColors(). Each source value packs 2 bits per
     * channel (bits 0-1 red, 2-3 green, 4-5 blue), scaled by 255/3; for example 0x39 gives red 85,
     * green 170, blue 255.
     */
    private final Color[] colors;
    private Tileset tileset;
    private NameTable nameTable;
    private Palette palette;
    /**
     * Index is row * width + col. It stays 0 until the first selection, and paintComponent draws
     * the selection box only while it is non-negative.
     */
    private int selectedTile;
    /**
     * Written by paintComponent and read by the mouse handlers, so hit testing uses the placement
     * from the most recent paint.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Adjusted step by step in paintComponent toward the size that fits the panel, rather than set
     * directly.
     */
    private float scale = 1.0f;
    private final LinkedList<ActionListener> listeners;
    private final ChangeListener tilesetChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change change) {
            // Only changes whose reported value is below 512 trigger a redraw; all others are
            // ignored.
            if (change.getData(tileset) < 512)
                update();
        }
    };
    private final ChangeListener paletteChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change change) {
            // A negative value names a whole bank to reload: -1 is entries 0-15, -2 is entries
            // 16-31 and -3 is all 32 entries. A non-negative value is one palette index.
            int index = change.getData(palette);
            if (index < 0) {
                int bank = (-index) - 1;
                int start = bank * 16;
                int end = start + 16;

                // Bank 2 spans both 16-entry halves.
                if (bank == 2) {
                    start = 0;
                    end = 32;
                }

                for (int j = start; j < end; j++) {
                    int rgb = palette.getColors()[j];
                    colors[j] = new Color((rgb & 3) * 255 / 3, (((rgb & 12) >> 2) * 255) / 3, (((rgb & 48) >> 4) * 255) / 3);
                }
            } else {
                int rgb = palette.getColors()[index];
                colors[index] = new Color((rgb & 3) * 255 / 3, (((rgb & 12) >> 2) * 255) / 3, (((rgb & 48) >> 4) * 255) / 3);
            }

            update();
        }
    };
    private final ChangeListener nameTableChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change change) {
            // Negative values are ignored, so those name table changes leave the image as it is.
            if (change.getData(nameTable) >= 0)
                update();
        }
    };

    public NameTablePanel(NameTable table, Tileset tileset, Palette palette) {
        listeners = new LinkedList<>();
        colors = new Color[32];

        // Captured before any cursor change so it can be restored when the pointer leaves the
        // image.
        final Cursor defaultCursor = getCursor();
        final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        // Must run before the mouse handlers fire, because they read the image size.
        setNameTable(table, tileset, palette);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int screenX = toScreenX(e.getX());
                int screenY = toScreenY(e.getY());
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // Only left clicks inside the image select a tile. For example, with width 32
                    // a click at image pixel (20, 17) is row 2, col 2, which gives tile 66.
                    if (screenX >= 0 && screenY >= 0 && screenX < image.getWidth() && screenY < image.getHeight())
                        setSelectedTile((screenY / 8) * NameTablePanel.this.nameTable.getWidth() + (screenX / 8));
                }
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int screenX = toScreenX(e.getX());
                int screenY = toScreenY(e.getY());
                // Shows the hand cursor only while the pointer is over the rendered tiles.
                if (screenX >= 0 && screenY >= 0 && screenX < image.getWidth() && screenY < image.getHeight())
                    NameTablePanel.this.setCursor(handCursor);
                else
                    NameTablePanel.this.setCursor(defaultCursor);
            }
        });
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public Dimension getPreferredSize() {
        // Size is the image scaled by the preferred scale plus the borders, which is independent
        // of the current animated scale.
        Insets insets = getInsets();
        return new Dimension((int) (image.getWidth() * getPreferredScale()) + insets.left + insets.right,
            (int) (image.getHeight() * getPreferredScale()) + insets.top + insets.bottom);
    }

    /**
     * The cast truncates toward zero, so a point just left of the offset would map to 0 and pass
     * the bounds check. Subtracting 1 makes it negative: with offset 10 and scale 2, value 9 gives
     * (int)(-0.5) = 0, then -1.
     */
    private int toScreenX(int value) {
        if (value >= offsetX)
            return (int) ((value - offsetX) / scale);
        else
            return (int) ((value - offsetX) / scale) - 1;
    }

    /**
     * Same mapping as toScreenX for the vertical axis.
     */
    private int toScreenY(int value) {
        if (value >= offsetY)
            return (int) ((value - offsetY) / scale);
        else
            return (int) ((value - offsetY) / scale) - 1;
    }

    public void copyToClipboard() {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            private BufferedImage data;
            {
                // The raster is copied when the clipboard is set, so later edits do not change
                // what was copied. The copy holds only the plain tiles, without the red marks or
                // the selection box.
                data = new BufferedImage(image.getColorModel(), image.copyData(null),
                    image.isAlphaPremultiplied(), null);
            }
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                if (!isDataFlavorSupported(flavor))
                    throw new UnsupportedFlavorException(flavor);
                return data;
            }
        }, null);
    }

    public boolean canPasteFromClipboard() {
        // Reports only whether the clipboard holds an image. It does not check the image's size.
        return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor);
    }

    public void pasteFromClipboard() {
        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            if (systemClipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
                Image pasted = (Image) systemClipboard.getData(DataFlavor.imageFlavor);
                // Redraws the pasted image into TYPE_INT_RGB so setTiles can read it pixel by
                // pixel with getRGB.
                BufferedImage pastedImage = new BufferedImage(pasted.getWidth(null), pasted.getHeight(null), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = pastedImage.createGraphics();
                g.drawImage(pasted, 0, 0, pasted.getWidth(null), pasted.getHeight(null), null);
                g.dispose();
                setTiles(pastedImage);
            }
        } catch (UnsupportedFlavorException e) {
            // Failures are only printed, and the name table is left untouched.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setTiles(BufferedImage image) {
        // Only whole tiles in the overlap of both images are matched. For example, a 100x50 paste
        // onto a 256x192 table gives 12 columns and 6 rows.
        final int rows = Math.min(this.image.getHeight(), image.getHeight()) / 8;
        final int cols = Math.min(this.image.getWidth(), image.getWidth()) / 8;
        final int[][] tiles = new int[rows][cols];
        final int[] vram = tileset.getVRAM();
        final int[] charCodes = tileset.getCharCodes();

        BufferedImage tileImage = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tileImage.createGraphics();
        // Holds the low 9 bits of the previous match and rotates where the search through
        // charCodes begins. The search stops at the first exact match, so this rotation decides
        // which of several identical candidates wins.
        int startOffset = 0;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int bestCode = 0;
                double bestDiff = Double.MAX_VALUE;

                // Try every character with each attribute combination and keep the closest match
                for (int charIndex = 0; charIndex < charCodes.length && bestDiff > 0; charIndex++) {
                    // Attribute values 0-7 are placed in bits 9-11, above the 9-bit character
                    // code.
                    for (int attr = 0; attr < 8 && bestDiff > 0; attr++) {
                        // Draws the candidate at (0, 0) of the reusable 8x8 tileImage with the
                        // current colors.
                        Renderer.renderCharacter(vram, (attr << 9) | charCodes[(charIndex + startOffset) % charCodes.length],
                            0, 0, colors, g);

                        double diff = 0.0;

                        // Stops summing once the partial total is no better than the best so far,
                        // because the total can only grow.
                        for (int y = 0; y < 8 && diff < bestDiff; y++) {
                            for (int x = 0; x < 8 && diff < bestDiff; x++) {
                                Color a = new Color(image.getRGB(col * 8 + x, row * 8 + y), true);
                                Color b = new Color(tileImage.getRGB(x, y));
                                int dr = b.getRed() - a.getRed();
                                int dg = b.getGreen() - a.getGreen();
                                int db = b.getBlue() - a.getBlue();
                                // Adds the Euclidean RGB distance for each pixel, ignoring alpha.
                                // Pure red against black adds 255.
                                diff += Math.sqrt(dr * dr + dg * dg + db * db);
                            }
                        }

                        // A strict comparison keeps the first of equally good candidates.
                        if (diff < bestDiff) {
                            bestDiff = diff;
                            bestCode = (attr << 9) | charCodes[(charIndex + startOffset) % charCodes.length];
                        }
                    }
                }

                tiles[row][col] = bestCode;
                // The low 9 bits are the character code part of the match, which seeds the next
                // cell's search order.
                startOffset = bestCode & 0x1FF;
            }
        }

        g.dispose();

        // The whole grid is written in one transaction.
        TransactionManager.getInstance().runTransaction(new Runnable() {
            @Override
            public void run() {
                NameTablePanel.this.nameTable.setTiles(tiles);
            }
        });
    }

    public void setNameTable(NameTable nameTable, Tileset tileset, Palette palette) {
        // Listeners are detached only from objects that are being replaced.
        if (this.tileset != null && this.tileset != tileset)
            this.tileset.removeChangeListener(tilesetChangeListener);
        if (this.palette != null && this.palette != palette)
            this.palette.removeChangeListener(paletteChangeListener);
        if (this.nameTable != null && this.nameTable != nameTable)
            this.nameTable.removeChangeListener(nameTableChangeListener);

        this.tileset = tileset;
        this.nameTable = nameTable;
        this.palette = palette;

        int i = 0;

        // The palette must not report more than 32 colors, or the colors array overflows.
        for (int rgb : palette.getColors())
            colors[i++] = new Color((rgb & 3) * 255 / 3, (((rgb & 12) >> 2) * 255) / 3, (((rgb & 48) >> 4) * 255) / 3);

        // The image is recreated at 8 pixels per tile, so the size follows the new table.
        image = new BufferedImage(nameTable.getWidth() * 8, nameTable.getHeight() * 8, BufferedImage.TYPE_INT_RGB);
        tileset.addChangeListener(tilesetChangeListener);
        palette.addChangeListener(paletteChangeListener);
        nameTable.addChangeListener(nameTableChangeListener);
        update();
    }

    public void setSelectedTile(int selectedTile) {
        // The index is not range-checked here. Action listeners are notified on every call, even
        // when the index is unchanged.
        this.selectedTile = selectedTile;
        repaint();
        fireActionPerformed();
    }

    public int getSelectedTileIndex() {
        return selectedTile;
    }

    public int[] getSelectedTile() {
        // Element 0 is the low byte, and bit 0 of element 1 is the ninth bit of the character
        // number, as used by paintComponent.
        return nameTable.getTile(selectedTile);
    }

    public void setTile(final int tile) {
        TransactionManager.getInstance().runTransaction(new Runnable() {
            @Override
            public void run() {
                // Reads selectedTile when the runnable runs. The same holds for the other
                // single-tile edits below.
                nameTable.setTile(NameTablePanel.this.selectedTile, tile);
            }
        });
    }

    public void setFlags(final int flags) {
        TransactionManager.getInstance().runTransaction(new Runnable() {
            @Override
            public void run() {
                nameTable.setFlags(NameTablePanel.this.selectedTile, flags);
            }
        });
    }

    public void setPalette(final int palette) {
        TransactionManager.getInstance().runTransaction(new Runnable() {
            @Override
            public void run() {
                nameTable.setPalette(NameTablePanel.this.selectedTile, palette);
            }
        });
    }

    public void setPriority(final boolean priority) {
        TransactionManager.getInstance().runTransaction(new Runnable() {
            @Override
            public void run() {
                nameTable.setPriority(NameTablePanel.this.selectedTile, priority);
            }
        });
    }

    public void flipH() {
        TransactionManager.getInstance().runTransaction(new Runnable() {
            @Override
            public void run() {
                nameTable.flipH(NameTablePanel.this.selectedTile);
            }
        });
    }

    public void flipV() {
        TransactionManager.getInstance().runTransaction(new Runnable() {
            @Override
            public void run() {
                nameTable.flipV(NameTablePanel.this.selectedTile);
            }
        });
    }

    private void update() {
        int destination;
        final int[] nameTableVram = nameTable.getVRAM();
        final int[] tilesetVram = tileset.getVRAM();
        Graphics2D g = image.createGraphics();

        for (int row = 0; row < nameTable.getHeight(); row++) {
            for (int col = 0; col < nameTable.getWidth(); col++) {
                // Entries are 2 bytes wide and rows sit 64 bytes apart from getDestination(). Row
                // 3, col 5 is destination + 192 + 10 = +202. destination | 1 addresses the high
                // byte only while destination is even.
                destination = nameTable.getDestination() + ((row << 6) | (col << 1));
                Renderer.renderCharacter(tilesetVram,
                    (nameTableVram[destination | 1] << 8) | nameTableVram[destination],
                    col * 8, row * 8, colors, g);
            }
        }

        g.dispose();

        // Revalidation is needed because a new table can change the preferred size.
        revalidate();
        repaint();
    }

    protected final void fireActionPerformed() {
        // Listeners receive a null event, so they must query the panel for its state.
        for (ActionListener listener : listeners)
            listener.actionPerformed(null);
    }

    public final void addActionListener(ActionListener listener) {
        // Listeners already registered are not added again, so each is notified at most once per
        // event.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public final void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        // Overlays are drawn on a copy, so image stays free of marks for copying and pasting.
        BufferedImage buffer = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
        Graphics2D g = buffer.createGraphics();
        g.drawImage(image, 0, 0, null);

        g.setColor(Color.RED);
        Stroke stroke = g.getStroke();
        g.setStroke(new BasicStroke(1.5f));

        for (int row = 0; row < nameTable.getHeight(); row++) {
            for (int col = 0; col < nameTable.getWidth(); col++) {
                int index = row * nameTable.getWidth() + col;
                int[] tile = nameTable.getTile(index);
                // Rebuilds the 9-bit character number from the two bytes. A diagonal marks each
                // cell whose character the tileset does not contain.
                if (!tileset.contains(((tile[1] & 1) << 8) | tile[0]))
                    g.drawLine(col * 8 + 1, row * 8 + 1, (col + 1) * 8 - 2, (row + 1) * 8 - 2);
            }
        }

        if (selectedTile >= 0) {
            g.setStroke(stroke);
            g.setColor(Color.WHITE);
            // Restores the default stroke so the white box is thinner than the red marks.
            g.drawRect(selectedTile % nameTable.getWidth() * 8, selectedTile / nameTable.getWidth() * 8, 8, 8);
        }

        g.dispose();

        Insets insets = getInsets();

        int availableWidth = getWidth() - (insets.left + insets.right),
            availableHeight = getHeight() - (insets.top + insets.bottom);
        // This is the largest scale at which the whole image fits inside the insets.
        float min = Math.min(((float) availableWidth) / buffer.getWidth(),
            ((float) availableHeight) / buffer.getHeight());

        if (isIntegerScaling()) {
            // In integer mode, scale moves at most 1 step per paint and never drops below 1. With
            // scale 1 and min 3.4 it becomes 2, then 3, and stops once min - scale is between 0
            // and 1.
            if (!(scale == (int) scale) || min - scale < 0 || min - scale >= 1) {
                float newScale = Math.max(1, (int) (scale + Math.max(-1.0f, Math.min(1.0f, (min - scale) * 1.0f))));
                if (scale != newScale) {
                    scale = newScale;
                    scaleUpdated();
                }
            }
        } else {
            // Otherwise scale moves halfway toward min on each paint while the gap is over 2
            // pixels in both directions. For a 256-wide image, scale 1 and min 2 gives 1.5.
            if (Math.abs(min - scale) * buffer.getWidth() > 2.0f && Math.abs(min - scale) * buffer.getHeight() > 2.0f) {
                scale += (min - scale) * 0.5f;
                scaleUpdated();
            }
        }

        // Centers the scaled image. When it is larger than the panel, the offset clamps to the
        // inset and the right or bottom edge is cropped.
        offsetX = Math.max(0, (int) ((availableWidth - buffer.getWidth() * scale) / 2.0f)) + insets.left;
        offsetY = Math.max(0, (int) ((availableHeight - buffer.getHeight() * scale) / 2.0f)) + insets.top;

        graphics.drawImage(buffer, offsetX, offsetY, (int) (buffer.getWidth() * scale),
            (int) (buffer.getHeight() * scale), null);
    }
}
