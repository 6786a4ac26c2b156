/*
 * Tracking event naming a newly confirmed client by its guid, together with the user's e-mail.
 */
package com.talnolio.ls.dto.reporting;

import models.RebelClient;

public class NewRebelClientConfirmedEvent {

    public final String email;
    public final String guid;

    public NewRebelClientConfirmedEvent(String email, RebelClient client) {
        this.email = email;
        this.guid = client.guid;
    }
}
