/*
 * Builds a string queue whose consumer prints each item, then enqueues every command-line
 * argument.
 */
import com.cm.base.infoc.base.MessageQueue;

public class Example {

    public static void main(String[] args) {
        MessageQueue<String> queue = new MessageQueue.Builder<String>()
                .setConsumer(item -> System.out.println("consumed " + item))
                .build();

        for (String arg : args) {
            queue.enqueue(arg);
        }
    }
}
