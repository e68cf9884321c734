package pcms2.framework.util.collections;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread-safe FIFO queue whose pop waits while it is empty.
 */
public class Queue {
	private final LinkedBlockingQueue queue = new LinkedBlockingQueue();

	public void push(Object o) {
		queue.add(o);
	}

	public Object pop() throws InterruptedException {
		return queue.take();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}
}
