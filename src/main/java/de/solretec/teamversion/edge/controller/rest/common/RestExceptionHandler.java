/*
 * Turns exceptions thrown while serving REST requests into JSON error responses with fixed HTTP
 * statuses. Spring MVC's built-in exceptions are handled by overriding the hooks of
 * ResponseEntityExceptionHandler; the application's own and client exceptions get
 * @ExceptionHandler methods. Most handlers build a ResponseError or ResponseValidationError body
 * and pass it to the base class's handleExceptionInternal. Validation failures share one 422
 * shape: a message plus a map from field name to translated messages, with names passed through
 * revertFieldName. Anything unmatched falls through to the catch-all Exception handler as a 500.
 */
package de.solretec.teamversion.edge.controller.rest.common;

import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.exception.NotAuthenticatedException;
import de.solretec.teamversion.edge.common.exception.NotAuthorizedException;
import de.solretec.teamversion.edge.common.exception.ValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.hibernate.validator.internal.engine.path.PathImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Highest precedence puts this advice ahead of other controller advice beans, so its catch-all
 * Exception handler does not hide their more specific handlers but does take priority over them.
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
@ControllerAdvice
public class RestExceptionHandler extends ResponseEntityExceptionHandler {

    /**
     * Client-caused failures are logged at warn with only class and message; the catch-all logs at
     * error with the full stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(RestExceptionHandler.class);

    /**
     * The i18n helper service instance.
     */
    protected final I18nHelper i18n;

    /**
     * The locale helper service instance.
     */
    protected final LocaleHelper localeHelper;

    /**
     * The status on the returned entity is 413 as well, so the annotation and the entity agree.
     */
    @ExceptionHandler({MaxUploadSizeExceededException.class})
    @ResponseStatus(HttpStatus.PAYLOAD_TOO_LARGE)
    public ResponseEntity<Object> handleMaxUploadSizeExceededException(MaxUploadSizeExceededException ex, WebRequest request) {
        log.warn("handleMaxUploadSizeExceededException");

        ResponseError responseError = new ResponseError(
                HttpStatus.PAYLOAD_TOO_LARGE,
                ex.getLocalizedMessage(),
                "MaxUploadSizeExceededException");

        return handleExceptionInternal(ex, responseError, new HttpHeaders(), responseError.getStatus(), request);
    }

    /**
     * The status Spring proposes is ignored; the response status is read from the error object,
     * which is built with 400.
     */
    @Override
    protected ResponseEntity<Object> handleHttpMessageNotReadable(final HttpMessageNotReadableException ex,
            final HttpHeaders headers, final HttpStatus status, final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        ResponseError responseError = new ResponseError(
                HttpStatus.BAD_REQUEST,
                ex.getLocalizedMessage(),
                "Malformed JSON request");

        return handleExceptionInternal(ex, responseError, headers, responseError.getStatus(), request);
    }

    @Override
    protected ResponseEntity<Object> handleMethodArgumentNotValid(final MethodArgumentNotValidException ex,
            final HttpHeaders headers, final HttpStatus status, final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        String message = "The given data was invalid.";

        Map<String, List<String>> errors = new HashMap<>();
        for (final FieldError error : ex.getBindingResult().getFieldErrors()) {
            String fieldName = revertFieldName(error.getField());
            List<String> fieldErrors = errors.computeIfAbsent(fieldName, key -> new ArrayList<>());
            // The request's locale is passed to the locale helper, and the resulting locale
            // selects the translation.
            fieldErrors.add(i18n.translate(error, localeHelper.getLocale(request.getLocale())));
        }
        for (final ObjectError error : ex.getBindingResult().getGlobalErrors()) {
            List<String> objectErrors = errors.computeIfAbsent(error.getObjectName(), key -> new ArrayList<>());
            objectErrors.add(i18n.translate(error, localeHelper.getLocale(request.getLocale())));
        }

        ResponseValidationError responseValidationError = new ResponseValidationError(message, errors);

        return handleExceptionInternal(ex, responseValidationError, new HttpHeaders(), HttpStatus.UNPROCESSABLE_ENTITY, request);
    }

