/*
 * Stores an administrator's ROI report inputs as plain ints with setters. Several
 * LicenseServerUser rows may point at one calculator through their many-to-one link.
 */
package models;

import javax.persistence.Entity;

/**
 * An administrator's saved inputs of the ROI report.
 */
@Entity
public class RoiCalculator extends KeyedEntity {

    public int hourlyWage;

    public int devCount;

    // minutes
    public int redeployTime;

    public int redeploysPerHour;

    public void setHourlyWage(int hourlyWage) {
        this.hourlyWage = hourlyWage;
    }

    public void setDevCount(int devCount) {
        this.devCount = devCount;
    }

    public void setRedeployTime(int redeployTime) {
        this.redeployTime = redeployTime;
    }

    public void setRedeploysPerHour(int redeploysPerHour) {
        this.redeploysPerHour = redeploysPerHour;
    }
}
