package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editor.Z80Factory;

import editors.KiddEd;
import editors.TextProvider;

import jalbenix.JalbeNixAddresses;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * A shop entry.
 * 
 */
public class Shop implements Changable {
	
	/*
	 *| Entry point of the shop window routine.
	 *|
	 *|     SHOP DATA (5 bytes per item slot, 3 slots)
 	 *|Byte 0: item number
 	 *|Byte 3: x, shifted left by one
  	 *|Byte 4: y
	 */
	private final int address = 0x1D04;
	
	/**
	 * Fixed ROM address of the price table: three bytes per item, with item 1 at the start of the
	 * table.
	 */
	private final int addressShopPriceTable = JalbeNixAddresses.ADDRESS_SHOP_PRICE_TABLE;
	
	/**
	 * Set by each run of getVRAM(int) when the window description address was already seen in an
	 * earlier run. getShopHandles skips such levels.
	 */
	private boolean wasDuplicate;

	/**
	 * These two fields hold the addresses captured by the latest emulated run, so the slot reads
	 * and writes below act on the shop of the last rendered level.
	 */
	private int addressNameTableShopWindowDesc;
	
	private int addressShopData;

	/**
	 * All addresses for the name table addresses of the shop window descriptions
	 */
	private final HashSet<Integer> addressesNameTableShopWindowDesc = new HashSet<Integer>();
	
	private LinkedList<ShopHandle> shopHandles;
	
	/**
	 * Item handles that can be switched
	 */
	private HashMap<Integer, ItemHandle> itemHandles;

	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public final class ShopHandle {
		
		private int level;
		private final int addressShopData;
		private final int addressNameTableShopWindowDesc;
		
		ShopHandle(int level, int addressShopData, int addressNameTableShopWindowDesc) {
			this.level = level;
			this.addressShopData = addressShopData;
			this.addressNameTableShopWindowDesc = addressNameTableShopWindowDesc;
		}
		
	}
	
	public final class ItemHandle {

		/**
		 * 1..12
		 */
		private final int index;
		
		/**
		 * Address of the name table entries of the item name and price
		 */
		private final int addressNameTableEntries;
		
		ItemHandle(int index, int addressNameTableEntries) {
			this.index = index;
			this.addressNameTableEntries = addressNameTableEntries;
		}
		
	}
	
	public Shop() {
		
	}
	
	/**
	 * Changes the shop item by selecting the next available item.
	 * 
	 * @param slot index of the item in the shop (0..2)
	 */
	public void nextItem(int slot) {
		
		// Item numbers run 1..12. The search starts one past the current item and leaves the slot
		// unchanged if no free item remains.
		int index = RomManager.StaticAccess.readByte(addressShopData+5*slot)+1;
		while(index <= 12) {

			ItemHandle ih = itemHandles.get(index);
			for(int otherSlot=0; otherSlot<3; otherSlot++) {

				// An item already shown in another slot of this shop is skipped, so one shop never
				// lists the same item twice.
				if(otherSlot != slot && index == RomManager.StaticAccess.readByte(addressShopData+5*otherSlot)) {
					ih = null;
					break;
				}

			}

			if(ih != null) {

				// Each slot has a 4-byte description entry whose bytes 2 and 3 hold the item's
				// name table address; slot 1 uses bytes 6 and 7.
				int ntd = addressNameTableShopWindowDesc+4*slot+2;

				// Registered before any byte of the slot is written.
				TransactionManager.getInstance().addTransactionObject(this, slot);
				RomManager.StaticAccess.writeByte(addressShopData+5*slot, index);
				// The low byte comes first, as the Z80 stores words.
				RomManager.StaticAccess.writeByte(ntd, ih.addressNameTableEntries & 0xff);
				RomManager.StaticAccess.writeByte(ntd+1, ih.addressNameTableEntries >> 8);
				break;

			}

			index++;

		}
		
	}
	
	/**
	 * Changes the shop item by selecting the previous available item.
	 * 
	 * @param slot index of the item in the shop (0..2)
	 */
	public void prevItem(int slot) {
		
		// Same search as nextItem, walking down towards item 1.
		int index = RomManager.StaticAccess.readByte(addressShopData+5*slot)-1;
		while(index >= 1) {

			ItemHandle ih = itemHandles.get(index);
			for(int otherSlot=0; otherSlot<3; otherSlot++) {

				if(otherSlot != slot && index == RomManager.StaticAccess.readByte(addressShopData+5*otherSlot)) {
					ih = null;
					break;
				}

			}

			if(ih != null) {

				int ntd = addressNameTableShopWindowDesc+4*slot+2;

				TransactionManager.getInstance().addTransactionObject(this, slot);
				RomManager.StaticAccess.writeByte(addressShopData+5*slot, index);
				RomManager.StaticAccess.writeByte(ntd, ih.addressNameTableEntries & 0xff);
				RomManager.StaticAccess.writeByte(ntd+1, ih.addressNameTableEntries >> 8);

				break;
			}

			index--;

		}
		
	}
	
