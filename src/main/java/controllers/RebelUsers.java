/*
 * Serves the admin pages that list license users and seats and that block or unblock a user. users
 * turns the view path segment and the product and groupId query parameters into a UserView, a
 * product, a group id and a license type. It then asks UserRepository for the rows and AccessGroup
 * for the group filter list before rendering. Blocking first checks the removal limit and offline
 * leases, then blocks, sends a tracking message and records an event. Unblocking does the same
 * without checks but may fail for lack of free seats, and both actions redirect back to the same
 * view.
 */
package controllers;

import com.avaje.ebean.Ebean;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Global;
import com.talnolio.ls.dto.RebelUserDto;
import com.talnolio.ls.dto.json.SimpleJsonResponse;
import com.talnolio.ls.dto.reporting.RebelUserRevokedEvent;
import com.talnolio.ls.dto.reporting.UserUnblocked;
import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.validation.NoFreeSeatLicenseException;
import com.talnolio.ls.validation.NoFreeSeatTokenException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.AccessGroup;
import models.EventType;
import models.Lease;
import models.License;
import models.Permission;
import models.Product;
import models.RebelClient;
import models.RebelUser;
import models.SeatReservation;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.mvc.Result;

import repositories.EventRepository;
import repositories.UserRepository;

import views.html.rebel_users.groups;
import views.html.rebel_users.users;

