package editors;

import changes.ChangeWatcher;
import changes.UndoRedoManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import rom.RomManager;

import transactions.Transaction;
import transactions.TransactionListener;
import transactions.TransactionManager;

/** Installs a test ROM with undo as the program joins them, and finds the parts of an editor. */
final class EditorTestSupport {
	private static ChangeWatcher watcher;
	/** Set by a test of an error path that the editor rolls back */
	static boolean rollBackExpected;

	static void install(int[] rom) {
		RomManager.StaticAccess.setRom(new int[][] { rom, rom.clone() });
		TransactionManager.getInstance().reset();
		if (watcher == null) {
			watcher = new ChangeWatcher(100);
			TransactionManager.getInstance().addTransactionListener(new TransactionListener() {
				@Override
				public void transactionStarted() {
				}

				@Override
				public void transactionCommitted(Transaction transaction, boolean changedSomething) {
					if (changedSomething)
						watcher.addChange(transaction.getFirst());
				}

				@Override
				public void transactionRolledBack(Exception e) {
					if (!rollBackExpected)
						throw new AssertionError(e);
				}
			});
		}
		watcher.reset();
		UndoRedoManager.getInstance().setChangeWatcher(watcher);
	}

	static <T extends Window> T window(Class<T> type) {
		for (Window window : Window.getWindows())
			if (type.isInstance(window) && window.isDisplayable())
				return type.cast(window);
		throw new AssertionError(type.getSimpleName() + " is not open");
	}

	/** The components of a type in layout order, not looking into combo boxes. */
	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				found.add(type.cast(component));
			if (component instanceof Container && !(component instanceof JComboBox))
				found.addAll(find((Container) component, type));
		}
		return found;
	}
}
