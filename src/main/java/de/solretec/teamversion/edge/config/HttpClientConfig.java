package de.solretec.teamversion.edge.config;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The pooled HTTP clients behind the RestTemplates, from the shortest timeouts to the longest.
 */
@Configuration
public class HttpClientConfig {

  @Bean("shortTimeoutHttpClient")
  public CloseableHttpClient shortTimeoutHttpClient() {
    return httpClient(5_000);
  }

  @Bean("mediumTimeoutHttpClient")
  public CloseableHttpClient mediumTimeoutHttpClient() {
    return httpClient(30_000);
  }

  @Bean("longTimeoutHttpClient")
  public CloseableHttpClient longTimeoutHttpClient() {
    return httpClient(120_000);
  }

  @Bean("fileUploadHttpClient")
  public CloseableHttpClient fileUploadHttpClient() {
    return httpClient(600_000);
  }

  // The builder pools connections unless it is given a connection manager of its own.
  private static CloseableHttpClient httpClient(final int timeoutMillis) {
    final RequestConfig requestConfig = RequestConfig.custom()
        .setConnectTimeout(timeoutMillis)
        .setSocketTimeout(timeoutMillis)
        .setConnectionRequestTimeout(timeoutMillis)
        .build();
    return HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
  }
}
