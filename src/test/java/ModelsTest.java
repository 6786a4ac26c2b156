/*
 * Exercises the static queries and counters of AccessToken, RedeploysSample and RebelUser against
 * rows written with sql on top of the groupsAndLicenses fixture. The assertions treat the
 * fixture's tokens 1 and 2 as one floating and one managed token of the same product. Each test
 * adds its own rows and reads them back through the model methods. Where a model method would hide
 * a row, the test reads it with plain SQL through row instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.validation.NoFreeSeatLicenseException;
import com.talnolio.ls.validation.NoFreeSeatTokenException;

import java.util.ArrayList;
import java.util.List;

import models.AccessToken;
import models.KeyedEntity;
import models.Product;
import models.RebelUser;
import models.RedeploysSample;

import org.junit.Test;

/**
 * The public queries of AccessToken, RedeploysSample and RebelUser on the schema.
 */
public class ModelsTest extends AppTest {

    /**
     * Keeps the ids in the list's own order, so comparing the toString, e.g. "[1]", checks both
     * which rows came back and their order.
     */
    static List<Long> ids(List<? extends KeyedEntity> entities) {
        List<Long> ids = new ArrayList<>();
        for (KeyedEntity entity : entities) ids.add(entity.getId());
        return ids;
    }

    /**
     * Adds group 3, marked deleted, holding active token 3, to show which queries skip tokens of
     * deleted groups and which still count them.
     */
    static void deletedGroupToken() {
        sql("insert into access_group (id, name, license_type, auth_token, is_deleted) values (3, 'gone', 0, 'tok-gone', true)",
            "insert into access_token (id, is_active, product, group_id) values (3, true, 'JRebel', 3)");
    }

    @Test
    public void accessTokenQueriesLeaveOutDeletedGroups() {
        groupsAndLicenses();
        deletedGroupToken();
        // Token 3 is active but its group is deleted, so neither typed list picks it up.
        assertEquals("[1]", ids(AccessToken.all(LicenseType.LS_FLOATING)).toString());
        assertEquals("[2]", ids(AccessToken.all(LicenseType.LS_MANAGED)).toString());
        // The row exists, yet findById treats a deleted group's token as absent.
        assertNull(AccessToken.findById(3L));
        assertEquals(Long.valueOf(1), AccessToken.findById(1L).getId());
        // Lookup needs both the group's auth token and the product: the same token string under
        // another product finds nothing.
        assertEquals(Long.valueOf(2), AccessToken.findByToken("tok-managed", Product.JRebel).getId());
        assertNull(AccessToken.findByToken("tok-managed", Product.XRebel));
        assertNull(AccessToken.findByToken("tok-gone", Product.JRebel));
        // Two, not three, because token 3 is left out with its deleted group.
        assertEquals(2, AccessToken.getActiveAccessTokensCount());
        assertEquals(1, AccessToken.getActiveAccessTokensCount(LicenseType.LS_MANAGED));
        // getTotalCount, unlike the queries above, still counts token 3: the expected 3 covers
        // tokens 1, 2 and 3.
        assertEquals(3, AccessToken.getTotalCount());
    }

    @Test
    public void accessTokenTotalTokenIsOnePerProductInOneGroup() {
        groupsAndLicenses();
        // Group 3 is named like a total group and holds an active token for the other product
        // only.
        sql("insert into access_group (id, name, license_type, auth_token) values (3, '__total', 0, 'tok-3')",
            "insert into access_token (id, is_active, product, group_id) values (3, true, 'XRebel', 3)");
        AccessToken total = AccessToken.getOrCreateTotalToken(Product.JRebel);
        // The expected group name "__total$0" is not the inserted "__total", and the token comes
        // back inactive.
        assertEquals("__total$0", total.getGroup().getName());
        assertFalse(total.getIsActive());
        // getTotalToken returns the same row rather than a second one, and findTotalToken reaches
        // it from token 2, which the first test shows to be of the same product.
        assertEquals(total.getId(), AccessToken.getTotalToken(Product.JRebel).getId());
        assertEquals(total.getId(), AccessToken.findTotalToken(2L).getId());
        // The other product gets a total token of its own, inside the very group of the first.
        AccessToken xrebel = AccessToken.getTotalToken(Product.XRebel);
        assertFalse(xrebel.getId().equals(total.getId()));
        assertEquals(total.getGroup().getId(), xrebel.getGroup().getId());

        // The chart list starts with the total token, then the fixture tokens in id order.
        List<AccessToken> charts = AccessToken.getAccessTokenListForCharts(Product.JRebel);
        assertEquals("[" + total.getId() + ", 1, 2]", ids(charts).toString());
        assertEquals("Total", charts.get(0).getNameForCharts());
        assertEquals(3, AccessToken.getTotalCount());
        // The new total token is inactive, so the three active ones are tokens 1, 2 and 3.
        assertEquals(3, AccessToken.getActiveAccessTokensCount());
    }

