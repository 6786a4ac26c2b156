/*
 * Drives the administrator routes of the fake application and checks what they render. Each test
 * seeds rows with AppTest's fixtures and takes leases through the client API as real tools do. It
 * then checks HTML content, status codes, redirects, flash messages and table rows. The cases
 * covered are Basic-auth and permission refusals, endpoints open to anyone, page views and
 * filters, the limits on blocking and unblocking, and repairs made when the application starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;
import static play.test.Helpers.flash;
import static play.test.Helpers.header;
import static play.test.Helpers.route;
import static play.test.Helpers.status;

import com.avaje.ebean.Ebean;

import models.RebelUser;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import play.mvc.Result;

/**
 * The administrators' pages of controllers.RebelUsers and Dashboard.
 */
public class AdminPagesTest extends AppTest {

    /**
     * Fetches a page as the seeded administrator and fails the test unless the status is 200, so
     * callers only check content.
     */
    static String page(String path) {
        Result result = admin("GET", path);
        assertEquals(200, status(result));
        return contentAsString(result);
    }

    static void lease(String token, String client) {
        // definedUserId is set to the client name plus @x, so each lease also creates a user with
        // that e-mail, which the page assertions and userId search for.
        api("POST", "/api/leases", token + "&guid=" + client + "&definedUserId=" + client + "@x&clientTime=0");
    }

    static Long userId(String email) {
        return RebelUser.findByEmail(email, false).getId();
    }

    @Test
    public void pagesAskForAnAdministratorWithThePermission() {
        // Without credentials the request gets 401 with a Basic challenge.
        Result anonymous = route(fakeRequest("GET", "/users"));
        assertEquals(401, status(anonymous));
        assertTrue(header("WWW-Authenticate", anonymous).startsWith("Basic"));
        assertEquals(401, status(route(fakeRequest("GET", "/tickets"))));

        // The stored password is the SHA-256 hex of viewer, and the user holds only VIEW_REPORTS.
        sql("insert into license_server_user (id, email, password, permissions) values (2, 'viewer@localhost', "
                + "'" + org.apache.commons.codec.digest.DigestUtils.sha256Hex("viewer") + "', 'VIEW_REPORTS')");
        String viewer = "Basic " + Base64.encodeBase64String("viewer@localhost:viewer".getBytes());
        // Authenticated but lacking the needed permission gives 403, while the report page this
        // user may view gives 200.
        assertEquals(403, status(route(fakeRequest("GET", "/users").withHeader("Authorization", viewer))));
        assertEquals(200, status(route(fakeRequest("GET", "/reports/roi").withHeader("Authorization", viewer))));
    }

    @Test
    public void dashboardAndDeprecatedClientEndpoints() {
        groupsAndLicenses();
        lease(FLOATING, "bob");
        // No Authorization header is sent: these endpoints answer anyone.
        String dashboard = contentAsString(route(fakeRequest("GET", "/clients/bob/activate")));
        assertTrue(dashboard.contains("The activation mechanism is deprecated"));
        assertTrue(dashboard.contains("href=\"/users\""));
        assertTrue(contentAsString(route(fakeRequest("GET", "/clients/bob/state"))).contains("CONFIRMED"));
        // An unknown guid gives 404.
        assertEquals(404, status(route(fakeRequest("GET", "/clients/nobody/state"))));
    }

    @Test
    public void groupsPageShowsActiveGroupsAndLicenses() {
        groupsAndLicenses();
        // Group 3 is marked deleted, so the page must not list it.
        sql("insert into access_group (id, name, license_type, auth_token, is_deleted) values (3, 'gone', 0, 't3', true)");
        String groups = page("/groups");
        assertTrue(groups.contains("floaters") && groups.contains("managers") && !groups.contains("gone"));
        assertTrue(groups.contains("Floating license uploaded: yes"));
        // The fixtures upload licenses for a single product, so only that one is named.
        assertTrue(groups.contains("Products with licenses: JRebel."));
    }

