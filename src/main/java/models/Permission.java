package models;

/**
 * What an administrator may do; a LicenseServerUser holds a list of them.
 */
public enum Permission implements be.objectify.deadbolt.core.models.Permission {

    VIEW_ACCESS_TOKENS,
    MANAGE_REBEL_USERS,
    VIEW_REPORTS;

    @Override
    public String getValue() {
        return name();
    }
}
