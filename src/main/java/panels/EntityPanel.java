/*
 * Previews an entity by emulating its update on a Z80. update copies three 16 KB ROM banks into a
 * 64 KB memory image, patches it, places the entity in a slot and runs the routine at
 * addressUpdateEntities twice. The sprite entries left around 0xC700 are bounded and drawn into
 * entityImage using the tileset's VRAM and the 32 converted colors, and paintComponent scales the
 * result to the panel. Tileset and palette change listeners rerun update, and a mouse press
 * notifies the action listeners.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tileset;

import editor.Z80Factory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;

import mastersystem.OutputListener;
import mastersystem.Renderer;
import mastersystem.Z80;

import rom.RomManager;

public class EntityPanel extends JPanel {
	private BufferedImage entityImage;
	private final Color[] colors = new Color[32];
	private int entityType;
	private int entityExtraData;
	private int entitySpriteDescriptor = 0x80E1;
	private int entityJankenMatchDecision;
	private int entitySlot;
	private Tileset tileset;
	private Palette palette;
	private final int addressUpdateEntities;
	private boolean selected;
	private final LinkedList<ActionListener> listeners = new LinkedList<>();

	public EntityPanel(int entityType, int entityExtraData, int entitySlot, Tileset tileset, Palette palette, int addressUpdateEntities) {
		this.addressUpdateEntities = addressUpdateEntities;

		setEntityType(entityType, entityExtraData, entitySlot, tileset, palette);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				fireActionPerformed();
			}
		});
	}

	public void setEntityType(int entityType, int entityExtraData, int entitySlot, Tileset tileset, Palette palette) {
		// Listeners leave the previous tileset and palette only when different objects replace
		// them.
		if (this.tileset != null && this.tileset != tileset)
			this.tileset.removeChangeListener(tilesetChangeListener);
		if (this.palette != null && this.palette != palette)
			this.palette.removeChangeListener(paletteChangeListener);

		this.entityType = entityType;
		this.entityExtraData = entityExtraData;
		this.entitySlot = entitySlot;
		this.tileset = tileset;
		this.palette = palette;

		// Bits 0–1, 2–3 and 4–5 of each palette value give red, green and blue levels 0–3, scaled
		// to 0, 85, 170 or 255, so 0x3F becomes white.
		int colorIndex = 0;
		for (int color : palette.getColors())
			colors[colorIndex++] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);

		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);

		update();
	}

	public void setEntityJankenMatchDecision(int entityJankenMatchDecision) {
		this.entityJankenMatchDecision = entityJankenMatchDecision;
		update();
	}

	public void setEntitySpriteDescriptor(int entitySpriteDescriptor) {
		this.entitySpriteDescriptor = entitySpriteDescriptor;
		update();
	}

	public void setTileset(Tileset tileset) {
		this.tileset = tileset;
		update();
	}

	@Override
	public boolean isValid() {
		if (entityImage != null)
			return true;
		return false;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	private void update() {
		int[] memory = new int[65536];
		// The memory image is rebuilt from ROM on every call, so nothing carries over between
		// previews.
		RomManager.StaticAccess.copyFromROM(0, memory, 0, 16384 * 3);

		memory[0x296F] = 0xC9; // ret

		memory[0xC0F8] = 0x01;

		// Type 0x01 always goes in slot 0, and its extra data also sets one of two RAM bytes.
		if (entityType == 0x01) {
			entitySlot = 0;

			if (entityExtraData == 1)
				memory[0xC051] = 0x01;
			else if (entityExtraData != 0)
				memory[0xC054] = 0x09;
		}

		// Create the entity
		int slotAddress = 0xC300 + 32 * entitySlot;
		// Slots are 32 bytes from 0xC300, so slot 2 is at 0xC340; its address goes little-endian
		// into 0xC0F9 and 0xC0FA.
		memory[0xC0F9] = slotAddress & 0xFF;
		memory[0xC0FA] = slotAddress >> 8;
		memory[slotAddress] = entityType; // type
		memory[slotAddress + 3] = entityExtraData; // extra data
		memory[slotAddress + 7] = entitySpriteDescriptor & 0xFF;
		memory[slotAddress + 8] = entitySpriteDescriptor >> 8;
		memory[slotAddress + 12] = 0x40; // x
		memory[slotAddress + 14] = 0x40; // y
		memory[slotAddress + 23] = entityJankenMatchDecision; // Match/Lose/Draw rules

		// Every type but 0x4F starts with 255 in slot byte 9; the second run clears it.
		if (entityType != 0x4F)
			memory[slotAddress + 9] = 255;

		// Terminate the SAT
		memory[0xC706] = 0xD0;

		// Execute
		final Z80 z80 = Z80Factory.create(memory);
		z80.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(int address, int data, int cycles) {
				// Bank-select writes load that bank into the image; writes from 0xC740 to 0xC77F
				// abort the run.
				if (address == 0xFFFF) // Frame bank select reg
					RomManager.StaticAccess.loadBank2(memory, data);
				else if (address >= 0xC740 && address < 0xC780) // past the end of the SAT
					throw new ArrayIndexOutOfBoundsException("The SAT has overflown.");
			}
		});
		z80.execute(addressUpdateEntities); // updateEntities

		// Check the sprite descriptor is non-zero
		if ((memory[slotAddress + 8] << 8 | memory[slotAddress + 7]) == 0) {
			entityImage = null;
			return;
		}

		memory[0x04CE] = 0xC9; // ret
		memory[slotAddress + 9] = 0;
		z80.execute(addressUpdateEntities);

		// Find the bounds of the sprites
		int minX = 256;
		int maxX = 0;
		int minY = 256;
		int maxY = 0;
		// Y values are one byte each from 0xC700, and X/tile pairs are two bytes each from 0xC780.
		// A stored Y is one less than the drawn row, and rows reaching 240 wrap negative, so 0xF0
		// gives -15. Each sprite counts as 8 by 8.
		for (int spriteIndex = 6; spriteIndex < 64; spriteIndex++) { // The first six sprites are skipped
			if (memory[0xC700 + spriteIndex] == 0xD0) // The end of the sprites
				break;
			int y = memory[0xC700 + spriteIndex] + 1;
			if (y >= 240)
				y -= 256;
			int x = memory[0xC780 | spriteIndex << 1];
			if (y < minY)
				minY = y;
			if (y + 8 > maxY)
				maxY = y + 8;
			if (x < minX)
				minX = x;
			if (x + 8 > maxX)
				maxX = x + 8;
		}

		// Render the sprites and update graphics
		entityImage = null;
		// No sprites, or a box larger than 64 pixels either way, leaves no image and a 16 by 16
		// panel.
		if (maxX <= minX || maxY <= minY || maxX - minX > 64 || maxY - minY > 64) {
			setPreferredSize(new Dimension(16, 16));
			setSize(getPreferredSize());
		} else {
			entityImage = new BufferedImage(maxX - minX, maxY - minY, BufferedImage.TYPE_INT_RGB);

			// Try to keep a 2:1 scale but never larger than the maximum size
			Dimension maximumSize = getMaximumSize();
			// A 24-pixel box asks for 48 pixels unless the maximum size is smaller.
			int scaledWidth = entityImage.getWidth() * 2;
			int scaledHeight = entityImage.getHeight() * 2;
			if (scaledWidth > maximumSize.width)
				scaledWidth = maximumSize.width;
			if (scaledHeight > maximumSize.height)
				scaledHeight = maximumSize.height;

			setPreferredSize(new Dimension(scaledWidth, scaledHeight));
			setSize(getPreferredSize());

			int[] vram = tileset.getVRAM();
			for (int spriteIndex = 6; spriteIndex < 64; spriteIndex++) { // The first six sprites are skipped
				if (memory[0xC700 + spriteIndex] == 0xD0) // The end of the sprites
					break;
				int y = memory[0xC700 + spriteIndex] + 1;
				if (y >= 240)
					y -= 256;
				int x = memory[0xC780 | spriteIndex << 1];
				// Positions are relative to the box's top-left corner.
				Renderer.renderSpriteCharacter(vram, memory[0xC780 | (spriteIndex << 1) | 1], x - minX, y - minY, colors, entityImage);
			}
		}

		repaint();
	}

	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners)
			listener.actionPerformed(null);
	}

	public final void addActionListener(ActionListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			// Only tileset changes with data 256 or above rerun update.
			if (change.getData(tileset) >= 256)
				update();
		}
	};

	private final ChangeListener paletteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			int index = change.getData(palette);
			if (index < 0) {
				// Negative data names group -index - 1. Group 0 is ignored, and other groups
				// refresh colors 16 to 31 without rerunning update. A single index above 16
				// refreshes that color and redraws.
				int group = -index - 1;
				if (group < 1)
					return;
				int start = 16;
				int end = 32;
				for (int colorIndex = start; colorIndex < end; colorIndex++) {
					int color = palette.getColors()[colorIndex];
					colors[colorIndex] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
				}
			} else if (index > 16) {
				int color = palette.getColors()[index];
				colors[index] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
				update();
			}
		}
	};

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		if (entityImage != null) {
			graphics.drawImage(entityImage, 0, 0, getWidth(), getHeight(), null);
			// The red border shows selection and is drawn only with an image.
			if (selected) {
				graphics.setColor(Color.RED);
				graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			}
		}
	}
}
