package com.talnolio.ls.util;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.dto.json.SimpleJsonResponse;

import models.AccessToken;
import models.Lease;
import models.License;
import models.RebelClient;
import models.SeatReservation;

public class SeatReservationUtil {

    /**
     * Success when the client's user already holds a seat of the token's product, which then moves to
     * this client if shouldReserve, expiring the former client's live lease; or when a managed seat is
     * free both in the licenses and in the active token, which is then reserved if shouldReserve; else
     * the seats-exhausted answer.
     */
    public static SimpleJsonResponse prepareAndReserveSeat(boolean shouldReserve, AccessToken accessToken, RebelClient rebelClient) {
        SeatReservation existing = SeatReservation.findActive(rebelClient.getRebelUser(), accessToken.getProduct());
        if (existing != null) {
            if (shouldReserve && !rebelClient.id.equals(existing.getRebelClient().id)) {
                Lease formerLease = Lease.findUniqueActiveByRebel(existing.getRebelClient().id);
                if (formerLease != null) {
                    Lease.deleteLease(formerLease);
                }
                existing.rebelClient = rebelClient;
                existing.save();
            }
            return SimpleJsonResponse.getSuccessResponse();
        }
        if (License.getFreeSeatsCount(LicenseType.LS_MANAGED, accessToken.getProduct()) <= 0
                || !accessToken.getIsActive() || accessToken.countUnusedSeats() <= 0) {
            return SimpleJsonResponse.getSeatsExhaustedResponse();
        }
        if (shouldReserve) {
            SeatReservation reservation = new SeatReservation();
            reservation.rebelUser = rebelClient.getRebelUser();
            reservation.rebelClient = rebelClient;
            reservation.accessToken = accessToken;
            reservation.product = accessToken.getProduct();
            reservation.isActive = true;
            reservation.save();
        }
        return SimpleJsonResponse.getSuccessResponse();
    }
}
