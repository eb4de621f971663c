/*
 * Reads and writes physics constants embedded in ROM. Each constant is located by a
 * CharacterPhysics constant that gives an address, a byte width and signedness. isValid first
 * checks that the bytes around the address match one of the recognised layouts. getValue and
 * setValue then take the same layout to find where the number sits: a word at address+1, a word
 * split across address+3 and address+7, or a byte at address+1 or address+3. Edits register with
 * the transaction manager under an id derived from the constant's enum class.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * This class is used to handle physics settings in the game.
 */
public class Physics implements Changable {
	/**
	 * An enum's position in this list is the transaction id for each of its constants, for example
	 * AlexPhysics 0 and SeahorsePhysics 14. Enums absent from the list, such as OxPhysics,
	 * MonkeyPhysics, LightningCloudPhysics and CirclingFlamePhysics, get -1 from indexOf.
	 */
	private static final List<?> classes = Arrays.asList(AlexPhysics.class, HopperPhysics.class, RollingRockPhysics.class, MonsterBirdPhysics.class, SmallPoisonousFishPhysics.class,
			KillerFishPhysics.class, ScorpionAndFlamePhysics.class, ShockingWavesOfDestructionPhysics.class, MermanPhysics.class, VehicleMissilePhysics.class, BatPhysics.class,
			VinePhysics.class, FlyingFishPhysics.class, MonsterFrogPhysics.class, SeahorsePhysics.class);
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	/**
	 * Two-byte values pass when the first byte is 0x01, 0x11 or 0x21, or when the split layout is
	 * present. One-byte CirclingFlamePhysics values need the word 0x36DD. Other one-byte values
	 * need a leading 0xFE, or 0x36DD followed by 0x1B or 0x18. Because && binds tighter than ||, a
	 * leading 0xFE alone is enough.
	 */
	public boolean isValid(CharacterPhysics physics) {
		if (physics.getSize() == 2) {
			int value = RomManager.StaticAccess.readByte(physics.getAddress());
			if (value == 0x01 || value == 0x11 || value == 0x21 || isSplitWord(physics))
				return true;
		} else if (physics instanceof CirclingFlamePhysics) {
			if (RomManager.StaticAccess.readWord(physics.getAddress()) == 0x36DD)
				return true;
		} else if (RomManager.StaticAccess.readByte(physics.getAddress()) == 0xFE
						|| RomManager.StaticAccess.readWord(physics.getAddress()) == 0x36DD
						&& (RomManager.StaticAccess.readByte(physics.getAddress() + 2) == 0x1B || RomManager.StaticAccess.readByte(physics.getAddress() + 2) == 0x18))
			return true;
		return false;
	}

	/**
	 * The split layout is a 0x36DD word at both address and address+4, checked only for two-byte
	 * values. The value's two bytes then sit at address+3 and address+7.
	 */
	private static boolean isSplitWord(CharacterPhysics physics) {
		if (physics.getSize() != 2)
			return false;
		return RomManager.StaticAccess.readWord(physics.getAddress()) == 0x36DD
				&& RomManager.StaticAccess.readWord(physics.getAddress() + 4) == 0x36DD;
	}

	/**
	 * Throws IllegalArgumentException when isValid rejects the bytes, before any transaction is
	 * recorded.
	 */
	public void setValue(CharacterPhysics physics, int value) {
		if (!isValid(physics))
			throw new IllegalArgumentException("Cannot set value");
		// Registered before any byte is written, while the ROM still holds the old value.
		TransactionManager.getInstance().addTransactionObject(this, getIndex(physics));
		// Two-byte values are either split or stored as a whole word starting one byte past the
		// address.
		if (physics.getSize() == 2) {
			if (isSplitWord(physics)) {
				// A byte of 0x10 or 0x12 at address+2 puts the high byte at address+3; any other
				// byte puts it at address+7. Writing 0x1234 with 0x10 there stores 0x12 at +3 and
				// 0x34 at +7.
				if (RomManager.StaticAccess.readByte(physics.getAddress() + 2) == 0x10 || RomManager.StaticAccess.readByte(physics.getAddress() + 2) == 0x12) {
					RomManager.StaticAccess.writeByte(physics.getAddress() + 3, value >> 8);
					RomManager.StaticAccess.writeByte(physics.getAddress() + 7, value & 0xFF);
				} else {
					RomManager.StaticAccess.writeByte(physics.getAddress() + 7, value >> 8);
					RomManager.StaticAccess.writeByte(physics.getAddress() + 3, value & 0xFF);
				}
			} else
				RomManager.StaticAccess.writeWord(physics.getAddress() + 1, value);
		} else if (RomManager.StaticAccess.readByte(physics.getAddress()) == 0xFE) {
			// A leading 0xFE means the value is the byte right after it; every other one-byte
			// layout keeps the value at address+3.
			RomManager.StaticAccess.writeByte(physics.getAddress() + 1, value);
		} else
			RomManager.StaticAccess.writeByte(physics.getAddress() + 3, value);
	}

