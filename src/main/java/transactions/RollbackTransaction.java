/*
 * A single shared deque of int arrays whose addFirst and addLast discard their argument, so those
 * calls leave it empty.
 */
package transactions;

import java.util.ArrayDeque;

class RollbackTransaction extends ArrayDeque<int[]> {

	public static final RollbackTransaction INSTANCE = new RollbackTransaction();

	private RollbackTransaction() {
		super();
	}

	@Override
	public void addFirst(int[] e) {

	}

	@Override
	public void addLast(int[] e) {

	}

}
