/*
 * Holds the fixed table of ROM patches that getHacks hands out. Each entry is either a Hack built
 * from address and value pairs or a PatchBasedHack built from a patch file. Four subclasses change
 * how patches are applied, undone or detected by reading and writing ROM bytes through
 * RomManager.StaticAccess. updateHackInvincibilityFlashing looks up one of those entries and
 * rewrites it when its check bytes drift.
 */
package jalbenix;

import bralavel.GameEditorModelManager;

import hacks.Hack;
import hacks.PatchBasedHack;

import rom.RomManager;

public class JalbeNixHacks {
	/**
	 * Built during class initialization, and SwapButtonsHack's constructor reads the ROM, so
	 * RomManager must be readable before this class is first touched. Each inner row is a pair of
	 * address then value; for example { 0x805, 0xC9 } is the only change RemoveDemoPlay makes.
	 */
	private static final Hack[] hacks = new Hack[] {
		new Hack("SkipMapOnLevelTransition", new int[][] {
			{ 0x824, 0x0A },
			{ 0x18E8, 0x0A }
		}),
		
		new Hack("SkipTitleScreen", new int[][] {
			{ 0x3B, 0x0C },
			{ 0x3C, 0x08 }
		}),
		
		new Hack("RemoveDemoPlay", new int[][] {
			{ 0x805, 0xC9 }
		}),
		
		new SwapButtonsHack(),
		
		new Hack("ContinueIfPossible", new int[][] {
			{ 0x6E25, 0xC3 },
			{ 0x6E34, 0 },
			{ 0x6E35, 0 },
			{ 0x6E36, 0 },
			{ 0x6E3E, 0xC3 }
		}),
		
		new Hack("HideLevelCursorInPauseScreen", new int[][] {
			{ 0x2287, 0 },
			{ 0x2288, 0 },
			{ 0x2289, 0 },
			{ 0x228A, 0 },
			{ 0x228B, 0 },
			{ 0x228C, 0 },
			{ 0x228D, 0 },
			{ 0x228E, 0 },
			{ 0x228F, 0 },
			{ 0x2290, 0 },
			{ 0x2291, 0 },
			{ 0x2292, 0 },
			{ 0x2293, 0 },
			{ 0x2294, 0 },
			{ 0x2295, 0 }
		}),
		
		new Hack("DisableItemRespawnProtection", new int[][] {
			{ 0x6117, 0 },
			{ 0x6118, 0 },
			{ 0x6119, 0 },
			{ 0x611A, 0 },
			{ 0x611B, 0 },
			{ 0x611C, 0 },
			{ 0x611D, 0 },
			{ 0x611E, 0 },
			{ 0x611F, 0 },
			{ 0x6120, 0 },
			{ 0x6121, 0 },
			{ 0x6122, 0 }
		}),
		
		new Hack("MakeShopItemsStay", new int[][] {
			{ 0x1C1D, 0 },
			{ 0x1C1E, 0 },
			{ 0x1C25, 0 },
			{ 0x1C26, 0 },
			{ 0x1C27, 0 },
			{ 0x1C28, 0 },
			{ 0x1C29, 0 },
			{ 0x1C2A, 0 }
		}),
		
		new Hack("ShockingWaveOfDestructionHitOnlyOnce", new int[][] {
			{ 0x4937, 0xDC },
			{ 0x4C83, 0x9F },
			{ 0x4C85, 0 },
			{ 0x4C86, 0 },
			{ 0x4C87, 0 },
			{ 0x4C88, 0 },
			{ 0x4C89, 0 },
			{ 0x4C8A, 0 },
			{ 0x4C8B, 0 },
			{ 0x4C8C, 0 },
			{ 0x4C8D, 0 },
			{ 0x4C8E, 0 },
			{ 0x4C8F, 0 },
			{ 0x4C90, 0 },
			{ 0x4C91, 0 },
			{ 0x4D92, 0 },
			{ 0x4D93, 0 },
			{ 0x4D94, 0 },
			{ 0x4D95, 0 },
			{ 0x4D96, 0 },
			{ 0x4D97, 0 },
			{ 0x4D98, 0 },
			{ 0x4D99, 0 },
			{ 0x4D9A, 0 },
			{ 0x4D9B, 0 },
			{ 0x4D9C, 0 },
			{ 0x4D9D, 0 },
			{ 0x4D9E, 0 },
			{ 0x4E5D, 0x32 },
			{ 0x4E84, 0xCD },
			{ 0x4E85, 0xC2 },
			{ 0x4E86, 0x7C },
			{ 0x4E87, 0xD8 },
			{ 0x4E88, 0x21 },
			{ 0x4E89, 0x20 },
			{ 0x4E8A, 0xC3 },
			{ 0x4E8B, 0x06 },
			{ 0x4E8C, 0x01 },
			{ 0x4E8D, 0xC3 },
			{ 0x4E8E, 0xC5 },
			{ 0x4E8F, 0x25 },
			{ 0x7D97, 0x84 },
			{ 0x7D98, 0x4E },
		}),
		
		new Hack("DontWalkFromStartInCastleLayout", new int[][] { { 0x665A, 0 } }),
		
		new Hack("MegaDriveStartButtonForPause", new int[][] {
			{ 0x367, 0xDB },
			{ 0x368, 0xDC },
			{ 0x369, 0xCD },
			{ 0x36A, 0xC4 },
			{ 0x36B, 0x3 },
			{ 0x36C, 0xDB },
			{ 0x36D, 0xDC },
			{ 0x36E, 0xE6 },
			{ 0x36F, 0xC },
			{ 0x370, 0x28 },
			{ 0x371, 0x16 },
			{ 0x372, 0x3E },
			{ 0x373, 0xDD },
			{ 0x374, 0xD3 },
			{ 0x375, 0x3F },
			{ 0x376, 0x3A },
			{ 0x377, 0x3 },
			{ 0x378, 0xC0 },
			{ 0x379, 0x4F },
			{ 0x37A, 0xDB },
			{ 0x37B, 0xDC },
			{ 0x37C, 0xE6 },
			{ 0x37D, 0x2C },
			{ 0x37E, 0x32 },
			{ 0x37F, 0x3 },
			{ 0x380, 0xC0 },
			{ 0x381, 0x20 },
			{ 0x382, 0x5 },
			{ 0x383, 0x79 },
			{ 0x384, 0xB7 },
			{ 0x385, 0xC4 },
			{ 0x386, 0x66 },
			{ 0x387, 0 },
			{ 0x388, 0x3E },
			{ 0x389, 0xFF },
			{ 0x38A, 0xD3 },
			{ 0x38B, 0x3F },
			{ 0x38C, 0xC9 }
		}),
		
		new MakeAlexFlashDuringInvincibilityHack(),
		
		new MakeItemsFlashBeforeVanishHack(),
		
		new DieInPlaceUntilSoundFinishesHack(),
	};
	
	
	/**
	 * Returns the array itself rather than a copy, so any element a caller replaces changes this
	 * table for everyone.
	 */
	public static Hack[] getHacks() {
		return hacks;
	}
	
