package editor;

import bralavel.GameEditorModel;

import javax.swing.JFrame;

import jalbenix.JalbeNixEditorModel;

/** Factory class to create a {@link GameEditorModel} from a given checksum. */
public final class GameBralaVel
{
  private GameBralaVel()
  {
  }

  /**
   * Returns a new model only for a recognised checksum; any other checksum gives null, so callers
   * must check.
   */
  public static GameEditorModel create(final long checksum, final JFrame mainFrame)
  {
    // Miracle World
    if (checksum == 2933500612l)
      return new JalbeNixEditorModel(mainFrame);

    // Unknown/unsupported game.
    return null;
  }
}
