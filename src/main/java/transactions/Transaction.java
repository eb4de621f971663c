/*
 * Deque of Change objects; TransactionManager passes one to listeners on commit.
 */
package transactions;

import changes.Change;

import java.util.Deque;

public interface Transaction extends Deque<Change> {
}
