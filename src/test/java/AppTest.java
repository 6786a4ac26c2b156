import static play.test.Helpers.fakeApplication;
import static play.test.Helpers.fakeRequest;
import static play.test.Helpers.inMemoryDatabase;
import static play.test.Helpers.route;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;

import play.mvc.Result;
import play.test.FakeApplication;
import play.test.Helpers;

/**
 * Base of the tests: the application on a new in-memory database for each test, and requests as a
 * tool client or the seeded administrator make them.
 */
public abstract class AppTest {

    static final String ADMIN = "Basic " + Base64.encodeBase64String("admin@localhost:admin".getBytes());

    // a floating group (2 seats in the license, token unlimited) and a managed one (1 seat, token 2 users)
    static final String FLOATING = "token=tok-float&product=JRebel";
    static final String MANAGED = "token=tok-managed&product=JRebel";

    protected FakeApplication app;

    protected Map<String, String> config() {
        return new HashMap<>(inMemoryDatabase());
    }

    @Before
    public void startApp() {
        start(config());
    }

    private void start(Map<String, String> config) {
        app = fakeApplication(config);
        Helpers.start(app);
        freeLowIds();
    }

    /**
     * The ids the program takes start at 1000, so that rows a test inserts with ids below keep theirs.
     */
    static void freeLowIds() {
        for (String table : "access_group access_token rebel_user rebel_client lease license seat_reservation setting statistics redeploys_sample roi_calculator".split(" ")) {
            sql("alter sequence " + table + "_seq restart with 1000");
        }
    }

    @After
    public void stopApp() {
        Helpers.stop(app);
    }

    /**
     * Starts the application again, on a new database, with one setting changed.
     */
    protected void restartWith(String key, String value) {
        Helpers.stop(app);
        Map<String, String> config = config();
        config.put(key, value);
        start(config);
    }

    static void sql(String... statements) {
        for (String statement : statements) Ebean.createSqlUpdate(statement).execute();
    }

    static SqlRow row(String sql) {
        return Ebean.createSqlQuery(sql).findUnique();
    }

    static void groupsAndLicenses() {
        sql("insert into access_group (id, name, license_type, auth_token) values (1, 'floaters', 0, 'tok-float'), (2, 'managers', 1, 'tok-managed')",
            "insert into access_token (id, max_users, is_active, product, group_id) values (1, null, true, 'JRebel', 1), (2, 2, true, 'JRebel', 2)",
            "insert into license (id, product, license_type, seats) values (1, 'JRebel', 0, 2), (2, 'JRebel', 1, 1)");
    }

    /**
     * A tool client's request; params as in a query string, sent as a form when posted.
     */
    static Result api(String method, String path, String params) {
        if (!method.equals("POST")) return route(fakeRequest(method, path + "?" + params));
        return route(fakeRequest(method, path).withFormUrlEncodedBody(form(params)));
    }

    static Map<String, String> form(String params) {
        Map<String, String> form = new HashMap<>();
        for (String pair : params.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return form;
    }

    static Result admin(String method, String path) {
        return route(fakeRequest(method, path).withHeader("Authorization", ADMIN));
    }

    /**
     * A form the administrator posts; params as in a query string.
     */
    static Result adminPost(String path, String params) {
        return route(fakeRequest("POST", path).withHeader("Authorization", ADMIN).withFormUrlEncodedBody(form(params)));
    }
}
