/*
 * Lays unsaved colour edits over a level palette whose table entry is the word at
 * ADDRESS_LEVEL_PALETTES + 2 * id. The colors array holds one pending value per colour, with -1
 * meaning none, and getColors shows these over the ROM colours. A real write first moves the
 * palette elsewhere if other level entries point at the same data, then drops the pending values
 * it replaces.
 */
package data;

import changes.Change;

import editors.KiddEd;

import jalbenix.JalbeNixAddresses;

import java.util.Arrays;

import rom.RomManager;

public class LevelPalette extends Palette
{
	public LevelPalette(int id)
	{
		super(JalbeNixAddresses.ADDRESS_LEVEL_PALETTES + id * 2, 7);
		Arrays.fill(colors, -1);
	}

	/**
	 * Java runs this initialiser after the superclass constructor returns, before the constructor
	 * fills the array with -1.
	 */
	private final int[] colors = new int[32];

    private int countReferences()
    {
	    int count = 0;
	    
	    for (int i = 0; i < 17; i++)
	    {
		    // Counts the 17 table entries whose word equals this palette's own entry, itself
		    // included, so a count above 1 means the data is shared.
		    if (RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_LEVEL_PALETTES + i * 2) == RomManager.StaticAccess.readWord(getAddress()))
		    {
			    count++;
		    }
	    }

	    return count;
    }

    private void relocate()
    {
	    // Needs 32 free bytes in the palette's current bank, and a negative result means no room,
	    // which leads to the exception below.
	    int address = KiddEd.findFreeBlock(colors.length, getBank());

	    if (address >= 0)
        {
            moveTo(address, false);
        }
        else
        {
            throw new RuntimeException("Failed to relocate palette: " + Integer.toHexString(getAddress()));
        }
    }

    public void clearDirty()
    {
        Arrays.fill(colors, -1);
        // Change(-1) reports that any colour may have changed.
        fireChangeOccurred(new Change(-1));
    }
    
    public void setDirty(int color, int value)
    {
        if (colors[color] != value)
        {
            colors[color] = value;
            fireChangeOccurred(new Change(color));
        }
    }

	@Override
	public void setColor(int id, int color)
	{
		// The data is shared here, so writing in place would also alter other levels' palettes;
		// moving it first gives this level its own copy.
		if (countReferences() > 1)
		{
            relocate();
		}

		super.setColor(id, color);
        colors[id] = -1;
	}
	
	@Override
	public void setColors(int group, Integer[] colors)
	{
		if (countReferences() > 1)
		{
            relocate();
		}

		super.setColors(group, colors);

		// The written colours replace their pending values; as in Palette, group 1 starts at 16.
		int start = (group == 2) ? 0 : group * 16;
		Arrays.fill(this.colors, start, start + colors.length, -1);
		fireChangeOccurred(new Change(-1));
	}

	@Override
	public int[] getColors()
	{
		int[] colorsArr = super.getColors();

        for (int i = 0; i < colorsArr.length; i++)
        {
            // A pending value of 0 or above takes the place of the ROM colour at the same index.
            if (colors[i] >= 0)
            {
                colorsArr[i] = colors[i];
            }
        }

        return colorsArr;
	}

	/**
	 * The colours as the ROM holds them, without pending values.
	 */
	public int[] getRomColors()
	{
		return super.getColors();
	}
}
