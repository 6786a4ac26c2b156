/*
 * Tracking event that carries only the e-mail of a revoked user.
 */
package com.talnolio.ls.dto.reporting;

public class RebelUserRevokedEvent {

    public final String email;

    public RebelUserRevokedEvent(String email) {
        this.email = email;
    }
}
