/*
 * Holds one process-wide current editor model, chosen by ROM checksum. createGameEditorModel
 * computes the CRC32 of the raw bytes, reuses or builds the model for that checksum, rebuilds its
 * data model, and makes it current for the static getters.
 */
package bralavel;

import editor.GameBralaVel;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.swing.JFrame;

/**
 * Keeps the game editor model of the currently loaded ROM, selected by the
 * CRC32 checksum of the ROM data. Created models are cached per checksum.
 */
public final class GameEditorModelManager
{
  private static final Map<Long, GameEditorModel> editors = new HashMap<>();

  private static GameEditorModelManager instance;

  private GameEditorModel gameEditorModel;

  private GameEditorModelManager()
  {
  }

  private static GameEditorModelManager getInstance()
  {
    if (instance == null)
      instance = new GameEditorModelManager();
    return instance;
  }

  public static GameEditorModel createGameEditorModel(final byte[] rawData, final JFrame mainFrame)
  {
    final CRC32 crc32 = new CRC32();
    crc32.update(rawData);
    final long checksum = crc32.getValue();

    // A checksum that no game matches stores null here, so later loads of the same ROM call the
    // factory again and get null again.
    GameEditorModel gameEditorModel = editors.get(checksum);
    if (gameEditorModel == null)
    {
      gameEditorModel = GameBralaVel.create(checksum, mainFrame);
      editors.put(checksum, gameEditorModel);
    }

    // Runs for cached models too, so reloading the same ROM always rebuilds its data model.
    if (gameEditorModel != null)
      gameEditorModel.createDataModel();

    // Becomes null for an unsupported ROM, replacing any previous model.
    getInstance().gameEditorModel = gameEditorModel;

    return gameEditorModel;
  }

  public static GameEditorModel getGameEditorModel()
  {
    return getInstance().gameEditorModel;
  }

  public static GameDataModel getGameDataModel()
  {
    // Requires a current model; with none, getGameEditorModel returns null and this call throws
    // NullPointerException.
    return getGameEditorModel().getDataModel();
  }
}
