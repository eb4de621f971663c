package data;

import changes.Changable;

import editors.KiddEd;
import java.util.HashSet;
import jalbenix.JalbeNixEditorModel;
import jalbenix.data.JalbeNixMetaTileset;

import rom.RomManager;

public class Level implements Changable {
	private BonusLevel bonusLevel;
	private boolean writingPointers;

	private int resolveEntityScreenAddress(int screenX, int screenY) {
		return resolveEntityScreenAddress(calcEntityIndex(screenX, screenY));
	}

	/**
	 * Example: maxV 2, startV 1, maxH 3, startH 1, screen (2,1) gives 2 + 0*3 + 2 - 1 = 3.
	 */
	protected int calcEntityDataIndex(int screenX, int screenY) {
		return getMaxVerticalScreenNumber()
		        + (screenY - this.getStartVerticalScreenNumber())
		        * (this.getMaxHorizontalScreenNumber()) + screenX
		        - this.getStartHorizontalScreenNumber();
	}

	/**
	 * For 129 the start row is one above the start vertical number. The start column is always one
	 * left of the start horizontal number.
	 */
	private boolean isStartScreen(int screenX, int screenY) {
		if (this.getScrollability() == 129)
			if (screenY != this.getStartVerticalScreenNumber() - 1)
				return false;
			else;
		else if (screenY != this.getStartVerticalScreenNumber())
			return false;
		if (screenX == this.getStartHorizontalScreenNumber() - 1)
			return true;
		else
			return false;
	}

	public int calcEntityIndex(int screenX, int screenY) {
		if (this.getAddressUpdateLevelEntities() == 0x6F48) {
			return this.calcScreenNumber(screenX, screenY) & 0x7F;
		} else
			return this.calcEntityDataIndex(screenX, screenY) + 1;
	}

	protected int calcScreenNumber(int screenX, int screenY) {
		int screenNumber = screenX + screenY;

		if (this.getScrollability() == 129 && screenX > 0) {
			screenNumber += this.getMaxVerticalScreenNumber() - screenY;
		}
		if ((this.getScrollability() & 64) != 0) { // UP_DOWN
			screenNumber += screenY * (this.getMaxHorizontalScreenNumber());
		}
		if ((this.getScrollability() & 32) != 0 && screenY > 0) { // RIGHT_LEFT
			screenNumber = this.getMaxHorizontalScreenNumber() + 1 + screenX;
		}

		// Bit 0x80 marks every screen except the start screen, and is always set for castles.
		// calcEntityIndex may strip it with & 0x7F.
		if (!isStartScreen(screenX, screenY)
		        || this.getScrollability() == 128) { // Castle
			screenNumber |= 0x80;
		}
		return screenNumber;
	}

	protected int calcPointersSize() {
		return this.calcPointersSize(this.getScrollability(),
		        this.getMaxHorizontalScreenNumber() + 1,
		        this.getMaxVerticalScreenNumber() + 1);
	}

	protected int calcPointersSize(int scrollability, int horizontalScreenNum,
	        int verticalScreenNum) {
		return calcPointersSize(scrollability, horizontalScreenNum,
		        verticalScreenNum, getValidScreens());
	}

	private int calcPointersSize(int scrollability, int horizontalScreenNum,
	        int verticalScreenNum, boolean[][] validScreens) {
		if (scrollability == 128) {
			// Castle bounds come from the valid screens: at least one column, and rows down to the
			// lowest valid one.
			if (validScreens != null) {
				verticalScreenNum = 0;
				horizontalScreenNum = 1;
				for (int i = 0; i < validScreens.length; i++)
					for (int j = 0; j < validScreens[i].length; j++)
						if (validScreens[i][j]) {
							if (i + 1 > verticalScreenNum)
								verticalScreenNum = i + 1;
							if (j + 1 > horizontalScreenNum)
								horizontalScreenNum = j + 1;
						}
			}

			return verticalScreenNum * horizontalScreenNum * 2 * 2 + (verticalScreenNum + horizontalScreenNum + 1) * 2;
		} else if (scrollability == 129) {
			return (horizontalScreenNum + verticalScreenNum) * 2 + 4;
		} else if ((scrollability & 64) != 0) {
			return (horizontalScreenNum + 4) * 2 + (verticalScreenNum + 4) * 2;
		} else if ((scrollability & 32) != 0) {
			return (horizontalScreenNum + 2) * 2 + (verticalScreenNum + 1) * 2;
		} else
			return calcScreenCount(scrollability, horizontalScreenNum,
			        verticalScreenNum) * 2 + 2;
	}

