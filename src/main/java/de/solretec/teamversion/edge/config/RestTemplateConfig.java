/*
 * Builds the RestTemplate beans that call the configured backend base URL, one per qualified
 * HttpClient, plus the application's TaskScheduler. Every template resolves relative URIs against
 * the base URL and gets a fresh chain of three interceptors. One drops the Host header, one adds
 * platform headers for requests to the backend host, and one maps connection failures to
 * HttpConnectivityException while reporting online or offline status to the ConnectivityMonitor.
 * The file-upload template streams its body, so it replaces RestTemplate's buffering request
 * factory with StreamingInterceptingRequest, which runs the same interceptors without reading the
 * body.
 */
package de.solretec.teamversion.edge.config;

import de.solretec.teamversion.edge.common.AppVersionProvider;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.StreamingHttpOutputMessage;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@Slf4j
@AllArgsConstructor
@Configuration
public class RestTemplateConfig {

  protected final ConnectivityMonitor connectivityMonitor;
  protected final AppVersionProvider appVersionProvider;

  private List<ClientHttpRequestInterceptor> interceptors(final String baseUrl) {
    return List.of(
        new RequestInterceptor(),
        new PlatformHeaderInterceptor(baseUrl, appVersionProvider::getAppVersion),
        new ResponseInterceptor());
  }

