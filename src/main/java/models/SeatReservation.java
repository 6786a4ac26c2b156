/*
 * Records a managed seat held by a user for a product, tied to the client and token that took it.
 * Only active rows count toward taken seats in License.getFreeSeatsCount. Lookups match active
 * rows by user and product, a token move is one SQL update, and deactivation clears the flag and
 * saves the bean.
 */
package models;

import com.avaje.ebean.Ebean;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

/**
 * A managed seat held by a RebelUser for one product, taken through one client and token.
 */
@Entity
public class SeatReservation extends KeyedEntity {

    @ManyToOne
    public RebelUser rebelUser;

    @ManyToOne
    public RebelClient rebelClient;

    @ManyToOne
    public AccessToken accessToken;

    @Enumerated(EnumType.STRING)
    public Product product;

    public boolean isActive;

    private static Finder<Long, SeatReservation> find = new Finder<>(Long.class, SeatReservation.class);

    public static SeatReservation findActive(RebelUser rebelUser, Product product) {
        // The match is on the user's id, and at most one row is read, so duplicate active
        // reservations do not throw. The result is null when the user holds none for the product.
        return find.where().eq("rebelUser.id", rebelUser.getId()).eq("product", product).eq("isActive", true)
                .setMaxRows(1).findUnique();
    }

    /**
     * Moves the reservation to another token; returns the number of rows changed.
     */
    public static int updateAccessToken(SeatReservation reservation, AccessToken accessToken) {
        return Ebean.createSqlUpdate("UPDATE seat_reservation SET access_token_id = :accessTokenId WHERE id = :id")
                .setParameter("accessTokenId", accessToken.getId())
                .setParameter("id", reservation.getId())
                .execute();
    }

    public void deactivate() {
        isActive = false;
        save();
    }

    public String getAccessUrl() {
        return accessToken.getAccessUrl();
    }

    public RebelClient getRebelClient() {
        return rebelClient;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
