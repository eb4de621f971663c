package data;

import changes.Changable;

import editors.KiddEd;
import java.util.HashSet;

import jalbenix.JalbeNixDataModel;
import jalbenix.JalbeNixEditorModel;
import jalbenix.data.JalbeNixMetaTileset;

import rom.RomManager;

import transactions.TransactionManager;

public class Level implements Changable {
	
	// aktuelle Leveldaten
	protected final int level; // level nummer: 0 ... n
	private BonusLevel bonusLevel;
	/**
	 * Each of the 30 entity slots takes 32 ints; slot 3 starts at index 96, and its first int is
	 * the type.
	 */
	private final int[] entityData = new int[32 * 30];
	private int[] entitySources;
	private int entityOctopusTentacle = 0;
	private int entitiesBank;
	
	/**
	 * löscht alle nicht mehr benutzen Level Screens
	 */
	private void clearLayout() {
		/*
		 * screenPointers kann Offsets enthalten, deshalb werden diese in einem "Arbeitsarray" gespeichert
		 */
		HashSet<Integer> usedScreenAddresses = new HashSet<Integer>();
		int[] screenPointers = getScreenPointers();
		
		// With scrollability 0x81, screen 0 is reached through the layout pointer, so its word is
		// placed at index 0.
		if (getScrollability() == 0x81) {
			// Screen 0 wird durch Level Pointer und nicht über Screen Pointer angesprochen
			int[] tmp = new int[screenPointers.length + 1];
			System.arraycopy(screenPointers, 0, tmp, 1, screenPointers.length);
			screenPointers = tmp;
			screenPointers[0] = READ_WORD(getLayoutPointer());
		}
		
		// Bonus screens are freed together with this level only when the bonus level is not
		// compressed.
		if (bonusLevel != null && !isCompressed()) {
			int[] bonusScreenpointers = bonusLevel.getScreenPointers();
			
			int[] s = screenPointers;
			screenPointers = new int[s.length + bonusScreenpointers.length];
			System.arraycopy(s, 0, screenPointers, 0, s.length);
			System.arraycopy(bonusScreenpointers, 0, screenPointers, s.length, bonusScreenpointers.length);
		}
		
		// kleinste Screen Address bestimmen
		int minScreenAddress = 0x10000;
		
		int[] entityScreenAddresses = getEntityScreenAddresses();
		
		// alle vom Level belegten Screens löschen
		for (int i = 0; i < screenPointers.length; i++) {
			// zeigt auf Screen Offset?
			if (screenPointers[i] < 0) {
				continue;
			}
			
			int screenAddress = READ_WORD(screenPointers[i]);
			
			// Only words in the banked window 0x8000..0xbfff are screen addresses.
			if (screenAddress < 0x8000 || screenAddress >= 0xc000) {
				continue;
			}
			
			// The lowest screen above the layout pointer bounds the gap that is compacted later;
			// 0x10000 means none was found.
			if (screenAddress < minScreenAddress && screenAddress > getLayoutPointer()) {
				minScreenAddress = screenAddress;
			}
			
			// Screen Address eintragen
			usedScreenAddresses.add(screenAddress);
			// Screen Size berechnen
			int size = calcScreenSize(screenAddress);
			
			// Wenn der naechste Screen direkt hinter diesem Screen beginnt, gehört ein weiteres Byte dazu
			if (i + 1 < screenPointers.length && screenPointers[i + 1] >= 0 && READ_WORD(screenPointers[i + 1]) == screenAddress + size + 1) {
				size++;
			}
			
			// Entity Daten, die im Screen liegen, vorher verschieben
			for (int sa : entityScreenAddresses) {
				if (sa >= RESOLVE_ADDRESS(screenAddress) && sa < RESOLVE_ADDRESS(screenAddress) + size) {
					relocateEntityData();
				}
			}
			
			// Screen Size freigeben
			RomManager.StaticAccess.fill(RESOLVE_ADDRESS(screenAddress), RESOLVE_ADDRESS(screenAddress) + size, 0xff);
			
			// Pointer freigeben
			for (int ii = i; ii < screenPointers.length; ii++) {
				// Every later pointer to the same screen is cleared too; those entries then read
				// 0xffff and are skipped at the range check.
				if (screenPointers[ii] >= 0) {
					if (READ_WORD(screenPointers[ii]) == screenAddress) {
						RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(screenPointers[ii]), 0xffff);
					}
				}
			}
		}
		
