package changes;

/**
 * Stellt besondere Änderungen an einem Objekt vor.
 * 
 * @see Change
 */
public interface Changable {
	
	/**
	 * Gibt den Namen der Änderung zurück.
	 * 
	 * @return der Name der Änderung
	 */
	String getChangeName();
	
	/**
	 * Alle Listener dieser Änderungssache werden informiert, dass die mit dem diesem Objekt
	 * verbundenen Änderung eingetreten ist.
	 * 
	 * @param change
	 *            die eingetretene Änderung
	 */
	void fireChangeOccurred(Change change);
	
	/**
	 * Neuen Listener zu den benachrichtigten Beobachtern hinzufügen.
	 * 
	 * @param listener
	 *            der gewünschte Beobachter
	 * @see #fireChangeOccurred(Change)
	 */
	void addChangeListener(ChangeListener listener);
	
	/**
	 * Listener aus benachrichtigter Liste entfernen.
	 * 
	 * @param listener
	 *            der gewünschte Beobachter
	 */
	void removeChangeListener(ChangeListener listener);
	
}
