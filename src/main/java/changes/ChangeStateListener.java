package changes;

/**
 * Ein Beobachter, der über Änderungen des Änderungsstatus informiert werden möchte.
 * 
 * @see Change
 * @see Changable
 * @see ChangeWatcher
 */
public interface ChangeStateListener {
	
	/**
	 * Implementierende Klassen werden darüber informiert, dass mindestens eine Änderung seit
	 * dem letzten Speichern des Projektes eingetreten ist oder ein Speichervorgang den
	 * Änderungsstatus zurückgesetzt hat.
	 */
	void changeStateChanged();
	
}
