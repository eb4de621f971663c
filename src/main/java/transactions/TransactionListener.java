/*
 * Callbacks TransactionManager invokes when a transaction starts, commits, or rolls back.
 */
package transactions;

public interface TransactionListener {

	public void transactionStarted();

	public void transactionCommitted(Transaction transaction, boolean changedSomething);

	public void transactionRolledBack(Exception e);

}