    /**
     * The logic matches handleMethodArgumentNotValid; this path is taken for form or query
     * parameter binding to an object rather than a validated request body.
     */
    @Override
    protected ResponseEntity<Object> handleBindException(final BindException ex, final HttpHeaders headers, final HttpStatus status,
            final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        String message = "The given data was invalid.";

        Map<String, List<String>> errors = new HashMap<>();
        for (final FieldError error : ex.getBindingResult().getFieldErrors()) {
            String fieldName = revertFieldName(error.getField());
            List<String> fieldErrors = errors.computeIfAbsent(fieldName, key -> new ArrayList<>());
            fieldErrors.add(i18n.translate(error, localeHelper.getLocale(request.getLocale())));
        }
        for (final ObjectError error : ex.getBindingResult().getGlobalErrors()) {
            List<String> objectErrors = errors.computeIfAbsent(error.getObjectName(), key -> new ArrayList<>());
            objectErrors.add(i18n.translate(error, localeHelper.getLocale(request.getLocale())));
        }

        ResponseValidationError responseValidationError = new ResponseValidationError(message, errors);

        return handleExceptionInternal(ex, responseValidationError, new HttpHeaders(), HttpStatus.UNPROCESSABLE_ENTITY, request);
    }

    @Override
    protected ResponseEntity<Object> handleTypeMismatch(final TypeMismatchException ex, final HttpHeaders headers, final HttpStatus status,
            final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        // getRequiredType is a Class, so for input "abc" on "page" the text reads "abc value for
        // page should be of type class java.lang.Integer".
        String error = ex.getValue() + " value for " + ex.getPropertyName() + " should be of type " + ex.getRequiredType();

        ResponseError responseError = new ResponseError(HttpStatus.BAD_REQUEST, ex.getLocalizedMessage(), error);
        return handleExceptionInternal(ex, responseError, headers, responseError.getStatus(), request);
    }

    @ExceptionHandler({ConstraintViolationException.class})
    public final ResponseEntity<Object> handleConstraintViolationException(ConstraintViolationException ex, WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        String message = "The given data was invalid.";

        Map<String, List<String>> errors = new HashMap<>();
        for (final ConstraintViolation<?> violation : ex.getConstraintViolations()) {
            // The cast assumes Hibernate Validator is the validation provider. Only the leaf of
            // the path is kept, so "create.arg0.customerId" becomes "customerId", which is then
            // reverted to "customer_id". A class-level constraint ends the path in a bean node
            // without a name; its errors are listed under the whole path, "" for the root object.
            String propertyName = revertFieldName(Objects.toString(((PathImpl) violation.getPropertyPath()).getLeafNode().getName(),
                    violation.getPropertyPath().toString()));
            List<String> propertyErrors = errors.computeIfAbsent(propertyName, key -> new ArrayList<>());
            // These become the message arguments, so a template can show the field name as {0} and
            // the rejected value as {1}.
            Object[] propertyArguments  = new Object[] { propertyName, violation.getInvalidValue() };
            propertyErrors.add(i18n.translate(violation.getMessageTemplate(), propertyArguments, localeHelper.getLocale(request.getLocale())));
        }

        ResponseValidationError responseValidationError = new ResponseValidationError(message, errors);

        return handleExceptionInternal(ex, responseValidationError, new HttpHeaders(), HttpStatus.UNPROCESSABLE_ENTITY, request);
    }

    /**
     * The remote service's body, headers and status are relayed unchanged. Skipping
     * handleExceptionInternal means the caller sees exactly what the upstream service returned.
     */
    @ExceptionHandler(HttpClientErrorException.class)
    public ResponseEntity<Object> handleHttpClientErrorException(final HttpClientErrorException ex, final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        return new ResponseEntity<Object>(ex.getResponseBodyAsString(), ex.getResponseHeaders(), ex.getStatusCode());
    }