    @Test
    public void accessTokenCountsUnusedSeatsAndFixesTheModel() {
        groupsAndLicenses();
        assertEquals(1, AccessToken.findById(1L).countUnusedSeats()); // no limit
        // Token 1 gets a limit of 3. Lease 1 is live, while lease 2 is expired and belongs to the
        // inactive user 2. Reservations 1 and 2 are active on token 2, and reservation 3 is not.
        sql("update access_token set max_users = 3 where id = 1",
            "insert into rebel_user (id, email, is_active) values (1, 'a', true), (2, 'b', false)",
            "insert into rebel_client (id, guid, rebel_user_id) values (1, 'c1', 1), (2, 'c2', 2)",
            "insert into lease (id, rebel_id, token_id, license_type, expired) values (1, 1, 1, 0, false), (2, 2, 1, 0, true)",
            "insert into seat_reservation (id, rebel_user_id, rebel_client_id, access_token_id, is_active) values "
                    + "(1, 1, 1, 2, true), (2, 2, 2, 2, true), (3, 1, 1, 2, false)");
        // 3 max users minus the one counted lease gives 2, so lease 2 takes no seat.
        assertEquals(2, AccessToken.findById(1L).countUnusedSeats());
        assertEquals(1, AccessToken.findById(2L).countUnusedSeats());

        deletedGroupToken();
        // Token 3 stays active while its group is now both deleted and inactive, and fixModel must
        // bring the token in line.
        sql("update access_group set is_active = false where id = 3");
        AccessToken.fixModel();
        // Read with plain SQL because findById hides tokens of deleted groups, as the first test
        // shows.
        assertFalse(row("select is_active from access_token where id = 3").getBoolean("is_active"));
    }

    @Test
    public void redeploysSamplesCountAndSumTheDailyTimeSaved() {
        // On an empty table the count is 0, the newest time is null and the saved total is 0.0
        // rather than null.
        assertEquals(0, RedeploysSample.getTotalCount());
        assertNull(RedeploysSample.findNewestSampleTime());
        assertEquals(0.0, RedeploysSample.getTimeSavedTotal(), 0);
        // Row 3 is dated between rows 1 and 2, so id order and date order differ.
        sql("insert into redeploys_sample (id, created_at, value, interval) values "
                + "(1, '2026-01-01 10:00:00', 5400000, 5), (2, '2026-01-03 12:00:00', 3600000, 5), (3, '2026-01-02 11:00:00', 999000, 10)");
        assertEquals(3, RedeploysSample.getTotalCount());
        // The newest sample is row 2, picked by created_at rather than by the highest id.
        assertEquals(java.sql.Timestamp.valueOf("2026-01-03 12:00:00").getTime(), RedeploysSample.findNewestSampleTime().getTimeInMillis());
        // 2.5 is (5400000 + 3600000) ms in hours. Adding the interval 10 row would give 2.7775, so
        // that row is not in the expected total.
        assertEquals(2.5, RedeploysSample.getTimeSavedTotal(), 0.0001);
    }

    @Test
    public void rebelUserQueries() {
        sql("insert into rebel_user (id, email, is_active, created_at) values "
                + "(1, 'a@x', true, '2026-01-02 00:00:00'), (2, 'b@x', false, '2026-01-03 00:00:00'), (3, 'c@x', true, '2026-01-01 00:00:00')",
            "insert into rebel_client (id, guid, rebel_user_id) values (1, 'c1', 1), (2, 'c2', 1)");
        // [3, 1, 2] is the users by created_at, oldest first, and includes the inactive user 2.
        assertEquals("[3, 1, 2]", ids(RebelUser.findAll()).toString());
        // findByEmail alone skips the inactive user, while the overload given false returns it.
        assertNull(RebelUser.findByEmail("b@x"));
        assertEquals(Long.valueOf(2), RebelUser.findByEmail("b@x", false).getId());
        assertEquals("a@x", RebelUser.get(1L).getEmail());
        // findCount counts all three users, inactive included.
        assertEquals(3, RebelUser.findCount());
        assertEquals(2, RebelUser.findClientCount(1L));
        assertEquals(0, RebelUser.findClientCount(2L));
    }

    @Test
    public void rebelUserUnblockChecksTheLicensePoolBeforeTheTokenAndSkipsFloating() throws Exception {
        groupsAndLicenses();
        // Token 2 is limited to one user and both users hold active reservations on it. User 1
        // also holds one on token 1.
        sql("update access_token set max_users = 1 where id = 2",
            "insert into rebel_user (id, email, is_active) values (1, 'dave', true), (2, 'erin', true)",
            "insert into rebel_client (id, guid, rebel_user_id) values (1, 'c1', 1), (2, 'c2', 2)",
            "insert into seat_reservation (id, rebel_user_id, rebel_client_id, access_token_id, product, is_active) values "
                    + "(1, 1, 1, 2, 'JRebel', true), (2, 2, 2, 2, 'JRebel', true), (3, 1, 1, 1, 'JRebel', true)");
        // block returns the changed user, and the stored row agrees.
        RebelUser blocked = RebelUser.block(1L);
        assertFalse(blocked.isActive());
        assertFalse(RebelUser.get(1L).isActive());
        // The AssertionError is not one of the caught types, so the test fails if unBlock goes
        // through.
        try {
            RebelUser.unBlock(1L);
            throw new AssertionError("the pool and the token are full");
        } catch (NoFreeSeatLicenseException expected) {
        }
        // With seats raised on every license, the full token is the only refusal left.
        sql("update license set seats = 5");
        try {
            RebelUser.unBlock(1L);
            throw new AssertionError("the token is full");
        } catch (NoFreeSeatTokenException expected) {
        }
        // With room on token 2, unBlock succeeds even though license 1 has zero seats. It
        // reactivates the user and clears deletedAt.
        sql("update access_token set max_users = 2 where id = 2", "update license set seats = 0 where id = 1");
        RebelUser active = RebelUser.unBlock(1L);
        assertTrue(active.isActive());
        assertNull(active.getDeletedAt());
    }
}
