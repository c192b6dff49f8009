/*
 * Boots the full application on a random port and checks that the context holds the expected beans
 * and that the web layer answers. It counts four RestTemplates and four HTTP clients, one per
 * timeout tier in HttpClientConfig, so adding or removing a tier means updating both counts.
 */
package de.solretec.teamversion.edge;

import static org.assertj.core.api.Assertions.assertThat;

import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.controller.rest.common.RestExceptionHandler;
import de.solretec.teamversion.edge.data.conflict.helper.LogoConflictResolverHelper;
import de.solretec.teamversion.edge.data.conflict.orderable.FileAttachmentsOrderableConflictResolver;
import de.solretec.teamversion.edge.data.conflict.orderable.LabelValuesOrderableConflictResolver;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EdgeApplicationTest {

  @Autowired private ApplicationContext context;
  @Autowired private TestRestTemplate http;

  @Test
  void startsWithEveryBeanAndServesTheIndexPage() {
    assertThat(context.getBeansOfType(RestTemplate.class)).hasSize(4);
    assertThat(context.getBeansOfType(CloseableHttpClient.class)).hasSize(4);
    // getBean throws when a type is missing or matches more than one bean, so each type listed
    // here must have exactly one bean.
    for (Class<?> type : new Class<?>[] {RestExceptionHandler.class, I18nHelper.class,
        ConnectivityMonitor.class, CouchbaseDbService.class, LogoConflictResolverHelper.class,
        LabelValuesOrderableConflictResolver.class, FileAttachmentsOrderableConflictResolver.class}) {
      assertThat(context.getBean(type)).isNotNull();
    }
    // The root path must answer 200, which holds only while something serves an index page at /.
    assertThat(http.getForEntity("/", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
  }
}
