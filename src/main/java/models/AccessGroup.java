/*
 * Entity for a group of access tokens, with finders that list live groups and fetch the total
 * group. active() is the shared filter: active, not deleted and not total. generateAuthToken sets
 * authToken to a random UUID, and getAccessUrl joins that token to the ls.url setting.
 */
package models;

import com.avaje.ebean.ExpressionList;
import com.talnolio.licensing.LicenseType;

import java.util.List;
import java.util.UUID;

import javax.persistence.Entity;

import play.Play;

/**
 * A named group of access tokens; tool clients present its authToken.
 */
@Entity
public class AccessGroup extends KeyedEntity {

    public String name;

    // a LicenseType code
    public Integer licenseType;

    public String authToken;

    public boolean isTotalToken;

    public boolean isDeleted;

    /**
     * New groups start active. Deletion is the separate isDeleted flag, so a group can be inactive
     * without being deleted.
     */
    public boolean isActive = true;

    private static Finder<Long, AccessGroup> find = new Finder<>(Long.class, AccessGroup.class);

    /**
     * Active groups that are not deleted; the total group is internal and never listed.
     */
    public static List<AccessGroup> allActive() {
        return active().findList();
    }

    public static List<AccessGroup> allActiveOfType(LicenseType licenseType) {
        // Filters on the stored integer code, which is how this entity keeps licenseType.
        return active().eq("licenseType", licenseType.getCode()).findList();
    }

    private static ExpressionList<AccessGroup> active() {
        return find.where().eq("isActive", true).eq("isDeleted", false).eq("isTotalToken", false);
    }

    public static AccessGroup findTotalTokenGroup() {
        // setMaxRows(1) stops findUnique from failing when several total groups exist. Which one
        // is returned is then unspecified.
        return find.where().eq("isTotalToken", true).setMaxRows(1).findUnique();
    }

    public void generateAuthToken() {
        // Replaces any earlier token without saving, so the caller must save the group.
        setAuthToken(UUID.randomUUID().toString());
    }

    public String getNameForCharts() {
        return isTotalToken ? "Total" : name;
    }

    /**
     * The URL a tool client is given: the server's address (setting ls.url) and this group's token.
     */
    public String getAccessUrl() {
        return Play.application().configuration().getString("ls.url") + "/" + authToken;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(Integer licenseType) {
        this.licenseType = licenseType;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean getIsTotalToken() {
        return isTotalToken;
    }

    public void setIsTotalToken(boolean isTotalToken) {
        this.isTotalToken = isTotalToken;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }
}
