/*
 * Starts the Spring Boot application; its component scan covers this package and every package
 * below it.
 */
package de.solretec.teamversion.edge;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class EdgeApplication {

  public static void main(String[] args) {
    SpringApplication.run(EdgeApplication.class, args);
  }
}
