/*
 * Builds the fixed status answers the client API sends. Each factory pairs a status code with a
 * message, and toJson serializes the pair through the two getters. The constructor is private, so
 * every answer comes from one of these factories.
 */
package com.talnolio.ls.dto.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.ls.commons.RebelClientState;

import play.libs.Json;

/**
 * The answer of the tool client API: "SUCCESS", or an error code with its message.
 */
public class SimpleJsonResponse {

    /**
     * ValidateConnectionDto uses this too, so both answers carry the same success code.
     */
    public static final String SUCCESS = "SUCCESS";

    private final String statusCode;
    private final String message;

    private SimpleJsonResponse(String statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public static SimpleJsonResponse getSuccessResponse() {
        // Success has no message, so the serialized answer has a null message.
        return new SimpleJsonResponse(SUCCESS, null);
    }

    public static SimpleJsonResponse getSeatsExhaustedResponse() {
        return new SimpleJsonResponse("SEATS_EXHAUSTED", "No free seats available.");
    }

    public static SimpleJsonResponse getLeaseExpiredResponse() {
        return new SimpleJsonResponse("LEASE_EXPIRED", "Lease not found. It might have expired.");
    }

    public static SimpleJsonResponse getOfflineLeaseForbiddenResponse() {
        return new SimpleJsonResponse("OFFLINE_LEASE_FORBIDDEN", "Offline leases are forbidden on this server.");
    }

    public static SimpleJsonResponse getFailoverNotConfiguredResponse() {
        return new SimpleJsonResponse("FAILOVER_NOT_CONFIGURED", "No failover URL is configured.");
    }

    public static SimpleJsonResponse getRebelUserEmailsDontMatchResponse(String email) {
        return new SimpleJsonResponse("EMAILS_DONT_MATCH", "The seat is reserved for another e-mail: " + email);
    }

    /**
     * The message is the access URL of the token that holds the user's seat.
     */
    public static SimpleJsonResponse getRebelUserGroupChangedResponse(String accessUrl) {
        return new SimpleJsonResponse("GROUP_CHANGED", accessUrl);
    }

    public static SimpleJsonResponse getRebelClientConfirmedResponse() {
        // The status code is the enum constant's name, CONFIRMED, so renaming that constant
        // changes what clients receive.
        return new SimpleJsonResponse(RebelClientState.CONFIRMED.name(), "The client is confirmed.");
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Jackson serializes through getStatusCode and getMessage, which gives an object with
     * statusCode and message properties.
     */
    public JsonNode toJson() {
        return Json.toJson(this);
    }
}