	// reapplies the invincibility flashing hack when its patched code no longer matches
	public static void updateHackInvincibilityFlashing() {
		// Linear search that keeps the first match; if the table holds no such entry, h stays null
		// and the method does nothing.
		Hack h = null;
		for (int i = 0; i < hacks.length; i++) {
			if (hacks[i] instanceof MakeAlexFlashDuringInvincibilityHack) {
				h = hacks[i];
				break;
			}
		}
		
		// Acts only on a patch that is already applied, comparing 0x335F with 0xCD and 0x10BB with
		// 0x01. Any mismatch runs unapply then apply. The subclass unapply restores 46 bytes from
		// 0x10B0, which covers 0x10BB because 0x10B0 + 46 = 0x10DE. It also zero-fills from 0x10DE
		// onward, so the emptiness check in apply passes on the rewrite.
		if (h != null && h.isApplied()) {
			if (RomManager.StaticAccess.readByte(0x335F) != 0xCD || RomManager.StaticAccess.readByte(0x10BB) != 0x01) {
				h.unapply();
				h.apply();
				System.out.println("Updated Make Alex Flash During Invincibility Hack");
			}
		}
	}
	
	
	/**
	 * Both apply and unapply call swapDemoButtons on the game data model, so the demo data matches
	 * the ROM only when the two calls alternate. Applying twice in a row runs that call twice.
	 */
	private static final class SwapButtonsHack extends Hack {
		public SwapButtonsHack() {
			super("SwapButtons", new int[][] {
				{ 0x2AF9, 0x6F },
				{ 0x2B8B, 0x6F },
				{ 0x2FC2, 0x6F },
				{ 0x303F, 0x6F },
				{ 0x30B2, 0x6F },
				{ 0x3125, 0x6F },
				{ 0x353C, 0x6F },
				{ 0x354D, 0x6F },
				{ 0x3673, 0x6F },
				{ 0x3690, 0x6F },
				{ 0x36C8, 0x6F },
				{ 0x36E2, 0x6F },
				{ 0x2AF4, 0x67 },
				{ 0x2B7D, 0x67 },
				{ 0x33A8, 0x67 },
				{ 0x36FB, 0x20 },
				{ 0x37F1, 0x20 },
				{ 0x3858, 0x20 },
				{ 0x388A, 0x20 },
				{ 0x2D00, 0x10 },
				{ 0x30AA, 0x10 },
				{ 0x3117, 0x10 },
				{ 0x3519, 0x10 },
				{ 0x371D, 0x10 },
				{ 0x6E33, 0x10 }
			});
			
			// The choice is made once, at construction. When 0x2D0E holds anything but 0xCB, the
			// third row becomes address 0x2D35 with value 0x6F in place of { 0x2FC2, 0x6F }.
			if (RomManager.StaticAccess.readByte(0x2D0E) != 0xCB) { // assume ppa freespace
				data[2][0] = 0x2D35;
				data[2][1] = 0x6F;
			}
		}
		
