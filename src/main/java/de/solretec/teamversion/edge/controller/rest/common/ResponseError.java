package de.solretec.teamversion.edge.controller.rest.common;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.springframework.http.HttpStatus;

/**
 * The JSON body of an error answer.
 */
@Getter
@AllArgsConstructor
public class ResponseError {

    private final HttpStatus status;

    private final String message;

    private final String error;
}