	/**
	 * Returns the hpos in the window at which the shop item can be drawn.
	 * 
	 * @param slot index of the item in the shop (0..2)
	 * @return cell corresponding to the input index
	 */
	public int getItemX(int slot) {
		// Byte 3 holds x shifted left by one: 0x2A masks to 42, then halves to cell 21.
		return (RomManager.StaticAccess.readByte(addressShopData+5*slot+3) & 0x3f) >> 1;
	}
	
	/**
	 * Returns the vpos in the window at which the shop item can be drawn.
	 * 
	 * @param slot index of the item in the shop (0..2)
	 * @return cell corresponding to the input index
	 */
	public int getItemY(int slot) {
		return RomManager.StaticAccess.readByte(addressShopData+5*slot+4) & 0x3f;
	}
	
	public int[] getItemNameTable(ItemHandle itemHandle) {
		// Reads 18 values. The address keeps its low 14 bits under 0x18000 (& binds before |), so
		// 0x9234 reads from 0x19234.
		return RomManager.StaticAccess.readBytes(new int[18], 0x18000 | itemHandle.addressNameTableEntries & 0x3fff);
	}
	
	public void setItemPrice(ItemHandle handle,	int price) {
		
		int address = 0x18000 | handle.addressNameTableEntries & 0x3fff;
		
		// item indices start at 1
		int addressPrice = addressShopPriceTable - 3 + 3*handle.index;
		// Item 4 sits at 0x1F6E + 9 = 0x1F77. An unchanged price returns early and records no
		// transaction.
		if(RomManager.StaticAccess.readByte(addressPrice) != price) {
			
			TransactionManager.getInstance().addTransactionObject(this, 0);
			RomManager.StaticAccess.writeByte(addressPrice, price);
			
			// The price is drawn as two hex digits two bytes apart, each tile being 0xc0 plus the
			// digit: 0x25 writes 0xc2 and 0xc5. A zero high digit is blanked, and a zero price
			// blanks both.
			if(price/0x10 == 0) {
				RomManager.StaticAccess.writeByte(address, 0);
			} else {
				RomManager.StaticAccess.writeByte(address, 0xc0 + price/0x10);
			}
			if(price == 0) {
				RomManager.StaticAccess.writeByte(address+2, 0);
			} else {
				RomManager.StaticAccess.writeByte(address+2, 0xc0 + price%0x10);
			}
			
		}
		
	}
	
	public int getItemPrice(ItemHandle handle) {
		return RomManager.StaticAccess.readByte(addressShopPriceTable - 3 + 3*handle.index);
	}

	public int getShopDataAddress(ShopHandle shopHandle) {
		// Keeps the low 14 bits inside the 0x8000-0xBFFF window: 0x1D2A0 gives 0x92A0.
		return 0x8000 | shopHandle.addressShopData & 0x3fff;
	}
	
	public int getShopWindowNameTableDescAddress(ShopHandle shopHandle) {
		return 0x8000 | shopHandle.addressNameTableShopWindowDesc & 0x3fff;
	}
	
	/**
	 * @return VRAM with the shop window of the handle drawn
	 */
	public int[] getVRAM(ShopHandle shopHandle) {
		
		int[] VRAM = getVRAM(shopHandle.level);
		// If the stored level now yields other shop data, levels 0..16 are tried until one
		// matches. If none matches, level ends at 17 and isValid returns false.
		if(addressShopData != shopHandle.addressShopData) {
		
			shopHandle.level = 0;
			while(shopHandle.level<17) {
				
				VRAM = getVRAM(shopHandle.level);
				if(addressShopData == shopHandle.addressShopData) {
					break;
				}
				
				shopHandle.level++;
				
			}
			
		}

		return VRAM;
		
	}
	
