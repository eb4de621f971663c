/*
 * Save dialogs ask before approving a file that already exists. Declining leaves the dialog open,
 * and open dialogs approve as usual.
 */
package editors;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * A file chooser for saving that asks before it overwrites a file.
 */
@SuppressWarnings("serial")
public class FileChooser extends JFileChooser {

	public FileChooser(File currentDirectory) {
		super(currentDirectory);
	}

	@Override
	public void approveSelection() {
		File file = getSelectedFile();
		// The {} in the message text is replaced by the file name.
		if (getDialogType() == SAVE_DIALOG && file != null && file.exists()
				&& JOptionPane.showConfirmDialog(this, TextProvider.get("MessageOverwriteFile").replace("{}", file.getName()),
						getDialogTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		super.approveSelection();
	}
}
