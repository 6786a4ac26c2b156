/*
 * Exercises the client API end to end through the fake application. It covers floating leases from
 * acquire to return, token and product checks, and offline leases. It also covers seat limits set
 * by the license, the token's cap and its active flag, managed reservations across clients and
 * users, statistics and failover. Requests are built by AppTest.api from query-string parameters,
 * and answers are read as JSON, mostly by their statusCode. The configuration adds a local SMTP
 * port, used by GreenMail in the seat-limit test, and a fixed average redeploy time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Map;

import models.RebelClient;

import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;

/**
 * The tool clients' API of controllers.Leases, through its routes and Authenticate.
 */
public class LeasesTest extends AppTest {

    /**
     * Port 3025 on the loopback address. config() points the application's mail there, so the
     * seats-exhausted notice lands in GreenMail.
     */
    static final ServerSetup SMTP = new ServerSetup(3025, "127.0.0.1", "smtp");

    @Override
    protected Map<String, String> config() {
        Map<String, String> config = super.config();
        config.put("smtp.port", String.valueOf(SMTP.getPort()));
        // With the override on, a duration the application takes for the client default is stored
        // as 200 instead. In statisticsNeedAnActiveLeaseAndNumbers, 146 becomes 200 while 100 is
        // kept.
        config.put("ls.overrideAverageRedeployTime", "true");
        config.put("ls.averageRedeployTime", "200");
        return config;
    }

    static JsonNode json(Result result) {
        return Json.parse(contentAsString(result));
    }

    static String statusCode(Result result) {
        // path gives a missing node instead of null, so an answer without statusCode reads as an
        // empty string rather than throwing.
        return json(result).path("statusCode").asText();
    }

    static JsonNode acquire(String token, String client) {
        // The guid doubles as username, and randomness=r is expected back unchanged in the lease
        // answer.
        return json(api("POST", "/api/leases", token + "&guid=" + client + "&clientTime=0&randomness=r&username=" + client));
    }

    @Test
    public void floatingLeaseIsAcquiredReusedRenewedListedAndReturned() {
        groupsAndLicenses();
        JsonNode lease = acquire(FLOATING, "g1");
        assertEquals("r", lease.get("randomness").asText());
        assertEquals(false, lease.get("offline").asBoolean());
        long id = lease.get("id").asLong();
        RebelClient client = RebelClient.findByGUID("g1");
        // Without definedUserId, the new user's e-mail is g1, which is both the guid and the
        // username here, and the client is confirmed.
        assertEquals("g1", client.getRebelUser().getEmail());
        assertEquals("CONFIRMED", client.getState().name());

        // Acquiring again on the same client returns the same lease id, and so does a renewal by
        // id. An unknown id answers LEASE_EXPIRED.
        assertEquals(id, acquire(FLOATING, "g1").get("id").asLong());
        assertEquals(id, json(api("POST", "/api/leases/" + id, FLOATING + "&guid=g1")).get("id").asLong());
        assertEquals("LEASE_EXPIRED", statusCode(api("POST", "/api/leases/999", FLOATING + "&guid=g1")));
        assertEquals(1, json(api("GET", "/api/leases", FLOATING + "&guid=g1")).size());

        // The first return succeeds. A second return of the same id gives 404 with the expired
        // title, and the list is then empty.
        assertEquals("SUCCESS", statusCode(api("DELETE", "/api/leases/" + id, FLOATING + "&guid=g1")));
        Result gone = api("DELETE", "/api/leases/" + id, FLOATING + "&guid=g1");
        assertEquals(404, status(gone));
        assertEquals("License lease expired.", json(gone).get("title").asText());
        assertEquals(0, json(api("GET", "/api/leases", FLOATING + "&guid=g1")).size());

        // a renewal past the license's seats gives the seat up
        long again = acquire(FLOATING, "g1").get("id").asLong();
        // With seats = 0, the single live lease already exceeds the license total.
        sql("update license set seats = 0 where id = 1");
        assertEquals("SEATS_EXHAUSTED", statusCode(api("POST", "/api/leases/" + again, FLOATING + "&guid=g1")));
        assertEquals(0, json(api("GET", "/api/leases", FLOATING + "&guid=g1")).size());
    }