    @Test
    public void usersPageShowsEachViewWithItsFilters() {
        groupsAndLicenses();
        lease(FLOATING, "bob");
        // offline=true makes olga's lease offline, which is what the online and offline views
        // split on.
        lease(FLOATING + "&offline=true", "olga");
        lease(MANAGED, "dave");
        String all = page("/users?view=seats-all");
        assertTrue(all.contains("bob@x") && all.contains("olga@x") && all.contains("dave@x"));
        assertTrue(all.contains("JRebel managed (managers)"));
        String online = page("/users?view=seats-online");
        assertTrue(online.contains("bob@x") && !online.contains("olga@x"));
        String offline = page("/users?view=seats-offline");
        assertTrue(offline.contains("olga@x") && !offline.contains("bob@x"));
        String floating = page("/users?view=floating");
        assertTrue(floating.contains("bob@x") && !floating.contains("dave@x"));
        String managed = page("/users?view=managed");
        assertTrue(managed.contains("dave@x") && !managed.contains("bob@x"));

        assertFalse(page("/users?view=seats-all&product=XRebel").contains("bob@x"));
        // Group 2 is the managed group, so only dave is listed.
        String group = page("/users?view=seats-all&groupId=2");
        assertTrue(group.contains("dave@x") && !group.contains("bob@x"));
        // No group has id 0. The test expects it to keep the floating user, license type 0, and
        // drop the managed one.
        String type = page("/users?view=seats-all&groupId=0");
        assertTrue(type.contains("bob@x") && !type.contains("dave@x"));

        // bob also holds a managed seat of the same product: his row shows both
        sql("insert into seat_reservation (id, rebel_user_id, rebel_client_id, access_token_id, product, is_active) "
                + "select 100, rebel_user_id, id, 2, 'JRebel', true from rebel_client where guid = 'bob'");
        // The inserted reservation copies bob's user and client through the select and uses token
        // 2, so bob now holds both seat kinds.
        all = page("/users?view=seats-all");
        // split gives one more piece than there are matches, hence length - 1. Managed rows are
        // dave and bob; floating rows are bob and olga, so 2 each.
        assertEquals(2, all.split("JRebel managed \\(managers\\)").length - 1);
        assertEquals(2, all.split("JRebel floating \\(floaters\\)").length - 1);
    }

    @Test
    public void blockAndUnblockFollowTheirRules() {
        groupsAndLicenses();
        lease(MANAGED + "&offline=true", "dave");
        Long dave = userId("dave@x");
        // dave's only lease is offline, so blocking is refused and the redirect keeps the view
        // parameter.
        Result refused = admin("POST", "/users/" + dave + "/block?view=managed");
        assertEquals("/users?view=managed", header("Location", refused));
        assertTrue(flash(refused).get("error").contains("currently offline"));

        // Returning the lease, the only lease row, lets dave be blocked.
        api("DELETE", "/api/leases/" + row("select id from lease").getLong("id"), MANAGED + "&guid=dave");
        Result blocked = admin("POST", "/users/" + dave + "/block?view=managed");
        assertEquals(303, status(blocked));
        // Blocking both deactivates the user and stamps a deletion time, and it logs one
        // REBEL_USER_REMOVAL event.
        assertFalse(RebelUser.get(dave).isActive());
        assertNotNull(RebelUser.get(dave).getDeletedAt());
        assertEquals(1, count("REBEL_USER_REMOVAL"));
        // one managed seat allows one removal a month
        assertTrue(flash(admin("POST", "/users/" + dave + "/block")).get("error").contains("revocation limit"));

        lease(MANAGED, "erin"); // takes the seat dave left
        // The single managed seat is now erin's, so unblocking dave is refused.
        assertTrue(flash(admin("POST", "/users/" + dave + "/unblock")).get("error").contains("no free managed seats"));
        // With 2 license seats but a token cap of 1 user, the refusal moves to the token check,
        // and dave stays blocked.
        sql("update license set seats = 2 where id = 2", "update access_token set max_users = 1 where id = 2");
        assertTrue(flash(admin("POST", "/users/" + dave + "/unblock")).get("error").contains("in the token"));
        assertFalse(RebelUser.get(dave).isActive());
        sql("update access_token set max_users = 2 where id = 2");
        // With room for 2 in the token, the flash carries no error and one REBEL_USER_UNBLOCK
        // event is written.
        assertEquals(null, flash(admin("POST", "/users/" + dave + "/unblock")).get("error"));
        assertTrue(RebelUser.get(dave).isActive());
        assertEquals(1, count("REBEL_USER_UNBLOCK"));
    }

    static int count(String eventType) {
        // Counts event rows of a type name straight from the table.
        return Ebean.createSqlQuery("select count(*) n from events where type = :type").setParameter("type", eventType)
                .findUnique().getInteger("n");
    }

    @Test
    public void startUpRepairsRunOnStart() {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between the two starts. Rows
        // inserted after the first start are therefore still there for the repairs of the second.
        String database = "jdbc:h2:mem:repairs;DB_CLOSE_DELAY=-1";
        restartWith("db.default.url", database);
        // A deleted group with an active token and an inactive user without a deletion time are
        // the states the start-up repairs act on.
        sql("insert into access_group (id, name, license_type, auth_token, is_deleted, is_active) values (1, 'gone', 0, 't1', true, true)",
            "insert into access_token (id, is_active, product, group_id) values (1, true, 'JRebel', 1)",
            "insert into rebel_user (id, email, is_active) values (1, 'blocked@x', false)");
        restartWith("db.default.url", database);
        assertNotNull(RebelUser.get(1L).getDeletedAt());
        assertFalse(row("select is_active from access_token").getBoolean("is_active"));
        // Drops every object, because the named database would otherwise outlive this test.
        sql("drop all objects");
    }
}
