/*
 * Boots the full Spring context with MockMvc and registers a nested controller whose endpoints
 * either fail validation or throw a chosen exception. Each test sends a request and checks the
 * HTTP status and JSON body that the application's exception handling produces. The
 * `/test/throw/{error}` endpoint maps each path segment to one exception, so one parameterized
 * test covers most status codes. Validation cases also check that camelCase field names come back
 * as snake_case keys under `$.errors`.
 */
package de.solretec.teamversion.edge.controller.rest.common;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.exception.NotAuthenticatedException;
import de.solretec.teamversion.edge.common.exception.NotAuthorizedException;
import de.solretec.teamversion.edge.common.exception.ValidationException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import org.hibernate.validator.internal.engine.path.PathImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.NoHandlerFoundException;

@SpringBootTest
@AutoConfigureMockMvc
@Import(RestExceptionHandlerTest.ThrowingController.class)
class RestExceptionHandlerTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void answersInvalidDataWith422AndTranslatedMessagesUnderApiFieldNames() throws Exception {
        // An empty JSON object leaves `customerId` null, so bean validation fails on the body. The
        // error key is snake_cased to `customer_id`, but the German message still names the Java
        // field `customerId`.
        mvc.perform(post("/test/body").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.message").value("The given data was invalid."))
                .andExpect(jsonPath("$.errors.customer_id[0]").value("customerId darf nicht leer sein."));
        // No query parameter is sent, so the method-level `@NotNull` fails. Here both the error
        // key and the message use `customer_id`.
        mvc.perform(get("/test/param"))
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.errors.customer_id[0]").value("customer_id darf nicht leer sein."));
        // `ValidationException` carries the key `inventoryNumber`, which is expected back as
        // `inventory_number` with its message list unchanged.
        mvc.perform(get("/test/throw/invalid"))
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.errors.inventory_number[0]").value("taken"));
        // The violation's path ends in an unnamed bean node, so the key is expected to come from
        // the named `address` node before it. The message template is returned verbatim.
        mvc.perform(get("/test/throw/class-level"))
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.errors.address[0]").value("Adresse unvollständig"));
    }

    /**
     * Each row gives the path segment, the expected status, the JSON path to check and its value.
     * `offline` appears twice so that its `message` and its `error` field are checked separately.
     * For `too-large` the `error` field holds only the exception's simple class name.
     */
    @ParameterizedTest
    @CsvSource({
        "unauthenticated, 401, $.error, Unauthenticated.",
        "forbidden, 403, $.error, Forbidden.",
        "no-handler, 404, $.error, No handler found for GET /elsewhere",
        "offline, 410, $.message, Problem with remote server connectivity.",
        "offline, 410, $.error, Connection refused for route: http://backend/x",
        "too-large, 413, $.error, MaxUploadSizeExceededException",
        "unexpected, 500, $.error, boom",
    })
    void answersEachErrorWithItsStatusAndBody(String error, int status, String path, String expected)
            throws Exception {
        // The first CSV column picks the exception thrown by `raise`. Any value not named in its
        // switch, such as `unexpected`, falls to the `IllegalStateException("boom")` default.
        mvc.perform(get("/test/throw/" + error))
                .andExpect(status().is(status))
                .andExpect(jsonPath(path).value(expected));
    }

