/*
 * Tests MessageQueue with a consumer that records each item, and the thread that ran it, into
 * blocking queues so that assertions can wait on them with poll timeouts. The tests set
 * package-visible fields to turn off the startup delay and shorten the idle timeout. They also
 * read the consumer thread and the backing queue directly.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class MessageQueueTest {

    final BlockingQueue<String> consumed = new LinkedBlockingQueue<>();
    final BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();

    /**
     * The item and thread are recorded before the throw, so "fail" is still seen even though the
     * consumer fails on it.
     */
    MessageQueue<String> recordingQueue() {
        return new MessageQueue.Builder<String>().setConsumer(item -> {
            threads.add(Thread.currentThread());
            consumed.add(item);
            if (item.equals("fail")) {
                throw new IllegalStateException(item);
            }
        }).build();
    }

    @Test
    public void deliversItemsInOrderOnAnotherThreadSkippingNullAndSurvivingAThrow() throws Exception {
        MessageQueue<String> queue = recordingQueue();
        queue.startupDelayPending = false;
        queue.enqueue("a");
        // Null is expected to be skipped, so the poll after "a" yields "fail" rather than null.
        queue.enqueue(null);
        queue.enqueue("fail");
        queue.enqueue("b");

        assertEquals("a", consumed.poll(5, TimeUnit.SECONDS));
        assertEquals("fail", consumed.poll(5, TimeUnit.SECONDS));
        assertEquals("b", consumed.poll(5, TimeUnit.SECONDS));
        assertNull(consumed.poll(200, TimeUnit.MILLISECONDS));
        assertNotSame(Thread.currentThread(), threads.take());
    }

    @Test
    public void idleThreadEndsAndNextItemStartsOneWithoutDelay() throws Exception {
        MessageQueue<String> queue = recordingQueue();
        queue.idleTimeout = 50;
        queue.enqueue("a");
        assertEquals("a", consumed.poll(10, TimeUnit.SECONDS));
        Thread first = threads.take();
        // Waits for the idle thread to exit, after which consumerThread is expected to be cleared.
        first.join(5000);
        assertNull(queue.consumerThread);

        queue.enqueue("b");
        assertEquals("b", consumed.poll(1, TimeUnit.SECONDS));
        assertNotSame(first, threads.take());
    }

    @Test
    public void queueWithoutConsumerStillDrainsItems() throws Exception {
        MessageQueue<String> queue = new MessageQueue.Builder<String>().build();
        queue.idleTimeout = 50;
        queue.startupDelayPending = false;
        queue.enqueue("a");
        queue.enqueue("b");
        Thread thread = queue.consumerThread;
        thread.join(5000);
        assertNull(queue.consumerThread);
        assertEquals(0, queue.queue.size());
    }
}