		@Override
		public void apply() {
			super.apply();
			
			// Runs after super.apply() has written the table, so this extra write happens last.
			// 0x2D0F gets the value when 0x2D0E holds 0xCB, otherwise 0x2D35.
			if (RomManager.StaticAccess.readByte(0x2D0E) == 0xCB) { // added a bit to ppa freespace
				RomManager.StaticAccess.writeByte(0x2D0F, 0x6F);
			} else {
				RomManager.StaticAccess.writeByte(0x2D35, 0x6F);
			}
			
			((JalbeNixDataModel) GameEditorModelManager.getGameDataModel()).swapDemoButtons();
		}
		
		@Override
		public void unapply() {
			super.unapply();
			
			// Reads 0x2D0E again after the base restore, so it restores the same extra byte that
			// apply chose, provided 0x2D0E is unchanged.
			if (RomManager.StaticAccess.readByte(0x2D0E) == 0xCB) { // added a bit to ppa freespace
				RomManager.StaticAccess.restoreByte(0x2D0F);
			} else {
				RomManager.StaticAccess.restoreByte(0x2D35);
			}
			
			((JalbeNixDataModel) GameEditorModelManager.getGameDataModel()).swapDemoButtons();
		}
	}
	
	/**
	 * Counts as applied only when all three call sites, 0x5A6E, 0x5ABD and 0x5B0D, each hold 0xCD
	 * followed by the word 0x5B1B.
	 */
	private static final class MakeItemsFlashBeforeVanishHack extends PatchBasedHack {
		public MakeItemsFlashBeforeVanishHack() {
			super("MakeItemsFlashBeforeVanish", "patches/flashingItems.ips");
		}
		
		@Override
		public boolean isApplied() {
			return (RomManager.StaticAccess.readByte(0x5A6E) == 0xCD
					&& RomManager.StaticAccess.readWord(0x5A6F) == 0x5B1B
					&& RomManager.StaticAccess.readByte(0x5ABD) == 0xCD
					&& RomManager.StaticAccess.readWord(0x5ABE) == 0x5B1B
					&& RomManager.StaticAccess.readByte(0x5B0D) == 0xCD
					&& RomManager.StaticAccess.readWord(0x5B0E) == 0x5B1B);
		}
	}
	
	/**
	 * Counts as applied when 0x296F holds 0xCD and the next word is 0x10B1.
	 */
	private static final class MakeAlexFlashDuringInvincibilityHack extends PatchBasedHack {
		public MakeAlexFlashDuringInvincibilityHack() {
			super("MakeAlexFlashDuringInvincibility", "patches/flashingAlexDuringInvincibility.ips");
		}
		
		@Override
		public boolean isApplied() {
			return (RomManager.StaticAccess.readByte(0x296F) == 0xCD
					&& RomManager.StaticAccess.readWord(0x2970) == 0x10B1);
		}
		
		/*
		 * The patch needs the space at 0x10DE in bank 0 to be empty.
		 */
		@Override
		public void apply() {
			((JalbeNixDataModel) GameEditorModelManager.getGameDataModel()).makeUpdateLevelColorsCodeAddressesConsistent();
			// Checks the nine bytes 0x10DE through 0x10E6. This runs after the data model call
			// above, so a throw here still leaves that call's effect in place, but super.apply()
			// is skipped.
			for (int i = 0x10DE; i < 0x10E7; i++) {
				if (RomManager.StaticAccess.readByte(i) != 0) throw new IllegalStateException("There is other code or data in the required space.");
			}
			
			super.apply();
		}
		
		@Override
		public void unapply() {
			// Undoes the patch without calling super.unapply(). The fill starts at 0x10DE and runs
			// to 0x10DE + 24 = 0x10F6, which covers the region that apply requires to be zero.
			RomManager.StaticAccess.restoreBytes(0x10B0, 46);
			RomManager.StaticAccess.fill(0x10DE, 0x10DE+24, 0);
			
			// restore additional modified code
			RomManager.StaticAccess.restoreBytes(0x296F, 3);
			RomManager.StaticAccess.restoreBytes(0x335F, 11);
			// 0x335F + 11 = 0x336A, so this zero fill starts right after the restored block.
			RomManager.StaticAccess.fill(0x336A, 0x336E, 0);
		}
	}
	
	/**
	 * Adds no overrides, so applying, undoing and detecting this patch all follow PatchBasedHack
	 * as given.
	 */
	private static final class DieInPlaceUntilSoundFinishesHack extends PatchBasedHack {
		public DieInPlaceUntilSoundFinishesHack() {
			super("DieInPlaceUntilSoundFinishes", "patches/dieInPlaceUntilSoundFinishes.ips");
		}
	}
}
