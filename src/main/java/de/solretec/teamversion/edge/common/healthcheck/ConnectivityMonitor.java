package de.solretec.teamversion.edge.common.healthcheck;

import org.springframework.stereotype.Component;

/**
 * Whether the backend answered the last request; set by the RestTemplates' response interceptor.
 */
@Component
public class ConnectivityMonitor {

  private volatile boolean online;

  public void setStatusOnline() {
    online = true;
  }

  public void setStatusOffline() {
    online = false;
  }

  public boolean isOnline() {
    return online;
  }
}
