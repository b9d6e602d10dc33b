// Stands in for the proxy's API, written from how LobbyGuard and the stand-in proxy call it.
package com.velocitypowered.api.scheduler;

import java.time.Duration;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {
        TaskBuilder delay(Duration delay);

        TaskBuilder repeat(Duration interval);

        ScheduledTask schedule();
    }
}
