/*
 * A lazily created singleton that passes per-object undo and redo checks and actions to one
 * ChangeWatcher. setChangeWatcher must be called first; until then every forwarding method throws
 * NullPointerException.
 */
package changes;

public final class UndoRedoManager {
	
	private static UndoRedoManager instance;
	private ChangeWatcher watcher;
	
	private UndoRedoManager() {
		// for singleton pattern
	}
	
	public static UndoRedoManager getInstance() {
		if (instance == null) {
			instance = new UndoRedoManager();
		}
		return instance;
	}
	
	public void setChangeWatcher(ChangeWatcher watcher) {
		this.watcher = watcher;
	}
	
	public boolean canUndo(Changable changableObject) {
		return watcher.canUndo(changableObject);
	}
	
	public boolean canRedo(Changable changableObject) {
		return watcher.canRedo(changableObject);
	}
	
	public void undo(Changable changableObject) {
		watcher.undo(changableObject);
	}
	
	public void redo(Changable changableObject) {
		watcher.redo(changableObject);
	}
	
}
