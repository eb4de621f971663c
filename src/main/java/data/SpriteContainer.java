/*
 * Wraps a ROM record that either lists sprite pointers or is itself one sprite, and hands out
 * Sprite objects from a map shared by ROM address. The constructor picks the layout once and puts
 * a forwarding listener on each sprite, so sprite changes reach this container's listeners. The
 * per-index getters rebuild the sprite array on each call. sortTilesets ranks tilesets by how well
 * they cover the char codes the sprites use.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import rom.RomManager;

public class SpriteContainer implements Changable {
	private final int address;
	private final boolean singleSprite;
	private final HashMap<Integer, Sprite> sprites;
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();
	
	public SpriteContainer(int address, HashMap<Integer, Sprite> sprites) {
		this.address = address;
		this.sprites = sprites;
		boolean single = false;
		// Bit 7 of the first byte selects the single-sprite layout; otherwise that byte counts the
		// 16-bit pointers that follow it.
		if ((RomManager.StaticAccess.readByte(address) & 0x80) != 0) {
			single = true;
		}
		// Any pointer outside 0x8000–0xBFFF also forces the single layout; for example, a first
		// pointer of 0x7F00 makes the whole record one sprite.
		for (int spriteIndex = 0; spriteIndex < RomManager.StaticAccess.readByte(address) && !single; spriteIndex++) {
			int spriteAddress = RomManager.StaticAccess.readWord(address+1+2*spriteIndex);
			if (spriteAddress < 0x8000 || spriteAddress >= 0xC000) single = true;
		}
		singleSprite = single;
		
		if (RomManager.StaticAccess.readByte(address) > 0 && !single) {
			for (int spriteIndex = 0; spriteIndex < getSpriteCount(); spriteIndex++) {
				int spriteAddress = RomManager.StaticAccess.readWord(address+1+2*spriteIndex);
				// Sprites are keyed by ROM address in the shared map, so containers pointing at
				// the same address reuse one Sprite and each adds its listener to it.
				Sprite sprite = sprites.get(spriteAddress);
				if (sprite == null) {
					sprite = new Sprite(spriteAddress);
					sprites.put(spriteAddress, sprite);
				}
				sprite.addChangeListener(spriteListener);
			}
		} else if (RomManager.StaticAccess.readByte(address) > 0) {
			Sprite sprite = sprites.get(address);
			if (sprite == null) {
				sprite = new Sprite(address);
				sprites.put(address, sprite);
			}
			sprite.addChangeListener(spriteListener);
		}
	}
	
	public int getSpriteCount() {
		if (singleSprite) return 1;
		return RomManager.StaticAccess.readByte(address);
	}
	
	public Sprite[] getSprites() {
		if (singleSprite) {
			return new Sprite[] {sprites.get(address)};
		}
		Sprite[] sprites = new Sprite[getSpriteCount()];
		for (int i = 0; i < getSpriteCount(); i++) {
			sprites[i] = this.sprites.get(RomManager.StaticAccess.readWord(address+1+2*i));
		}
		return sprites;
	}
	
	public boolean isAlexSprite() {
		Sprite[] sprites = getSprites();
		// An empty container counts as not Alex.
		if (sprites.length <= 0) return false;
		return sprites[0].isAlexSprite();
	}
	
	public Tileset[] sortTilesets(Tileset[] tilesets) {
		final HashSet<Integer> charCodes = new HashSet<Integer>();
		for (Sprite sprite : getSprites()) {
			for (int charIndex = 0; charIndex < sprite.getSpriteCount(); charIndex++) {
				charCodes.add(sprite.getSpriteCharCode(charIndex));
			}
		}
		ArrayList<Tileset> list = new ArrayList<Tileset>(Arrays.asList(tilesets));
		Collections.sort(list, new Comparator<Tileset>() {
			@Override
			public int compare(Tileset o1, Tileset o2) {
				int matches1 = 0;
				for (Integer charCode : charCodes) {
					if (o1.contains(charCode)) matches1++;
				}
				int matches2 = 0;
				for (Integer charCode : charCodes) {
					if (o2.contains(charCode)) matches2++;
				}
				// Tilesets covering every char code sort first, ordered by how close their tile
				// count is to the code count. Partial ones sort by more matches, then by that
				// closeness. For example, with 5 codes, full matches with 8 and 6 tiles give 3 − 1
				// = 2, so the 6-tile set sorts first.
				if (matches1 < charCodes.size() && matches2 < charCodes.size()) {
					if (matches1 == matches2) {
						return Math.abs(o1.getCount() - charCodes.size()) - Math.abs(o2.getCount() - charCodes.size());
					}
					return matches2 - matches1;
				}
				// Only the sign of these extreme values matters to the sort.
				if (matches1 < charCodes.size()) return Integer.MAX_VALUE;
				if (matches2 < charCodes.size()) return Integer.MIN_VALUE;
				return Math.abs(o1.getCount() - charCodes.size()) - Math.abs(o2.getCount() - charCodes.size());
			}
		});
		return list.toArray(new Tileset[list.size()]);
	}
	
	public int[] getVRAM(int index, Tileset tileset) {
		Sprite[] sprites = getSprites();
		if (sprites[index].isAlexSprite()) {
			// Alex sprites take VRAM from an AlexFrame at 0x41c0 built from the sprite's frame,
			// and the passed tileset is ignored.
			return (new AlexFrame(0x41c0, sprites[index].getAlexFrame())).getVRAM();
		}
		return tileset.getVRAM();
	}
	
	public int getHpos(int index) {
		return getSprites()[index].getHpos();
	}
	
	public int getVpos(int index) {
		return getSprites()[index].getVpos();
	}
	
	public int[] getSAT(int index) {
		return getSprites()[index].getSAT();
	}
	
	public int getHitboxX(int index) {
		return getSprites()[index].getHitboxX();
	}
	
	public int getHitboxY(int index) {
		return getSprites()[index].getHitboxY();
	}
	
	public int getHitboxWidth(int index) {
		return getSprites()[index].getHitboxWidth();
	}
	
	public int getHitboxHeight(int index) {
		return getSprites()[index].getHitboxHeight();
	}
	
	public int getWeaponHitboxX(int index) {
		return getSprites()[index].getWeaponHitboxX();
	}
	
	public int getWeaponHitboxY(int index) {
		return getSprites()[index].getWeaponHitboxY();
	}
	
	public int getWeaponHitboxWidth(int index) {
		return getSprites()[index].getWeaponHitboxWidth();
	}
	
	public int getWeaponHitboxHeight(int index) {
		return getSprites()[index].getWeaponHitboxHeight();
	}
	
	public int getLength() {
		if (singleSprite) {
			return getSprites()[0].getLength();
		}
		// In the pointer layout the length is one count byte plus two bytes per pointer; for
		// example, 3 sprites take 7 bytes.
		return 1 + 2*getSpriteCount();
	}
	
	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeSprite");
	}
	
	@Override
	public final void fireChangeOccurred(Change change) {
		for (ChangeListener listener : listeners) {
			listener.changeOccurred(change);
		}
	}
	
	@Override
	public final void addChangeListener(ChangeListener listener) {
		if (!listeners.contains(listener)) {
			// A listener already present is not added again, and the newest listener is notified
			// first.
			listeners.addFirst(listener);
		}
	}
	
	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor attaches it to sprites.
	 */
	private final ChangeListener spriteListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			fireChangeOccurred(change);
		}
	};
	
	@Override
	public String toString() {
		return "Sprite@"+Integer.toHexString(address).toUpperCase();
	}
}
