/*
 * Stores user accounts and offers static lookups, counts, and block and unblock operations on
 * them. get tolerates a duplicated id by reporting the violation and returning the newest row, and
 * block and unBlock both load the user through it. block soft-deletes by clearing the active flag
 * and stamping deletedAt. unBlock first gathers the access tokens behind the user's active seat
 * reservations and checks each non-floating one for a free license seat and a free token seat.
 * Only when every check passes does it reactivate the row with a direct SQL update.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.annotation.Transactional;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.dto.reporting.DetectedUniquenessConstraintViolation;
import com.talnolio.ls.validation.NoFreeSeatLicenseException;
import com.talnolio.ls.validation.NoFreeSeatTokenException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PersistenceException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
public class RebelUser extends KeyedEntity {

    private static final Logger log = LoggerFactory.getLogger(RebelUser.class);

    private String email;

    /**
     * Serialized to JSON as isActive and stored in the is_active column, which the raw SQL in this
     * class filters on and updates.
     */
    @JsonProperty(value="isActive")
    @Column(name="is_active")
    private boolean active;

    private Date createdAt;

    private Date deletedAt;

    private static final Finder<Long, RebelUser> find = new Finder<>(Long.class, RebelUser.class);

    public static List<RebelUser> findAll() {
        // Sorted by the created_at column, so the oldest accounts come first.
        return find.where().setOrderBy("created_at").findList();
    }

    public static RebelUser findByEmail(String email) {
        // Defaults to matching active users only.
        return findByEmail(email, true);
    }

    public static RebelUser findByEmail(String email, boolean onlyActiveUsers) {
        // At most one row is fetched, and findUnique gives null when no user has this email.
        ExpressionList<RebelUser> el = find.setMaxRows(1).where()
            .eq("email", email);

        // When onlyActiveUsers is false, blocked users match as well.
        if (onlyActiveUsers) el = el.eq("is_active", true);

        return el.findUnique();
    }

    public static RebelUser get(Long rebelUserId) {
        try {
            return find.where().idEq(rebelUserId).findUnique();
        }
        catch (PersistenceException e) {
            // several rows share the id: report it and fall back to the newest one
            log.warn("WARNING! RebelUser#get(rebelUserId={}) did find a non-unique answer!!", rebelUserId);
            // Raises the shared uniqueness-violation marker before recovering.
            DetectedUniquenessConstraintViolation.REBEL_USER.set();
            // Sorted newest first, so index 0 is the most recently created row with this id.
            final List<RebelUser> nonUniqueRebelUsers = find.where().idEq(rebelUserId).setOrderBy("created_at desc").findList();
            return nonUniqueRebelUsers.get(0);
        }
    }

    public static int findCount() {
        return find.findRowCount();
    }

    public static int findClientCount(Long userId) {
        // count(*) always returns one row, so a user with no clients yields 0 rather than no row.
        String sql = "SELECT count(*) AS count FROM rebel_client WHERE rebel_user_id = :rebelUserId ";

        SqlRow row = Ebean.createSqlQuery(sql)
                .setParameter("rebelUserId", userId)
                .findUnique();

        return row.getInteger("count");
    }

    @Transactional
    public static RebelUser block(Long rebeluserID) {
        RebelUser ru = get(rebeluserID);

        // Blocking is a soft delete: the row stays, and unBlock reverses both fields.
        ru.setActive(false);
        ru.setDeletedAt(new Date());
        ru.save();

        return ru;
    }

    /**
     * Throws before any update when a seat is missing, so a refused unblock leaves the user
     * blocked.
     */
    @Transactional
    public static RebelUser unBlock(Long rebeluserID) throws NoFreeSeatLicenseException, NoFreeSeatTokenException {
        //check if user has free seat
        List<AccessToken> accessTokens = new ArrayList<>();
        for (Long tokenId : getUserAccessTokenIds(rebeluserID)) {
            final AccessToken accessToken = AccessToken.findById(tokenId);
            // Reservations whose token no longer loads are skipped.
            if (accessToken != null) {
                accessTokens.add(accessToken);
            }
        }

        for (final AccessToken token : accessTokens) {
            final AccessGroup group = token.getGroup();
            final LicenseType licenseType = LicenseType.fromCode(group.getLicenseType());
            //we do not mind floating
            if (LicenseType.LS_FLOATING.equals(licenseType)) continue;
            // The license-wide check runs first, so a product license with zero free seats raises
            // NoFreeSeatLicenseException even if the token itself still has unused seats.
            if (License.getFreeSeatsCount(licenseType, token.getProduct()) <= 0) throw new NoFreeSeatLicenseException();
            if (token.countUnusedSeats() <= 0) throw new NoFreeSeatTokenException();
        }



        // A direct SQL update rather than an entity save, so the user is reloaded afterwards to
        // return its new state.
        String updateSql = "UPDATE rebel_user SET is_active = true, deleted_at = null WHERE id = :rebelUserId";
        Ebean.createSqlUpdate(updateSql)
                .setParameter("rebelUserId", rebeluserID).execute();

        return get(rebeluserID);
    }

    private static List<Long> getUserAccessTokenIds(Long userId) {
        // Only active reservations count toward the seat check.
        String sql = "SELECT access_token_id FROM seat_reservation  WHERE is_active = true AND rebel_user_id = :rebelUserId";
        List<SqlRow> rows = Ebean.createSqlQuery(sql)
                .setParameter("rebelUserId", userId)
                .findList();

        // A user holding several reservations on one token gets that token id once.
        Set<Long> tokenIds = new HashSet<>();
        for (SqlRow row : rows) {
            tokenIds.add(row.getLong("access_token_id"));
        }

        return new ArrayList<>(tokenIds);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", getId())
                .append("email", email)
                .append("isActive", active)
                .append("createdAt", createdAt)
                .append("deletedAt", deletedAt)
                .toString();
    }
}
