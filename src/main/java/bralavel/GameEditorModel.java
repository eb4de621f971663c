/*
 * Declares what a game-specific editor supplies to the main window: its data model, lifecycle
 * calls for its editor windows, toolbar and menu entries, setting changes, and a Runnable that
 * updates animations.
 */
package bralavel;

import common.MenuItem;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.JToolBar;

public interface GameEditorModel
{
  GameDataModel getDataModel();
  void createDataModel();
  void closeEditors();
  void destroyEditors();
  void reopenEditors();
  void saveEditorStates();
  void installToolBarButtons(JToolBar toolBar);
  void installEditMenuItems(JMenu menu);
  void settingChanged(String setting, boolean enabledStatus);
  void updateUIcomponents();
  List<MenuItem> getEditorMenuItems();
  List<MenuItem> getRunInEmulatorMenuItems();
  List<MenuItem> getImportExportMenuItems();
  Runnable createAnimationUpdater();
}