	/**
	 * Checks if the shop handle refers to an existing level
	 * 
	 * @return <code>true</code> if a level was found for the shop handle.
	 */
	public boolean isValid(ShopHandle handle) {
		
		if(handle.level < 17) {
			return true;
		}
		
		return false;
		
	}

	
	/**
	 * @return VRAM with the shop window of the given level drawn
	 */
	private int[] getVRAM(int level) {
		
		// Runs the game's window code on a copy of the first 0xC000 ROM bytes, so the patches
		// below never reach the ROM.
		final int[] memory = new int[65536];
		RomManager.StaticAccess.copyFromROM(0x0000, memory, 0x0000, 0xc000);
		
		Z80 cpu = Z80Factory.create(memory);
		TMS9918A vdp = new TMS9918A(262);
		
		int[] VRAM = vdp.getVRAM();

		wasDuplicate = false;
		cpu.addOutputListener(new OutputListener() {
			
			@Override
			public void outputAvailable(int port, int data, int tstates) {

				if(port == 0xffff) {
					RomManager.StaticAccess.loadBank2(memory, data);
				} else if(port == 0xd7d1) {
					
					// Converts HL to a ROM offset using the bank number at 0xffff: bank 7 with HL
					// 0x9A10 gives 0x1C000 + 0x1A10 = 0x1DA10.
					addressNameTableShopWindowDesc = (memory[0xffff] & 0x3f)*0x4000 + (cpu.getHL() & 0x3fff);
					// The set persists over all runs of this instance, so a description shared by
					// several levels counts only for the first of them.
					if(!addressesNameTableShopWindowDesc.add(addressNameTableShopWindowDesc)) {
						wasDuplicate = true;
					}
					
				} else if(port >> 6 == 2) { // VDP ports
					
		            // Ports 0x80-0xBF go to the VDP, with bit 0 selecting its port. Negative data
		            // marks a read, which is answered through setInput.
		            if(data < 0) {
		                cpu.setInput(vdp.readByte(port & 1, tstates));
		            } else {
		                vdp.processInput(port & 1, data, tstates);
		            }
					
				}
				
			}
			
		});
		
		// replace routine with RET
		memory[0x0311] = 0xc9;
		memory[0x1d24] = 0x00;

		memory[0x1d25] = 0x00;

		// replace routine with RET
		memory[JalbeNixAddresses.ADDRESS_UPDATE_ENTITIES] = 0xc9;

		// level (1-based)
		memory[0xc023] = level+1;
		
		int base = 0xc030;
		memory[base] = 0x01;
		memory[base+1] = 0x03;
		memory[base+2] = 0x05;
		
		cpu.execute(0x1d04);
		
		// This listener is added after the first run, so shop data is captured only during the
		// second run. The first listener stays attached.
		cpu.addOutputListener(new OutputListener() {
			
			@Override
			public void outputAvailable(int port, int data, int tstates) {

				if(port == 0xffff) {
					RomManager.StaticAccess.loadBank2(memory, data);
				} else if(port == 0xdfef) {
					
					// HL points to the shop data when it lies in the banked area
					if(cpu.getHL() >= 0x8000 && cpu.getHL() < 0xc000) {
						addressShopData = (memory[0xffff] & 0x3f)*0x4000 + (cpu.getHL() & 0x3fff);
						// The two returns leave the running code early once the shop data address
						// is known.
						cpu.ret();
						cpu.ret();
					}
					
				}
				
			}
			
		});
		
		memory[0xc057] = 0x01;
		
		cpu.execute(0x1bee);
		
		return VRAM;
		
	}

	public LinkedList<ShopHandle> getShopHandles() {
		
		// Computed once per instance. Callers get a copy, so the cache cannot be altered through
		// it.
		if(shopHandles != null) {
			return new LinkedList<ShopHandle>(shopHandles);
		}
		
		shopHandles = new LinkedList<ShopHandle>();
		
		int level = 0;
		
		while(level < 17) {
			
			getVRAM(level);
			
			// Levels that share a window description yield no handle of their own.
			if(!wasDuplicate) {
				
				ShopHandle shopHandle = new ShopHandle(level, addressShopData, addressNameTableShopWindowDesc);
				shopHandles.add(shopHandle);

				if(itemHandles == null) {
					itemHandles = new HashMap<Integer, ItemHandle>();
				}
				
				for(int i=0; i<3; i++) {

					// The first shop that shows an item fixes its handle, taking the word in bytes
					// 2-3 of that slot's description entry.
					int index = RomManager.StaticAccess.readByte(addressShopData + 5*i);
					if(!itemHandles.containsKey(index)) {
						
						int address = addressNameTableShopWindowDesc + i*4;
						ItemHandle ih = new ItemHandle(index, RomManager.StaticAccess.readWord(address+2));
						itemHandles.put(index, ih);
						
					}
					
				}
				
			}
			
			
			level++;
			
		}

		// With fewer than 8 distinct items found, the missing ones come from the original ROM
		// through a fresh Shop with its own caches.
		if(itemHandles.size() < 8) {
			KiddEd.runWithOriginalROM(new Runnable() {
				
				@Override
				public void run() {
					new Shop().addMissingOriginalItemHandles(itemHandles);
				}
				
			});
		}
		
		return new LinkedList<ShopHandle>(shopHandles);
		
	}
	
	public LinkedList<ItemHandle> getItemHandles() {
		
		if(itemHandles == null) {
			getShopHandles();
		}
		return new LinkedList<ItemHandle>(itemHandles.values());
		
	}

	/**
	 * Only adds items absent from the given map; entries already there are kept.
	 */
	protected void addMissingOriginalItemHandles(HashMap<Integer, ItemHandle> itemHandles) {
		
		if(this.itemHandles == null) {
			getShopHandles();
		}
		
		for(Map.Entry<Integer, ItemHandle> entry : this.itemHandles.entrySet()) {
			if(!itemHandles.containsKey(entry.getKey())) {
				itemHandles.put(entry.getKey(), entry.getValue());
			}
		}
		
	}

	/* ---------------------------- Changable Implementation ---------------------------- */

	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeShop");
	}

	@Override
	public final void fireChangeOccurred(Change change) {
		for(ChangeListener listener : listeners) {
			listener.changeOccurred(change);
		}
	}

	@Override
	public final void addChangeListener(ChangeListener listener) {
		// Duplicates are ignored, and addFirst makes the newest listener fire first.
		if(!listeners.contains(listener)) {
			listeners.addFirst(listener);
		}	
	}

	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
	
}
