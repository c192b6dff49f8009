/*
 * Runs the Spring context against two local HTTP servers: BACKEND, whose URL becomes
 * app.backend.base_url, and OTHER. Each server pushes the headers of every request it gets onto
 * the shared REQUESTS queue. Each test sends a request and then pops the next entry, so a test
 * relies on the queue holding only its own requests. The tests check header rules, streamed
 * uploads, replacement of a caller's Host header, and how the ConnectivityMonitor follows
 * reachability.
 */
package de.solretec.teamversion.edge.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import de.solretec.teamversion.edge.common.AppVersionProvider;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

@SpringBootTest
class RestTemplateConfigTest {

  /**
   * Unbounded and shared by both servers and every test, so an entry one test leaves behind would
   * be read by the next.
   */
  private static final BlockingQueue<Headers> REQUESTS = new LinkedBlockingQueue<>();
  /**
   * Started during static initialisation, before the context exists, so the dynamic property below
   * can read its port.
   */
  private static final HttpServer BACKEND = server();
  private static final HttpServer OTHER = server();

  /**
   * Keyed by bean name, so this map holds every RestTemplate in the context.
   */
  @Autowired private Map<String, RestTemplate> restTemplates;
  @Autowired private RestTemplate shortTimeoutRestTemplate;
  @Autowired private RestTemplate fileUploadRestTemplate;
  @Autowired private AppVersionProvider appVersionProvider;
  @Autowired private ConnectivityMonitor connectivityMonitor;

  @DynamicPropertySource
  static void backend(DynamicPropertyRegistry registry) {
    // The supplier runs when the context is built, and the port is the ephemeral one the server
    // was given.
    registry.add("app.backend.base_url", () -> "http://localhost:" + BACKEND.getAddress().getPort());
  }

  @AfterAll
  static void stop() {
    // Stops both servers at once, with no grace delay, after all tests.
    BACKEND.stop(0);
    OTHER.stop(0);
  }

  @Test
  void sendsRelativePathsWithThePlatformHeadersToTheBackendOnly() throws InterruptedException {
    // Four templates, matching the four HTTP client beans.
    assertThat(restTemplates).hasSize(4);
    for (RestTemplate restTemplate : restTemplates.values()) {
      restTemplate.getForEntity("/ping", String.class);
      Headers request = nextRequest();
      assertThat(request.getFirst("X-Path")).isEqualTo("/ping");
      assertThat(request.getFirst("X-Solretec-Platform")).isEqualTo("Desktop");
      // The version header must equal app.version and must not be null, so the test setup has to
      // define that setting.
      assertThat(request.getFirst("X-Solretec-App-Version")).isEqualTo(appVersionProvider.getAppVersion()).isNotNull();
    }
    for (String elsewhere : new String[] {
        "http://127.0.0.1:" + BACKEND.getAddress().getPort(), "http://localhost:" + OTHER.getAddress().getPort()}) {
      shortTimeoutRestTemplate.getForEntity(elsewhere + "/ping", String.class);
      Headers request = nextRequest();
      assertThat(request.containsKey("X-Solretec-Platform")).isFalse();
      assertThat(request.containsKey("X-Solretec-App-Version")).isFalse();
    }
  }

  @Test
  void streamsUploadsInsteadOfBufferingThem() throws InterruptedException {
    // Spring sends no length for an InputStreamResource, so an unbuffered request goes out
    // chunked. A buffering factory would set Content-Length instead, and the check would fail.
    fileUploadRestTemplate.put("/upload", new InputStreamResource(new ByteArrayInputStream(new byte[] {1, 2, 3})));
    Headers request = nextRequest();
    assertThat(request.getFirst("Transfer-Encoding")).isEqualTo("chunked");
    assertThat(request.getFirst("X-Solretec-Platform")).isEqualTo("Desktop");
  }

  @Test
  void dropsAnIncomingHostHeader() throws InterruptedException {
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.HOST, "elsewhere.invalid");
    shortTimeoutRestTemplate.exchange("/ping", HttpMethod.GET, new HttpEntity<>(headers), String.class);
    // The Host header must come from the target URL, so the value the caller set never reaches the
    // backend.
    assertThat(nextRequest().getFirst("Host")).isEqualTo("localhost:" + BACKEND.getAddress().getPort());
  }

  @Test
  void tracksConnectivityAndThrowsHttpConnectivityExceptionUnwrapped() throws IOException {
    int closedPort;
    // Binding to port 0 and closing at once yields a port that is very likely unused, so the
    // connection is refused.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    String refused = "http://127.0.0.1:" + closedPort + "/ping";
    // The exception must come unwrapped, not inside a ResourceAccessException, and its message
    // must name the refused URL.
    assertThatThrownBy(() -> shortTimeoutRestTemplate.getForEntity(refused, String.class))
        .isInstanceOf(HttpConnectivityException.class)
        .hasMessage("Connection refused for route: " + refused);
    // A refused connection marks the monitor offline.
    assertThat(connectivityMonitor.isOnline()).isFalse();

    // A 500 still shows the backend answered, so the monitor turns online even though the call
    // throws.
    assertThatThrownBy(() -> shortTimeoutRestTemplate.getForEntity("/fail", String.class))
        .isInstanceOf(HttpServerErrorException.class);
    assertThat(connectivityMonitor.isOnline()).isTrue();
    // Drops the headers of /fail so later tests do not pop them; the refused call never reached a
    // server.
    REQUESTS.clear();
  }

  private static Headers nextRequest() throws InterruptedException {
    // Waits up to ten seconds, so a request that never arrives fails the test instead of hanging
    // it.
    Headers request = REQUESTS.poll(10, TimeUnit.SECONDS);
    assertThat(request).as("a request reached the local backend").isNotNull();
    return request;
  }

  /** A local backend: records each request's headers, with its path as X-Path; /fail answers 500. */
  private static HttpServer server() {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
        Headers headers = new Headers();
        headers.putAll(exchange.getRequestHeaders());
        headers.set("X-Path", exchange.getRequestURI().getPath());
        REQUESTS.add(headers);
        // A length of -1 sends no body; only the path /fail answers 500, and every other path
        // answers 200.
        exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
        exchange.close();
      });
      server.start();
      return server;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