    @Test
    public void authenticateRefusesUnknownProductsAndTokens() {
        groupsAndLicenses();
        // Unknown product text gives 400, an unknown token 403, and a known token with a product
        // it was not issued for 403. No client row is created in any of these cases.
        assertEquals(400, status(api("POST", "/api/leases", "token=tok-float&product=Other&guid=g1")));
        assertEquals(403, status(api("POST", "/api/leases", "token=tok-xx&product=JRebel&guid=g1")));
        assertEquals(403, status(api("POST", "/api/leases", "token=tok-float&product=XRebel&guid=g1")));
        assertNull(RebelClient.findByGUID("g1"));
    }

    @Test
    public void offlineLeaseLastsItsDaysUnlessForbidden() {
        groupsAndLicenses();
        JsonNode lease = acquire(FLOATING + "&offline=true&offlineDays=7", "g1");
        assertTrue(lease.get("offline").asBoolean());
        // The difference is exactly 7 days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
        assertEquals(7L * 24 * 3600 * 1000, lease.get("validUntil").asLong() - lease.get("validFrom").asLong());

        // The restart runs on a fresh in-memory database, so the fixtures are seeded again with
        // the same ids.
        restartWith("ls.offlineTokensForbidden", "true");
        groupsAndLicenses();
        assertEquals("OFFLINE_LEASE_FORBIDDEN", acquire(FLOATING + "&offline=true", "g1").get("statusCode").asText());
    }

