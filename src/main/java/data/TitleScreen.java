/*
 * Runs the title-screen code in an emulated Z80 with a TMS9918A to get its VRAM, sprite attribute
 * table and entity records, and edits entity positions directly in ROM. getVRAM patches a private
 * ROM copy, runs the setup at address, then for each screen runs 0x0866 and the entity update,
 * while the CPU output hook records which entity record fed each SAT entry and the PC at each
 * entity's first write. The editing and query methods read the arrays filled by the last getVRAM
 * run.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editor.Z80Factory;

import editors.TextProvider;

import jalbenix.JalbeNixAddresses;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

public class TitleScreen implements Changable
{
	
	private final int address;
	private final int[] sat = new int[256];
	private final int[] entityData = new int[30 * 32];
	/**
	 * Per SAT entry, the byte offset from 0xC300 of the entity record that wrote it.
	 */
	private final int[] entityPointers = new int[64];
	/**
	 * Per entity record, the CPU's PC when it was started, used by the editing methods as that
	 * entity's ROM address.
	 */
	private final int[] entitySources = new int[30];
	private int[] vram;
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();
	
	public TitleScreen ( int address )
	{
		this.address = address;
	}
	
	public int getNumberOfScreens ()
	{
		return RomManager.StaticAccess.readByte( 0x084C );
	}
	
	/**
	 * When screens exceeds the count, the previous image is returned unchanged, which is null
	 * before the first run. The byte patches below touch only this private copy, never the ROM;
	 * 0xC0F8 receives the entity capacity 30.
	 */
	public int[] getVRAM ( int screens )
	{
		if ( screens > getNumberOfScreens() )
		{
			return vram;
		}
		
		final int[] memory = new int[0x10000];
		
		RomManager.StaticAccess.copyFromROM( 0x0000, memory, 0, 0xC000 );
		
		memory[0x02F6] = 0xC9; // RET
		memory[0x0311] = 0xC9; // RET
		memory[0x079E] = 0x00;
		memory[0x079D] = 0x00;
		memory[0x07F0] = 0x00;
		memory[0x07EF] = 0x00;
		memory[0x07EE] = 0x00;
		memory[0xC0F9] = 0x00;
		memory[0xC0FA] = 0xC3; // JP
		memory[0xC0F8] = entitySources.length;
		
		final Z80 cpu = Z80Factory.create( memory );
		final TMS9918A vdp = new TMS9918A( 262 );
		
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
				else if ( port >= 0xC700 && port < 0xC740 && data != 0xD0 )
				{
					entityPointers[port & 0x3F] = cpu.getIX() - 0xC300;
				}
				else if ( cpu.getIX() == port && port >= 0xC300 && port < 0xC300 + entityData.length && ( port & 0x1F ) == 0 )
				{
					entitySources[( cpu.getIX() - 0xC300 ) / 32] = cpu.getPC();
				}
				else if ( port >= 0xC740 && port < 0xC780 )
				{
					throw new ArrayIndexOutOfBoundsException( "The SAT has overflown." );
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
			@Override
			public void outputAvailable ( int port, int data, int clockCycles )
			{
				// A write to VDP port 2, or a port 3 address below 0x2000, makes the CPU return
				// from the routine it is in.
				if ( ( port == 0x03 && ( data & 0x3FFF ) < 0x2000 ) || port == 0x02 )
				{
					cpu.ret();
				}
			}
		} );
		
		cpu.execute( address );
		
		for ( int i = 0; i < screens; i++ )
		{
			// The screen number goes into A with F cleared, e.g. screen 2 gives AF 0x0200.
			cpu.setAF( i << 8 );
			cpu.execute( 0x0866 );
			System.arraycopy( memory, 0xC300, entityData, 0, entityData.length );
			RomManager.StaticAccess.loadBank2( memory, 2 );
			cpu.execute( JalbeNixAddresses.ADDRESS_UPDATE_ENTITIES );
		}
		
		System.arraycopy( memory, 0xC700, sat, 0, sat.length );
		
		return vram;
	}
	
	public int[] getSAT ()
	{
		return sat;
	}
	
	/**
	 * Only entities whose first byte is positive are written, and only when y (offset 9) or x
	 * (offset 13) differs; values are cut to a byte, so x 300 is stored as 44.
	 */
	public void setEntityPosition ( int spr, int x, int y )
	{
		if ( entityData[spr * 32] > 0 && ( RomManager.StaticAccess.readByte( entitySources[spr] + 9 ) != ( y & 0xFF ) || RomManager.StaticAccess.readByte( entitySources[spr] + 13 ) != ( x & 0xFF ) ) )
		{
			RomManager.StaticAccess.writeByte( entitySources[spr] + 9, y & 0xFF );
			RomManager.StaticAccess.writeByte( entitySources[spr] + 13, x & 0xFF );
		}
	}
	
	/**
	 * The transaction object is registered before the ROM is zeroed from source - 8 to source +
	 * 14.
	 */
	public void removeEntity ( int spr )
	{
		if ( entitySources[spr] > 0 )
		{
			TransactionManager.getInstance().addTransactionObject( this, spr );
			
			RomManager.StaticAccess.fill( entitySources[spr] - 8, entitySources[spr] + 14, 0x00 );
		}
	}
	
	public void startMoving ( int spr )
	{
		if ( entityData[spr * 32] > 0 )
		{
			TransactionManager.getInstance().addTransactionObject( this, spr );
		}
	}
	
	/**
	 * i is masked to 0–63; e.g. an offset of 0x60 gives entity 3.
	 */
	public int getEntityIndex ( int i )
	{
		return entityPointers[i & 0x3F] / 32;
	}
	
	/**
	 * Returns bytes 0, 14 and 12 of the entity's 32-byte record.
	 */
	public int[] getEntityData ( int index )
	{
		final int[] data = new int[3];
		
		data[0] = entityData[index * 32];
		data[1] = entityData[index * 32 + 14];
		data[2] = entityData[index * 32 + 12];
		
		return data;
	}
	
	@Override
	public final String getChangeName ()
	{
		return TextProvider.get( "ChangeTitleScreen" );
	}
	
	@Override
	public final void fireChangeOccurred ( Change change )
	{
		for ( ChangeListener tc : listeners )
		{
			tc.changeOccurred( change );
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
}
