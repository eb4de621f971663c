package editor;

import mastersystem.Z80;

public final class Z80Factory
{
  private Z80Factory()
  {
  }

  // Patches a few ROM bytes before the CPU is created on the given memory.
  public static Z80 create(final int[] memory)
  {
    // Patches the caller's array in place; the CPU then runs on it.
    memory[0x02EC] = 0xFF;
    memory[0x02ED] = 0x00;

    // 0xC9 is the Z80 RET opcode.
    memory[0x0343] = memory[0x0341] = 0xC9;

    return new Z80(memory);
  }
}
