/*
 * Reads and edits a table of match records, each 16 bytes long, with record i starting at address
 * + 16 * i. Words at offsets 0, 2, 6 and 8 are returned directly. Offsets 10 and 12 hold pointers
 * to a word table and to a 32-byte decision block, and offset 14 is the message byte. Setters
 * register a transaction only when the ROM bytes differ from the new values.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

import rom.RomManager;

import transactions.TransactionManager;

public class JankenMatch implements Changable
{
	private final int address;
	
	public JankenMatch(int address)
	{
		this.address = address;
	}

    public int getSpriteDescriptor(int index)
    {
        return RomManager.StaticAccess.readWord(address + index * 16);
    }

    public int getTiles(int index)
    {
        return RomManager.StaticAccess.readWord(address + index * 16 + 2);
    }

    public int getAnimation(int index)
    {
        return RomManager.StaticAccess.readWord(address + index * 16 + 6);
    }

    public int getCountDownAnimation(int index)
    {
        return RomManager.StaticAccess.readWord(address + index * 16 + 8);
    }
    
    public int getShowSpriteDescriptor(int i, int j)
    {
        // This takes two reads: the word at offset 10 gives a table, and entry j is the word 2 * j
        // bytes into it.
        return RomManager.StaticAccess.readWord(RomManager.StaticAccess.readWord(address + i * 16 + 10) + 2 * j);
    }
    
    public int[] getDecisions(int i)
    {
        // Always reads 32 bytes from where the pointer at offset 12 leads.
        return RomManager.StaticAccess.readBytes(new int[32], RomManager.StaticAccess.readWord(address + i * 16 + 12));
    }

    public int getMessage(int i)
    {
        return RomManager.StaticAccess.readByte(address + i * 16 + 14);
    }
    
    public void setDecisions(int i, int[] decisions)
    {
	    int ptr = RomManager.StaticAccess.readWord(address + i * 16 + 12);

	    boolean isChanged = false;

	    // Only the first decisions.length bytes are compared, and the loop stops at the first
	    // difference.
	    for (int k = 0; k < decisions.length && !isChanged; k++)
        {
            if (RomManager.StaticAccess.readByte(ptr + k) != decisions[k])
            {
                isChanged = true;
            }
        }

	    if (isChanged)
        {
            TransactionManager.getInstance().addTransactionObject(this, i);
            // The bytes go to the block the pointer leads to, and the 16-byte record itself is
            // left unchanged.
            RomManager.StaticAccess.writeBytes(decisions, ptr);
        }
    }

    public void setMessage(int i, int message)
    {
        // Only the low byte of message is compared and stored, so 0x105 counts as 0x05.
        if (RomManager.StaticAccess.readByte(address + i * 16 + 14) != (message & 0xff))
        {
            // The key -i - 1 keeps message changes apart from decision changes, which use key i.
            // Record 0 uses 0 for decisions and -1 for its message, and record 2 uses 2 and -3.
            TransactionManager.getInstance().addTransactionObject(this, -i - 1);
            RomManager.StaticAccess.writeByte(address + i * 16 + 14, message & 0xff);
        }
    }

	@Override
	public final String getChangeName()
	{
		return TextProvider.get("ChangeJankenMatch");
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
			listeners.addFirst(l);
		}
	}

	@Override
	public final void removeChangeListener(ChangeListener l)
	{
		listeners.remove(l);
	}
}
