/*
 * Tracking event for an acquired seat, holding the lease id and the user's e-mail.
 */
package com.talnolio.ls.dto.reporting;

import models.Lease;

public class SeatAcquiredEvent {

    public final Long leaseId;
    public final String email;

    public SeatAcquiredEvent(Lease lease, String email) {
        this.leaseId = lease.id;
        this.email = email;
    }
}
