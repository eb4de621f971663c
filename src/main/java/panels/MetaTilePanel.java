/*
 * Shows one meta tile as a scaled image and lets the user pick one of its 8x8 tiles. setMetaTile
 * subscribes to the meta tileset, tileset and palette; their listeners rebuild the color table and
 * call update, which renders the meta tile from tileset VRAM into a cached image. paintComponent
 * copies that image, adds selection outlines and marks for tile indices the tileset does not
 * contain, then scales it into the panel. Mouse presses map back to image pixels through the
 * offset and scale saved by the last paint, and selection changes notify action listeners with a
 * null event.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.MetaTileset;
import data.Palette;
import data.Tileset;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

public class MetaTilePanel extends JPanel {

    private final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    private final float PREFERRED_SCALE = 4f;
    private final BufferedImage metaTileImage;
    /**
     * One AWT color per palette entry, rebuilt by setMetaTile and the palette listener and handed
     * to the renderer by update.
     */
    private Color[] colors = new Color[32];
    private MetaTileset metaTileset;
    private int metaTile;
    private Tileset tileset;
    private Palette palette;
    /**
     * -1 means no tile is selected; otherwise it is a tile index in reading order, two tiles per
     * row.
     */
    private int selectedTile = -1;
    /**
     * When set, a red border around the whole image replaces the per-tile outline in
     * paintComponent.
     */
    private boolean selected;
    /**
     * Written by paintComponent and read by toScreenX and toScreenY, so click mapping uses the
     * geometry of the most recent paint.
     */
    private int offsetX, offsetY;
    private float scale = PREFERRED_SCALE;
    private final LinkedList<ActionListener> listeners = new LinkedList<>();

    private final ChangeListener tilesetChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change change) {
            // Only tile indices below 512 trigger a redraw here.
            if(change.getData(tileset) < 512)
                update();
        }
    };

    private final ChangeListener paletteChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change change) {
            // A negative index encodes a whole-group change: -1 gives colors 0 to 15, -2 gives 16
            // to 31, and -3 (group 2) refreshes all 32.
            int index = change.getData(palette);
            if (index < 0) {
                //  Entire Palette Change
                int group = (-index) - 1;
                int start = group * 16;
                int end = start + 16;
                if (group == 2) {
                    start = 0;
                    end = 32;
                }
                for (int c = start; c < end; c++) {
                    int color = palette.getColors()[c];
                    // Each palette value packs 2-bit red, green and blue fields, each scaled from
                    // 0..3 to 0..255; for example 27 gives red 3 (255), green 2 (170) and blue 1
                    // (85).
                    colors[c] = new Color((color & 3) * 255 / 3,
                            ((color & 12) >> 2) * 255 / 3,
                            ((color & 48) >> 4) * 255 / 3);
                }
            } else {
                //  Single Color Change
                int color = palette.getColors()[index];
                colors[index] = new Color((color & 3) * 255 / 3,
                        ((color & 12) >> 2) * 255 / 3,
                        ((color & 48) >> 4) * 255 / 3);
            }

            update();
        }
    };

    private final ChangeListener metaTileChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change change) {
            // A negative changed index is treated as affecting every meta tile; otherwise only a
            // change to the displayed index re-renders and notifies listeners.
            if (change.getData(metaTileset) < 0 || metaTile == change.getData(metaTileset)) {
                update();
                fireActionPerformed();
            }
        }
    };

    public MetaTilePanel(int metaTile, MetaTileset metaTileset, Tileset tileset, Palette palette) {
        // Sized once from the meta tile dimensions; later calls to setMetaTileset render into this
        // same image.
        metaTileImage = new BufferedImage(metaTileset.getMetaTileWidth(), metaTileset.getMetaTileHeight(), BufferedImage.TYPE_INT_RGB);
        // The source fields are still null here, so this call only registers listeners and
        // renders.
        setMetaTile(metaTile, metaTileset, tileset, palette);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (SwingUtilities.isLeftMouseButton(event)) {
                    int x = toScreenX(event.getX());
                    int y = toScreenY(event.getY());
                    // Clicks outside the image map to negative or too-large coordinates and are
                    // ignored. Pixel (12, 9) gives tile 1 * 2 + 1 = 3, the lower-right tile.
                    if (x >= 0 && y >= 0 && x < metaTileImage.getWidth() && y < metaTileImage.getHeight())
                        setSelectedTile((y / 8) * 2 + (x / 8));
                } else if (SwingUtilities.isRightMouseButton(event)) {
                    // Clearing the selection still notifies action listeners through
                    // setSelectedTile.
                    setSelectedTile(-1);
                }
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                setCursor(HAND_CURSOR);
            }
        });
    }

    public void setMetaTileset(MetaTileset metaTileset, Tileset tileset, Palette palette) {
        setMetaTile(metaTile, metaTileset, tileset, palette);
    }

    public void setMetaTile(int metaTile, MetaTileset metaTileset, Tileset tileset, Palette palette) {
        // Detaches only from sources that are being replaced by different objects.
        if (this.metaTileset != null && this.metaTileset != metaTileset) this.metaTileset.removeChangeListener(metaTileChangeListener);
        if (this.tileset != null && this.tileset != tileset) this.tileset.removeChangeListener(tilesetChangeListener);
        if (this.palette != null && this.palette != palette) this.palette.removeChangeListener(paletteChangeListener);
        
        selectedTile = -1;

        this.metaTileset = metaTileset;
        this.tileset = tileset;
        this.metaTile = metaTile;
        this.palette = palette;
        
        // Rebuilds the whole color table from the new palette before the first render.
        int index = 0;
        for (int rgb : palette.getColors()) {
            colors[index++] = new Color((rgb & 3) * 255 / 3, ((rgb & 12) >> 2) * 255 / 3, ((rgb & 48) >> 4) * 255 / 3);
        }

        metaTileset.addChangeListener(metaTileChangeListener);
        tileset.addChangeListener(tilesetChangeListener);
        palette.addChangeListener(paletteChangeListener);
        
        update();
    }

    /**
     * Keeps the current sources and listeners; only the displayed index changes.
     */
    public void setMetaTile(int metaTile) {
        selectedTile = -1;
        this.metaTile = metaTile;

        update();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        // Clears the tile selection without notifying action listeners.
        selectedTile = -1;
        repaint();
    }
    
    public void setSelectedTile(int selectedTile) {
        this.selectedTile = selectedTile;
        repaint();
        // Listeners are notified even when the same tile is selected again.
        fireActionPerformed();
    }

    public int getSelectedTile() {
        return selectedTile;
    }

    private void update() {
        int[] tiles = metaTileset.getMetaTile(metaTile);
        // Renders at the image origin; paintComponent handles all scaling and offsets.
        int[] vram = tileset.getVRAM();

        Graphics2D g = metaTileImage.createGraphics();
        Renderer.renderMetaTile(vram, tiles, 0, 0, false, colors, g);
        g.dispose();

        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Insets insets = getInsets();
        // For example, a 16x16 meta tile prefers 64x64 pixels plus insets.
        return new Dimension((int) (metaTileImage.getWidth() * PREFERRED_SCALE) + insets.left + insets.right,
                (int) (metaTileImage.getHeight() * PREFERRED_SCALE) + insets.top + insets.bottom);
    }

    private int toScreenX(int x) {
        // The int cast truncates toward zero, so a point just left of the offset would land on 0.
        // Subtracting 1 makes it negative, and mousePressed then rejects it; with offset 10 and
        // scale 4, x = 8 gives -1.
        return x >= offsetX ? (int) ((x - offsetX) / scale) : (int) ((x - offsetX) / scale) - 1;
    }

    private int toScreenY(int y) {
        return y >= offsetY ? (int) ((y - offsetY) / scale) : (int) ((y - offsetY) / scale) - 1;
    }
    
    protected final void fireActionPerformed() {
        for (ActionListener listener : listeners) {
            // Listeners receive a null event and must not read it.
            listener.actionPerformed(null);
        }
    }

    public final void addActionListener(ActionListener listener) {
        // Adding a listener twice leaves a single entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        // Overlays go on a copy so the cached render stays unmarked and does not need to be
        // redrawn when the selection changes.
        BufferedImage image = new BufferedImage(metaTileImage.getWidth(), metaTileImage.getHeight(), metaTileImage.getType());
        Graphics2D g = image.createGraphics();
        g.drawImage(metaTileImage, 0, 0, null);

        if (selected) {
            g.setColor(Color.RED);
            g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
        } else if (selectedTile >= 0) {
            g.setColor(Color.WHITE);
            // Tile i sits at column i % 2 and row i / 2, eight pixels apart.
            g.drawRect((selectedTile % 2) * 8, (selectedTile / 2) * 8, 8, 8);
        } else {
            g.setColor(Color.WHITE);
            g.drawRect(0, 0, metaTileImage.getWidth(), metaTileImage.getHeight());
        }

        int[] tiles = metaTileset.getMetaTile(metaTile);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(1.5f));
        // Each tile takes two ints: the low eight bits of the tile index, then a value whose bit 0
        // is the ninth bit. Low 5 and high 1 give index 261, and a tile index the tileset does not
        // contain gets a red slash.
        for (int i = 0; i < tiles.length / 2; i++) {
            if (!tileset.contains(((tiles[i * 2 + 1] & 1) << 8) | tiles[i * 2])) {
                g.drawLine((i % 2) * 8 + 1, (i / 2) * 8 + 1, (i % 2) * 8 + 6, (i / 2) * 8 + 6);
            }
        }

        g.dispose();

        Insets insets = getInsets();
        int availableWidth = getWidth() - (insets.left + insets.right);
        int availableHeight = getHeight() - (insets.top + insets.bottom);
        float min = Math.min((float)availableWidth / image.getWidth(), (float)availableHeight / image.getHeight());
        // Scale eases halfway toward the fit only when the gap exceeds 2 pixels in both
        // dimensions. For example, a 16-pixel image at scale 4 with fit 6 moves to scale 5, and
        // later paints continue the approach.
        if (Math.abs(min - scale) * image.getWidth() > 2 && Math.abs(min - scale) * image.getHeight() > 2)
            scale += (min - scale) * 0.5f;

        // Centers the image, clamping to the inset edge when it is larger than the available area.
        offsetX = Math.max(0, (int) ((availableWidth - image.getWidth() * scale) / 2)) + insets.left;
        offsetY = Math.max(0, (int) ((availableHeight - image.getHeight() * scale) / 2)) + insets.top;
        graphics.drawImage(image, offsetX, offsetY,
                (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), null);
    }
}
