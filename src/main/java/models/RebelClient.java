/*
 * Persists one client installation, found by its guid, together with its product, last token,
 * owning user and state, which starts as UNCONFIRMED. State changes go to the table through SQL
 * rather than through a bean save.
 */
package models;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.commons.RebelClientState;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

/**
 * One installation of a tool, known by its guid, used by one RebelUser.
 */
@Entity
public class RebelClient extends KeyedEntity {

    public String guid;

    public String username;

    public String ip;

    @Enumerated(EnumType.STRING)
    public Product product;

    public Date lastActiveAt;

    @ManyToOne
    public AccessToken lastToken;

    @ManyToOne
    public RebelUser rebelUser;

    @Enumerated(EnumType.STRING)
    public RebelClientState state = RebelClientState.UNCONFIRMED;

    public static Finder<Long, RebelClient> find = new Finder<>(Long.class, RebelClient.class);

    public static RebelClient findByGUID(String guid) {
        // At most one row is read, so several rows sharing a guid do not make findUnique fail. The
        // result is null when no row matches.
        return find.where().eq("guid", guid).setMaxRows(1).findUnique();
    }

    /**
     * Written by SQL, as last_active_at is: a save would fail its optimistic check on that column.
     */
    public void updateState(RebelClientState state) {
        // Only the state column is written and the state field is left as it was, so getState on
        // this instance still returns the old value afterwards.
        Ebean.createSqlUpdate("UPDATE rebel_client SET state = :state WHERE id = :id")
                .setParameter("state", state.name())
                .setParameter("id", id)
                .execute();
    }

    public RebelClientState getState() {
        return state;
    }

    public RebelUser getRebelUser() {
        return rebelUser;
    }

    public void setRebelUser(RebelUser rebelUser) {
        this.rebelUser = rebelUser;
    }

    public String getUsername() {
        return username;
    }

    public String getIp() {
        return ip;
    }
}
