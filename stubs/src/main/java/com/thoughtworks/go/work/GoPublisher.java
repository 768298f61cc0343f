package com.thoughtworks.go.work;

import com.thoughtworks.go.util.command.StreamConsumer;

/**
 * Stand-in for the CI server's GoPublisher, which a job's output goes to.
 */
public interface GoPublisher extends StreamConsumer {
}
