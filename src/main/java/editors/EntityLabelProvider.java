package editors;

/**
 * Gives the entities of a level readable labels.
 */
public interface EntityLabelProvider {

	/**
	 * @return the label of the entity, or null when there is none
	 */
	String getLabel(int type, int extraData);
}
