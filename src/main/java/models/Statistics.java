package models;

import com.avaje.ebean.Ebean;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * One usage report of a client: the redeploys it counted and the time a redeploy takes, in seconds.
 */
@Entity
public class Statistics extends KeyedEntity {

    @ManyToOne
    public RebelClient rebel;

    @ManyToOne
    public AccessToken token;

    public Long redeploys;

    public Long duration;

    /**
     * The average redeploy time in seconds; null when there are no reports.
     */
    public static Double avgRedeployTime() {
        return Ebean.createSqlQuery("SELECT AVG(CAST(duration AS DOUBLE)) AS result FROM statistics").findUnique().getDouble("result");
    }

    /**
     * The average redeploys of a report, each report covering an hour; null when there are no reports.
     */
    public static Double redeploysPerHour() {
        return Ebean.createSqlQuery("SELECT AVG(CAST(redeploys AS DOUBLE)) AS result FROM statistics").findUnique().getDouble("result");
    }

    public void setRebel(RebelClient rebel) {
        this.rebel = rebel;
    }

    public void setToken(AccessToken token) {
        this.token = token;
    }

    public void setRedeploys(Long redeploys) {
        this.redeploys = redeploys;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }
}
