/*
 * A smoke test: with the fixtures seeded, the public dashboard, three administrator pages and the
 * client failover endpoint each answer. The failover endpoint reports FAILOVER_NOT_CONFIGURED
 * because no failoverUrl setting row exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;
import static play.test.Helpers.route;
import static play.test.Helpers.status;

import org.junit.Test;

/**
 * The application starts on an in-memory database with its evolutions, and each controller answers.
 */
public class ApplicationTest extends AppTest {

    @Test
    public void everyControllerAnswers() {
        groupsAndLicenses();
        // The dashboard is fetched without credentials.
        assertTrue(contentAsString(route(fakeRequest("GET", "/"))).contains("Dashboard"));
        assertEquals(200, status(admin("GET", "/users")));
        assertEquals(200, status(admin("GET", "/reports/roi")));
        assertEquals(200, status(admin("GET", "/tickets")));
        assertTrue(contentAsString(api("GET", "/api/failover", FLOATING + "&guid=g1")).contains("FAILOVER_NOT_CONFIGURED"));
    }
}