		// Layout Pointer suchen, welche exklusiv auf Screen Daten zeigen, die gelöscht wurden
		for (int p = getLayoutPointer(); READ_WORD(p) >= 0x8000 && READ_WORD(p) < 0xc000; p += 2) {
			boolean free = true;
			// For the k-th layout pointer (p = layout + 2k) only the pointers remaining from index
			// k are checked.
			lplines: for (int i = 0; i < screenPointers.length - (p - getLayoutPointer()) / 2; i++) {
				int addr = READ_WORD(p) + i * 2;
				if (isEntitiesLevelBank() && addr >= getEntityDataAddress() && addr < getEntityDataAddress() + entityScreenAddresses.length * 2) {
					// Layout überschneidet sich mit Entity Level Data - keine freien Leveldaten
					break lplines;
				}
				
				if (usedScreenAddresses.contains(READ_WORD(addr))) {
					// Pointer auf gelöschten Screen freigeben
					RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(addr), 0xffff);
				} else if (READ_WORD(addr) == 0xffff) {
					// unbenutzt
				} else if (READ_WORD(addr) >= 0x8000 && READ_WORD(addr) < 0xc000) {
					// A pointer to another live screen keeps the layout pointer, but only within
					// the screen count; past it the scan stops.
					if (i <= getMaxHorizontalScreenNumber() || i <= getMaxVerticalScreenNumber()) {
						// Pointer zeigt woanders hin - gültiger Pointer
						free = false;
					} else {
						break lplines;
					}
				} else {
					// Pointer zeigt irgendwo hin - Loop verlassen
					break lplines;
				}
				
			}
			// A break leaves free unchanged, so a layout pointer is released unless a live pointer
			// was found before the break.
			if (free) {
				// Layout Pointer freigeben
				RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(p), 0xffff);
			}
		}
		
		// benutzte Meta Tileset merken
		boolean metaTileset = JalbeNixDataModel.hasMetaTilesetsPerLevel() && getMetaTilesetPointer() >= getLayoutPointer() + screenPointers.length * 2 && getMetaTilesetPointer() < minScreenAddress;
		
		// Relocate unused Screen Layout into Freespace
		if (minScreenAddress < 0x10000 && minScreenAddress > getLayoutPointer() + screenPointers.length * 2) {
			// Screen Layout verschieben
			HashSet<Integer> freedAddresses = new HashSet<Integer>();
			
			for (int addr = getLayoutPointer() + screenPointers.length * 2; addr < minScreenAddress; addr++) {
				if (metaTileset && addr == getMetaTilesetPointer()) {
					addr += JalbeNixMetaTileset.getSize();
				}
				
				// A word that follows 0xffff or 0x0000 and still points at a freed screen is
				// cleared.
				if ((READ_WORD(addr - 2) == 0xffff || READ_WORD(addr - 2) == 0x0000) && usedScreenAddresses.contains(READ_WORD(addr))) {
					// Pointer auf gelöschten Screen freigeben
					RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(addr), 0xffff);
				}
				
				if (READ_BYTE(addr) == 0xff) {
					// A 0xc1 at +0x80 followed by 0x00 at +0xc2 marks a screen layout, so its 0x80
					// + 0x42 = 0xc2 bytes are skipped rather than zeroed.
					if (READ_BYTE(addr + 0x80) == 0xc1 && READ_BYTE(addr + 0x80 + 0x42) == 0x00) {
						addr += 0x80 + 0x42;
					} else {
						// Bytes are zeroed first and recorded, so relocateDataInRange does not
						// treat them as free space.
						RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(addr), 0x00);
						
						// alle Adressen markieren und dannach schauen, ob die folgenden Offsets alle leer sind
						freedAddresses.add(addr);
					}
				}
			}
			
			JalbeNixEditorModel.relocateDataInRange(RESOLVE_ADDRESS(getLayoutPointer() + screenPointers.length * 2), RESOLVE_ADDRESS(minScreenAddress), freedAddresses);
			
			// danach Zeiger entfernen, die auf 0x0000 zeigen
			for (int addr = getLayoutPointer() + screenPointers.length * 2; (addr + 1) < minScreenAddress && ((READ_WORD(addr) >= 0x8000 && READ_WORD(addr) < 0xc000) || (READ_WORD(addr) == 0x0000)); addr += 2) {
				if (READ_WORD(addr) > 0) {
					if (READ_WORD(READ_WORD(addr)) == 0xffff) {
						RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(addr), 0x0000);
						freedAddresses.add(addr);
						freedAddresses.add(addr + 1);
					}
				}
			}
			
			// mit 0xff füllen
			for (int addr = getLayoutPointer() + screenPointers.length * 2; addr < minScreenAddress; addr++) {
				if (metaTileset && addr == getMetaTilesetPointer()) {
					addr += JalbeNixMetaTileset.getSize();
				}
				// If any byte in the gap is neither 0x00 nor 0xff, data is still there, so only
				// the recorded bytes go back to 0xff and the gap is left otherwise untouched.
				if (READ_BYTE(addr) != 0x00 && READ_BYTE(addr) != 0xff) {
					for (Integer i : freedAddresses) {
						RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(i), 0xff);
					}
					
					return;
				}
			}
			
			// The gap is fully unused; fill it with 0xff but keep the meta tileset inside it.
			if (metaTileset) {
				RomManager.StaticAccess.fill(RESOLVE_ADDRESS(getLayoutPointer() + screenPointers.length * 2), RESOLVE_ADDRESS(getMetaTilesetPointer()), 0xff);
				RomManager.StaticAccess.fill(RESOLVE_ADDRESS(getMetaTilesetPointer() + JalbeNixMetaTileset.getSize()), RESOLVE_ADDRESS(minScreenAddress), 0xff);
			} else {
				RomManager.StaticAccess.fill(RESOLVE_ADDRESS(getLayoutPointer() + screenPointers.length * 2), RESOLVE_ADDRESS(minScreenAddress), 0xff);
			}
			
			for (Integer i : freedAddresses) {
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(i), 0xff);
			}
			
		}
	}
	
	/**
	 * These flags guard against re-entry: relocateDataInRange and moveTo check them, so a level
	 * does not move its own data in the middle of a move.
	 */
	private boolean moving = false;
	private boolean movingEntityData = false;
	
	/**
	 * verschiebt layout data
	 */
	public boolean relocate() {
		return relocate(0);
	}
	
	public boolean relocate(int size) {
		// The search is capped at one bank (0x4000 bytes).
		int free = KiddEd.findFreeBlock(Math.min(0x4000, calcRequiredSize() + size));
		if (free < 0) {
			return false;
		}
		
		return moveTo(free, size);
	}
	
	/**
	 * Kopiert einen Bildschirm, verschiebt aber nicht den ganzen Level. Setzt den neuen Bildschirm automatisch
	 */
	public boolean copyScreen(int hpos, int vpos) {
		int source = getScreenAddress(hpos, vpos);
		int offset = calcScreenSize(source);
		int address = KiddEd.findFreeBlock(offset, getBank());
		
		// Without room in the bank, the whole level is relocated and the screen is not copied or
		// set.
		if (address < 0) {
			return relocate();
		}
		
		RomManager.StaticAccess.copyBytes(RESOLVE_ADDRESS(source), address, offset);
		
		// 0x1a345 is stored as 0x8000 | 0x2345 = 0xa345.
		setScreenAddress(hpos, vpos, 0x8000 | (address & 0x3fff));
		
		return true;
	}
	
	/**
	 * is true while relocating
	 */
	public boolean isMoving() {
		return moving;
	}
	
	public boolean isMovingEntityData() {
		return movingEntityData;
	}
	
	/**
	 * Wenn sich 2 oder 3 Screen Layouts überlappen, werden alle Screens hinter dem ersten Layout verschoben
	 */
	public void relocateOverlappingScreenLayouts() {
		for (int screenAddress : getScreenAddresses()) {
			// Two layouts of 0xc2 bytes each plus the last marker must stay below 0xc000.
			if (screenAddress + 0x80 + 0x42 + 0x80 + 0x42 >= 0xc000) {
				continue;
			}
			
			if (READ_BYTE(screenAddress + 0x80 + 0x42) == 0x00 && READ_BYTE(screenAddress + 0x80 + 0x42 + 0x80) == 0xc1 && READ_BYTE(screenAddress + 0x80 + 0x42 + 0x80 + 0x42) == 0x00) {
				relocateScreenLayout(screenAddress);
			}
		}
	}
	
	/**
	 * verschiebt alle Screens, die noch als komprimierte Screens gespeichert sind in ein neues Layout Format
	 */
	public void rewriteLayout() {
		for (int screenAddress : getScreenAddresses()) {
			if (READ_BYTE(screenAddress) == 0xff && READ_BYTE(screenAddress + 0x80) == 0xc1 && READ_BYTE(screenAddress + 0x80 + 0x42) == 0x00) {
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(screenAddress), 0xfe);
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(screenAddress + 0x80), READ_BYTE(screenAddress + 0x80 - 1));
				// 0xc0 | 0x82 gives 0xc2; the byte before +0x80 is moved up one position.
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(screenAddress + 0x80 - 1), 0xc0 | ((0x80 + 2) & 0xff));
			}
		}
	}
	
	/**
	 * verschiebt ein Level an einen bestimmten Ort
	 */
	public boolean moveTo(final int address) {
		return moveTo(address, 0);
	}
	
	public boolean moveTo(final int address, int extraSpace) {
		final int size = calcRequiredSize();
		// Refuses nested moves and any block that would cross a bank: offset 0x3f00 with size
		// 0x200 ends past 0x4000 and is rejected.
		if (isMoving() || isMovingEntityData() || size <= 0 || (address & 0x3fff) + size + extraSpace > 0x4000) {
			return false;
		}
		
		for (int i = 0; i < size; i++) {
			if (RomManager.StaticAccess.readByte(address + i) != 0xff) {
				throw new RuntimeException("moveTo: " + Integer.toHexString(address + i) + " isn't free: " + Integer.toHexString(RomManager.StaticAccess.readByte(address + i)));
			}
		}
		
		// The target is zeroed so it no longer reads as free (0xff) while the move runs; the range
		// up to extraSpace counts as taken as well.
		RomManager.StaticAccess.fill(address, address + size + extraSpace, 0x00);
		
		try {
			moving = true;
			
			if (bonusLevel == null && JalbeNixEditorModel.isBonusLevelCompressed()) {
				JalbeNixEditorModel.relocateBonusLevel();
			}
			
			int entityPages = calcEntityDataSize();
			
			int[][] layout = decompressLayout();
			int[] newLayoutData = layout[0];
			int[] newLayoutPointers = layout[1];
			
			// neue Daten schreiben
			int newLayoutPointer = 0x8000 | (address & 0x3fff);
			
			Object bonusScreenPointer = null;
			// ScreenAdressen der neuen Daten
			int layoutDataStartAddr = address + calcPointersSize();
			
			if (bonusLevel != null) {
				// compact layout data
				int[][] bonusLayout = bonusLevel.decompressLayout();
				// freie Daten löschen
				clearLayout();
				int[] bonusPointers = bonusLayout[1];
				// Platz für die Pointer des Bonuslevels
				layoutDataStartAddr += bonusPointers.length * 2;
				// Layout Daten des Bonuslevels hinter die Leveldaten schreiben
				RomManager.StaticAccess.writeBytes(bonusLayout[0], layoutDataStartAddr + newLayoutData.length);
				int[] total = new int[newLayoutPointers.length + bonusPointers.length];
				System.arraycopy(newLayoutPointers, 0, total, 0, newLayoutPointers.length);
				for (int i = 0; i < bonusPointers.length; i++) {
					// Bonus pointers are relative to the bonus data, which follows the level data,
					// so they are shifted by the level data length.
					total[newLayoutPointers.length + i] = bonusPointers[i] + newLayoutData.length;
				}
				newLayoutPointers = total;
			} else {
				clearLayout();
			}
			
			// Layout Pointer generieren
			for (int i = 0; i < newLayoutPointers.length; i++) {
				// Pointers become bank-relative: data starting at 0x1a100 with a relative pointer
				// 0x40 gives 0x2140 (0x8000 is added by writePointers or earlier).
				newLayoutPointers[i] += layoutDataStartAddr & 0x3fff; // max 0x4000
			}
			
			RomManager.StaticAccess.writeBytes(newLayoutData, layoutDataStartAddr);
			setLayoutPointer(newLayoutPointer);
			setBank(address / 0x4000 /* block */);
			writePointers(newLayoutPointers);
			
			// The final block is pointer table, layout data, entity data, then the meta tileset at
			// the very end; entity data sits directly before the meta tileset.
			JalbeNixEditorModel.moveMetaTileset(level, address + size - JalbeNixMetaTileset.getSize());
			
			// Größe der Entity Daten muss gleich bleiben
			if (calcEntityDataSize() != entityPages) {
				throw new IllegalStateException("Size of entity data changed from " + entityPages + " to " + calcEntityDataSize() + " while moving level " + (level + 1) + " to " + Integer.toHexString(address) + ".");
			}
			
			moveEntityData(address + size - (calcEntityDataSize() + JalbeNixMetaTileset.getSize()));
			
			if (extraSpace > 0 && RomManager.StaticAccess.readByte(address + size) == 0x00) {
				// freien Bereich mit 0xff überschreiben
				RomManager.StaticAccess.fill(address + size, address + size + extraSpace, 0xff);
			}
			
			return true;
		} finally {
			moving = false;
		}
	}
	
	/**
	 * verschiebt nur die Entity Data
	 */
	protected boolean moveEntityData(int address) {
		if (isMovingEntityData()) {
			return false;
		}
		
		try {
			movingEntityData = true;
			
			int entityDataPages = getNumberOfEntityScreens();
			
			int entityDataAddress = address + entityDataPages * 2;
			
			// Daten sammeln, loeschen und eintragen
			int[][] entityDataXY = new int[entityDataPages][];
			// All entity screens are read before any are wiped; unreadable screens become one zero
			// byte.
			for (int i = 0; i < entityDataXY.length; i++) {
				try {
					int ead = resolveEntityScreenAddress(i);
					int c = calcEntityScreenSize(ead);
					if (c > 0) {
						entityDataXY[i] = RomManager.StaticAccess.readBytes(new int[c], ead);
					} else {
						entityDataXY[i] = new int[1];
					}
				} catch (Exception e) {
					entityDataXY[i] = new int[1];
				}
			}
			
			for (int i = 0; i < entityDataXY.length; i++) {
				try {
					int ead = resolveEntityScreenAddress(i);
					int c = calcEntityScreenSize(ead);
					if (c > 0) {
						RomManager.StaticAccess.fill(ead, ead + c, 0xff);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Entity Screen Address Pointers
			RomManager.StaticAccess.fill(RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()), RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()) + entityDataPages * 2, 0xff);
			
			// The first byte at the target is the expected fill value for every chunk written.
			int ff = RomManager.StaticAccess.readByte(entityDataAddress);
			for (int i = 0; i < entityDataXY.length; i++) {
				for (int o = 0; o < entityDataXY[i].length; o++) {
					if (RomManager.StaticAccess.readByte(entityDataAddress + o) != ff) {
						throw new IllegalArgumentException("moveEntityData: " + Integer.toHexString(entityDataAddress + o) + " isn't free: " + Integer.toHexString(RomManager.StaticAccess.readByte(entityDataAddress + o)) + " expected: " + Integer.toHexString(ff));
					}
				}
				
				// Neue Daten schreiben
				RomManager.StaticAccess.writeBytes(entityDataXY[i], entityDataAddress);
				
				// Screen Address Pointer
				RomManager.StaticAccess.writeByte(address + 2 * i, entityDataAddress & 0xff);
				// The pointer keeps the bank offset with 0x80 set: address 0x1a345 is stored as
				// 0x45, 0xa3.
				RomManager.StaticAccess.writeByte(address + 2 * i + 1, (0x80 | (entityDataAddress >> 8) & 0x3f)); // max 0x4000 group offset
				
				entityDataAddress += entityDataXY[i].length;
			}
			
			setEntityDataAddress(0x8000 | (address & 0x3fff));
			// 0x4000 bytes per bank, so 0x1a345 lies in bank 6.
			entitiesBank = address / 0x4000;
			
			return JalbeNixEditorModel.moveEntityData();
		} finally {
			movingEntityData = false;
		}
	}
	
	/**
	 * relocate all screens that are located in the given address range are relocated as well the entity data moves to another location, if it is
	 * before the end of the range
	 */
	public void relocateDataInRange(final int startAddress, final int endAddress, HashSet<Integer> freedAddresses) {
		if (!isMoving()) {
			int[] screenAddresses = getScreenAddresses();
			for (int i = 0; i < screenAddresses.length; i++) {
				if (RESOLVE_ADDRESS(screenAddresses[i]) >= startAddress && RESOLVE_ADDRESS(screenAddresses[i]) < endAddress) {
					int size = calcScreenSize(screenAddresses[i]);
					// The size is read before the move, since the old area is zeroed afterwards.
					boolean moved = relocateScreenLayout(screenAddresses[i]);
					
					if (moved) {
						for (int c = 0; c < size; c++) {
							RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(screenAddresses[i] + c), 0);
							freedAddresses.add(screenAddresses[i] + c);
						}
					}
				}
			}
		}
		
		if (!isMovingEntityData()) {
			int[] entityScreenAddresses = getEntityScreenAddresses();
			int entityDataAddress = RESOLVE_ADDRESS(getEntityDataAddress());
			// The pointer table itself overlapping the range also forces a move.
			boolean found = entityDataAddress + entityScreenAddresses.length * 2 > startAddress && entityDataAddress < endAddress;
			
			if (!found) {
				for (int entityScreenAddress : entityScreenAddresses) {
					if (entityScreenAddress >= startAddress && entityScreenAddress < endAddress) {
						found = true;
						break;
					}
				}
			}
			
			if (found) {
				// Groessen vor dem Verschieben speichern
				int[] sizes = new int[entityScreenAddresses.length];
				for (int i = 0; i < sizes.length; i++) {
					sizes[i] = calcEntityScreenSize(entityScreenAddresses[i]);
				}
				boolean moved = relocateEntityData();
				if (moved) {
					for (int i = 0; i < entityScreenAddresses.length * 2; i++) {
						freedAddresses.add(entityDataAddress + i);
					}
					RomManager.StaticAccess.fill(entityDataAddress, entityDataAddress + entityScreenAddresses.length * 2, 0);
					for (int i = 0; i < entityScreenAddresses.length; i++) {
						RomManager.StaticAccess.fill(entityScreenAddresses[i], entityScreenAddresses[i] + sizes[i], 0);
						for (int c = 0; c < sizes[i]; c++) {
							freedAddresses.add(entityScreenAddresses[i] + c);
						}
					}
				}
			}
		}
	}
	
	/**
	 * verschiebt nur die Entity Data
	 */
	public boolean relocateEntityData() {
		int size = calcEntityDataSize();
		
		int entityDataAddress = KiddEd.findFreeBlock(size, getBank());
		
		if (entityDataAddress < 0) {
			return false;
		}
		
		return moveEntityData(entityDataAddress);
	}
	
	/**
	 * verschiebt das Meta Tileset in einen freien Block
	 */
	public boolean relocateMetaTileset() {
		int entityDataAddress = KiddEd.findFreeBlock(JalbeNixMetaTileset.getSize(), getBank());
		
		if (entityDataAddress < 0) {
			return false;
		}
		
		return JalbeNixEditorModel.moveMetaTileset(level, entityDataAddress);
	}
	
	/**
	 * Setzt die Position einer Entität
	 */
	public void setEntityPosition(int entitySlt, int vpos, int hpos) {
		if (entitySlt < 0 || !isEntityValid(entitySlt)) {
			return;
		}
		
		// Type 0x01 is the start position, kept in two separate bytes that are written only on
		// change.
		if (entityData[entitySlt * 32] == 0x01) {
			// start position
			if (RomManager.StaticAccess.readByte(getAddressStartPositionHpos()) != (hpos & 0xff) || RomManager.StaticAccess.readByte(getAddressStartPositionVpos()) != (vpos & 0xff)) {
				RomManager.StaticAccess.writeByte(getAddressStartPositionHpos(), hpos & 0xff);
				RomManager.StaticAccess.writeByte(getAddressStartPositionVpos(), vpos & 0xff);
			}
		} else {
			if (entitySources[entitySlt] > 0) {
				if (entitySlt == entityOctopusTentacle) {
					// The tentacle has 8 parts of 4 bytes, each 8 pixels further right; hpos
					// wraps, so 0xf0 puts part 2 at 0x00.
					int entityDataAddress2 = RomManager.StaticAccess.readWord(28930 + (RomManager.StaticAccess.readByte(entitySources[entitySlt]) - 1) * 2) + 2;
					
					if (RomManager.StaticAccess.readByte(entityDataAddress2 + 1) != (vpos & 0xff) || RomManager.StaticAccess.readByte(entityDataAddress2 + 2) != (hpos & 0xff)) {
						for (int i = 0; i < 8; i++) {
							RomManager.StaticAccess.writeByte(entityDataAddress2 + 4 * i + 1, vpos & 0xff);
							RomManager.StaticAccess.writeByte(entityDataAddress2 + 4 * i + 2, (hpos + 8 * i) & 0xff);
						}
					}
				} else {
					if (RomManager.StaticAccess.readByte(entitySources[entitySlt] + 1) != (vpos & 0xff) || RomManager.StaticAccess.readByte(entitySources[entitySlt] + 2) != (hpos & 0xff)) {
						RomManager.StaticAccess.writeByte(entitySources[entitySlt] + 1, vpos & 0xff);
						RomManager.StaticAccess.writeByte(entitySources[entitySlt] + 2, hpos & 0xff);
					}
				}
			}
		}
	}
	
	/**
	 * registriert die Entität als Transaktionsobjekt
	 */
	public void startMovingEntity(int entitySlt) {
		// Entity transaction ids start at 192.
		TransactionManager.getInstance().addTransactionObject(this, 192 + entitySlt);
	}
	
	/**
	 * calculates the start address of the entity level data
	 */
	private int resolveEntityScreenAddressPointer(int entityDataIndex) {
		return RomManager.RESOLVE_ADDRESS(getEntityDataAddress() + entityDataIndex * 2, getEntitiesBank());
	}
	
	private int resolveEntityScreenAddressPointer(int hpos, int vpos) {
		return resolveEntityScreenAddressPointer(calcEntityIndex(hpos, vpos));
	}
	
	private int resolveEntityScreenAddress(int entityDataIndex) {
		if (entityDataIndex < 0) {
			throw new IllegalArgumentException("entityDataIndex must not be negative: " + entityDataIndex);
		}
		
		int entityScreenAddress = RomManager.getInstance().READ_WORD(getEntityDataAddress() + entityDataIndex * 2, getEntitiesBank());
		
		// Entity screens must lie in the banked window 0x8000..0xbfff.
		if (entityScreenAddress < 0x8000) {
			throw new IllegalArgumentException("Entity Screen Address (" + entityDataIndex + ") at $" + Integer.toHexString(RomManager.RESOLVE_ADDRESS(getEntityDataAddress() + entityDataIndex * 2, getEntitiesBank())) + " must be greater or equal to $8000: $" + Integer.toHexString(entityScreenAddress));
		} else if (entityScreenAddress >= 0xC000) {
			throw new IllegalArgumentException("Entity Screen Address (" + entityDataIndex + ") at $" + Integer.toHexString(RomManager.RESOLVE_ADDRESS(getEntityDataAddress() + entityDataIndex * 2, getEntitiesBank())) + " must not be located in RAM. $" + Integer.toHexString(entityScreenAddress));
		}
		return RomManager.RESOLVE_ADDRESS(entityScreenAddress, getEntitiesBank());
	}
}