public class RebelUsers extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(RebelUsers.class);

    /**
     * One repository instance shared by all requests, since every action here is static.
     */
    private static final UserRepository userRepository = new UserRepository();

    @Restrict(Permission.VIEW_ACCESS_TOKENS)
    public static Result groups() {
        // Renders an empty AccessGroup form together with the active groups, whether floating and
        // managed licenses are uploaded, and the products that have uploaded licenses.
        return ok(groups.render(Form.form(AccessGroup.class),
                AccessGroup.allActive(), License.isFloatingLicenseUploaded(), License.isManagedLicenseUploaded(),
                License.getProductsWithUploadedLicenses()));
    }

    @Restrict(Permission.MANAGE_REBEL_USERS)
    public static Result users(String viewParameter) {
        // An unknown or missing view segment falls back to SEATS_ALL, see UserView.from.
        UserView view = UserView.from(viewParameter);
        Product parsedProduct = Product.parse(request().getQueryString("product"));
        final Long groupId = parseGroupId();
        // The groupId parameter carries either a group or a license type, so at most one of
        // groupId and licenseType comes from it; for example groupId=7 gives group 7 and no type,
        // while groupId=-2 gives no group and LicenseType.fromCode(2).
        LicenseType licenseType = parseLicenseType();
        // The floating and managed views force their license type, overriding any type taken from
        // groupId.
        if (view == UserView.FLOATING)
            licenseType = LicenseType.LS_FLOATING;
        else if (view == UserView.MANAGED)
            licenseType = LicenseType.LS_MANAGED;
        List<RebelUserDto> usersList = getRebelUserDtos(view, parsedProduct, groupId, licenseType);
        List<AccessGroup> groups = getGroupsForView(view);
        return ok(users.render(usersList, groups, groupId, parsedProduct, licenseType, view));
    }

    private static List<RebelUserDto> getRebelUserDtos(UserView view, Product product, Long groupId, LicenseType licenseType) {
        log.info("getUsers view:{}, product:{}, type:{}, group:{}", view, product, licenseType, groupId);
        // SEATS_ONLINE passes false and SEATS_OFFLINE passes true to populateActiveSeats, and the
        // floating and managed views differ only by the license type set in users. The default is
        // reached only by a UserView constant added without a case here.
        switch (view) {
            case SEATS_ALL:
                return userRepository.populateAllSeats(groupId, product, licenseType);
            case SEATS_ONLINE:
                return userRepository.populateActiveSeats(groupId, product, false, licenseType);
            case SEATS_OFFLINE:
                return userRepository.populateActiveSeats(groupId, product, true, licenseType);
            case FLOATING:
                return userRepository.populateRebelUsers(groupId, product, licenseType);
            case MANAGED:
                return userRepository.populateRebelUsers(groupId, product, licenseType);
            default:
                throw new IllegalArgumentException("Unknown view type: " + view);
        }
    }

    /**
     * Floating and managed views offer only groups of their license type; the seat views offer
     * every active group.
     */
    private static List<AccessGroup> getGroupsForView(UserView view) {
        if (view == UserView.FLOATING)
            return AccessGroup.allActiveOfType(LicenseType.LS_FLOATING);

        if (view == UserView.MANAGED)
            return AccessGroup.allActiveOfType(LicenseType.LS_MANAGED);

        return AccessGroup.allActive();
    }

    private static LicenseType parseLicenseType() {
        // non-positive values indicate license type
        Long groupId = parseLongFromRequest("groupId");
        // Zero counts as a type code too: groupId=0 gives LicenseType.fromCode(0) and no group.
        if (groupId != null && groupId <= 0) {
            return LicenseType.fromCode(Math.abs(groupId.intValue()));
        }
        return null;
    }

    private static Long parseGroupId() {
        // only positive values are group ids
        Long groupId = parseLongFromRequest("groupId");
        if (groupId != null && groupId > 0L) {
            return groupId;
        }
        return null;
    }

    /**
     * Returns null for an absent, empty or whitespace-only parameter; any other non-numeric text
     * makes Long.parseLong throw NumberFormatException, which is not caught here.
     */
    private static Long parseLongFromRequest(String name) {
        String groupIdStr = request().getQueryString(name);
        Long groupId = null;
        if (StringUtils.isNotBlank(groupIdStr)) {
            groupId = Long.parseLong(groupIdStr);
        }
        return groupId;
    }

    @Restrict(Permission.MANAGE_REBEL_USERS)
    public static Result blockUser(Long rebelUserId, String view) {
        // Checks run in this order, and the user is blocked only when both pass; a failed check
        // only sets a flash error and redirects.
        if (isRemoveLimitExceeded()) {
            flash("error", "Unable to block user - monthly revocation limit is exceeded.");
            return redirect(routes.RebelUsers.users(view));
        } else if (isRebelUserUsingOfflineLease(rebelUserId, Product.JRebel) ||
                isRebelUserUsingOfflineLease(rebelUserId, Product.XRebel)) {
            // Reached when the user holds an active offline lease for either of the two products;
            // the user is left active.
            flash("error", "Unable to block user - user is currently offline.");
            return redirect(routes.RebelUsers.users(view));
        } else {
            // The returned user supplies the email for the tracking message and is recorded as the
            // event subject, so the block must succeed before either is sent.
            RebelUser rebeluser = RebelUser.block(rebelUserId);
            // send block event to tracking.
            Global.sendTrackingMessage(new RebelUserRevokedEvent(rebeluser.getEmail()));
            EventRepository.add(EventType.REBEL_USER_REMOVAL, getCurrentUser(), rebeluser);
            return redirect(routes.RebelUsers.users(view));
        }
    }

    /**
     * Looks up the user's active seat reservation for one product and, if there is one, the single
     * active lease of that reservation's client. It returns true only when such a lease exists and
     * is flagged offline; no reservation or no lease gives false.
     */
    private static boolean isRebelUserUsingOfflineLease(Long rebelUserId, Product product) {
        SeatReservation activeReservation = SeatReservation.findActive(RebelUser.get(rebelUserId), product);
        Lease activeLease = null;
        if (activeReservation != null)
            activeLease = Lease.findUniqueActiveByRebel(activeReservation.getRebelClient().id);
        if (activeLease != null && activeLease.getOffline()) {
            return true;
        }
        return false;
    }

    @Restrict(Permission.MANAGE_REBEL_USERS)
    public static Result unBlockUser(Long rebelUserId, String view) {
        try {
            // If unBlock throws either no-free-seat exception, no tracking message or event is
            // produced and the flash names the exhausted seat pool; the redirect happens in every
            // case.
            RebelUser rebeluser = RebelUser.unBlock(rebelUserId);
            Global.sendTrackingMessage(new UserUnblocked(rebeluser.getEmail()));
            EventRepository.add(EventType.REBEL_USER_UNBLOCK, getCurrentUser(), rebeluser);
        } catch (NoFreeSeatLicenseException e) {
            flash("error", "Can't activate user: no free managed seats available.");
        } catch (NoFreeSeatTokenException e) {
            flash("error", "Can't activate user: no free seats available in the token.");
        }
        return redirect(routes.RebelUsers.users(view));
    }

    @Deprecated
    public static Result getRebelClientState(String guid) {
        // Answers the same confirmed JSON for any known client guid and 404 otherwise; nothing
        // about the client is read beyond its existence.
        RebelClient rc = RebelClient.findByGUID(guid);
        if (rc == null) {
            return notFound("Rebel client is not found.");
        }
        return ok(SimpleJsonResponse.getRebelClientConfirmedResponse().toJson());
    }

    @Deprecated
    public static Result activateRebelClient(String guid, String salt) {
        // Both parameters are ignored; the dashboard is rendered in this response rather than
        // redirected to, with the flash error set.
        flash("error", "The activation mechanism is deprecated, simply activate as usual.");
        return Dashboard.index();
    }

    /**
     * The limit is the maximum total managed seat count. For example, with 10 seats
     * blocking stays allowed while fewer than 10 removals are counted. With 0 seats the limit is
     * raised to 1.
     */
    private static boolean isRemoveLimitExceeded() {
        int count = EventRepository.getRebelUserRemovedCount();
        int removeLimit = License.getMaxTotalManagedSeatsCount();
        if (removeLimit <= 0) {
            removeLimit = 1; // Ensure that it's always possible to block anyone
        }
        return count >= removeLimit;
    }

    /**
     * Stamps a deletion time on every inactive user row that has none and returns the row count.
     * Rows already stamped are skipped, so repeated runs change nothing for them, and only a
     * non-zero count is logged.
     */
    public static int amendBlockedUsers() {
        String sql =
                "UPDATE rebel_user SET deleted_at = CURRENT_TIMESTAMP() WHERE is_active = FALSE " +
                        "  AND deleted_at is NULL ";
        int nrAmended = Ebean.createSqlUpdate(sql).execute();
        if (nrAmended > 0) {
            log.info("Amended blocked users: " + nrAmended);
        }
        return nrAmended;
    }

    public enum UserView {

        /**
         * all seats
         */
        SEATS_ALL("seats-all", true, true),

        /**
         * the online seats
         */
        SEATS_ONLINE("seats-online", false, true),
        /**
         * the offline seats
         */
        SEATS_OFFLINE("seats-offline", true, false),
        /**
         * all floating users
         */
        FLOATING("floating", false, false),

        /**
         * all managed users
         */
        MANAGED("managed", false, true);

        /**
         * Maps each urlPart to its constant. It is filled in the static block because an enum
         * constructor cannot use a non-constant static field, so constants cannot register
         * themselves.
         */
        private static final Map<String, UserView> map = new HashMap<String, UserView>();

        static {
            for (UserView u : UserView.values()) {
                map.put(u.urlPart, u);
            }
        }

        /**
         * Path segment that from matches exactly, case included.
         */
        public final String urlPart;
        /**
         * Display flags handed to the template with the view, set per constant through the
         * constructor; for example SEATS_OFFLINE has showOffline true and showActions false.
         */
        public final boolean showOffline;
        public final boolean showActions;

        UserView(String urlPart, boolean showOffline, boolean showActions) {
            this.urlPart = urlPart;
            this.showOffline = showOffline;
            this.showActions = showActions;
        }

        /**
         * Exact lookup of the segment; null or any unmatched text, such as "Seats-All", yields
         * SEATS_ALL.
         */
        public static UserView from(String view) {
            if (map.containsKey(view)) {
                return map.get(view);
            }
            return SEATS_ALL;
        }

    }

}
