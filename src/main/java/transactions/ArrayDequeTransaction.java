/*
 * Array-backed deque of Change objects, usable wherever a Transaction is expected.
 */
package transactions;

import changes.Change;

import java.util.ArrayDeque;

public class ArrayDequeTransaction extends ArrayDeque<Change> implements Transaction {

}
