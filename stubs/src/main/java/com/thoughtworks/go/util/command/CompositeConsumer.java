package com.thoughtworks.go.util.command;

/**
 * Stand-in for the CI server's CompositeConsumer: hands each line to every consumer.
 */
public class CompositeConsumer implements StreamConsumer {
    private final StreamConsumer[] consumers;

    public CompositeConsumer(StreamConsumer[] consumers) {
        this.consumers = consumers;
    }

    public void consumeLine(String line) {
        for (StreamConsumer consumer : consumers) {
            consumer.consumeLine(line);
        }
    }
}
