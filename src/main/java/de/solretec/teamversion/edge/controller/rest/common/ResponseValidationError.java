package de.solretec.teamversion.edge.controller.rest.common;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The JSON body of a 422 answer: the messages of each invalid field, by API field name.
 */
@Getter
@AllArgsConstructor
public class ResponseValidationError {

    private final String message;

    private final Map<String, List<String>> errors;
}