    @Test
    public void floatingSeatsAreRefusedPastTheLicenseTotalTheTokenAndItsState() {
        groupsAndLicenses();
        // GreenMail listens on the port config() gave the application, so the mail it sends is
        // captured here.
        GreenMail mail = new GreenMail(SMTP);
        mail.start();
        try {
            acquire(FLOATING, "g1");
            assertEquals(0, mail.getReceivedMessages().length);
            // The floating license has 2 seats. g1 and g2 fill it, and taking the last one sends
            // the single notice.
            acquire(FLOATING, "g2"); // takes the last free seat
            assertEquals(1, mail.getReceivedMessages().length);
            // g3 and g4 are refused, and no further mail is sent.
            assertEquals("SEATS_EXHAUSTED", acquire(FLOATING, "g3").get("statusCode").asText());
            assertEquals("SEATS_EXHAUSTED", acquire(FLOATING, "g4").get("statusCode").asText());
            assertEquals(1, mail.getReceivedMessages().length);
            // The notice goes to the seeded administrator.
            assertEquals("admin@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } catch (javax.mail.MessagingException e) {
            throw new AssertionError(e);
        } finally {
            // Stopped in finally so the port is free for later tests even when an assertion fails.
            mail.stop();
        }
        // one NO_MORE_SEATS event an hour, with the license total
        assertEquals(2, row("select count(*) n, max(value) v from events where type = 'NO_MORE_SEATS'").getInteger("v").intValue());
        // Both refusals fall within the same hour, so only one NO_MORE_SEATS row is written.
        assertEquals(1, row("select count(*) n from events where type = 'NO_MORE_SEATS'").getInteger("n").intValue());

        // The license now has 10 seats, but the token allows 2 users, already g1 and g2, so g3 is
        // refused by the token.
        sql("update license set seats = 10", "update access_token set max_users = 2 where id = 1");
        assertEquals("SEATS_EXHAUSTED", acquire(FLOATING, "g3").get("statusCode").asText());
        // Lifting the user cap while deactivating the token still refuses. Reactivating the token
        // lets g3 in.
        sql("update access_token set max_users = null, is_active = false where id = 1");
        assertEquals("SEATS_EXHAUSTED", acquire(FLOATING, "g3").get("statusCode").asText());
        sql("update access_token set is_active = true where id = 1");
        assertNotNull(acquire(FLOATING, "g3").get("id"));
    }


    @Test
    public void managedLeaseReservesASeatAndRefusesChangedEmailsAndTokens() {
        groupsAndLicenses();
        // A seat request without a lease answers SUCCESS but stores no reservation row.
        assertEquals("SUCCESS", statusCode(api("POST", "/api/seats", MANAGED + "&guid=m1&definedUserId=dave@x")));
        assertEquals(0, row("select count(*) n from seat_reservation").getInteger("n").intValue());
        // The first managed lease creates the active reservation.
        long first = acquire(MANAGED + "&definedUserId=dave@x", "m1").get("id").asLong();
        assertEquals(1, row("select count(*) n from seat_reservation where is_active").getInteger("n").intValue());

        // the same user on a second client: the seat is kept and the older lease dropped
        long second = acquire(MANAGED + "&definedUserId=dave@x", "m2").get("id").asLong();
        // The older lease on m1 is marked expired, and m2 gets a new lease id.
        assertTrue(row("select expired from lease where id = " + first).getBoolean("expired"));
        assertTrue(second != first);
        // The managed license has 1 seat, held by dave, so erin is refused both a seat and a
        // lease.
        assertEquals("SEATS_EXHAUSTED", statusCode(api("POST", "/api/seats", MANAGED + "&guid=m3&definedUserId=erin@x")));
        assertEquals("SEATS_EXHAUSTED", acquire(MANAGED + "&definedUserId=erin@x", "m3").get("statusCode").asText());

        // Client m2 belongs to dave. Another e-mail, or dave's e-mail through the floating token,
        // is refused.
        assertEquals("EMAILS_DONT_MATCH", acquire(MANAGED + "&definedUserId=other@x", "m2").get("statusCode").asText());
        assertEquals("EMAILS_DONT_MATCH", acquire(FLOATING + "&definedUserId=dave@x", "m2").get("statusCode").asText());

        // A second managed group, 3, with its own auth token.
        sql("insert into access_group (id, name, license_type, auth_token) values (3, 'others', 1, 'tok-other')",
            "insert into access_token (id, is_active, product, group_id) values (3, true, 'JRebel', 3)");
        JsonNode changed = acquire("token=tok-other&product=JRebel&definedUserId=dave@x", "m2");
        assertEquals("GROUP_CHANGED", changed.get("statusCode").asText());
        // The message points at the original group's auth token under the application's address.
        assertEquals("http://127.0.0.1:9000/tok-managed", changed.get("message").asText());
        // The status check of m2 answers the same for the other group's token and SUCCESS for the
        // original one.
        assertEquals("GROUP_CHANGED", statusCode(api("POST", "/api/status", "token=tok-other&product=JRebel&guid=m2")));
        assertEquals("SUCCESS", statusCode(api("POST", "/api/status", MANAGED + "&guid=m2")));
    }

    @Test
    public void managedSeatFollowsItsClientAndIsCheckedAgainstTheToken() {
        groupsAndLicenses();
        // The license now has 3 managed seats, while the token still caps users at 2.
        sql("update license set seats = 3 where id = 2");
        // Counts dave's unexpired leases across all of his clients.
        String davesLiveLeases = "select count(*) n from lease l join rebel_client rc on rc.id = l.rebel_id join rebel_user ru"
                + " on ru.id = rc.rebel_user_id where not l.expired and ru.email = 'dave@x'";
        // Moving from m1 to m2 and back leaves one live lease.
        for (String client : new String[] {"m1", "m2", "m1"}) acquire(MANAGED + "&definedUserId=dave@x", client);
        assertEquals(1, row(davesLiveLeases).getInteger("n").intValue());
        // a tool validates its connection before it acquires on another client
        assertEquals("SUCCESS", statusCode(api("POST", "/api/connection", MANAGED + "&guid=m2&definedUserId=dave@x")));
        // Validating on m2 expires dave's lease on m1, so none is live until he acquires there.
        assertEquals(0, row(davesLiveLeases).getInteger("n").intValue());
        acquire(MANAGED + "&definedUserId=dave@x", "m2");
        assertEquals(1, row(davesLiveLeases).getInteger("n").intValue());
        long erins = acquire(MANAGED + "&definedUserId=erin@x", "m3").get("id").asLong();
        // Renewing erin's lease by id keeps the same id.
        assertEquals(erins, json(api("POST", "/api/leases/" + erins, MANAGED + "&guid=m3")).get("id").asLong());

        // the license has a third seat, but the token's two are taken, or the token is off
        assertEquals("SEATS_EXHAUSTED", statusCode(api("POST", "/api/seats", MANAGED + "&guid=m4&definedUserId=fred@x")));
        // With the cap lifted but the token off, fred is still refused. Turning the token back on
        // lets his seat request through.
        sql("update access_token set max_users = null, is_active = false where id = 2");
        assertEquals("SEATS_EXHAUSTED", statusCode(api("POST", "/api/seats", MANAGED + "&guid=m4&definedUserId=fred@x")));
        sql("update access_token set is_active = true where id = 2");
        assertEquals("SUCCESS", statusCode(api("POST", "/api/seats", MANAGED + "&guid=m4&definedUserId=fred@x")));
        // The two active rows are dave's and erin's. As in the earlier test, a seat request alone
        // adds no reservation.
        assertEquals(2, row("select count(*) n from seat_reservation where is_active").getInteger("n").intValue());
    }

    @Test
    public void validateConnectionMovesAClientToANewUserAndReservesItsSeat() {
        groupsAndLicenses();
        // Validating m1 first for dave and then for erin moves the client and its active
        // reservation to erin.
        assertEquals("SUCCESS", statusCode(api("POST", "/api/connection", MANAGED + "&guid=m1&definedUserId=dave@x")));
        assertEquals("SUCCESS", statusCode(api("POST", "/api/connection", MANAGED + "&guid=m1&definedUserId=erin@x")));
        assertEquals("erin@x", RebelClient.findByGUID("m1").getRebelUser().getEmail());
        assertEquals("erin@x", row("select ru.email from seat_reservation sr join rebel_user ru on ru.id = sr.rebel_user_id where sr.is_active").getString("email"));

        // The one managed seat is erin's, so fred on m2 is refused. m1 through the floating token
        // is refused as not matching.
        assertEquals("SEATS_EXHAUSTED", statusCode(api("POST", "/api/connection", MANAGED + "&guid=m2&definedUserId=fred@x")));
        assertEquals("EMAILS_DONT_MATCH", statusCode(api("POST", "/api/connection", FLOATING + "&guid=m1&definedUserId=erin@x")));
    }

    @Test
    public void statisticsNeedAnActiveLeaseAndNumbers() {
        groupsAndLicenses();
        // Gives 409 before any lease exists, and 400 once a lease exists but the count is not a
        // number.
        assertEquals(409, status(api("POST", "/api/statistics", FLOATING + "&guid=g1&redeploys=5&duration=100")));
        acquire(FLOATING, "g1");
        assertEquals(400, status(api("POST", "/api/statistics", FLOATING + "&guid=g1&redeploys=five&duration=100")));
        assertEquals("SUCCESS", statusCode(api("POST", "/api/statistics", FLOATING + "&guid=g1&redeploys=5&duration=100")));
        // the client's default redeploy time is replaced by the configured average
        assertEquals("SUCCESS", statusCode(api("POST", "/api/statistics", FLOATING + "&guid=g1&redeploys=3&duration=146")));
        // Rows are in id order: the first report kept 100, and the second's 146 was stored as the
        // configured 200.
        assertEquals("5:100 3:200", row("select group_concat(redeploys || ':' || duration order by id separator ' ') s from statistics").getString("s"));
        // A statistics report also stamps redeployed_at on the lease.
        assertNotNull(row("select redeployed_at from lease").get("redeployed_at"));
    }

    @Test
    public void failoverUrlIsTheSetting() {
        groupsAndLicenses();
        // With the setting row present, the failover answer carries its value instead of
        // FAILOVER_NOT_CONFIGURED.
        sql("insert into setting (id, name, value) values (1, 'failoverUrl', 'http://127.0.0.1:9001')");
        assertEquals("http://127.0.0.1:9001", json(api("GET", "/api/failover", FLOATING + "&guid=g1")).get("failoverUrl").asText());
    }
}
