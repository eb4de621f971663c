package changes;

/**
 * Ein Beobachter, der über die letzte Änderung informiert werden möchte.
 * 
 * @see Change
 * @see Changable
 * @see ChangeWatcher
 */
public interface ChangeListener {
	
	/**
	 * Implementierende Klassen werden darüber informiert, dass eine Änderung eingetreten ist.
	 * 
	 * @param change
	 *        die Änderung, die eingetreten ist
	 */
	void changeOccurred(Change change);
	
}
