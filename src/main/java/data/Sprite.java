package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editor.Z80Factory;

import editors.TextProvider;

import jalbenix.JalbeNixAddresses;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * A sprite record in ROM. Bit 7 of byte 0 marks an Alex sprite: its low 7 bits hold the frame,
 * followed by count and hitbox; otherwise byte 0 is the count, then hitbox. After the header come
 * n Y bytes, then n pairs of X and character.
 */
public class Sprite implements Changable {

	/**
	 * The address of the sprite data (not name table data)
	 */
	private final int address;
	
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public Sprite(int address) {
		this.address = address;
	}
	
	/**
	 * 
	 * Precondition: {@link #isAlexSprite()} == true
	 */
	public int getAlexFrame() {
		if(isAlexSprite()) {
			return RomManager.StaticAccess.readByte(address) & 0x7f;
		}
		
		throw new UnsupportedOperationException("getAlexFrame can only be called for alex frames");
	}
	
	/**
	 * @return <code>true</code> if draws an alex frame
	 * 		   <code>false</code> in other cases.
	 */
	public boolean isAlexSprite() {
		if((RomManager.StaticAccess.readByte(address) & 0x80) != 0) {
			return true;
		}
		
		return false;
	}
	
	public int getSpriteCount() {
		if(isAlexSprite()) {
			return RomManager.StaticAccess.readByte(address+1);
		}
		
		return RomManager.StaticAccess.readByte(address);
	}
	
	/**
	 * Gets the hitboxIndex (= the byte offset in the hitbox table).
	 * The weapon hitbox is 4 bytes further than the hitbox
	 */
	public int getHitboxIndex() {
		if(isAlexSprite()) {
			return RomManager.StaticAccess.readByte(address+2);
		}
		
		return RomManager.StaticAccess.readByte(address+1);
	}
	
	/**
	 * 
	 * @return the weapon hitbox index or
	 * 		   <code>0</code> if this sprite does not have a weapon hitbox
	 */
	public int getWeaponHitboxIndex() {
		// Only these four Alex sprites have a weapon hitbox, stored 4 bytes after the normal one.
		if(isAlexSprite() &&
		   (address == 0x8DD1 ||
		    address == 0x8DE9 ||
		    address == 0x8E49 ||
		    address == 0x8E5E)) {
			return getHitboxIndex()+4;
		}
		
		return 0;
	}
	
	public void setHitboxIndex(int hitboxIndex) {

		if(hitboxIndex == getHitboxIndex()) {
			return;
		}

		// Key -2 marks hitbox changes, -1 the X alignment, and a sprite index the per-sprite
		// changes.
		TransactionManager.getInstance().addTransactionObject(this, -2);
		if(isAlexSprite()) {
			RomManager.StaticAccess.writeByte(address+2, hitboxIndex);
		} else {
			RomManager.StaticAccess.writeByte(address+1, hitboxIndex);
		}

	}
	
