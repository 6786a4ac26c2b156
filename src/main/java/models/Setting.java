package models;

import javax.persistence.Entity;

/**
 * A named value of the server's own settings, kept in the database.
 */
@Entity
public class Setting extends KeyedEntity {

    public static final String FAILOVER_URL = "failoverUrl";

    public String name;

    public String value;

    private static Finder<Long, Setting> find = new Finder<>(Long.class, Setting.class);

    public static String getFailoverUrl() {
        Setting setting = find.where().eq("name", FAILOVER_URL).setMaxRows(1).findUnique();
        return setting == null ? null : setting.value;
    }
}
