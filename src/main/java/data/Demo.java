/*
 * Reads a table of demo records from ROM at four fixed addresses: a bank byte, a count byte, one
 * level byte per demo and one 16-bit pointer per demo. Every getter reads ROM afresh, so nothing
 * is cached here. swapButtons follows each pointer in range, resolved through the bank, and
 * exchanges bits 0x10 and 0x20 in the second byte of each two-byte entry.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

import rom.RomManager;

public class Demo implements Changable
{
	private final int addressBank;
	
	private final int addressLevels;
	
	private final int addressPointers;
	
	private final int addressCount;

	public Demo(int addressBank, int addressLevels, int addressPointers, int addressCount) {
		this.addressBank = addressBank;
		this.addressLevels = addressLevels;
		this.addressPointers = addressPointers;
		this.addressCount = addressCount;
	}
	
	public int getBank()
	{
		return RomManager.StaticAccess.readByte(addressBank);
	}

	public int getCount()
	{
		return RomManager.StaticAccess.readByte(addressCount);
	}

	public int getLevel(int index)
	{
		return RomManager.StaticAccess.readByte(addressLevels + index);
	}

	public int getPointer(int index)
	{
		// Pointers are two bytes apart, so index 3 reads the word at addressPointers + 6.
		return RomManager.StaticAccess.readWord(addressPointers + 2 * index);
	}
	
	public void swapButtons()
	{
		// getCount and getPointer are read from ROM again on every pass, so each check sees the
		// current bytes.
		for (int i = 0; i < getCount(); i++)
		{
			// ignore levels with fictitious pointers
			if (getPointer(i) < 0x8000 || getPointer(i) >= 0xC000)
			{
			    continue;
			}
			
			int address = RESOLVE_ADDRESS(getPointer(i));
			// Entries are two bytes long, and the list ends at the first entry whose first byte is
			// not positive.
			while (RomManager.StaticAccess.readByte(address) > 0)
			{
				// both buttons held: leave unchanged
				if ((RomManager.StaticAccess.readByte(address + 1) & 0x30) == 0x30)
				{
					address += 2;
					continue;
				}

				// swap punch / kick
				if ((RomManager.StaticAccess.readByte(address + 1) & 0x10) != 0)
				{
					// Exactly one of the two bits is set here, and it is replaced by the other
					// while all other bits are kept. For example, 0x15 becomes 0x25, and the
					// branch below turns 0x25 back into 0x15.
					RomManager.StaticAccess.writeByte(address + 1, ((RomManager.StaticAccess.readByte(address + 1) & ~0x30) | 0x20));
				}
				else if ((RomManager.StaticAccess.readByte(address + 1) & 0x20) != 0)
				{
					RomManager.StaticAccess.writeByte(address + 1, ((RomManager.StaticAccess.readByte(address + 1) & ~0x30) | 0x10));
				}

				address += 2;
			}
		}
	}
	
	protected final int RESOLVE_ADDRESS(int address)
	{
		return RomManager.RESOLVE_ADDRESS(address, getBank());
	}
	
	@Override
	public final String getChangeName()
	{
		return TextProvider.get("ChangeDemo");
	}

	private final LinkedList<ChangeListener> listeners = new LinkedList<>();
	
	@Override
	public final void fireChangeOccurred(Change change)
	{
		for (ChangeListener l : listeners)
		{
			l.changeOccurred(change);
		}
	}

	@Override
	public final void addChangeListener(ChangeListener l)
	{
		if (!listeners.contains(l))
		{
			// Duplicates are ignored and new listeners go to the front, so the one added most
			// recently is notified first.
			listeners.addFirst(l);
		}
	}

	@Override
	public final void removeChangeListener(ChangeListener l)
	{
		listeners.remove(l);
	}
}