	private boolean relocateScreenLayout(int address) {
		int newAddress = KiddEd.findFreeBlock(calcScreenSize(address),
		        this.getBank());
		if (newAddress < 0)
			return false;
		return moveScreenLayout(address, newAddress);
	}

	/**
	 * Each destination byte must be 0xFF unless it overlaps the source. The source is read in full
	 * before it is cleared, so overlapping moves keep their data. Then every screen pointer
	 * holding the old address is aimed at the new block.
	 */
	private boolean moveScreenLayout(int address, int newAddress) {
		int size = this.calcScreenSize(address);
		for (int j = 0; j < size; j++) {
			if (RomManager.StaticAccess.readByte(newAddress + j) != 0xFF
			        && (newAddress + j < RESOLVE_ADDRESS(address) || newAddress
			                + j >= RESOLVE_ADDRESS(address) + size)) {
				System.err.println("moveScreenLayout: "
				        + Integer.toHexString(newAddress + j) + " isn't free: "
				        + Integer.toHexString(RomManager.StaticAccess.readByte(newAddress
				                + j)));
				return false;
			}
		}

		int[] d = RomManager.StaticAccess.readBytes(new int[size], RESOLVE_ADDRESS(address));
		RomManager.StaticAccess.fill(RESOLVE_ADDRESS(address), RESOLVE_ADDRESS(address) + size, 0xFF);
		RomManager.StaticAccess.writeBytes(d, newAddress);

		int[] pointers = this.getScreenPointers();
		for (int i = 0; i < pointers.length; i++)
			if (pointers[i] >= 0 && READ_WORD(pointers[i]) == address) {
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(pointers[i]), newAddress
				        & 0xFF);
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(pointers[i] + 1),
				        (newAddress >> 8 & 0x3F) | 0x80);
			}
		return true;
	}

	/**
	 * writePointers only reuses 0xFF bytes, so the old table has to be cleared first.
	 */
	private void setPointers(int[] pointers) {
		clearPointers();
		writePointers(pointers);
	}

	/**
	 * Every pointer word aiming into 0x8000-0xBFFF becomes 0xFFFF, and so does each later word
	 * with the same target. For 129 the first top word is added so that its target is cleared too.
	 * Bonus pointers count only when the level isn't compressed.
	 */
	private void clearPointers() {
		HashSet<Integer> set = new HashSet<Integer>();
		int[] pointers = this.getScreenPointers();

		if (getScrollability() == 129) {
			int[] p2 = new int[pointers.length + 1];
			System.arraycopy(pointers, 0, p2, 1, pointers.length);
			pointers = p2;
			pointers[0] = READ_WORD(getLayoutPointer());
		}

		if (bonusLevel != null && !this.isCompressed()) {
			int[] p2 = bonusLevel.getScreenPointers();
			int[] p3 = pointers;
			pointers = new int[pointers.length + p2.length];
			System.arraycopy(p3, 0, pointers, 0, p3.length);
			System.arraycopy(p2, 0, pointers, p3.length, p2.length);
		}

		for (int i = 0; i < pointers.length; i++) {
			if (pointers[i] >= 0) {
				int address2 = READ_WORD(pointers[i]);
				if (address2 >= 0x8000 && address2 < 0xC000) {
					set.add(address2);
					for (int j = i; j < pointers.length; j++)
						if (pointers[j] >= 0 && READ_WORD(pointers[j]) == address2) {
							RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(pointers[j]),
							        0xFFFF);
						}
				}
			}
		}
		// Walks the top table. In each sub-table, entries naming a cleared screen become 0xFFFF,
		// and the top entry is cleared too when nothing else is left. The walk stops at the first
		// top word outside 0x8000-0xBFFF.
		for (int i = getLayoutPointer(); READ_WORD(i) >= 0x8000
		        && READ_WORD(i) < 0xC000; i += 2) {
			boolean b = true;
			for (int j = 0; j < pointers.length
			        - (i - getLayoutPointer()) / 2; j++) {
				int address = READ_WORD(i) + j * 2;

				if (set.contains(READ_WORD(address)))
					RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(address), 0xFFFF);
				else if (READ_WORD(address) != 0xFFFF) {
					b = false;
					if (READ_WORD(address) < 0x8000
					        || READ_WORD(address) >= 0xC000)
						break;
				}

			}
			if (b)
				RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(i), 0xFFFF);
		}

		int maxPointer = 0;
		for (int i : pointers)
			if (i > maxPointer)
				maxPointer = i;

		// Everything from the layout pointer through the highest pointer word is marked free.
		RomManager.StaticAccess.fill(RESOLVE_ADDRESS(this.getLayoutPointer()),
		        RESOLVE_ADDRESS(maxPointer + 2), 0xFF);
	}

	private void writePointers(int[] pointers) {
		writePointers(pointers, null);
	}

	/**
	 * Builds the whole pointer table in memory, then copies it to the ROM at the layout pointer.
	 * Entries of pointers are rewritten in place when a screen is moved. A nested call throws, and
	 * the finally block always clears the flag and refreshes the valid screens, even after a
	 * failure.
	 */
	private void writePointers(int[] pointers, int[][] castlePointerMatrix) {
		try {
			if (writingPointers)
				throw new IllegalStateException(
				        "writePointers failed because an attempt to write pointers has already been started before.");
			writingPointers = true;
			boolean[][] vs = (castlePointerMatrix == null) ? this.getValidScreens()
			        : null;

			int maxHorizontalIndex = (castlePointerMatrix == null) ? this.getMaxHorizontalScreenNumber() + 1
			        : castlePointerMatrix[0].length;
			int maxVerticalIndex = (castlePointerMatrix == null) ? this.getMaxVerticalScreenNumber() + 1
			        : castlePointerMatrix.length;
			// With bit 0x4 the column count is the start horizontal screen number. Scrollability 1
			// always uses a single column.
			if ((this.getScrollability() & 0x4) != 0)
				maxHorizontalIndex = this.getStartHorizontalScreenNumber();
			if (this.getScrollability() == 1)
				maxHorizontalIndex = 1;
			int pointersSize = this.calcPointersSize(this.getScrollability(),
			        maxHorizontalIndex, maxVerticalIndex, vs);
			// If the table would end above 0x8AE2 and at most at 0x8AE8, a compressed bonus level
			// is relocated first. A failed relocation throws before anything is written.
			if (this.getLayoutPointer() + pointersSize > 0x8ae2
			        && this.getLayoutPointer() + pointersSize <= 0x8ae8) {
				if (JalbeNixEditorModel.isBonusLevelCompressed())
					if (JalbeNixEditorModel.relocateBonusLevel() == false)
						throw new IllegalStateException(
						        "writePointers failed because Bonus Level couldn't be relocated");
			}

			if (bonusLevel != null) {
				pointersSize += 2 * bonusLevel.calcScreenCount();
			}

			HashSet<Integer> set = new HashSet<Integer>();
			// Free bytes are 0xFF. The leading free bytes of the target range are set to 0 so
			// findFreeBlock cannot hand them out while screens are moved below. Every address held
			// this way goes into set and is given back as 0xFF afterwards.
			for (int i = 0; i < pointersSize
			        && this.READ_BYTE(getLayoutPointer() + i) == 0xFF; i++) {
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(getLayoutPointer() + i), 0);
				set.add(RESOLVE_ADDRESS(getLayoutPointer() + i));
			}

			int minPointer = 0x10000;
			for (int pointer : pointers) {
				if (pointer >= this.getLayoutPointer()
				        && pointer < minPointer)
					minPointer = pointer;
				// A screen whose data lies inside the range the new table will occupy is moved to
				// a free block first, and every entry of pointers naming it is updated. Its old
				// bytes are held at 0 for the same reason. A failed move ends this loop, and the
				// range check further down then decides.
				if (pointer >= this.getLayoutPointer()
				        && pointer < this.getLayoutPointer() + pointersSize) {
					int size = this.calcScreenSize(pointer);
					int freeBlock = KiddEd.findFreeBlock(size,
					        this.getBank());
					if (freeBlock < 0)
						break;
					if (!moveScreenLayout(pointer, freeBlock))
						break;
					for (int i = 0; i < pointers.length; i++) {
						if (pointers[i] == pointer)
							pointers[i] = 0x8000 | (freeBlock & 0x3FFF);
					}

					RomManager.StaticAccess.fill(RESOLVE_ADDRESS(pointer),
					        RESOLVE_ADDRESS(pointer) + size, 0);
					for (int i = 0; i < size; i++) {
						set.add(RESOLVE_ADDRESS(pointer) + i);
					}
				}
			}
			if (minPointer < 0xC000) {
				for (int i = minPointer - 1; i >= this.getLayoutPointer()
				        && this.READ_BYTE(i) == 0; i--)
					RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(i), 0xFF);
			}

			for (Integer i : set)
				RomManager.StaticAccess.writeByte(i, 0xFF);

			// The range may only be overwritten if it holds one repeated byte. Otherwise one
			// relocation of the table is tried, and if the bytes are still mixed the check below
			// throws.
			int ff = this.READ_BYTE(getLayoutPointer());
			for (int i = 0; i < pointersSize; i++)
				if (this.READ_BYTE(getLayoutPointer() + i) != ff) {
					int newLayoutPointer = KiddEd.findFreeBlock(pointersSize,
					        this.getBank());
					if (newLayoutPointer >= 0)
						this.setLayoutPointer(0x8000 | (newLayoutPointer & 0x3FFF));
					break;
				}

			for (int i = 0; i < pointersSize; i++)
				if (this.READ_BYTE(getLayoutPointer() + i) != ff)
					throw new IllegalStateException(
					        "writePointers failed because there was other data in the pointers range.");

			int layoutTop = getLayoutPointer() & 0x3FFF;
			int[] layoutTable = new int[pointersSize];
			// index of the next table entry
			int pointer = 0;
			// index of the next screen pointer in pointers
			int pointer2 = 0;
			// index of the next data entry
			int pointer1;
			int layoutPointer2;
			// Castle order: one word per row, one per column, the row-major screen words,
			// column-major copies of them, then one last word. With 2 rows and 3 columns that is 4
			// + 6 + 12 + 12 + 2 = 36 bytes, as calcPointersSize computes.
			if (this.getScrollability() == 128) { // Castle
				int initialPointer = -1;
				if (castlePointerMatrix != null) {
					maxVerticalIndex = castlePointerMatrix.length;
					maxHorizontalIndex = castlePointerMatrix[0].length;
				} else {
					maxVerticalIndex = 0;
					maxHorizontalIndex = 1;
					if (vs != null)
						for (int i = 0; i < vs.length; i++)
							for (int j = 0; j < vs[i].length; j++)
								if (vs[i][j]) {
									if (i + 1 > maxVerticalIndex)
										maxVerticalIndex = i + 1;
									if (j + 1 > maxHorizontalIndex)
										maxHorizontalIndex = j + 1;
								}
					if (maxVerticalIndex <= 0 || maxHorizontalIndex <= 0)
						throw new IllegalStateException("Failed to write pointers for castle layout because there are no valid screens.");
				}
				pointer1 = maxVerticalIndex * 2;
				int dataPointer = (maxHorizontalIndex + maxVerticalIndex) * 2;

				layoutPointer2 = 0x8000 | (pointer1 + layoutTop);

				int extraPointerStart = -1;
				for (int x = 0; x < maxVerticalIndex; x++) {
					// A pointer word is the low byte, then 0x80 | bits 8-13, which places it in
					// 0x8000-0xBFFF. With layoutTop 0x1100 and index 0x23, 0x1123 gives the bytes
					// 0x23, 0x91.
					layoutTable[pointer++] = (dataPointer + layoutTop) & 0xFF;
					layoutTable[pointer++] = 0x80 | ((dataPointer + layoutTop) & 0x3FFF) >> 8;
					// A matrix entry >= 0 picks the pointer index directly. Otherwise each valid
					// screen advances to the next index. The index is capped at the last entry,
					// and -1 reads entry 0.
					for (int y = 0; y < maxHorizontalIndex; y++) {
						if (castlePointerMatrix != null
						        && castlePointerMatrix[x][y] >= 0)
							initialPointer = castlePointerMatrix[x][y];
						else if (vs != null && vs[x][y]) {
							initialPointer++;
						}
						if (initialPointer >= pointers.length)
							initialPointer = pointers.length - 1;
						int p = pointers[Math.max(initialPointer, 0)];
						layoutTable[dataPointer++] = p & 0xFF;
						layoutTable[dataPointer++] = 0x80 | (p & 0x3FFF) >> 8;
					}
					// Room for the bonus level words is left right after the first row, matching
					// the space added to pointersSize.
					if (x == 0 && bonusLevel != null) {
						extraPointerStart = dataPointer;
						dataPointer += bonusLevel.calcScreenCount() * 2;
					}
				}
				for (int y = 0; y < maxHorizontalIndex; y++) {
					layoutTable[pointer1++] = (dataPointer + layoutTop) & 0xFF;
					layoutTable[pointer1++] = 0x80 | ((dataPointer + layoutTop) & 0x3FFF) >> 8;
					// Each column word is copied from row x, column y, so every castle screen is
					// stored twice. setScreenAddress writes both copies.
					for (int x = 0; x < maxVerticalIndex; x++) {
						int pointer3 = ((layoutTable[x * 2] | layoutTable[x * 2 + 1] << 8)
						        + 2 * y & 0x3FFF) - layoutTop;
						layoutTable[dataPointer] = layoutTable[pointer3];
						dataPointer++;
						layoutTable[dataPointer] = 0x80 | layoutTable[pointer3 + 1];
						dataPointer++;
					}
				}

				// The final word repeats the first screen of the first row.
				int pointer3 = ((layoutTable[0] | (layoutTable[1] << 8)) & 0x3FFF)
				        - layoutTop;
				layoutTable[dataPointer] = layoutTable[pointer3];
				dataPointer++;
				layoutTable[dataPointer] = 0x80 | layoutTable[pointer3 + 1];
				dataPointer++;

				// bonus level pointers go into the space reserved after the first row
				if (extraPointerStart >= 0) {
					// After the swap, (pointer1 - pointer) / 2 below equals the column count.
					pointer = pointer1;
					pointer1 = extraPointerStart;

				}
			} else {
				// The first top word points at the row data. For 129 a second top word points at
				// column 0, whose first entry reuses the start screen's word at index 4. With 3
				// columns and 2 rows this takes 4 + 6 + 4 = 14 bytes.
				if ((this.getScrollability() & 0x1) != 0) {
					pointer1 = 2;
					if ((this.getScrollability() & 128) != 0) {
						pointer1 += 2;
					}
					layoutPointer2 = 0x8000 | (pointer + layoutTop);
					layoutTable[pointer++] = (pointer1 + layoutTop) & 0xFF;
					layoutTable[pointer++] = 0x80
					        | ((pointer1 + layoutTop) & 0x3FFF) >> 8;

					if ((this.getScrollability() & 128) != 0) {
						for (int x = 0; x < maxHorizontalIndex; x++) {
							// Column 0 takes pointers[0]. Later columns take the entries after the
							// vertical ones, at V + x - 1.
							int p = x > 0 ? maxVerticalIndex + x - 1
							        : pointer2++;
							int ptr = pointers[p];
							layoutTable[pointer1++] = ptr & 0xFF;
							layoutTable[pointer1++] = 0x80 | (ptr & 0x3FFF) >> 8;
						}
						layoutPointer2 = 0x8000 | (pointer + layoutTop);
						layoutTable[pointer++] = (pointer1 + layoutTop) & 0xFF;
						layoutTable[pointer++] = 0x80
						        | ((pointer1 + layoutTop) & 0x3FFF) >> 8;
						layoutTable[pointer1++] = layoutTable[4];
						layoutTable[pointer1++] = layoutTable[5];
					}
					for (int y = 0; y < maxVerticalIndex; y++) {
						if ((this.getScrollability() & 128) == 0 || y != 0) {
							int ptr = pointers[pointer2++];
							layoutTable[pointer1++] = ptr & 0xFF;
							layoutTable[pointer1++] = 0x80 | (ptr & 0x3FFF) >> 8;
						}
					}
				} else {
					pointer1 = maxVerticalIndex * 2;
					if ((this.getScrollability() & 64) != 0) { // UpDown
						pointer1 += 8;
					} else if ((this.getScrollability() & 32) != 0) { // RightLeft
						pointer1 += 2;
					}
					layoutPointer2 = 0x8000 | (pointer + layoutTop);
					for (int y = 0; y < maxVerticalIndex; y++) {
						layoutTable[pointer++] = (pointer1 + layoutTop) & 0xFF;
						layoutTable[pointer++] = 0x80
						        | ((pointer1 + layoutTop) & 0x3FFF) >> 8;
						// Rows after the first hold four screens here and two in the RightLeft
						// branch, and get extra top entries that start one word before their data.
						if ((this.getScrollability() & 64) != 0 && y > 0) { // UpDown
							layoutPointer2 = 0x8000 | (pointer + layoutTop);
							layoutTable[pointer++] = ((pointer1 - 2) + layoutTop) & 0xFF;
							layoutTable[pointer++] = 0x80
							        | (((pointer1 - 2) + layoutTop) & 0x3FFF) >> 8;
							layoutTable[pointer++] = (pointer1 + layoutTop) & 0xFF;
							layoutTable[pointer++] = 0x80
							        | ((pointer1 + layoutTop) & 0x3FFF) >> 8;
							layoutTable[pointer++] = ((pointer1 + 2) + layoutTop) & 0xFF;
							layoutTable[pointer++] = 0x80
							        | (((pointer1 + 2) + layoutTop) & 0x3FFF) >> 8;
							layoutTable[pointer++] = ((pointer1 + 4) + layoutTop) & 0xFF;
							layoutTable[pointer++] = 0x80
							        | (((pointer1 + 4) + layoutTop) & 0x3FFF) >> 8;
							maxHorizontalIndex = 4;
						} else if ((this.getScrollability() & 32) != 0 && y > 0) { // RightLeft
							layoutPointer2 = 0x8000 | (pointer + layoutTop);
							layoutTable[pointer++] = ((pointer1 - 2) + layoutTop) & 0xFF;
							layoutTable[pointer++] = 0x80
							        | (((pointer1 - 2) + layoutTop) & 0x3FFF) >> 8;
							maxHorizontalIndex = 2;
						}
						for (int x = 0; x < maxHorizontalIndex; x++) {
							int ptr = pointers[pointer2++];
							layoutTable[pointer1++] = ptr & 0xFF;
							layoutTable[pointer1++] = 0x80 | (ptr & 0x3FFF) >> 8;
						}
					}
				}
			}
			// layoutPointer2 ends at the last secondary top entry written. getScreenPointer reads
			// bit-1 layouts through it.
			this.setLayoutPointer2(layoutPointer2);

			if (bonusLevel != null) {
				// The bonus level shares this layout pointer. Its horizontal range starts at the
				// count of screen words written before the bonus slot.
				int bonus_first_pointer = (pointer1 - pointer) / 2;
				for (int i = 0; i < bonusLevel.calcScreenCount(); i++) {
					if (pointers.length - bonusLevel.calcScreenCount() + i < 0)
						break;
					int x = pointers[pointers.length
					        - bonusLevel.calcScreenCount() + i];
					layoutTable[pointer1++] = x & 0xFF;
					layoutTable[pointer1++] = 0x80 | (x & 0x3FFF) >> 8;
				}
				bonusLevel.setMaxHorizontalScreenNumber(bonus_first_pointer + bonusLevel.calcScreenCount() - 1);
				bonusLevel.setStartHorizontalScreenNumber(bonus_first_pointer + 1);
				bonusLevel.setLayoutPointer(this.getLayoutPointer());
				JalbeNixEditorModel.fixBonusLevelEntities();
			}

			// Every written word has 0x80 in its high byte, so the first 0,0 word marks the end of
			// the filled part. Only that prefix is copied.
			int i = 0;
			while (i * 2< layoutTable.length && (layoutTable[i * 2] != 0 || layoutTable[i * 2 + 1] != 0)) {
				i++;
			}
			RomManager.StaticAccess.copyToROM(layoutTable, 0, RESOLVE_ADDRESS(this.getLayoutPointer()),
			        i * 2);
		} finally {
			writingPointers = false;
			this.updateValidScreens();
		}
	}

	public int calcRequiredSize() {
		return this.calcDecompressedSize() + calcEntityDataSize()
		        + JalbeNixMetaTileset.getSize();
	}

	private int calcDecompressedSize() {
		int r = this.calcScreenCount() * 195 + this.calcPointersSize();
		if (bonusLevel != null)
			r += bonusLevel.calcScreenCount() * 197;
		return r;
	}

	private int calcEntityDataSize() {
		int size = 0;

		int numberOfEntityScreens = getNumberOfEntityScreens();
		for (int i = 0; i < numberOfEntityScreens; i++) {
			// Each entity screen takes at least 1 byte plus 2. A screen that can't be measured
			// counts as 3.
			try {
				size += Math.max(1, calcEntityScreenSize(this.resolveEntityScreenAddress(i))) + 2;
			} catch (Exception e) {
				size += 3;
			}
		}
		return size;
	}

	/**
	 * Bit-1 layouts look up through layoutPointer2 (column, then row), except row 0 past column 0,
	 * which goes by row, then column. For 129 every column past the first reads row 0. Returns -1
	 * when either word lies outside 0x8000-0xBFFF.
	 */
	protected int getScreenPointer(int screenX, int screenY) {
		if (getScrollability() == 129 && screenX > 0)
			screenY = 0;
		if ((this.getScrollability() & 1) != 0 && (screenY != 0 || screenX == 0)) {
			int address = this.getLayoutPointer2();
			if (address < 0x8000 || address >= 0xC000)
				return -1;
			address = READ_WORD(address + screenX * 2);
			if (address < 0x8000 || address >= 0xC000)
				return -1;
			address += screenY * 2;
			return address;
		} else {
			int address = this.getLayoutPointer();
			if (address < 0x8000 || address >= 0xC000)
				return -1;
			address = READ_WORD(address + screenY * 2);
			if (address < 0x8000 || address >= 0xC000)
				return -1;
			address += screenX * 2;
			return address;
		}
	}

	protected int getScreenAddress(int screenX, int screenY) {
		return READ_WORD(getScreenPointer(screenX, screenY));
	}

	private void setScreenAddress(int screenX, int screenY, int address) {
		// Both stored copies of a castle screen are written. Either lookup falling outside
		// 0x8000-0xBFFF ends the update early.
		if (this.getScrollability() == 128) {
			int add = this.getLayoutPointer2();
			if (add < 0x8000 || add >= 0xC000)
				return;
			add = READ_WORD(add + screenX * 2);
			if (add < 0x8000 || add >= 0xC000)
				return;
			RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(add + screenY * 2), address);
			add = getLayoutPointer();
			if (add < 0x8000 || add >= 0xC000)
				return;
			add = READ_WORD(add + screenY * 2);
			if (add < 0x8000 || add >= 0xC000)
				return;
			RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(add + screenX * 2), address);
		} else {
			RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(this.getScreenPointer(screenX, screenY)),
			        address);
		}
	}

}
