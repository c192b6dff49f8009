package de.solretec.teamversion.edge.common;

import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Getter
@Component
public class AppVersionProvider {

  /** The app.version setting, null when it is not set. */
  @Value("${app.version:#{null}}")
  private String appVersion;
}