  /**
   * The timeout templates differ only in which qualified HttpClient they wrap, so any connection
   * settings come from that client.
   */
  @Bean("longTimeoutRestTemplate")
  public RestTemplate longTimeoutRestTemplate(
      @Value("${app.backend.base_url}") String baseUrl,
      @Qualifier("longTimeoutHttpClient") CloseableHttpClient longTimeoutHttpClient) {

    HttpComponentsClientHttpRequestFactory clientHttpRequestFactory =
        new HttpComponentsClientHttpRequestFactory();
    clientHttpRequestFactory.setHttpClient(longTimeoutHttpClient);

    RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
    // Lets callers pass paths such as "/users", which are expanded against baseUrl.
    restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseUrl));
    restTemplate.setInterceptors(interceptors(baseUrl));

    return restTemplate;
  }

  @Bean("mediumTimeoutRestTemplate")
  public RestTemplate mediumTimeoutRestTemplate(
      @Value("${app.backend.base_url}") String baseUrl,
      @Qualifier("mediumTimeoutHttpClient") CloseableHttpClient mediumTimeoutHttpClient) {

    HttpComponentsClientHttpRequestFactory clientHttpRequestFactory =
        new HttpComponentsClientHttpRequestFactory();
    clientHttpRequestFactory.setHttpClient(mediumTimeoutHttpClient);

    RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
    restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseUrl));
    restTemplate.setInterceptors(interceptors(baseUrl));

    return restTemplate;
  }

  @Bean("shortTimeoutRestTemplate")
  public RestTemplate shortTimeoutRestTemplate(
      @Value("${app.backend.base_url}") String baseUrl,
      @Qualifier("shortTimeoutHttpClient") CloseableHttpClient shortTimeoutHttpClient) {

    HttpComponentsClientHttpRequestFactory clientHttpRequestFactory =
        new HttpComponentsClientHttpRequestFactory();
    clientHttpRequestFactory.setHttpClient(shortTimeoutHttpClient);

    RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
    restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseUrl));
    restTemplate.setInterceptors(interceptors(baseUrl));

    return restTemplate;
  }

  @Bean("fileUploadRestTemplate")
  public RestTemplate fileUploadRestTemplate(
      @Value("${app.backend.base_url}") String baseUrl,
      @Qualifier("fileUploadHttpClient") CloseableHttpClient fileUploadHttpClient) {

    HttpComponentsClientHttpRequestFactory clientHttpRequestFactory =
        new HttpComponentsClientHttpRequestFactory();
    clientHttpRequestFactory.setHttpClient(fileUploadHttpClient);
    // stream request bodies instead of buffering them in memory
    clientHttpRequestFactory.setBufferRequestBody(false);

    RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory) {
      // RestTemplate buffers the whole body to run interceptors. The interceptors therefore run
      // around the streaming request instead.
      @Override
      public ClientHttpRequestFactory getRequestFactory() {
        // Each created request gets its own wrapper, and so its own interceptor iterator, so one
        // request's chain never advances another's.
        return (uri, httpMethod) -> new StreamingInterceptingRequest(
            clientHttpRequestFactory.createRequest(uri, httpMethod), getInterceptors());
      }
    };
    restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseUrl));
    restTemplate.setInterceptors(interceptors(baseUrl));

    return restTemplate;
  }

  @Bean
  public TaskScheduler taskScheduler() {
    ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
    scheduler.setThreadNamePrefix("poolScheduler");
    // Up to 50 threads run scheduled tasks, and each thread name starts with poolScheduler.
    scheduler.setPoolSize(50);
    return scheduler;
  }

  /**
   * Runs the interceptors, in their given order, around a request whose body is written only when
   * it executes. The interceptors receive an empty body and the request itself.
   */
  static class StreamingInterceptingRequest extends HttpRequestWrapper
      implements ClientHttpRequest, StreamingHttpOutputMessage {

    /**
     * Holds an iterator rather than the list, so each execute call advances one step down the
     * chain; a wrapper can therefore run its chain only once.
     */
    private final Iterator<ClientHttpRequestInterceptor> interceptors;

    StreamingInterceptingRequest(
        final ClientHttpRequest request, final List<ClientHttpRequestInterceptor> interceptors) {
      super(request);
      this.interceptors = interceptors.iterator();
    }

    @Override
    public OutputStream getBody() throws IOException {
      return ((ClientHttpRequest) getRequest()).getBody();
    }

    /**
     * The cast holds because the upload factory has body buffering turned off and therefore
     * creates streaming requests.
     */
    @Override
    public void setBody(final Body body) {
      ((StreamingHttpOutputMessage) getRequest()).setBody(body);
    }

    /**
     * Each call hands the next interceptor this wrapper and an empty byte array. Its execution
     * callback ignores the request and body it is given and re-enters execute, so header changes
     * must be made on the request object itself, which this wrapper passes through to the wrapped
     * request. With three interceptors, three nested calls come before the real send on the fourth
     * call.
     */
    @Override
    public ClientHttpResponse execute() throws IOException {
      return interceptors.hasNext()
          ? interceptors.next().intercept(this, new byte[0], (request, body) -> execute())
          : ((ClientHttpRequest) getRequest()).execute();
    }
  }

  @Order(1)
  public static class RequestInterceptor implements ClientHttpRequestInterceptor {
    @Override
    public ClientHttpResponse intercept(
        final HttpRequest request,
        final byte[] body,
        final ClientHttpRequestExecution execution)
        throws IOException {
      final HttpHeaders headers = request.getHeaders();
      headers.remove("host");
      return execution.execute(request, body);
    }
  }

  /**
   * Adds the platform and app version headers to requests that go to the backend host.
   */
  public static class PlatformHeaderInterceptor implements ClientHttpRequestInterceptor {

    public static final String HEADER_PLATFORM = "X-Solretec-Platform";
    public static final String HEADER_APP_VERSION = "X-Solretec-App-Version";

    protected final String backendAuthority;
    protected final Supplier<String> appVersion;

    public PlatformHeaderInterceptor(final String baseUrl, final Supplier<String> appVersion) {
      // A base URL without an authority, or one that URI.create rejects, leaves this null and
      // turns the interceptor into a pass-through.
      this.backendAuthority = authorityOf(baseUrl);
      this.appVersion = appVersion;
      if (backendAuthority == null) {
        log.warn(
            "Cannot read the backend host from '{}', platform headers will not be sent", baseUrl);
      }
    }

    @Override
    public ClientHttpResponse intercept(
        final HttpRequest request,
        final byte[] body,
        final ClientHttpRequestExecution execution)
        throws IOException {
      if (backendAuthority != null
          && backendAuthority.equalsIgnoreCase(request.getURI().getRawAuthority())) {
        request.getHeaders().set(HEADER_PLATFORM, "Desktop");
        // The version is read per request, so a version that becomes available later is still
        // sent; a null version sends only the platform header.
        final String version = appVersion.get();
        if (version != null) {
          request.getHeaders().set(HEADER_APP_VERSION, version);
        }
      }
      return execution.execute(request, body);
    }

    private static String authorityOf(final String url) {
      try {
        return URI.create(url).getRawAuthority();
      } catch (final IllegalArgumentException e) {
        return null;
      }
    }
  }

  /**
   * Non-static so it can reach the enclosing configuration's ConnectivityMonitor.
   */
  @Order(2)
  public class ResponseInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(
        final HttpRequest request,
        final byte[] body,
        final ClientHttpRequestExecution execution)
        throws IOException {

      try {
        final ClientHttpResponse response = execution.execute(request, body);

        // Any response, including one with an HTTP error status, counts as reachable.
        connectivityMonitor.setStatusOnline();

        return response;
      } catch (ConnectionPoolTimeoutException e) {
        // This catch must come before the ConnectTimeoutException catch because it is a subclass
        // of it. Pool exhaustion is a local shortage, so the connectivity status is left
        // unchanged.
        throw new HttpConnectivityException(
            "No free connections for route: " + request.getURI(), e);
      } catch (ConnectTimeoutException | SocketTimeoutException e) {
        log.info("ConnectTimeoutException");

        connectivityMonitor.setStatusOffline();

        throw new HttpConnectivityException("Request timeout for route: " + request.getURI(), e);
      } catch (HttpHostConnectException e) {
        // HttpHostConnectException is a SocketException, so this catch has to stay ahead of the
        // general one below.
        log.info("HttpHostConnectException");

        connectivityMonitor.setStatusOffline();

        throw new HttpConnectivityException(
            "Connection refused for route: " + request.getURI(), e);
      } catch (ResourceAccessException | ClientProtocolException | SocketException e) {
        // Other IOExceptions are not caught; they reach the caller unchanged and leave the
        // connectivity status as it is.
        log.info("ResourceAccessException");

        connectivityMonitor.setStatusOffline();

        throw new HttpConnectivityException(
            "Client connection error for route: " + request.getURI(), e);
      }
    }
  }
}