	/**
	 * Matches by runtime class, so all constants of one enum share a single transaction id.
	 */
	private static int getIndex(CharacterPhysics physics) {
		return classes.indexOf(physics.getClass());
	}

	/**
	 * Returns 0 rather than throwing when the layout is not recognised, so 0 can mean either a
	 * stored zero or an unrecognised location.
	 */
	public int getValue(CharacterPhysics physics) {
		if (!isValid(physics))
			return 0;
		if (physics.getSize() == 2) {
			if (isSplitWord(physics)) {
				// Mirrors setValue: the byte at address+2 decides which of address+3 and address+7
				// holds the high byte.
				if (RomManager.StaticAccess.readByte(physics.getAddress() + 2) == 0x10 || RomManager.StaticAccess.readByte(physics.getAddress() + 2) == 0x12)
					return (RomManager.StaticAccess.readByte(physics.getAddress() + 3) << 8) | RomManager.StaticAccess.readByte(physics.getAddress() + 7);
				return (RomManager.StaticAccess.readByte(physics.getAddress() + 7) << 8) | RomManager.StaticAccess.readByte(physics.getAddress() + 3);
			}
			// Reads the word at address+1, the same place setValue writes it.
			return RomManager.StaticAccess.readWord(physics.getAddress() + 1);
		}
		if (RomManager.StaticAccess.readByte(physics.getAddress()) == 0xFE)
			return RomManager.StaticAccess.readByte(physics.getAddress() + 1);
		return RomManager.StaticAccess.readByte(physics.getAddress() + 3);
	}

	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangePhysics");
	}

	@Override
	public final void fireChangeOccurred(Change change) {
		for (ChangeListener listener : listeners) {
			listener.changeOccurred(change);
		}
	}

	@Override
	public final void addChangeListener(ChangeListener listener) {
		// Duplicates are ignored, and the newest listener is placed first, so it is notified
		// first.
		if (!listeners.contains(listener))
			listeners.addFirst(listener);
	}

	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Constants default to two-byte signed values. JUMP_DURATION alone uses the three-argument
	 * constructor to become one unsigned byte. Its transaction id is 0.
	 */
	public enum AlexPhysics implements CharacterPhysics {
		WALKING_LEFT_ACCELERATION(0x2BD3), WALKING_LEFT_MAX_VELOCITY(0x2BD6), WALKING_LEFT_DECELERATION(0x2BF2), WALKING_LEFT_OPPOSITE_ACCELERATION(0x2C19), WALKING_RIGHT_ACCELERATION(
				0x2C63), WALKING_RIGHT_MAX_VELOCITY(0x2C66), WALKING_RIGHT_DECELERATION(0x2C82), WALKING_RIGHT_OPPOSITE_ACCELERATION(0x2C95), SQUAT_LEFT_MAX_VELOCITY(
				0x2F0A), SQUAT_LEFT_DECELERATION(0x2EC0), SQUAT_RIGHT_MAX_VELOCITY(0x2EE4), SQUAT_RIGHT_DECELERATION(0x2F37), AIRBORNE_LEFT_ACCELERATION(
				0x2DCA), AIRBORNE_LEFT_MAX_VELOCITY(0x2DCD), AIRBORNE_LEFT_DECELERATION(0x2DED), AIRBORNE_RIGHT_ACCELERATION(
				0x2E35), AIRBORNE_RIGHT_MAX_VELOCITY(0x2E38), AIRBORNE_RIGHT_DECELERATION(0x2E5A), JUMP_DURATION(0x2CB3, 1, false), GRAVITY(
				0x3A6B), SWIMMING_BUOYANCY(0x35A0), SWIMMING_BUOYANCY_MAX_VELOCITY(0x359D), WATER_SURFACE_DECELERATION(0x3623), WATER_SURFACE_DECELERATION_FAST(
				0x361B), SWIMMING_UP_ACCELERATION(0x35A9), SWIMMING_UP_MAX_VELOCITY(0x35A6), SWIMMING_DOWN_ACCELERATION(0x3615), SWIMMING_DOWN_MAX_VELOCITY(
				0x3612), SWIMMING_LEFT_ACCELERATION(0x3676), SWIMMING_LEFT_MAX_VELOCITY(0x3679), SWIMMING_LEFT_OPPOSITE_ACCELERATION(
				0x368C), SWIMMING_LEFT_FAST_ACCELERATION(0x367F), SWIMMING_LEFT_FAST_MAX_VELOCITY(0x3682), SWIMMING_LEFT_FAST_OPPOSITE_ACCELERATION(
				0x3694), SWIMMING_RIGHT_ACCELERATION(0x36CB), SWIMMING_RIGHT_MAX_VELOCITY(0x36CE), SWIMMING_RIGHT_FAST_ACCELERATION(
				0x36D4), SWIMMING_RIGHT_FAST_MAX_VELOCITY(0x36D7), PETICOPTER_UP(0x386F), PETICOPTER_DOWN(
				0x37FB), PETICOPTER_LEFT(0x37CF), PETICOPTER_RIGHT(0x3789), BOAT_DECELERATION(
				0x30EC), BOAT_MIN_VELOCITY(0x30EF), BOAT_ACCELERATION(0x30E0), BOAT_MAX_VELOCITY(0x30E3), MOTORCYCLE_DECELERATION(
				0x300A), MOTORCYCLE_MIN_VELOCITY(0x300D), MOTORCYCLE_ACCELERATION(0x2FFE), MOTORCYCLE_MAX_VELOCITY(0x3001);

		private final int address, size;
		private final boolean signed;

		/**
		 * Defaults to two bytes, signed.
		 */
		private AlexPhysics(int address) {
			this(address, 2, true);
		}

		private AlexPhysics(int address, int size, boolean signed) {
			this.address = address;
			this.size = size;
			this.signed = signed;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return size;
		}

		@Override
		public boolean isSigned() {
			return signed;
		}
	}

	/**
	 * Two signed two-byte velocities, so isValid takes its two-byte branch for both. Transaction
	 * id 10.
	 */
	public enum BatPhysics implements CharacterPhysics {
		LEFT_VELOCITY(0x4F1D), RIGHT_VELOCITY(0x4F3B);

		private final int address;

		private BatPhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * Describes where a physics value sits in ROM and how wide it is. A getSize of 2 selects the
	 * word branches in Physics, and any other size the byte branches. Every enum here returns 1 or
	 * 2.
	 */
	public interface CharacterPhysics {
		public int getAddress();

		public int getSize();

		public boolean isSigned();
	}

	/**
	 * RADIUS is one unsigned byte and VELOCITY two. Only RADIUS reaches the CirclingFlamePhysics
	 * check in isValid, since VELOCITY takes the two-byte branch first. This enum is not in
	 * classes, so its edits record id -1.
	 */
	public enum CirclingFlamePhysics implements CharacterPhysics {
		RADIUS(0x5DB2, 1), VELOCITY(0x5DF0);

		private final int address, size;

		private CirclingFlamePhysics(int address) {
			this(address, 2);
		}

		private CirclingFlamePhysics(int address, int size) {
			this.address = address;
			this.size = size;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return size;
		}

		@Override
		public boolean isSigned() {
			return false;
		}
	}

	/**
	 * Two two-byte velocities and two one-byte gravities, all signed. The one-byte ones are read
	 * at address+1 or address+3 depending on the leading byte. Transaction id 12.
	 */
	public enum FlyingFishPhysics implements CharacterPhysics {
		JUMP_VELOCITY(0x5F71), HORIZONTAL_VELOCITY(0x5F69), GRAVITY1(0x5F79, 1), GRAVITY2(0x5F84, 1);

		private final int address, size;

		private FlyingFishPhysics(int address) {
			this(address, 2);
		}

		private FlyingFishPhysics(int address, int size) {
			this.address = address;
			this.size = size;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return size;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * Every value is a signed two-byte word. Transaction id 1.
	 */
	public enum HopperPhysics implements CharacterPhysics {
		INITIAL_JUMP_VELOCITY(0x6386), JUMP_VELOCITY(0x63D2), HORIZONTAL_VELOCITY(0x637E), GRAVITY(0x63E0);

		private final int address;

		private HopperPhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * Both velocities are signed words. Transaction id 5.
	 */
	public enum KillerFishPhysics implements CharacterPhysics {
		LEFT_VELOCITY(0x518A), RIGHT_VELOCITY(0x51A9);

		private final int address;

		private KillerFishPhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * One signed word. It is absent from classes, so its edits record transaction id -1.
	 */
	public enum LightningCloudPhysics implements CharacterPhysics {
		HORIZONTAL_VELOCITY(0x5EDB);

		private final int address;

		private LightningCloudPhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * DURATION is one unsigned byte and VERTICAL_VELOCITY is a signed word. Transaction id 8.
	 */
	public enum MermanPhysics implements CharacterPhysics {
		VERTICAL_VELOCITY(0x4E4A), DURATION(0x4E64, 1, false);

		private final int address, size;
		private final boolean signed;

		private MermanPhysics(int address) {
			this(address, 2, true);
		}

		private MermanPhysics(int address, int size, boolean signed) {
			this.address = address;
			this.size = size;
			this.signed = signed;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return size;
		}

		@Override
		public boolean isSigned() {
			return signed;
		}
	}

	/**
	 * A single one-byte unsigned value. isValid accepts it only with a leading 0xFE, or a 0x36DD
	 * word followed by 0x1B or 0x18. It is absent from classes, so its id is -1.
	 */
	public enum MonkeyPhysics implements CharacterPhysics {
		THROW_DURATION(0x55BF);

		private final int address;

		private MonkeyPhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 1;
		}

		@Override
		public boolean isSigned() {
			return false;
		}
	}

	/**
	 * Left and right velocities are signed words. Transaction id 3.
	 */
	public enum MonsterBirdPhysics implements CharacterPhysics {
		LEFT_VELOCITY(0x5057), RIGHT_VELOCITY(0x50A8);

		private final int address;

		private MonsterBirdPhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * Jump velocity and gravity are signed words. Transaction id 13.
	 */
	public enum MonsterFrogPhysics implements CharacterPhysics {
		JUMP_VELOCITY(0x5712), GRAVITY(0x5739);

		private final int address;

		private MonsterFrogPhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * One signed word. It is absent from classes, so its edits record id -1.
	 */
	public enum OxPhysics implements CharacterPhysics {
		HORIZONTAL_VELOCITY(0x5C5D);

		private final int address;

		private OxPhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * Two velocities and a gravity, all signed words. Transaction id 2.
	 */
	public enum RollingRockPhysics implements CharacterPhysics {
		LEFT_VELOCITY(0x62ED), RIGHT_VELOCITY(0x62D9), GRAVITY(0x632F);

		private final int address;

		private RollingRockPhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * Both velocities are signed words. Transaction id 6.
	 */
	public enum ScorpionAndFlamePhysics implements CharacterPhysics {
		LEFT_VELOCITY(0x5E97), RIGHT_VELOCITY(0x5E58);

		private final int address;

		private ScorpionAndFlamePhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * Both velocities are signed words. Transaction id 14, the last entry in classes.
	 */
	public enum SeahorsePhysics implements CharacterPhysics {
		LEFT_VELOCITY(0x5825), RIGHT_VELOCITY(0x58B3);

		private final int address;

		private SeahorsePhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * Both velocities are signed words. Transaction id 7.
	 */
	public enum ShockingWavesOfDestructionPhysics implements CharacterPhysics {
		LEFT_VELOCITY(0x48EB), RIGHT_VELOCITY(0x48F3);

		private final int address;

		private ShockingWavesOfDestructionPhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * Both velocities are signed words. Transaction id 4.
	 */
	public enum SmallPoisonousFishPhysics implements CharacterPhysics {
		LEFT_VELOCITY(0x5101), RIGHT_VELOCITY(0x5124);

		private final int address;

		private SmallPoisonousFishPhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * Both velocities are signed words. Transaction id 9.
	 */
	public enum VehicleMissilePhysics implements CharacterPhysics {
		LEFT_VELOCITY(0x446E), RIGHT_VELOCITY(0x4476);

		private final int address;

		private VehicleMissilePhysics(int address) {
			this.address = address;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public boolean isSigned() {
			return true;
		}
	}

	/**
	 * Same shape as MermanPhysics: a signed word velocity and a one-byte unsigned DURATION.
	 * Transaction id 11.
	 */
	public enum VinePhysics implements CharacterPhysics {
		VERTICAL_VELOCITY(0x500E), DURATION(0x5020, 1, false);

		private final int address, size;
		private final boolean signed;

		private VinePhysics(int address) {
			this(address, 2, true);
		}

		private VinePhysics(int address, int size, boolean signed) {
			this.address = address;
			this.size = size;
			this.signed = signed;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getSize() {
			return size;
		}

		@Override
		public boolean isSigned() {
			return signed;
		}
	}
}
