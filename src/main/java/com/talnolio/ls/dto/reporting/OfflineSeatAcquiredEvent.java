/*
 * Tracking event for an offline seat. The lease id, the offline days and the e-mail are copied
 * when the event is built.
 */
package com.talnolio.ls.dto.reporting;

import models.Lease;

public class OfflineSeatAcquiredEvent {

    public final Long leaseId;
    public final int offlineDays;
    public final String email;

    public OfflineSeatAcquiredEvent(Lease lease, int offlineDays, String email) {
        this.leaseId = lease.id;
        this.offlineDays = offlineDays;
        this.email = email;
    }
}
