/*
 * Writes and reads the events table through raw SQL. It records plain events with an optional
 * administrator and user, throttled events that carry a value, and it counts this month's
 * removals. Every insert goes through one statement stamped with the current time.
 */
package repositories;

import com.avaje.ebean.Ebean;

import java.util.Date;

import models.EventType;
import models.LicenseServerUser;
import models.RebelUser;

import org.joda.time.DateTime;

/**
 * The events table: what happened, when, by which administrator, to which user.
 */
public class EventRepository {

    public static void add(EventType type, LicenseServerUser user, RebelUser rebelUser) {
        insert(type, user, rebelUser == null ? null : rebelUser.getId(), null);
    }

    /**
     * Adds the event only when the newest event of its type is older than the date.
     */
    public static void addIfPreviousOlderThan(EventType type, LicenseServerUser user, int value, Date date) {
        // MAX over no rows is NULL, so the first event of a type is always written. Example: with
        // the newest at 10:00, a date of 10:30 inserts and a date of 09:30 skips.
        Date newest = Ebean.createSqlQuery("SELECT MAX(created_at) AS newest FROM events WHERE type = :type")
                .setParameter("type", type.name())
                .findUnique().getTimestamp("newest");
        if (newest == null || newest.before(date)) {
            insert(type, user, null, value);
        }
    }

    /**
     * REBEL_USER_REMOVAL events of this month.
     */
    public static int getRebelUserRemovedCount() {
        return Ebean.createSqlQuery("SELECT COUNT(*) AS removed FROM events WHERE type = :type AND created_at >= :monthStart")
                .setParameter("type", EventType.REBEL_USER_REMOVAL.name())
                .setParameter("monthStart", DateTime.now().withDayOfMonth(1).withTimeAtStartOfDay().toDate())
                .findUnique().getInteger("removed");
    }

    private static void insert(EventType type, LicenseServerUser user, Long rebelUserId, Integer value) {
        Ebean.createSqlUpdate("INSERT INTO events (type, created_at, license_server_user_id, rebel_user_id, value) "
                + "VALUES (:type, :createdAt, :userId, :rebelUserId, :value)")
                .setParameter("type", type.name())
                .setParameter("createdAt", new Date())
                .setParameter("userId", user == null ? null : user.getId())
                .setParameter("rebelUserId", rebelUserId)
                .setParameter("value", value)
                .execute();
    }
}
