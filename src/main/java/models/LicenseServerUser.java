/*
 * Maps an administrator row to the Deadbolt Subject that the authorization checks read. The e-mail
 * is the identifier, roles are always empty, and permissions are parsed from the stored
 * comma-separated text on each call.
 */
package models;

import be.objectify.deadbolt.core.models.Role;
import be.objectify.deadbolt.core.models.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * An administrator of this server. The password is kept as SHA-256 hex, the permissions as a
 * comma-separated list of Permission names.
 */
@Entity
public class LicenseServerUser extends KeyedEntity implements Subject {

    public String email;

    public String password;

    public String permissions;

    @ManyToOne
    public RoiCalculator roiCalculator;

    @Override
    public List<? extends Role> getRoles() {
        return Collections.emptyList();
    }

    @Override
    public List<Permission> getPermissions() {
        List<Permission> list = new ArrayList<>();
        // Each entry is trimmed and then matched exactly to a Permission name. A null field, an
        // empty entry or an unknown name makes the call throw.
        for (String name : permissions.split(",")) {
            list.add(Permission.valueOf(name.trim()));
        }
        return list;
    }

    @Override
    public String getIdentifier() {
        return email;
    }

    public String getEmail() {
        return email;
    }

    public RoiCalculator getRoiCalculator() {
        return roiCalculator;
    }

    public void setRoiCalculator(RoiCalculator roiCalculator) {
        this.roiCalculator = roiCalculator;
    }
}
