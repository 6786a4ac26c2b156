/*
 * Carries one user's row for display: identity fields with getters and setters, plus a list of
 * LeaseInfo entries. It only holds values and computes nothing itself.
 */
package com.talnolio.ls.dto;

import com.talnolio.licensing.LicenseType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A row of the users page: one user and its leases.
 */
public class RebelUserDto {

    private Long id;
    private String email;
    private String ip;
    /**
     * A boxed Boolean, so it is null until set, and unboxing it then throws.
     */
    private Boolean isBlocked;
    private String name;

    /**
     * Final and created empty with no setter, so callers add entries to this list rather than
     * replace it.
     */
    public final List<LeaseInfo> leases = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Boolean getIsBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(Boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * One lease's display values. licenseType holds the enum here, whereas Lease stores an integer
     * code that LicenseType.fromCode maps back.
     */
    public static class LeaseInfo {

        private String group;
        private String product;
        private LicenseType licenseType;
        /**
         * A Date, while Lease keeps validUntil as a Calendar. CalendarUtil.toDate can convert it
         * and passes null through.
         */
        private Date expireTime;
        private Boolean isOffline;
        /**
         * Boxed like isBlocked, so a value that was never set reads as null and not false.
         */
        private Boolean isExpired;
        private Date lastActiveAt;

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getProduct() {
            return product;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public LicenseType getLicenseType() {
            return licenseType;
        }

        public void setLicenseType(LicenseType licenseType) {
            this.licenseType = licenseType;
        }

        public Date getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(Date expireTime) {
            this.expireTime = expireTime;
        }

        public Boolean getIsOffline() {
            return isOffline;
        }

        public void setIsOffline(Boolean isOffline) {
            this.isOffline = isOffline;
        }

        public Boolean getIsExpired() {
            return isExpired;
        }

        public void setIsExpired(Boolean isExpired) {
            this.isExpired = isExpired;
        }

        public Date getLastActiveAt() {
            return lastActiveAt;
        }

        public void setLastActiveAt(Date lastActiveAt) {
            this.lastActiveAt = lastActiveAt;
        }
    }
}
