/*
 * Edits which sprite tilesets a level loads by patching a per-level list of three-byte slots,
 * found through ADDRESS_CODE_POINTERS_LOAD_LEVEL_SPRITE_TILESETS + 2 * level. Each slot is one of
 * the bytes 0x00, 0xCD, 0xC3 or 0xC9, followed by a word stored low byte first. A scan stops after
 * the first slot marked 0xC3 or 0xC9, or before any slot with another byte. Each edit writes the
 * ROM, copies the same three bytes into the emulated memory inherited from Tileset, and runs cpu
 * again from address to rebuild the tiles. It then fires a change keyed by destination / 32.
 */
package data;

import changes.Change;

import java.util.Arrays;

import jalbenix.JalbeNixAddresses;

import rom.RomManager;

import transactions.TransactionManager;

public class LevelSpriteTileset extends Tileset
{
	public LevelSpriteTileset(int id)
	{
		super(JalbeNixAddresses.ADDRESS_CALL_LOAD_LEVEL_SPRITE_TILESETS, id);
	}
	
	public boolean isSubTileset(SpriteTileset tiles)
	{
		// The level's slot list comes from the pointer table, two bytes per level.
		int ix = RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_CODE_POINTERS_LOAD_LEVEL_SPRITE_TILESETS + level * 2);

        boolean firstMet = false;
		
		while (!firstMet)
		{
			// The slot marked 0xC3 or 0xC9 is the last one, but it is still checked once before
			// firstMet ends the loop.
			if (RomManager.StaticAccess.readByte(ix) == 0xC3 || RomManager.StaticAccess.readByte(ix) == 0xC9)
			{
				firstMet = true;
			}
			else if (RomManager.StaticAccess.readByte(ix) != 0xCD && RomManager.StaticAccess.readByte(ix) != 0xC9 && RomManager.StaticAccess.readByte(ix) != 0x00)
			{
				break;
			}

			// A 0xC9 slot never counts as a match, whatever its word holds.
			if (RomManager.StaticAccess.readByte(ix) != 0xC9 && RomManager.StaticAccess.readWord(ix + 1) == tiles.getAddress())
			{
				return true;
			}
			
			ix += 3;
		}
		
