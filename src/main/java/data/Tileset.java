/*
 * Builds the 16 KB VRAM image of a set of tiles, either by running ROM code in an emulated Z80
 * wired to a TMS9918A or by copying the bytes of Tiles objects, or both. getVRAM rebuilds the
 * image lazily while memoryDirty is set: it clears it, runs the CPU from address, then overlays
 * each Tiles in tilesList. VDP address events during the run record the lowest destination, the
 * covered length and, per 32-byte slot, the lowest ROM source. Getters call getVRAM first so these
 * values are current. Changes from watched Tiles or Tileset objects patch the CPU's copy of the
 * changed ROM bytes, mark the image dirty and are re-fired to this set's own listeners.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editor.Z80Factory;

import editors.TextProvider;

import java.util.Arrays;
import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionObject;

public class Tileset implements Changable
{

	/**
	 * Set whenever an input changes; getVRAM rebuilds vram and the derived fields only while it is
	 * true, then clears it.
	 */
	protected boolean memoryDirty = true;
	protected final int address;
	/**
	 * One entry per 32-byte slot of 16 KB (16384 / 32 = 512), holding the ROM address the tile
	 * came from, or Integer.MAX_VALUE for a slot never written.
	 */
	protected int[] tileSources = new int[512];
	protected final int[] vram;
	/**
	 * 64 KB Z80 address space, null for sets built from a Tiles object; byte 65535 is read as the
	 * bank paged into slot 2.
	 */
	protected final int[] memory;
	protected final Z80 cpu;
	/**
	 * Without a CPU it only marks the image dirty; with one it mirrors changed ROM bytes into
	 * memory, then re-fires if the change names a Tiles in this set or one whose changed tile lies
	 * in this set's source range.
	 */
	private final ChangeListener tilesChangeListener = new ChangeListener()
	{
		@Override
		public void changeOccurred ( Change change )
		{
			if ( cpu == null )
			{
				memoryDirty = true;
			}
			else
			{
				for ( int[] d : change.getOldData() )
				{
					int destination = d[0];
					
					// A byte is mirrored if it is in the fixed lower 32 KB or its bank is the one
					// paged in; e.g. 0x1C123 is bank 7 and, with bank 7 paged, lands at 0x8000 |
					// 0x0123 = 0x8123.
					if ( destination < 0x8000 || ( destination / 16384 ) == ( memory[65535] & 0x7F ) )
					{
						if ( destination >= 0x8000 )
						{
							destination = 0x8000 | ( destination & 0x3FFF );
						}
						
						memory[destination] = RomManager.StaticAccess.readByte( d[0] );
						memoryDirty = true;
					}
					else
					{
						memoryDirty = true;
					}
				}
			}
			
			for ( TransactionObject object : change.getTransactionObjects() )
			{
				if ( object.getObject() instanceof Tiles )
				{
					if ( contains( ( Tiles ) object.getObject() ) )
					{
						// The Change index is this set's first tile slot, e.g. destination 0x2000
						// gives 256.
						fireChangeOccurred( new Change( Tileset.this, destination / 32, change.getOldData() ) );
						
						return;
					}
					
					int localIndex = change.getData(object.getObject());
					int address = ( ( Tiles ) object.getObject() ).getSource() + localIndex * 32;
					
					// A negative index falls through and fires; e.g. set source 0x20000 with
					// length 0x400 and a Tiles at 0x20200 with index 4 gives 0x20280, inside the
					// range, so it fires.
					if ( localIndex >= 0 && ( address < getSource() || address >= getSource() + getLength() ) )
					{
						continue;
					}
					
					fireChangeOccurred( new Change( Tileset.this, destination / 32, change.getOldData() ) );
					
					return;
				}
			}
		}
	};
	/**
	 * Mirrors changed bytes by the same bank rule, then re-fires with index 256 (byte 0x2000) when
	 * a sprite Tileset changed, otherwise with index 0.
	 */
	private final ChangeListener tilesetChangeListener = new ChangeListener()
	{
		@Override
		public void changeOccurred ( Change change )
		{
			if ( cpu != null )
			{
				for ( int[] rd : change.getOldData() )
				{
					int destination = rd[0];
					
					if ( destination < 0x8000 || ( destination / 16384 ) == ( memory[65535] & 0x7F ) )
					{
						if ( destination >= 0x8000 )
						{
							destination = 0x8000 | ( destination & 0x3FFF );
						}
						
						memory[destination] = RomManager.StaticAccess.readByte( rd[0] );
						memoryDirty = true;
					}
					else
					{
						memoryDirty = true;
					}
				}
			}
			
			for ( TransactionObject object : change.getTransactionObjects() )
			{
				if ( object.getObject() instanceof Tileset )
				{
					if ( ( ( Tileset ) object.getObject() ).isSprite() )
					{
						fireChangeOccurred( new Change( Tileset.this, 256, change.getOldData() ) );
						
						return;
					}
				}
			}
			
			fireChangeOccurred( new Change( Tileset.this, 0, change.getOldData() ) );
		}
	};
	/**
	 * Lowest VRAM byte written; vram.length means nothing written yet.
	 */
	protected int destination;
	protected int level;
	/**
	 * Bytes from destination to the end of the highest written tile.
	 */
	private int length;
	private LinkedList<Tiles> tilesList;
	/**
	 * Set by setDirty and consumed by updateDirty.
	 */
	private volatile boolean dirty;
	
	/**
	 * Level 1 is stored as 0 in the field but written raw into memory[0xC023].
	 */
	public Tileset ( int address )
	{
		this( address, 1 );
	}
	
	/**
	 * Loads the lower 32 KB of ROM, pages bank 3 into slot 2 and stores level at 0xC023 before any
	 * run. CPU port writes 0xFFFE and 0xFFFF page banks into slots 1 and 2; ports 0x80–0xBF go to
	 * the VDP with bit 0 picking the VDP port, and a negative data value is a read whose result is
	 * fed back as CPU input.
	 */
	protected Tileset ( int address, int level )
	{
		this.address = address;
		this.level = level - 1;
		memory = new int[0x10000];
		
		updateMemory();
		
		RomManager.StaticAccess.loadBank2( memory, 3 );
		
		memory[0xC023] = level;
		cpu = Z80Factory.create( memory );
		
		final TMS9918A vdp = new TMS9918A( 262 );
		
		vram = vdp.getVRAM();
		
		cpu.addOutputListener( new OutputListener()
		{
			@Override
			public void outputAvailable ( int port, int data, int clockCycles )
			{
				if ( port == 0xFFFE )
				{
					RomManager.StaticAccess.loadBank1( memory, data );
				}
				else if ( port == 0xFFFF )
				{
					RomManager.StaticAccess.loadBank2( memory, data );
				}
				else if ( ( port >> 6 ) == 2 )
				{
					if ( data < 0 )
					{
						cpu.setInput( vdp.readByte( port & 0x1, clockCycles ) );
					}
					else
					{
						vdp.processInput( port & 0x1, data, clockCycles );
					}
				}
			}
		} );
		vdp.addOutputListener( new OutputListener()
		{
			private int end;
			
			@Override
			public void outputAvailable ( int port, int data, int clockCycles )
			{
				// Only addresses below 0x3800 count. Example: with destination reset to 16384,
				// writes at 0x2000 then 0x2040 give destination 0x2000, end 0x2060, length 0x60.
				if ( port == 3 && ( data & 0x3FFF ) < 0x3800 )
				{
					// getVRAM sets destination to vram.length before each run, so the first write
					// of a run restarts end and length.
					if ( destination >= vram.length )
					{
						end = 0;
						length = 0;
					}
					
					if ( RomManager.RESOLVE_ADDRESS( cpu.getHL(), memory[0xFFFF] ) < tileSources[( data & 0x3FFF ) >> 5] )
					{
						tileSources[( data & 0x3FFF ) >> 5] = RomManager.RESOLVE_ADDRESS( cpu.getHL(), memory[0xFFFF] );
					}
					
					if ( ( data & 0x3FE0 ) < destination )
					{
						destination = data & 0x3FE0;
						length = end - destination;
					}
					if ( ( data & 0x3FE0 ) + 32 > end )
					{
						end = ( data & 0x3FE0 ) + 32;
						length = end - destination;
					}
				}
			}
		} );
	}
	
	/**
	 * Starts the routine with HL and DE preset. An HL of 0x8000 or more pages bank HL / 16384 into
	 * slot 2 and is moved into the 0x8000 window; HL 0 skips the paging. The level field keeps its
	 * default 0 here.
	 */
	public Tileset ( int address, int HL, int DE )
	{
		this.address = address;
		memory = new int[0x10000];
		
		updateMemory();
		
		if ( HL != 0 )
		{
			RomManager.StaticAccess.loadBank2( memory, HL / 16384 );
		}
		
		cpu = Z80Factory.create( memory );
		
		final TMS9918A vdp = new TMS9918A( 262 );
		
		cpu.setHL( HL < 0x8000 ? HL : ( 0x8000 | ( HL & 0x3FFF ) ) );
		cpu.setDE( DE );
		vram = vdp.getVRAM();
		cpu.addOutputListener( new OutputListener()
		{
			@Override
			public void outputAvailable ( int port, int data, int clockCycles )
			{
				if ( port == 0xFFFF )
				{
					RomManager.StaticAccess.loadBank2( memory, data );
				}
				else if ( port == 0xFFFE )
				{
					RomManager.StaticAccess.loadBank1( memory, data );
				}
				else if ( ( port >> 6 ) == 2 )
				{
					if ( data < 0 )
					{
						cpu.setInput( vdp.readByte( port & 0x1, clockCycles ) );
					}
					else
					{
						vdp.processInput( port & 0x1, data, clockCycles );
					}
				}
			}
		} );
		vdp.addOutputListener( new OutputListener()
		{
			private int end;
			
			@Override
			public void outputAvailable ( int port, int data, int clockCycles )
			{
				if ( port == 3 && ( data & 0x3FFF ) < 0x3800 )
				{
					if ( destination >= vram.length )
					{
						end = 0;
						length = 0;
					}
					
					if ( RomManager.RESOLVE_ADDRESS( cpu.getHL(), memory[0xFFFF] ) < tileSources[( data & 0x3FFF ) >> 5] )
					{
						tileSources[( data & 0x3FFF ) >> 5] = RomManager.RESOLVE_ADDRESS( cpu.getHL(), memory[0xFFFF] );
					}
					
					if ( ( data & 0x3FE0 ) < destination )
					{
						destination = data & 0x3FE0;
						length = end - destination;
					}
					if ( ( data & 0x3FE0 ) + 32 > end )
					{
						end = ( data & 0x3FE0 ) + 32;
						length = end - destination;
					}
				}
			}
		} );
	}
	
	/**
	 * No CPU or memory: vram is a plain 16 KB array filled only from the Tiles objects, and this
	 * set listens to the given tiles.
	 */
	public Tileset ( Tiles tiles )
	{
		address = 0;
		memory = null;
		cpu = null;
		vram = new int[16384];
		
		addTiles( tiles );
		addTilesListener( tiles );
	}
	
	protected final int getAddress()
	{
		return address;
	}
	
	public int getSource()
	{
		getVRAM();
		
		// With nothing written, destination is 16384 and the 0x3FFF mask wraps it to slot 0.
		return tileSources[( getDestination() & 0x3FFF ) >> 5];
	}
	
	public int getDestination()
	{
		getVRAM();
		
		return destination;
	}
	
	public int getLength()
	{
		getVRAM();
		
		return length;
	}
	
	/**
	 * Counts written slots in the range, adds each Tiles' tile count, and adds one when bit 13 of
	 * destination is clear, matching the leading 0 that getCharCodes emits; both must stay in step
	 * because getCharCodes sizes its array from this count.
	 */
	public int getCount()
	{
		getVRAM();
		
		int count = 0;
		
		for ( int i = destination / 32; i < ( destination + length ) / 32; i++ )
		{
			if ( tileSources[i] < Integer.MAX_VALUE )
			{
				count++;
			}
		}
		
		if ( tilesList != null )
		{
			for ( Tiles tiles : tilesList )
			{
				count += ( tiles.getLength() / 32 );
			}
		}
		
		if ( ( destination & 0x2000 ) == 0 )
		{
			count++;
		}
		
		return count;
	}
	
	public int[] getCharCodes()
	{
		int[] index = new int[getCount()];
		int pos = 0;
		
		if ( ( destination & 0x2000 ) == 0 )
		{
			index[pos++] = 0;
		}
		for ( int i = destination / 32; i < ( destination + length ) / 32; i++ )
		{
			if ( tileSources[i] < Integer.MAX_VALUE )
			{
				index[pos++] = i;
			}
		}
		
		if ( tilesList != null )
		{
			for ( Tiles tiles : tilesList )
			{
				for ( int i = tiles.getDestination() / 32; i < ( tiles.getDestination() + tiles.getLength() ) / 32; i++ )
				{
					index[pos++] = i;
				}
			}
		}
		else
		{
			return index;
		}
		
		return index;
	}
	
	/**
	 * In a set with bit 13 of destination clear, index 0 is always contained. Otherwise the index
	 * is moved up by 256 slots; e.g. in a set at 0x2000, index 3 becomes 259, byte 0x2060.
	 */
	public boolean contains ( int index )
	{
		if ( index < 0 )
		{
			return false;
		}
		if ( ( destination & 0x2000 ) == 0 && index == 0 )
		{
			return true;
		}
		
		getVRAM();
		
		index |= ( destination & 0x2000 ) >> 5;
		
		int position = index * 32;
		
		if ( tilesList != null )
		{
			for ( Tiles tiles : tilesList )
			{
				if ( ( position >= tiles.getDestination() ) && ( position < tiles.getDestination() + tiles.getLength() ) )
				{
					return true;
				}
			}
		}
		
		if ( index < tileSources.length && tileSources[index] < Integer.MAX_VALUE )
		{
			return true;
		}
		
		return false;
	}
	
	protected boolean contains ( Tiles tiles )
	{
		if ( tilesList != null && tilesList.contains( tiles ) )
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Decided by the first Tiles only; sets without tiles are never sprites.
	 */
	public boolean isSprite ()
	{
		if ( tilesList == null || tilesList.isEmpty() )
		{
			return false;
		}
		
		return tilesList.get( 0 ).isSprite();
	}
	
	public void clearDirty ()
	{
		memoryDirty = true;
	}
	
	/**
	 * Flags only a real change, so updateDirty fires one Change(0) for any number of edits; both
	 * share this object's monitor with the rebuild in getVRAM.
	 */
	public synchronized void setDirty ( int index, int newValue )
	{
		if ( vram[index] != newValue )
		{
			vram[index] = newValue;
			dirty = true;
		}
	}
	
	public synchronized void updateDirty ()
	{
		if ( dirty )
		{
			fireChangeOccurred( new Change( 0 ) );
		}
		
		dirty = false;
	}
	
	/**
	 * Called from the constructors before the CPU exists, so the first run sees fresh ROM.
	 */
	public void updateMemory ()
	{
		RomManager.StaticAccess.copyFromROM( 0, memory, 0, 32768 );
		
		memoryDirty = true;
	}
	
	/**
	 * fireChangeOccurred calls this first, so every outgoing change refreshes the mirrored bytes
	 * before listeners run.
	 */
	protected void updateMemory ( Change change )
	{
		if ( cpu != null )
		{
			for ( int[] rd : change.getOldData() )
			{
				int destination = rd[0];
				
				// Only banks currently paged into slot 2 are mirrored in memory
				if ( destination >= 0x8000 && ( destination / 16384 ) != ( memory[65535] & 0x7F ) )
				{
					continue;
				}
				
				if ( destination >= 0x8000 )
				{
					destination = 0x8000 | ( destination & 0x3FFF );
				}
				
				memory[destination] = RomManager.StaticAccess.readByte( rd[0] );
				memoryDirty = true;
			}
		}
	}
	
	/**
	 * Does not register a listener; addTilesListener does that separately.
	 */
	public void addTiles ( Tiles tiles )
	{
		if ( tilesList == null )
		{
			tilesList = new LinkedList<Tiles>();
		}
		
		tilesList.add( tiles );
		memoryDirty = true;
	}
	
	public void addTilesListener ( Tiles tiles )
	{
		tiles.addChangeListener( tilesChangeListener );
	}
	
	public void removeTilesListener ( Tiles tiles )
	{
		tiles.removeChangeListener( tilesChangeListener );
	}
	
	public void addTilesetListener ( Tileset tileset )
	{
		tileset.addChangeListener( tilesetChangeListener );
	}
	
	public void removeTilesetListener ( Tileset tileset )
	{
		tileset.removeChangeListener( tilesetChangeListener );
	}
	
	public Tiles getTilesAt ( int position )
	{
		if ( tilesList != null )
		{
			for ( Tiles tiles : tilesList )
			{
				if ( position >= tiles.getDestination() && position < tiles.getDestination() + tiles.getLength() )
				{
					return tiles;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Destinations are fixed here: this answers false and setTilesDestination throws
	 * UnsupportedOperationException.
	 */
	public boolean canSetTilesDestination ( Tiles tiles )
	{
		return false;
	}
	
	public void setTilesDestination ( Tiles tiles, int newDestination )
	{
		throw new UnsupportedOperationException();
	}
	
	public int getTilesDestination ( Tiles tiles )
	{
		if ( tiles == null )
		{
			return -1;
		}
		
		return tiles.getDestination();
	}
	
	/**
	 * Maps each char code to a tile index relative to removed's source; e.g. a slot sourced at
	 * 0x20040 with removed at 0x20000 gives 2, and negative codes stay -1. chars needs at least
	 * one row.
	 */
	public int[][] getTiles ( int[][] chars, Tiles removed )
	{
		getVRAM();
		
		int[][] result = new int[chars.length][chars[0].length];
		
		for ( int i = 0; i < chars.length; i++ )
		{
			for ( int j = 0; j < chars[i].length; j++ )
			{
				if ( chars[i][j] < 0 )
				{
					result[i][j] = -1;
					
					continue;
				}
				
				result[i][j] = ( tileSources[chars[i][j]] - removed.getSource() ) / 32;
			}
		}
		
		return result;
	}
	
	public int[] getVRAM ()
	{
		if ( memoryDirty )
		{
			synchronized ( this )
			{
				Arrays.fill( vram, 0 );
				Arrays.fill( tileSources, Integer.MAX_VALUE );
				destination = vram.length;
				length = 0;
				
				if ( cpu != null )
				{
					destination = vram.length;
					
					cpu.execute( address );
				}
				
				if ( tilesList != null )
				{
					// Starts from the end of the range the CPU run wrote, masked to a tile
					// boundary.
					int end = ( destination + length ) & 0x3FE0;
					
					for ( Tiles tiles : tilesList )
					{
						if ( ( tiles.getDestination() & 0x3FE0 ) < destination )
						{
							destination = tiles.getDestination() & 0x3FE0;
						}
						
						if ( ( tiles.getDestination() + tiles.getLength() ) > end )
						{
							end = tiles.getDestination() + tiles.getLength();
						}
						
						// Tiles bytes go to the same offset they occupy in their own image, over
						// whatever the CPU wrote.
						System.arraycopy( tiles.getVRAM(), tiles.getDestination(), vram, tiles.getDestination(), tiles.getLength() );
						
						for ( int i = 0; i < tiles.getLength() / 32; i++ )
						{
							// E.g. destination 0x0800, length 0x60 and source 0x30000 set slots
							// 64–66 to 0x30000, 0x30020 and 0x30040.
							tileSources[( ( tiles.getDestination() & 0x3FFF ) / 32 ) + i] = tiles.getSource() + i * 32;
						}
					}
					
					length = end - destination;
				}
				
				memoryDirty = false;
			}
		}
		
		return vram;
	}
	/**
	 * Newest listener first; a listener already present is not added again.
	 */
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();
	
	@Override
	public final String getChangeName ()
	{
		return TextProvider.get( "ChangeTileset" );
	}
	
	@Override
	public final void fireChangeOccurred ( Change change )
	{
		updateMemory( change );
		
		for ( ChangeListener listener : listeners )
		{
			listener.changeOccurred( change );
		}
	}
	
	@Override
	public final void addChangeListener ( ChangeListener listener )
	{
		if ( !listeners.contains( listener ) )
		{
			listeners.addFirst( listener );
		}
	}
	
	@Override
	public final void removeChangeListener ( ChangeListener listener )
	{
		listeners.remove( listener );
	}
	
	@Override
	public String toString ()
	{
		// Sets filled by running code have no tiles list; they are named by their first source.
		return tilesList != null ? tilesList.getFirst().toString() : TextProvider.get( "Tiles" ) + "@" + Integer.toHexString( getSource() ).toUpperCase();
	}
}
