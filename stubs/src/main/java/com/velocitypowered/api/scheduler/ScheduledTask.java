// Stands in for the proxy's API, written from how LobbyGuard and the stand-in proxy call it.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    void cancel();
}
