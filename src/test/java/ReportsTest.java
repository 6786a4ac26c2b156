/*
 * Drives the ROI calculator page as the admin and reads back what the form renders. One test
 * checks the default values and the values derived from client statistics. The other walks the
 * form through save, update, refused input and reset, with the stored calculator linked from
 * license_server_user.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.status;

import org.junit.Test;

/**
 * The ROI calculator of controllers.Reports.
 */
public class ReportsTest extends AppTest {

    static String page() {
        return contentAsString(admin("GET", "/reports/roi"));
    }

    /**
     * Matches the exact attribute text, so a value rendered differently, e.g. 40.0 instead of 40,
     * does not count.
     */
    static boolean shows(String page, String field, Object value) {
        return page.contains("name=\"" + field + "\" value=\"" + value + "\"");
    }

    @Test
    public void pageShowsTheComputedDefaultsAndPrices() {
        groupsAndLicenses();
        String defaults = page();
        assertTrue(shows(defaults, "hourlyWage", 40));
        assertTrue(shows(defaults, "devCount", 3)); // the product's total seats
        assertTrue(shows(defaults, "redeployTime", 3));
        assertTrue(shows(defaults, "redeploysPerHour", 4));
        // 427.9279279279279 equals 475 / 1.11, so the EUR price is the USD one divided by 1.11.
        assertTrue(defaults.contains("USD 475.0") && defaults.contains("EUR 427.9279279279279"));

        // Two clients with statistics on token 1 replace the defaults, averaging 300 and 360
        // seconds and 4 and 5 redeploys.
        sql("insert into rebel_client (id, guid) values (1, 'c1'), (2, 'c2')",
            "insert into statistics (id, rebel_id, token_id, redeploys, duration) values (1, 1, 1, 4, 300), (2, 2, 1, 5, 360)");
        String computed = page();
        assertTrue(shows(computed, "devCount", 2)); // the clients
        // The averages of 5.5 minutes and 4.5 redeploys are both shown rounded up, as 6 and 5.
        assertTrue(shows(computed, "redeployTime", 6)); // 330 seconds
        assertTrue(shows(computed, "redeploysPerHour", 5)); // 4.5
    }

    @Test
    public void saveInsertsThenUpdatesAndResetClears() {
        String fields = "&devCount=7&redeployTime=2&redeploysPerHour=9&button=save";
        // An empty id inserts a new calculator and answers with a 303 redirect. Its id is then
        // read from license_server_user.
        assertEquals(303, status(adminPost("/reports/roi", "id=&hourlyWage=50" + fields)));
        assertTrue(shows(page(), "hourlyWage", 50));
        Long id = row("select roi_calculator_id from license_server_user").getLong("roi_calculator_id");

        assertEquals(303, status(adminPost("/reports/roi", "id=" + id + "&hourlyWage=60" + fields)));
        assertTrue(shows(page(), "hourlyWage", 60) && shows(page(), "id", id));
        // Posting with that id updates the same row, so there is still a single calculator.
        assertEquals(1, row("select count(*) n from roi_calculator").getInteger("n").intValue());

        // A non-numeric wage is refused with 400 and the stored 60 stays.
        assertEquals(400, status(adminPost("/reports/roi", "id=" + id + "&hourlyWage=sixty" + fields)));
        assertTrue(shows(page(), "hourlyWage", 60));

        // Reset goes through despite the invalid wage, bringing back the default 40 and an empty
        // id.
        assertEquals(303, status(adminPost("/reports/roi", "button=reset&hourlyWage=sixty")));
        assertTrue(shows(page(), "hourlyWage", 40) && shows(page(), "id", ""));
    }
}