	public byte getHitboxX() {
		// Hitbox entries hold x, width, y and height. x and y are signed, so 0xF8 gives -8.
		return (byte) RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES+getHitboxIndex());
	}
	
	public int getHitboxWidth() {
		return RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES+getHitboxIndex()+1);
	}
	
	public byte getHitboxY() {
		return (byte) RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES+getHitboxIndex()+2);
	}
	
	public int getHitboxHeight() {
		return RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES+getHitboxIndex()+3);
	}

	public byte getWeaponHitboxX() {
		if(getWeaponHitboxIndex() == 0) {
			return 0;
		}
		return (byte) RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES+getWeaponHitboxIndex());
	}
	
	public int getWeaponHitboxWidth() {
		if(getWeaponHitboxIndex() == 0) {
			return 0;
		}
		return RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES+getWeaponHitboxIndex()+1);
	}
	
	public byte getWeaponHitboxY() {
		if(getWeaponHitboxIndex() == 0) {
			return 0;
		}
		return (byte) RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES+getWeaponHitboxIndex()+2);
	}
	
	public int getWeaponHitboxHeight() {
		if(getWeaponHitboxIndex() == 0) {
			return 0;
		}
		return RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES+getWeaponHitboxIndex()+3);
	}

	public byte getSpriteY(int spriteIndex) {
		if(isAlexSprite()) {
			return (byte) RomManager.StaticAccess.readByte(address+3+spriteIndex);
		}
		
		return (byte) RomManager.StaticAccess.readByte(address+2+spriteIndex);
	}
	
	public byte getSpriteX(int spriteIndex) {
		if(isAlexSprite()) {
			// X bytes follow all Y bytes, two per sprite: sprite 2 of 4 in an Alex sprite is at
			// address+3+4+4.
			return (byte) RomManager.StaticAccess.readByte(address+3+getSpriteCount()+2*spriteIndex);
		}
		
		return (byte) RomManager.StaticAccess.readByte(address+2+getSpriteCount()+2*spriteIndex);
	}
	
	public int getSpriteCharCode(int spriteIndex) {
		
		if(isAlexSprite()) {
			return getAlexSpriteCharCode(spriteIndex);
		}
		
		return RomManager.StaticAccess.readByte(address+2+getSpriteCount()+2*spriteIndex+1);
	}
	
	private int getAlexSpriteCharCode(int spriteIndex) {
		
		// Begin by getting the index of the character in the sprite table of the frame
		int foff = RomManager.StaticAccess.readByte(address+3+getSpriteCount()+2*spriteIndex+1);
		
		// Jump to the VDP sprite data of the frame and check if we don't exceed the data
		int msb = RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_ALEX_FRAME_DESCS + 2*getAlexFrame());
		// The frame's pattern list starts with a count byte, followed by one 2-byte pointer per
		// entry.
		int pAddress = RomManager.RESOLVE_ADDRESS(msb, 4);

		// If the character index exceeds the sprite datapoints in the frame, don't show a character
		if(foff >= RomManager.StaticAccess.readByte(pAddress++)) {
			return 0;
		}
		
		// Resolve the pattern address and convert it to a character code
		msb = RomManager.StaticAccess.readWord(pAddress+2*foff);
		// Patterns are 24 bytes apart from 0x10341: a pointer resolving to 0x10371 is character 2.
		return (RomManager.RESOLVE_ADDRESS(msb, 4) - JalbeNixAddresses.ADDRESS_ALEX_TILES)/24;
		
	}
	
	public void setSpriteCharCode(int spriteIndex, int charCode) {
		
		if(isAlexSprite()) {
			setAlexSpriteCharCode(spriteIndex, charCode);
		} else {

			int charIndexAddress = address+2+getSpriteCount()+2*spriteIndex+1;
			if(charCode != RomManager.StaticAccess.readByte(charIndexAddress)) {

				TransactionManager.getInstance().addTransactionObject(this, spriteIndex);
				RomManager.StaticAccess.writeByte(charIndexAddress, charCode);

			}

		}
		
	}
	
	private void setAlexSpriteCharCode(int spriteIndex, int charCode) {
				
		// Begin by getting the index of the character in the sprite table of the frame
		int foff = RomManager.StaticAccess.readByte(address+3+getSpriteCount()+2*spriteIndex+1);
		
		// Jump to the VDP sprite data of the frame and check if we don't exceed the data
		int msb = RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_ALEX_FRAME_DESCS + 2*getAlexFrame());
		int pAddress = RomManager.RESOLVE_ADDRESS(msb, 4);

		// If the character index exceeds the sprite datapoints in the frame, nothing can be changed
		if(foff >= RomManager.StaticAccess.readByte(pAddress)) {
			return;
		}
		
		// Resolve the current pattern address and point it to the new character if it differs
		msb = RomManager.StaticAccess.readWord(pAddress+1+2*foff);
		if(charCode != (RomManager.RESOLVE_ADDRESS(msb, 4) - JalbeNixAddresses.ADDRESS_ALEX_TILES)/24) {
			TransactionManager.getInstance().addTransactionObject(this, spriteIndex);
			// Stored back as a window pointer: character 2 gives 0x10371, which is masked to
			// 0x0371 and written as 0x8371.
			RomManager.StaticAccess.writeWord(pAddress+1+2*foff, 0x8000 | (JalbeNixAddresses.ADDRESS_ALEX_TILES + 24*charCode) & 0x3FFF);
		}
		
	}
	
	public int getHpos() {
		return 128;
		
	}
	
	public int getVpos() {
		return 96;
		
	}
	
	/**
	 * @return the entire SAT currently drawn by the sprite (256 bytes)
	 */
	public int[] getSAT() {
		
		final int[] memory = new int[65536];

		Z80 cpu = Z80Factory.create(memory);
		cpu.addOutputListener(new OutputListener() {
			
			@Override
			public void outputAvailable(int port, int value, int tstates) {

				if(port >= 0xc740 && port < 0xc780) {
					// Output on 0xC740-0xC77F is treated as a SAT overflow and aborts the render.
					throw new ArrayIndexOutOfBoundsException("The SAT has overflown in Sprite@" + Sprite.this + ".");
				}
					
			}
			
		});
		
		RomManager.StaticAccess.copyFromROM(0x0000, memory, 0x0000, 0xc000);
		
		// SAT write pointer
		memory[0xc009] = 0x00;
		// The routine appends entries at this pointer, starting at 0xC700.
		memory[0xc00a] = 0xc7;
		
		int base = 0xc300;
		
		memory[base] = 1;
		if(isAlexSprite()) {
			// Passing address+1 lines an Alex record up with the plain layout: count, hitbox, then
			// Y bytes.
			memory[base + 7] = (address + 1) & 0xff;
			memory[base + 8] = (address + 1) >> 8;
		} else {
			memory[base + 7] = address & 0xff;
			memory[base + 8] = address >> 8;
		}
		// HPOS
		memory[base + 12] = getHpos();
		// VPOS
		memory[base + 14] = getVpos();
		
		cpu.setIX(base);
		
		cpu.execute(0x26d7);
				
		// Insert StopFlag in SAT at the write pointer
		memory[memory[0xc00a] << 8 | memory[0xc009]] = 208; // 0xd0
		
	    final int[] SAT = new int[256];
	    // Copies all 256 bytes from 0xC700, including those past the stop flag.
	    System.arraycopy(memory, 0xc700, SAT, 0, SAT.length);
		
	    return SAT;
	    
	}
	
	/**
	 * Calculates the height of this sprite.
	 * Basically the highest sprite minus the lowest sprite.
	 * 
	 * @return the height of this sprite in pixels
	 */
	public int getHeight() {
		
		// Y values are signed and each sprite is 8 pixels tall: Ys of -8 and 0 give 8 - (-8) = 16.
		// With no sprites the result is -256.
		int minY = 256;
		int maxY = 0;
		
		for(int i=0; i<getSpriteCount(); i++) {
			
			int y = getSpriteY(i);
			if(y < minY) {
				minY = y;
			}
			
			if(y+8 > maxY) {
				maxY = y+8;
			}
			
		}
		
		return maxY - minY;
		
	}
	
	/**
	 * Calculates the length of this sprite in bytes.
	 * 
	 * @return the length of this sprite in bytes
	 */
	public int getLength() {
		
		// One Y byte plus an X and character pair per sprite: an Alex sprite with 4 sprites is 15
		// bytes.
		if(isAlexSprite()) {
			return 3 + getSpriteCount()*3;
		}
		
		return 2 + getSpriteCount()*3;
		
	}

	public void alignX(int hpos) {

		// Snap x to grid 
		TransactionManager.getInstance().addTransactionObject(this, -1);
		// Rounds each signed X to the nearest multiple of 8: 13 becomes 16 and -5 becomes -8. One
		// transaction covers every sprite.
		for(int i=0; i<getSpriteCount(); i++) {
			if(isAlexSprite()) {
				RomManager.StaticAccess.writeByte(address+3+getSpriteCount()+2*i, (getSpriteX(i)+4)&0xf8);
			} else {
				RomManager.StaticAccess.writeByte(address+2+getSpriteCount()+2*i, (getSpriteX(i)+4)&0xf8);
			}
		}
		
	}
	
	public void startMoving(int spriteIndex) {
		// setSpritePosition registers no transaction, so a move is registered only through this
		// call.
		TransactionManager.getInstance().addTransactionObject(this, spriteIndex);
	}

	public void setSpritePosition(int spriteIndex, int x, int y) {
		
		if(isAlexSprite()) {

			RomManager.StaticAccess.writeByte(address+3+spriteIndex, y & 0xff);
			RomManager.StaticAccess.writeByte(address+3+getSpriteCount()+2*spriteIndex, x & 0xff);

		} else {

			RomManager.StaticAccess.writeByte(address+2+spriteIndex, y & 0xff);
			RomManager.StaticAccess.writeByte(address+2+getSpriteCount()+2*spriteIndex, x & 0xff);

		}
		
	}

	public boolean contains(int spriteIndex, byte px, byte py) {
		// Hit test on the 8x8 box at the sprite's signed position.
		if(px >= getSpriteX(spriteIndex) && px < getSpriteX(spriteIndex)+8 &&
			py >= getSpriteY(spriteIndex) && py < getSpriteY(spriteIndex)+8) {
			return true;
		}
		
		return false;
	}

	
	/* ---------------------------- Changable Implementation ---------------------------- */

	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeSprite");
	}

	@Override
	public final void fireChangeOccurred(Change change) {
		for(ChangeListener listener : listeners) {
			listener.changeOccurred(change);
		}
	}

	@Override
	public final void addChangeListener(ChangeListener listener) {
		if(!listeners.contains(listener)) {
			listeners.addFirst(listener);
		}
	}

	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public String toString() {
		return Integer.toHexString(address);
	}

}
