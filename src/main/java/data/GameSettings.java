/*
 * Edits game settings stored in ROM at fixed offsets from a base address: score, level, lives and
 * money. Continue lives sit at a separate fixed address, and the continue cost lives inside code
 * at 0x6E52 in one of two layouts. Most setters compare with the current ROM value and register
 * this object with the TransactionManager before writing, so an unchanged value records nothing.
 * Values of more than one byte are stored as 24-bit numbers, low byte first.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import jalbenix.JalbeNixAddresses;

import java.util.LinkedList;

import rom.RomManager;

import transactions.TransactionManager;

public class GameSettings implements Changable
{
	private final int address;
	
	public GameSettings(int address)
	{
		this.address = address;
	}

    public void setScore(int score)
    {
        // Score takes offsets 1 to 3, low byte first, so 0x012345 is written as 0x45, 0x23, 0x01.
        // The top byte is not masked, so only values up to 0xFFFFFF come back unchanged from
        // getScore.
        RomManager.StaticAccess.writeByte(address + 1, score & 0xff);
        RomManager.StaticAccess.writeByte(address + 2, (score >> 8) & 0xff);
        RomManager.StaticAccess.writeByte(address + 3, score >> 16);
    }

    public int getScore()
    {
        return (RomManager.StaticAccess.readByte(address + 3) << 16) | (RomManager.StaticAccess.readByte(address + 2) << 8) | RomManager.StaticAccess.readByte(address + 1);
    }

    public void setLevel(int level)
    {
	    if (level != RomManager.StaticAccess.readByte(address + 4))
        {
            // The transaction is registered before the write, with key 0 as in the other setters
            // here.
            TransactionManager.getInstance().addTransactionObject(this, 0);
            RomManager.StaticAccess.writeByte(address + 4, level);
        }
    }

    public int getLevel()
    {
        return RomManager.StaticAccess.readByte(address + 4);
    }
    
    public void setLives(int lives)
    {
	    if (lives != RomManager.StaticAccess.readByte(address + 6))
        {
            TransactionManager.getInstance().addTransactionObject(this, 0);
            RomManager.StaticAccess.writeByte(address + 6, lives);
        }
    }

    public int getLives()
    {
        return RomManager.StaticAccess.readByte(address + 6);
    }

    public void setMoney(int money)
    {
	    // Money takes offsets 17 to 19 in the same byte order as the score, so the stored 24-bit
	    // value is rebuilt before it is compared.
	    if (money != ((RomManager.StaticAccess.readByte(address + 19) << 16) | (RomManager.StaticAccess.readByte(address + 18) << 8) | RomManager.StaticAccess.readByte(address + 17)))
        {
            TransactionManager.getInstance().addTransactionObject(this, 0);
            RomManager.StaticAccess.writeByte(address + 17, money & 0xff);
            RomManager.StaticAccess.writeByte(address + 18, (money >> 8) & 0xff);
            RomManager.StaticAccess.writeByte(address + 19, money >> 16);
        }
    }

    public int getMoney()
    {
        return (RomManager.StaticAccess.readByte(address + 19) << 16) | (RomManager.StaticAccess.readByte(address + 18) << 8) | RomManager.StaticAccess.readByte(address + 17);
    }

    public void setContinueLives(int lives)
    {
        if (lives != RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_CONTINUE_LIVES))
        {
            TransactionManager.getInstance().addTransactionObject(this, 0);
            RomManager.StaticAccess.writeByte(JalbeNixAddresses.ADDRESS_CONTINUE_LIVES, lives);
        }
    }

    public int getContinueLives()
    {
        return RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_CONTINUE_LIVES);
    }

    public void setContinueCost(int money)
    {
        int cost = 0x6E52;

        // the cost is patched into code as "ld hl, nn; jr +3" followed by the value itself
        if (money != ((RomManager.StaticAccess.readByte(cost + 2) << 16) | (RomManager.StaticAccess.readByte(cost + 1) << 8) | RomManager.StaticAccess.readByte(cost)))
        {
            TransactionManager.getInstance().addTransactionObject(this, 0);
            // After the patch, the eight bytes from 0x6E52 are 0x21, the word 0x6E57, 0x18, 0x03,
            // and then the three value bytes at 0x6E57 to 0x6E59. The loaded address therefore
            // points at the value itself, and the jump skips over it.
            RomManager.StaticAccess.writeByte(cost++, 0x21);
            RomManager.StaticAccess.writeWord(cost, 0x6E57);
            cost += 2;
            RomManager.StaticAccess.writeByte(cost++, 0x18);
            RomManager.StaticAccess.writeByte(cost++, 0x03);
            RomManager.StaticAccess.writeByte(cost++, money & 0xff);
            RomManager.StaticAccess.writeByte(cost++, (money >> 8) & 0xff);
            RomManager.StaticAccess.writeByte(cost++, money >> 16);
        }
    }

    public int getContinueCost()
    {
        int cost = 0x6E52;

        // the cost is stored in code, either in the original table form or in the patched form
        if (RomManager.StaticAccess.readByte(cost + 4) == 0x21 && RomManager.StaticAccess.readByte(cost) == 0x0E)
        {
            // Original form: byte 0x0E at 0x6E52 and 0x21 at 0x6E56. The value lies at the word
            // stored at 0x6E57 plus the byte at 0x6E53, and is read there as a 24-bit number, low
            // byte first.
            int address = RomManager.StaticAccess.readWord(cost + 5) + RomManager.StaticAccess.readByte(cost + 1);
            return (RomManager.StaticAccess.readByte(address + 2) << 16) | (RomManager.StaticAccess.readByte(address + 1) << 8) | RomManager.StaticAccess.readByte(address);
        }
        else if (RomManager.StaticAccess.readByte(cost) == 0x21 && RomManager.StaticAccess.readWord(cost + 1) == 0x6E57)
        {
            // This is the patched form that setContinueCost writes, with the value at 0x6E57 to
            // 0x6E59.
            return (RomManager.StaticAccess.readByte(cost + 7) << 16) | (RomManager.StaticAccess.readByte(cost + 6) << 8) | RomManager.StaticAccess.readByte(cost + 5);
        }
        else
        {
            // If the code at 0x6E52 matches neither form, no cost can be located, so the getter
            // throws instead of returning a value.
            throw new IllegalStateException();
        }
    }

	@Override
	public final String getChangeName()
	{
		return TextProvider.get("ChangeGameSettings");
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
			// Duplicates are ignored, and the newest listener is notified first.
			listeners.addFirst(l);
		}
	}

	@Override
	public final void removeChangeListener(ChangeListener l)
	{
		listeners.remove(l);
	}
}