    @Test
    void answersTheCatchAllInGerman() throws Exception {
        // The catch-all 500 answer carries a German user-facing `message` next to the raw
        // exception text in `error`.
        mvc.perform(get("/test/throw/unexpected"))
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("Bitte prüfen Sie")));
    }

    @Test
    void answersRequestsTheControllerCannotTake() throws Exception {
        // An unclosed `{` cannot be parsed, so the request never reaches `body` and is answered
        // with 400.
        mvc.perform(post("/test/body").contentType(MediaType.APPLICATION_JSON).content("{"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Malformed JSON request"));
        // `/test/body` is mapped for POST only. The expected text ends with a space after the list
        // of supported methods, and matching it needs that exact string.
        mvc.perform(put("/test/body"))
                .andExpect(status().isMethodNotAllowed())
                .andExpect(jsonPath("$.error").value(
                        "PUT method is not supported for this request. Supported methods are POST "));
        // The endpoint declares `consumes` JSON, so a `text/plain` body is rejected with 415, and
        // the message lists the accepted type.
        mvc.perform(post("/test/body").contentType(MediaType.TEXT_PLAIN).content("x"))
                .andExpect(status().isUnsupportedMediaType())
                .andExpect(jsonPath("$.error").value(
                        "text/plain media type is not supported. Supported media types are application/json"));
    }

    @Test
    void passesUpstreamErrorsThroughUnchanged() throws Exception {
        // Client and server errors from a remote call keep both their status and their raw body
        // bytes; no JSON wrapper is added.
        mvc.perform(get("/test/throw/upstream-conflict"))
                .andExpect(status().isConflict())
                .andExpect(content().string("{\"upstream\":409}"));
        mvc.perform(get("/test/throw/upstream-unavailable"))
                .andExpect(status().isServiceUnavailable())
                .andExpect(content().string("{\"upstream\":503}"));
    }

    @Test
    void forwardsAResponseStatusExceptionToTheIndex() throws Exception {
        // A `ResponseStatusException` is expected to be forwarded to `/` instead of being rendered
        // as a JSON error.
        mvc.perform(get("/test/throw/status")).andExpect(forwardedUrl("/"));
    }

    static class Body {
        @NotNull
        public Long customerId;
    }

    @Validated
    @RestController
    static class ThrowingController {

        /**
         * Limiting the mapping to POST with a JSON body is what produces the 405 and 415 cases.
         */
        @PostMapping(path = "/test/body", consumes = MediaType.APPLICATION_JSON_VALUE)
        public void body(@Valid @RequestBody Body body) {
        }

        @GetMapping("/test/param")
        public void param(@RequestParam(required = false) @NotNull Long customerId) {
        }

        @GetMapping("/test/throw/{error}")
        public void raise(@PathVariable String error) throws Exception {
            // A switch expression yields the exception, and the single `throw` raises it. Every
            // branch therefore produces a throwable and nothing is ever returned.
            throw switch (error) {
                case "invalid" -> new ValidationException(Map.of("inventoryNumber", List.of("taken")));
                case "class-level" -> classLevelViolation();
                case "unauthenticated" -> new NotAuthenticatedException("no session");
                case "forbidden" -> new NotAuthorizedException("no permission");
                case "no-handler" -> new NoHandlerFoundException("GET", "/elsewhere", new HttpHeaders());
                case "offline" -> new HttpConnectivityException("Connection refused for route: http://backend/x", null);
                case "too-large" -> new MaxUploadSizeExceededException(1);
                // The status, status text, headers, body bytes and charset are all passed in, so
                // the test can check that the body comes back byte for byte.
                case "upstream-conflict" -> HttpClientErrorException.create(HttpStatus.CONFLICT, "Conflict",
                        new HttpHeaders(), "{\"upstream\":409}".getBytes(), StandardCharsets.UTF_8);
                case "upstream-unavailable" -> HttpServerErrorException.create(HttpStatus.SERVICE_UNAVAILABLE,
                        "Unavailable", new HttpHeaders(), "{\"upstream\":503}".getBytes(), StandardCharsets.UTF_8);
                case "status" -> new ResponseStatusException(HttpStatus.NOT_FOUND);
                default -> new IllegalStateException("boom");
            };
        }

        /** A class-level constraint on the "address" bean: its path ends in a bean node without a name. */
        private static ConstraintViolationException classLevelViolation() {
            PathImpl path = PathImpl.createPathFromString("address");
            // Appending a bean node with no name makes the last path node nameless, which is what
            // a class-level constraint produces.
            path.addBeanNode();
            // A mock stands in for the violation because only the property path and the message
            // template are read in this case.
            ConstraintViolation<?> violation = Mockito.mock(ConstraintViolation.class);
            Mockito.when(violation.getPropertyPath()).thenReturn(path);
            Mockito.when(violation.getMessageTemplate()).thenReturn("Adresse unvollständig");
            return new ConstraintViolationException(Set.of(violation));
        }
    }
}
