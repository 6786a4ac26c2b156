package com.talnolio.ls.dto.json;

/**
 * The answer to a client whose connection and seat are in order.
 */
public class ValidateConnectionDto {

    public final String statusCode = SimpleJsonResponse.SUCCESS;
}