    @ExceptionHandler(NotAuthenticatedException.class)
    public ResponseEntity<Object> handleNotAuthenticatedException(final NotAuthenticatedException ex, final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        // The body is a one-entry map, serialized as {"error":"Unauthenticated."} with status 401.
        return handleExceptionInternal(ex, Map.of("error", "Unauthenticated."), new HttpHeaders(), HttpStatus.UNAUTHORIZED, request);
    }

    @ExceptionHandler(NotAuthorizedException.class)
    public ResponseEntity<Object> handleNotAuthorizedException(final NotAuthorizedException ex, final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        // The same shape as the 401 case, but with status 403 and "Forbidden.".
        return handleExceptionInternal(ex, Map.of("error", "Forbidden."), new HttpHeaders(), HttpStatus.FORBIDDEN, request);
    }

    @Override
    protected ResponseEntity<Object> handleNoHandlerFoundException(final NoHandlerFoundException ex, final HttpHeaders headers, final HttpStatus status,
            final WebRequest request) {
        log.warn("handleNoHandlerFoundException: {}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        // Produces, for example, "No handler found for GET /api/unknown".
        String error = "No handler found for " + ex.getHttpMethod() + " " + ex.getRequestURL();

        ResponseError responseError = new ResponseError(HttpStatus.NOT_FOUND, ex.getLocalizedMessage(), error);
        return handleExceptionInternal(ex, responseError, headers, responseError.getStatus(), request);
    }

    @Override
    protected ResponseEntity<Object> handleHttpRequestMethodNotSupported(final HttpRequestMethodNotSupportedException ex,
            final HttpHeaders headers, final HttpStatus status, final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        // Each supported method is followed by a space, so the text keeps a trailing space, e.g.
        // "DELETE method is not supported for this request. Supported methods are GET POST ".
        StringBuilder builder = new StringBuilder();
        builder.append(ex.getMethod());
        builder.append(" method is not supported for this request. Supported methods are ");
        ex.getSupportedHttpMethods().forEach(t -> builder.append(t + " "));

        ResponseError responseError = new ResponseError(HttpStatus.METHOD_NOT_ALLOWED, ex.getLocalizedMessage(), builder.toString());
        return handleExceptionInternal(ex, responseError, headers, responseError.getStatus(), request);
    }

    /**
     * Connectivity problems with a remote server are reported as 410 GONE. The fixed text is the
     * message and the exception's own text is the detail.
     */
    @ExceptionHandler(HttpConnectivityException.class)
    public ResponseEntity<Object> handleHttpConnectivityException(final HttpConnectivityException ex, final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        ResponseError responseError = new ResponseError(HttpStatus.GONE, "Problem with remote server connectivity.", ex.getLocalizedMessage());
        return handleExceptionInternal(ex, responseError, new HttpHeaders(), responseError.getStatus(), request);
    }

    @Override
    protected ResponseEntity<Object> handleHttpMediaTypeNotSupported(final HttpMediaTypeNotSupportedException ex, final HttpHeaders headers,
            final HttpStatus status, final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        StringBuilder builder = new StringBuilder();
        builder.append(ex.getContentType());
        builder.append(" media type is not supported. Supported media types are ");
        // Entries are joined with a trailing space, e.g. "text/plain media type is not supported.
        // Supported media types are application/json ". With no entries, the removed character is
        // the space after "are".
        ex.getSupportedMediaTypes().forEach(t -> builder.append(t + " "));

        // drop the trailing separator
        ResponseError responseError = new ResponseError(HttpStatus.UNSUPPORTED_MEDIA_TYPE, ex.getLocalizedMessage(), builder.toString().substring(0, builder.length()-1));
        return handleExceptionInternal(ex, responseError, headers, responseError.getStatus(), request);
    }

    /**
     * The errors already come grouped by field from the thrower, so only the keys are reverted.
     */
    @ExceptionHandler(ValidationException.class)
    protected ResponseEntity<Object> handleValidationException(final ValidationException ex, final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        String message = "The given data was invalid.";

        // Collectors.toMap throws IllegalStateException if two keys revert to the same name, e.g.
        // "customerId" and "customer_id" both present. It also throws if any error list is null.
        Map<String, List<String>> errors = ex.getErrors().entrySet().stream().collect(Collectors.toMap(e -> revertFieldName(e.getKey()), Map.Entry::getValue));

        ResponseValidationError responseValidationError = new ResponseValidationError(message, errors);

        return handleExceptionInternal(ex, responseValidationError, new HttpHeaders(), HttpStatus.UNPROCESSABLE_ENTITY, request);
    }

    /**
     * Not a REST response: the returned String is treated as a view name, and "forward:/" forwards
     * the request internally to the root path. As the log text states, this covers static content
     * requests that could not be served, so the index page answers them.
     */
    @ExceptionHandler({ResponseStatusException.class})
    public String handleResponseStatusException(ResponseStatusException e, final WebRequest request) {
        log.error("Could not handle static content request: {} - redirecting to index...", e.getMessage());

        return "forward:/";
    }

    /**
     * Mirrors the client-error handler for 5xx answers from remote services, relaying their body,
     * headers and status unchanged.
     */
    @ExceptionHandler(HttpServerErrorException.class)
    public ResponseEntity<Object> handleHttpServerErrorException(final HttpServerErrorException ex, final WebRequest request) {
        log.warn("{}: {}", ex.getClass().getName(), ex.getLocalizedMessage());

        return new ResponseEntity<Object>(ex.getResponseBodyAsString(), ex.getResponseHeaders(), ex.getStatusCode());
    }

    /**
     * Runs only for exceptions no more specific handler above matches. The user-facing German
     * message asks the user to check the internet connection, retry and otherwise contact support.
     * The exception's own text is sent as the detail.
     */
    @ExceptionHandler({Exception.class})
    public ResponseEntity<Object> handleAllExceptions(final Exception ex, final WebRequest request) {
        log.error("handleAllExceptions: Internal server error occurred.", ex);

        final ResponseError responseError = new ResponseError(
                HttpStatus.INTERNAL_SERVER_ERROR,
                "Bitte prüfen Sie, ob eine Verbindung zum Internet besteht. Einige Funktionen sind nur mit aktiver Internetverbindung möglich. Wenn eine Internetverbindung besteht versuchen Sie es erneut. Falls weiterhin ein unerwartetes Verhalten auftritt, kontaktieren Sie bitte den Support.",
                ex.getLocalizedMessage());

        return handleExceptionInternal(ex, responseError, new HttpHeaders(), responseError.getStatus(), request);
    }

    /**
     * Maps Java property names back to the external names used in request payloads, so errors are
     * reported under the keys the client sent. For example, "packageName" becomes "package". Names
     * not in the table are returned as they are. Map.of rejects null in containsKey, so a null
     * name throws NullPointerException.
     */
    protected String revertFieldName(String value) {
        // The immutable table is rebuilt on every call; adding a name pair here changes the error
        // keys of every validation handler.
        var fieldNameMappings = Map.of(
                "packageName", "package",
                "customerId", "customer_id",
                "inventoryNumber", "inventory_number");

        String revertedValue = value;
        if (fieldNameMappings.containsKey(value)) {
            revertedValue = fieldNameMappings.get(value);
        }

        return revertedValue;
    }

    /**
     * Both helpers are constructor-injected by Spring and are used only by the three validation
     * handlers that translate messages.
     */
    public RestExceptionHandler(final I18nHelper i18n, final LocaleHelper localeHelper) {
        this.i18n = i18n;
        this.localeHelper = localeHelper;
    }
}
