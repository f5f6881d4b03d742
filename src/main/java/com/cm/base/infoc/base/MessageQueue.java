/*
 * Hands items from any thread to a single background worker that passes them, one at a time and in
 * arrival order, to the consumer set through the Builder. enqueue adds each item under the queue's
 * monitor, starts a worker if none exists, and notifies it. The worker waits up to idleTimeout ms
 * when the queue is empty. If the queue is still empty after that wait, it clears consumerThread
 * and exits, so a later enqueue starts a new worker. The queue's monitor guards both the queue and
 * consumerThread.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.Logger;
import java.util.LinkedList;
import java.util.Queue;

public final class MessageQueue<E> {

    final Queue<E> queue = new LinkedList<>(); // 该消息队列已有元素
    final Consumer<E> consumer; // 消费者,消费队列中的元素
    Thread consumerThread = null; // 消费元素

    int idleTimeout = 17000; // ms 消费线程在队列为空时等待的超时时间
    boolean startupDelayPending = true; // 首次启动消费线程时先延迟 3 秒

    private MessageQueue(Config<E> config) {
        this.consumer = config.consumer;
    }

    public final void enqueue(E item) {

        // Null items are dropped, so every element the worker polls is non-null.
        if (item == null) {
            return;
        }

        synchronized (queue) {
            queue.offer(item);

            // The worker clears consumerThread under this same lock before exiting, so an item
            // added afterwards sees null here and starts a new worker rather than being left
            // unconsumed.
            if (consumerThread == null) {
                consumerThread = new Thread() {

                    @Override
                    public final void run() {
                        Logger.log("\u521b\u5efa\u6d88\u8d39\u961f\u5217\u7ebf\u7a0b");
                        // The flag is never set back to true. Only the first worker pauses 3 s; a
                        // worker started after a 17 s idle exit begins consuming at once.
                        if (startupDelayPending) {
                            startupDelayPending = false;

                            try {
                                sleep(3000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        while (true) {
                            E t;

                            synchronized (queue) {
                                // 队列为空时等待新元素,超时仍为空则结束线程
                                if (queue.isEmpty()) {
                                    try {
                                        // wait releases the monitor, so enqueue can add an item
                                        // and notify during the timeout.
                                        queue.wait(idleTimeout); // 等待 idle 时间

                                        if (queue.isEmpty()) {
                                            consumerThread = null;
                                            break;
                                        }

                                    } catch (InterruptedException e) {
                                        consumerThread = null;
                                        break;
                                    }
                                }

                                t = queue.poll();
                            }

                            // The item is consumed outside the lock, so a slow consumer does not
                            // block enqueue. A consumer that throws does not end the thread.
                            if (consumer != null) {
                                try {
                                    consumer.accept(t);
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
                consumerThread.start();
            }

            // If the worker is busy consuming rather than waiting, this notify has no effect. The
            // worker still finds the item on its next pass because the queue is not empty.
            queue.notify(); // 唤醒消费队列
        }
    }

    public interface Consumer<E> {
        /**
         * Perform this operation on the given argument.
         *
         * @param t the input argument
         */
        void accept(E t);
    }

    static final class Config<E> {
        Consumer<E> consumer = null;
    }

    public static final class Builder<E> {
        final Config<E> config = new Config<>();

        public final Builder<E> setConsumer(Consumer<E> consumer) {
            config.consumer = consumer;
            return this;
        }

        /**
         * Only the consumer is taken from Config; idleTimeout keeps its default of 17000 ms.
         */
        public final MessageQueue<E> build() {
            return new MessageQueue<>(config);
        }
    }

}