		return false;
	}
	
    public void addSubTileset(SpriteTileset tiles)
    {
	    int ix = RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_CODE_POINTERS_LOAD_LEVEL_SPRITE_TILESETS + level * 2);

        boolean firstMet = false;

        while (!firstMet)
        {
            if (RomManager.StaticAccess.readByte(ix) == 0xC3 || RomManager.StaticAccess.readByte(ix) == 0xC9)
            {
                firstMet = true;
            }
            else if (RomManager.StaticAccess.readByte(ix) != 0xCD && RomManager.StaticAccess.readByte(ix) != 0xC9 && RomManager.StaticAccess.readByte(ix) != 0x00)
            {
                break;
            }

            // The first slot with a zero word is free. If there is none, the method does nothing;
            // canAddMoreTilesets lets callers check for this first.
            if (RomManager.StaticAccess.readWord(ix + 1) == 0)
            {
                TransactionManager.getInstance().addTransactionObject(this, tiles.getDestination() / 32);
                // A free last slot marked 0xC9 becomes 0xC3, so it still ends the list, and any
                // other free slot becomes 0xCD.
                RomManager.StaticAccess.writeByte(ix, RomManager.StaticAccess.readByte(ix) == 0xC9 ? 0xC3 : 0xCD);
                RomManager.StaticAccess.writeByte(ix + 1, tiles.getAddress() & 0xFF);
                RomManager.StaticAccess.writeByte(ix + 2, tiles.getAddress() >> 8);
                // Copying the bytes into memory lets the rerun from address see the new slot
                // without reloading the ROM.
                memory[ix] = RomManager.StaticAccess.readByte(ix);
                memory[ix + 1] = RomManager.StaticAccess.readByte(ix + 1);
                memory[ix + 2] = RomManager.StaticAccess.readByte(ix + 2);
                cpu.execute(address);
                fireChangeOccurred(new Change(tiles.getDestination() / 32));
                return;
            }

            ix += 3;
        }
    }

    public void removeSubTileset(SpriteTileset tileset)
    {
	    int ix = RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_CODE_POINTERS_LOAD_LEVEL_SPRITE_TILESETS + level * 2);

        boolean firstMet = false;
		
		while (!firstMet)
		{
			if (RomManager.StaticAccess.readByte(ix) == 0xC3 || RomManager.StaticAccess.readByte(ix) == 0xC9)
			{
				firstMet = true;
			}
			else if (RomManager.StaticAccess.readByte(ix) != 0xCD && RomManager.StaticAccess.readByte(ix) != 0xC9 && RomManager.StaticAccess.readByte(ix) != 0x00)
			{
				break;
			}

			if (RomManager.StaticAccess.readByte(ix) != 0xC9 && RomManager.StaticAccess.readWord(ix + 1) == tileset.getAddress())
			{
                TransactionManager.getInstance().addTransactionObject(this, tileset.getDestination() / 32);
				// This reverses addSubTileset: the last slot goes back to 0xC9 and any other to
				// 0x00, both with a zero word, so the slot reads as free again.
				RomManager.StaticAccess.writeByte(ix, firstMet ? 0xC9 : 0x00);
				RomManager.StaticAccess.writeByte(ix + 1, 0x00);
				RomManager.StaticAccess.writeByte(ix + 2, 0x00);
                memory[ix] = RomManager.StaticAccess.readByte(ix);
                memory[ix + 1] = RomManager.StaticAccess.readByte(ix + 1);
                memory[ix + 2] = RomManager.StaticAccess.readByte(ix + 2);
                // The rerun no longer writes this tileset, so its bytes in vram and its tile
                // sources, one per 32 bytes, are cleared first. For a destination of 0x200 and a
                // length of 0x100, that clears tiles 16 to 23 and sets their sources to
                // Integer.MAX_VALUE.
                Arrays.fill(vram, tileset.getDestination(), tileset.getDestination() + tileset.getLength(), 0);
                Arrays.fill(tileSources, tileset.getDestination() / 32, (tileset.getDestination() + tileset.getLength()) / 32, Integer.MAX_VALUE);
                cpu.execute(address);
                fireChangeOccurred(new Change(tileset.getDestination() / 32));
                return;
			}
			
			ix += 3;
		}
    }

    public boolean canAddMoreTilesets()
    {
	    int ix = RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_CODE_POINTERS_LOAD_LEVEL_SPRITE_TILESETS + level * 2);

        boolean firstMet = false;

        while (!firstMet)
        {
            if (RomManager.StaticAccess.readByte(ix) == 0xC3 || RomManager.StaticAccess.readByte(ix) == 0xC9)
            {
                firstMet = true;
            }
            else if (RomManager.StaticAccess.readByte(ix) != 0xCD && RomManager.StaticAccess.readByte(ix) != 0xC9 && RomManager.StaticAccess.readByte(ix) != 0x00)
            {
                break;
            }

            // This uses the same free-slot rule as addSubTileset, so true here means addSubTileset
            // will find a slot.
            if (RomManager.StaticAccess.readWord(ix + 1) == 0)
            {
                return true;
            }

            ix += 3;
        }

        return false;
    }

    @Override
	public boolean contains(int tile)
	{
		// Tile 0x1F is reported as present whatever the loaded tilesets hold.
		if (tile == 0x1F)
        {
            return true;
        }
		
		return super.contains(tile);
	}

	@Override
	public boolean isSprite()
	{
		return true;
	}
	
	@Override
	public int[] getVRAM()
	{
		// fix KiddEd routine
		memory[0xC051] = 0x00;
		memory[0xC201] = 0x00;

        // fix tileset manipulating routines
		memory[0x67C4] = 0xC9;
		memory[0x6B49] = 0xC9;
		memory[0x6920] = 0xC9;
		memory[0x6A73] = 0xC9;
		memory[0x660D] = 0x00;
		memory[0x660E] = 0x00;
		
		memory[0x3A41] = 0x37;
		memory[0x3A42] = 0xC9;
		
		// update from vram area 2
		memory[0x0B3A] = 0xCD;
		memory[0x0B3B] = 0xB1;
		memory[0x0B3C] = 0x65;
		memory[0x0B3D] = 0x3E;
		memory[0x0B3E] = 0x82;
		memory[0x0B3F] = 0x32;
		memory[0x0B40] = 0xFF;
		memory[0x0B41] = 0xFF;
		memory[0x0B42] = 0xCD;
		memory[0x0B43] = 0x43;
		memory[0x0B44] = 0x0C;
		memory[0x0B45] = 0xC3;
		memory[0x0B46] = 0xB3;
		memory[0x0B47] = 0x41;
		
		// get rid of sprite 0x1F (giant arrow)
		memory[0x0C62] = 0xC3;
		memory[0x0C63] = 0xAE;
		memory[0x0C64] = 0x0C;
		
		return super.getVRAM();
	}
}
