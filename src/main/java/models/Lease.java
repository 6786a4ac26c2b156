/*
 * Entity for one lease. Every finder starts from the non-expired filter, so none of them returns
 * expired leases. deleteLease is a soft delete that only sets expired and saves. prepare fills
 * validFrom and validUntil, and the two JSON methods report both in epoch milliseconds; the create
 * form adds a randomness field.
 */
package models;

import com.avaje.ebean.ExpressionList;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talnolio.licensing.LicenseType;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import play.libs.Json;

/**
 * A seat handed to a RebelClient through an AccessToken. Active means not expired; deleteLease marks it expired.
 */
@Entity
public class Lease extends KeyedEntity {

    @JsonIgnore
    @ManyToOne
    public RebelClient rebel;

    @JsonIgnore
    @ManyToOne
    public AccessToken token;

    // a LicenseType code
    public Integer licenseType;

    public Calendar createdAt = Calendar.getInstance();

    public Calendar updatedAt;

    public Calendar validFrom;

    public Calendar validUntil;

    public boolean offline;

    public boolean expired;

    public Date redeployedAt;

    // client time less server time at creation, in ms
    public Long timeDifference;

    private static Finder<Long, Lease> find = new Finder<>(Long.class, Lease.class);

    private static ExpressionList<Lease> findActive() {
        return find.where().eq("expired", false);
    }

    public static List<Lease> findAllActiveByRebel(Long rebelId) {
        return findActive().eq("rebel.id", rebelId).findList();
    }

    public static Lease findUniqueActiveByRebel(Long rebelId) {
        // With setMaxRows(1), a client with several active leases gets one of them without an
        // error; which one is unspecified.
        return findActive().eq("rebel.id", rebelId).setMaxRows(1).findUnique();
    }

    public static Lease findUniqueActiveByRebelClientAndAccessToken(Long rebelId, Long tokenId) {
        return findActive().eq("rebel.id", rebelId).eq("token.id", tokenId).setMaxRows(1).findUnique();
    }

    public static Lease findActiveByIdAndRebel(Long id, Long rebelId) {
        // No row limit is needed here, because idEq matches at most one row.
        return findActive().idEq(id).eq("rebel.id", rebelId).findUnique();
    }

    public static int getActiveLeasesCount(Integer licenseType, Product product) {
        // The count goes through the token join, so a lease without a token is not counted.
        return findActive().eq("licenseType", licenseType).eq("token.product", product).findRowCount();
    }

    public static void deleteLease(Lease lease) {
        // The row stays and only the flag changes, so the finders here stop returning it.
        lease.expired = true;
        lease.save();
    }

    /**
     * Valid from now for the lease duration of its license type, in days.
     */
    public void prepareOnlineLease() {
        // fromCode maps the stored integer code back to its LicenseType.
        prepare(false, LicenseType.fromCode(licenseType).getLeaseDuration());
    }

    public void prepareOfflineLease(int days) {
        prepare(true, days);
    }

    private void prepare(boolean offline, int days) {
        validFrom = Calendar.getInstance();
        // validUntil is a clone, so adding days does not move validFrom. For example, 30 January
        // plus 5 days gives 4 February, because Calendar rolls over into the next month.
        validUntil = (Calendar) validFrom.clone();
        validUntil.add(Calendar.DAY_OF_MONTH, days);
        this.offline = offline;
    }

    public JsonNode toLeaseCreateJson(String randomness) {
        // put returns the same ObjectNode, so the create JSON is the update JSON plus randomness.
        return toLeaseUpdateJson().put("randomness", randomness);
    }

    public ObjectNode toLeaseUpdateJson() {
        ObjectNode json = Json.newObject();
        // Ebean sets the id on the first save, so this JSON carries an id only after the lease has
        // been saved.
        json.put("id", id);
        // prepare must run first, because validFrom and validUntil start null and reading them
        // would throw.
        json.put("validFrom", validFrom.getTimeInMillis());
        json.put("validUntil", validUntil.getTimeInMillis());
        json.put("offline", offline);
        return json;
    }

    public RebelClient getRebel() {
        return rebel;
    }

    public void setRebel(RebelClient rebel) {
        this.rebel = rebel;
    }

    public AccessToken getToken() {
        return token;
    }

    public void setToken(AccessToken token) {
        this.token = token;
    }

    public Integer getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(Integer licenseType) {
        this.licenseType = licenseType;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public Calendar getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Calendar updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Calendar getValidFrom() {
        return validFrom;
    }

    public Calendar getValidUntil() {
        return validUntil;
    }

    public boolean getOffline() {
        return offline;
    }

    public void setTimeDifference(Long timeDifference) {
        this.timeDifference = timeDifference;
    }
}
