/*
 * Serves the lease endpoints for clients that have already been authenticated: listing, creating,
 * renewing and deleting leases, plus submitting statistics, returning a failover URL, validating a
 * connection and reporting license status. Every action reads the client, access token, product
 * and defined user id from the HTTP context args, which must already be filled in when it runs.
 * create is the central path. It screens for email or token conflicts, removes surplus active
 * leases and checks seats for a new lease or revalidates a reused one. It then prepares an online
 * or offline validity window, reserves a managed seat and finally saves or SQL-updates the lease.
 * The lease id it settles on is written back into the context args, as it is by update, delete and
 * submitStatistics.
 */
package controllers;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlUpdate;
import com.avaje.ebean.TxCallable;
import com.avaje.ebean.TxIsolation;
import com.avaje.ebean.TxScope;
import com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.Global;
import com.talnolio.ls.commons.RebelClientState;
import com.talnolio.ls.dto.json.FailoverUrlResponse;
import com.talnolio.ls.dto.json.SimpleJsonResponse;
import com.talnolio.ls.dto.json.ValidateConnectionDto;
import com.talnolio.ls.dto.reporting.NewRebelClientConfirmedEvent;
import com.talnolio.ls.dto.reporting.OfflineSeatAcquiredEvent;
import com.talnolio.ls.dto.reporting.SeatAcquiredEvent;
import com.talnolio.ls.security.Authenticate;
import com.talnolio.ls.service.SeatsExhaustedMailService;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.IpUtil;
import com.talnolio.ls.util.SeatReservationUtil;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import models.AccessToken;
import models.EventType;
import models.Lease;
import models.License;
import models.Product;
import models.RebelClient;
import models.RebelUser;
import models.SeatReservation;
import models.Setting;
import models.Statistics;

import org.apache.commons.lang3.time.StopWatch;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.DynamicForm;
import play.data.Form;
import play.db.ebean.Transactional;
import play.libs.Json;
import play.mvc.Result;
import play.mvc.With;

import repositories.EventRepository;

/**
 * Authenticate wraps every action here. The private getters cast entries from ctx().args, so a
 * missing entry comes back as null and fails on the first field access.
 */
@With(Authenticate.class)
public class Leases extends JsonController {

    private static final Logger log = LoggerFactory.getLogger(Leases.class);

    /**
     * These are form field names read through DynamicForm. Only "clientTime", "offline",
     * "offlineDays", "randomness", "redeploys", "duration" and "guid" are read in this class.
     */
    public static final String REQUEST_PARAM_USERNAME = "username";
    public static final String REQUEST_PARAM_INSTALLATION_GUID = "guid";
    public static final String REQUEST_PARAM_CLIENT_TIME = "clientTime";
    public static final String REQUEST_PARAM_TOKEN = "token";
    private static final String REQUEST_PARAM_REDEPLOY_TIME = "duration";
    private static final String REQUEST_PARAM_REDEPLOYS_COUNT = "redeploys";
    private static final String REQUEST_PARAM_RANDOMNESS = "randomness";
    private static final String REQUEST_PARAM_OFFLINE = "offline";
    private static final String REQUEST_PARAM_OFFLINE_DAYS = "offlineDays";
    public static final String REQUEST_PARAM_REBEL_VERSION = "rebelVersion";
    public static final String REQUEST_PARAM_DEFINED_USER_ID = "definedUserId";
    public static final String REQUEST_PARAM_SIGNATURE = "signature";
    public static final String REQUEST_PARAM_PRODUCT = "product";

    /**
     * These are keys into ctx().args. "rebel", "token", "product" and "definedUserId" are only
     * read here, while "lease_id" is only written, by storeLeaseIdInContext.
     */
    public static final String HTTP_CONTEXT_PARAM_REBEL = "rebel";
    public static final String HTTP_CONTEXT_PARAM_TOKEN = "token";
    public static final String HTTP_CONTEXT_PARAM_LEASE_ID = "lease_id";
    public static final String HTTP_CONTEXT_PARAM_DEFINED_USER_ID = "definedUserId";
    public static final String HTTP_CONTEXT_PARAM_PRODUCT = "product";

    /**
     * Returns every active lease of the calling client, whatever its token, as a JSON array.
     */
    public static Result all() {
        return ok(Json.toJson(Lease.findAllActiveByRebel(getRebel().id)));
    }

    /**
     * The whole method runs in one Ebean transaction, so the raw SQL updates, lease deletions and
     * the save below commit together. An uncaught exception, such as a malformed clientTime, rolls
     * them all back.
     */
    @Transactional
    public static Result create() {

        // Times the whole request so the final info log can report the time spent.
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        // The client IP comes from X-Forwarded-For handling in IpUtil and is used only in log
        // messages.
        String remoteAddress = IpUtil.clientIpFromXff(request().remoteAddress());
        log.debug("Incoming request for lease create from {}", remoteAddress);

        final RebelClient rebel = getRebel();
        // Reloads the client row so its state and user reflect other requests that committed
        // meanwhile.
        rebel.refresh();
        final AccessToken token = getToken();
        // The active lease for this exact client and token pair. Its presence alone decides
        // between issuing a new lease and reusing this one.
        final Lease oldLease = Lease.findUniqueActiveByRebelClientAndAccessToken(rebel.id, token.id);
        // Captured now because the reused lease object is later mutated by prepareOnlineLease or
        // prepareOfflineLease, and the SQL branch below must compare against the expiry held
        // before this request.
        final Calendar oldLeaseValidUntil = oldLease == null ? null : oldLease.getValidUntil();
        final LicenseType licenseType = token.getLicenseType();

        // A non-null response means a managed token's request email conflicts with a user that
        // still holds a reservation, so the request ends here with that response.
        SimpleJsonResponse resp = checkForManagedEmailChange(rebel, licenseType);
        if(resp != null){
        	return ok(resp.toJson());        	
        }

        Lease existingLease = null;

        // When the user holds an active reservation for this product, existingLease is the active
        // lease of whichever client owns that reservation. That client may be a different one of
        // the same user, and its lease is deleted once a managed seat is successfully reserved
        // below.
        SeatReservation activeSeatReservation = null;
        final RebelUser rebelUser = rebel.getRebelUser();
        if (rebelUser != null) {
            activeSeatReservation = SeatReservation.findActive(rebelUser, token.getProduct());
            if (activeSeatReservation != null) {
                log.debug("Seat reservation exists for {} ", rebelUser.getEmail());
                existingLease = Lease.findUniqueActiveByRebel(activeSeatReservation.getRebelClient().id);
            }
        }
        // Only an old lease is recorded. With null the context args stay unchanged, and a new
        // lease's id is never stored by create.
        storeLeaseIdInContext(oldLease);

        //do we have all the necessary conditions to create new lease for given rebel ?
        // @todo find a better place for the "business logic" ...
        if (shouldPreventUsingFloatingToken(rebel, activeSeatReservation, licenseType)) {
            log.info("Create lease failed: rebel user emails dont match: '{}', ip: {}", rebel, remoteAddress);
            return ok(SimpleJsonResponse.getRebelUserEmailsDontMatchResponse("").toJson());
        }
        // isUsingAnotherToken returns true only for a non-null reservation, so getAccessUrl below
        // cannot hit a null reservation.
        if (LicenseType.LS_MANAGED.equals(licenseType) && isUsingAnotherToken(token, activeSeatReservation)) {
            // this is when old token used to have reserved seat, and is customer changed his token for rebel server
            log.info("is using another token while creating lease");
            return ok(SimpleJsonResponse.getRebelUserGroupChangedResponse(activeSeatReservation.getAccessUrl())
                                        .toJson());
        }

        // Check the DB integrity (there must be at most one active lease)
        final List<Lease> activeLeases = Lease.findAllActiveByRebel(rebel.id);
        for (Lease oldLeaseFromDb : activeLeases) {
            if (!oldLeaseFromDb.equals(oldLease)) {
                log.debug("Will delete a non-unique active lease discovered by Leases#create (id = {})", oldLeaseFromDb.id);
                Lease.deleteLease(oldLeaseFromDb);
            }
        }

        // Decided once here and reused for the save-versus-SQL-update choice and for the log
        // wording.
        boolean isNewLeaseRequest = oldLease == null;
        DynamicForm data = Form.form().bindFromRequest();

        Lease leaseToBeReturned;
        if (isNewLeaseRequest) {
            // Covers the token being disabled, seats exhausted overall for the license type and
            // product, and seats exhausted for this token.
            if (!hasFreeSeats(rebel, token, licenseType, activeSeatReservation)) {
                log.info(
                    "Refusing to give out new lease - no free seats! (email = {}; os_username = {}; ip = {};)",
                    rebelUser.getEmail(), rebel.getUsername(), remoteAddress);
                return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
            }

            leaseToBeReturned = new Lease();

            // Save the client time when creating the lease
            long clientTimeLong = Long.parseLong(data.get(REQUEST_PARAM_CLIENT_TIME));
            // The stored offset is client clock minus server clock. For example, a client
            // reporting 1,000,000 while the server reads 999,000 stores +1000 ms.
            leaseToBeReturned.setTimeDifference(clientTimeLong - System.currentTimeMillis());
            leaseToBeReturned.setRebel(rebel);
            leaseToBeReturned.setToken(token);
            leaseToBeReturned.setLicenseType(licenseType.getCode());
        } else {
            // effectively a re-use of the old lease
            if (!hasValidLicenseForLeaseUpdate(oldLease)) {
                return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
            }
            log.debug("Re-using existing lease (id = {})", oldLease.id);
            leaseToBeReturned = oldLease;
        }

        // One timestamp is shared by updatedAt, last_active_at and the expiry comparison below, so
        // all three agree.
        Calendar now = Calendar.getInstance();
        leaseToBeReturned.setUpdatedAt(now);

        // update rebel last active timestamp

        Ebean.createSqlUpdate("UPDATE rebel_client SET last_active_at = :lastActiveAt WHERE id = :rebelId")
             .setParameter("lastActiveAt", now.getTime()).setParameter("rebelId", rebel.id).execute();

        // Generate token(for offline use)
        boolean isOfflineRequest = data.get(REQUEST_PARAM_OFFLINE) != null;
        // Defaults to one day. A non-numeric offlineDays is ignored and keeps 1, while "7" gives
        // 7.
        int offlineDays = 1;
        if (isOfflineRequest) {
            if (Configuration.isOfflineTokensForbidden()) {
                log.info("Refusing to give out an offline lease - offline leases are forbidden for this server! ip = {}",
                        remoteAddress);
                return ok(SimpleJsonResponse.getOfflineLeaseForbiddenResponse().toJson());
            }
            String daysParam = data.get(REQUEST_PARAM_OFFLINE_DAYS);
            if (daysParam != null) {
                try {offlineDays = Integer.valueOf(daysParam);} catch (NumberFormatException ignore) {}
            }
            leaseToBeReturned.prepareOfflineLease(offlineDays);
        } else {
            leaseToBeReturned.prepareOnlineLease();
        }

        // For managed licenses the seat is reserved only after every earlier check passed. A
        // non-success status ends the request with the helper's own response.
        if (LicenseType.LS_MANAGED.equals(licenseType)) {
            final SimpleJsonResponse response = reserveManagedSeat(true);
            if (!response.getStatusCode().equals(SimpleJsonResponse.SUCCESS)) {
                return ok(response.toJson());
            }
            // delete old lease
            if (existingLease != null && !existingLease.equals(leaseToBeReturned)) {
                Lease.deleteLease(existingLease);
            }
        }

        // Must run before updateState(CONFIRMED). Afterwards the unconfirmed-state condition could
        // no longer hold.
        if (needsSendingExtraClientRegisteredEvent(rebel)) {
            // delay 'client-registered' event until the client is not yet confirmed and more than one client for rebeluser found
            Global.sendTrackingMessage(new NewRebelClientConfirmedEvent(rebelUser.getEmail(), rebel));
        }

        rebel.updateState(RebelClientState.CONFIRMED);

        boolean leaseDiscardedDueToConcurrentRequest = false;

        if (isNewLeaseRequest) {

            // The class lock serialises new-lease creation only within this JVM. The re-check
            // reads with READ_UNCOMMITTED isolation so a lease inserted by another create still in
            // progress can be seen before this one is saved.
            synchronized (Leases.class) {

                final Long rebelClientId = rebel.id;
                final Long tokenId = token.id;
                Lease concurrentLeaseRequestByTheSameGuy = Ebean.execute(TxScope.supports().setIsolation(
                        TxIsolation.READ_UNCOMMITTED), new TxCallable<Lease>() {

                    @Override
                    public Lease call() {
                        return Lease.findUniqueActiveByRebelClientAndAccessToken(rebelClientId, tokenId);
                    }
                });
                // The freshly prepared lease is dropped unsaved and the other request's lease is
                // returned instead, and no tracking event is sent for it.
                if (concurrentLeaseRequestByTheSameGuy != null) {
                    logConcurrentLeaseRequest(rebel, token, leaseToBeReturned, concurrentLeaseRequestByTheSameGuy);
                    leaseDiscardedDueToConcurrentRequest = true;
                    // TODO - we now drop the data of whoever tries to modify the lease last but the best strategy would be to 
                    // decide on later validUntil instead
                    leaseToBeReturned = concurrentLeaseRequestByTheSameGuy;
                } else {
                    // Tracking events follow the save so the lease has an id. Offline leases send
                    // OfflineSeatAcquiredEvent, online floating leases send SeatAcquiredEvent, and
                    // online managed leases send nothing.
                    leaseToBeReturned.save();

                    if (isOfflineRequest) {
                        Global.sendTrackingMessage(new OfflineSeatAcquiredEvent(leaseToBeReturned, offlineDays,
                                rebelUser.getEmail()));
                    } else if (LicenseType.LS_FLOATING.equals(licenseType)) {
                        Global.sendTrackingMessage(new SeatAcquiredEvent(leaseToBeReturned, rebelUser.getEmail()));
                    }
                }
            }
        } else {
            // The reuse path writes through SQL to every unexpired lease row of the client, not
            // only this lease id.
            String sql = "UPDATE lease SET updated_at = :updatedAt";
            // see if we're going to need validFrom and validUntil below
            if (oldLeaseValidUntil == null || isOfflineRequest || oldLeaseValidUntil.before(now)) {
                sql += ", offline = :offline, valid_from = :validFrom, valid_until = :validUntil";
            }
            sql += " WHERE expired = 0 AND rebel_id = :rebelId";
            SqlUpdate query = Ebean.createSqlUpdate(sql)
                    .setParameter("updatedAt", CalendarUtil.toDate(leaseToBeReturned.getUpdatedAt()))
                    .setParameter("offline", leaseToBeReturned.getOffline())
                    .setParameter("validFrom", CalendarUtil.toDate(leaseToBeReturned.getValidFrom()))
                    .setParameter("validUntil", CalendarUtil.toDate(leaseToBeReturned.getValidUntil()))
                    .setParameter("rebelId", rebel.id);
            query.execute();
        }

        // return information regarding the creation of the lease
        String clientRandomness = data.get(REQUEST_PARAM_RANDOMNESS);
        JsonNode jsonResponse = leaseToBeReturned.toLeaseCreateJson(clientRandomness);

        stopwatch.stop();
        // The three log variants distinguish a reused lease, a lease taken over from a concurrent
        // request and a newly saved lease.
        if (!isNewLeaseRequest) {
            log.info(
                    "Leases#create is re-using an existing lease for {} (id = {}; email = {}; os_username = {}; ip = {}; offline = {}; time spent = {} ms)",
                    getProduct(), leaseToBeReturned.id, rebelUser.getEmail(), rebel.getUsername(), remoteAddress, isOfflineRequest, stopwatch.getTime());
        } else {
            if (leaseDiscardedDueToConcurrentRequest) {
                log.info(
                        "Leases#create is re-using an existing lease (concurrent request) for {} (id = {}; email = {}; os_username = {}; ip = {}; offline = {}; time spent = {} ms)",
                        getProduct(), leaseToBeReturned.id, rebelUser.getEmail(), rebel.getUsername(), remoteAddress, isOfflineRequest, stopwatch.getTime());
            } else {
                log.info(
                        "Giving out a new lease for {} (id = {}; email = {}; os_username = {}; ip = {}; offline = {}; time spent = {} ms)",
                        getProduct(), leaseToBeReturned.id, rebelUser.getEmail(), rebel.getUsername(), remoteAddress, isOfflineRequest, stopwatch.getTime());
            }
        }

        return ok(jsonResponse);
    }

    /**
     * At warn level it logs the ids and the absolute gap between the two leases' creation times.
     * At debug level it also dumps both leases.
     */
    private static void logConcurrentLeaseRequest(RebelClient rebel, AccessToken token,
            Lease thisLease, Lease concurrentLeaseRequestByTheSameGuy) {
        if (log.isWarnEnabled()) {
            StringBuilder msg = new StringBuilder(512);
            msg.append("Concurrent lease request by rebel.id=").append(rebel.id).append(", token.id=").append(token.id);
            long timeDiff = Math.abs(concurrentLeaseRequestByTheSameGuy.getCreatedAt().getTimeInMillis() - thisLease.getCreatedAt().getTimeInMillis());
            msg.append("; Lease creation time difference (abs ms)=").append(timeDiff);
            log.warn(msg.toString());
        }
        if (log.isDebugEnabled()) {
            String msg = new StringBuilder(512).append("Concurrent lease request:")
                    .append("\nthis lease:").append(thisLease).append("\nthe other lease: ")
                    .append(concurrentLeaseRequestByTheSameGuy).toString();
            log.debug(msg);
        }
    }

    /**
     * Checks run in this order: the token must be active, then free seats are counted for the
     * license type and product. Admin notifications go out only when the user has no reservation.
     * Finally canGetNewSeat is applied first to the product-wide count and then to the token's
     * unused seats, and the first failing check records a NO_MORE_SEATS event.
     */
    private static boolean hasFreeSeats(final RebelClient rebel, final AccessToken token, final LicenseType licenseType,
            SeatReservation activeSeatReservation) {

        if (!token.getIsActive()) {
            log.info(
                    "Refused {} lease acquire request: Disabled access for product (token disabled)! (requester ip = {}, os-username = {})",
                    token.getProduct(), rebel.getIp(), rebel.getUsername());
            return false;
        }

        boolean hasSeatReservation = activeSeatReservation != null;

        // Counted before this lease exists. For managed with a reservation, a count of 0 still
        // passes, because the reserved seat is already included.
        int freeSeatsCountBeforeAcquiringLease = License.getFreeSeatsCount(licenseType, token.getProduct());
        StopWatch sw = StopWatchUtil.createAndStartStopWatch();
        if (!hasSeatReservation) {
            maybeSendSeatsExhaustedNotificationToLsAdmin(licenseType, freeSeatsCountBeforeAcquiringLease, token.getProduct());
        }
        // The elapsed time is logged only when the notification step took 20 ms or more.
        logIfTimeExceeds(20, sw, "maybeSendSeatsExhaustedNotification took {} ms");

        if (!canGetNewSeat(licenseType, hasSeatReservation, freeSeatsCountBeforeAcquiringLease)) {
            log.info("Refused {} lease acquire request: seats exhausted! (requester ip = {}, os-username = {})",
                token.getProduct(), rebel.getIp(), rebel.getUsername());
            addNoMoreSeatsEvent(licenseType, token.getProduct());
            return false;
        }
        if (!canGetNewSeat(licenseType, hasSeatReservation, token.countUnusedSeats())) {
            log.info("Refused {} lease acquire request: seats for token {} exhausted!  (requester ip = {}, os-username = {})",
                    token.getProduct(), token.getGroup().getName(), rebel.getIp(), rebel.getUsername());
            addNoMoreSeatsEvent(licenseType, token.getProduct());
            return false;
        }

        return true;
    }

    /**
     * The "soon" notification is handed the free and total counts on every call. The "all
     * exhausted" one fires when at most one seat is free, because this request would take the last
     * one; for example, 1 free seat triggers it.
     */
    private static void maybeSendSeatsExhaustedNotificationToLsAdmin(LicenseType licenseType, int freeSeatsCountBeforeAcquiringLease, Product product) {
        SeatsExhaustedMailService.sendSeatsExhaustedSoonNotification(product, freeSeatsCountBeforeAcquiringLease, License.getTotalSeatsCount(licenseType, product));
        if (freeSeatsCountBeforeAcquiringLease <= 1) {
            SeatsExhaustedMailService.sendAllSeatsExhaustedNotification(product);
        }
    }

    /**
     * Records NO_MORE_SEATS with the total seat count, passing a cutoff one hour before now, and
     * logs the time taken when it reaches 20 ms.
     */
    private static void addNoMoreSeatsEvent(LicenseType licenseType, Product product) {
        StopWatch sw = StopWatchUtil.createAndStartStopWatch();
        EventRepository.addIfPreviousOlderThan(EventType.NO_MORE_SEATS, getCurrentUser(),
                License.getTotalSeatsCount(licenseType, product), DateTime.now().minusHours(1).toDate());
        logIfTimeExceeds(20, sw, "addNoMoreSeatsEvent took {} ms");
    }

    /**
     * The public endpoint calls the helper with false, whereas create and validateConnection pass
     * true.
     */
    @Transactional
    public static Result reserveManagedSeat() {
        return ok(reserveManagedSeat(false).toJson());
    }

    /**
     * Reads the token and client from the context and reloads the client before delegating the
     * reservation decision to SeatReservationUtil.
     */
    private static SimpleJsonResponse reserveManagedSeat(boolean shouldReserve) {
        log.debug("Incoming request for reserve seat. should reserve? = {}", shouldReserve);
        AccessToken accessToken = getToken();
        RebelClient rebelClient = getRebel();
        rebelClient.refresh();

        return SeatReservationUtil.prepareAndReserveSeat(shouldReserve, accessToken, rebelClient);
    }

    /**
     * For floating licenses a seat is needed. For managed licenses a holder of a reservation
     * passes at 0, while a newcomer needs more than 0. Any other type is refused, so for example a
     * managed count of 0 gives true with a reservation and false without.
     */
    private static boolean canGetNewSeat(LicenseType licenseType, boolean hasSeatReservation, int freeSeatCount) {
        boolean result;
        switch (licenseType) {
            case LS_FLOATING:
                result = freeSeatCount > 0;
                break;
            case LS_MANAGED:
                result = hasSeatReservation ? freeSeatCount >= 0 : freeSeatCount > 0;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public static Result update(Long id) {

        StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        String remoteAddress = IpUtil.clientIpFromXff(request().remoteAddress());

        log.debug("Incoming request for lease update " + remoteAddress);

        final RebelClient rebel = getRebel();
        rebel.refresh();
        Lease lease = Lease.findActiveByIdAndRebel(id, rebel.id);
        if (lease == null) {
            log.info("Unable to update, lease expired (leaseId = {}; ip =  {})", id, remoteAddress);
            return ok(SimpleJsonResponse.getLeaseExpiredResponse().toJson());
        }

        // This can delete the lease when active leases exceed total seats, and the client then
        // gets the seats-exhausted response.
        if (!hasValidLicenseForLeaseUpdate(lease)) {
            return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
        }
        storeLeaseIdInContext(lease);

        DynamicForm data = Form.form().bindFromRequest();

        Date now = new Date();		//Settings the update time in the database
        String offline = data.get(REQUEST_PARAM_OFFLINE);
        // Boolean.valueOf yields true only for "true", in any case, and false for any other value.
        // As in create, every unexpired lease row of the client is updated.
        if (offline != null) {
            Ebean.createSqlUpdate("UPDATE lease SET updated_at = :updatedAt, offline = :offline WHERE expired = 0 AND rebel_id = :rebelId").setParameter("updatedAt", now)
                                                                                                                                .setParameter("offline", Boolean.valueOf(offline))
                                                                                                                                .setParameter("rebelId", rebel.id)
                                                                                                                                .execute();
        } else {
            Ebean.createSqlUpdate("UPDATE lease SET updated_at = :updatedAt WHERE expired = 0 AND rebel_id = :rebelId").setParameter("updatedAt", now)
                                                                                                                        .setParameter("rebelId", rebel.id)
                                                                                                                        .execute();
        }

        // The response is built from the lease entity loaded before the SQL update above.
        JsonNode jsonResponse = lease.toLeaseUpdateJson();

        stopwatch.stop();
        log.debug("Updated a lease (lease.id = {}; ip = {}; time spent = {} ms)", id, remoteAddress, stopwatch.getTime());
        return ok(jsonResponse);
    }

    public static Result delete(Long id) {
        String remoteAddress = IpUtil.clientIpFromXff(request().remoteAddress());
        log.debug("Incoming request for deleting lease (id={}) from address {}", id, remoteAddress);

        final RebelClient rebel = getRebel();
        rebel.refresh();
        // The id is stored before the null check, and storeLeaseIdInContext ignores null, so a
        // missing lease leaves the context unchanged.
        Lease l = Lease.findActiveByIdAndRebel(id, rebel.id);
        storeLeaseIdInContext(l);
        if (l == null) {
            log.info("Unable to delete, lease expired (leaseId = {}; ip =  {})", id, remoteAddress);
            // Unlike update, a missing lease yields HTTP 404 rather than a JSON status response.
            return error(404, "License lease expired.", "Lease not found. It might have expired.");
        }

        Lease.deleteLease(l);
        return ok(SimpleJsonResponse.getSuccessResponse().toJson());
    }

    public static Result getFailover() {
        log.debug("Incoming request for failover URL from " + IpUtil.clientIpFromXff(ctx().request()
                                                                                          .remoteAddress()));
        // Both an unset and an empty failover URL count as not configured.
        String failoverUrl = Setting.getFailoverUrl();
        if (failoverUrl == null || "".equals(failoverUrl)) {
            return ok(SimpleJsonResponse.getFailoverNotConfiguredResponse().toJson());
        }

        FailoverUrlResponse response = new FailoverUrlResponse(failoverUrl);
        return ok(Json.toJson(response));
    }

    public static Result submitStatistics() {

        String remoteAddress = IpUtil.clientIpFromXff(request().remoteAddress());
        log.info("Incoming usage statistics from " + remoteAddress);

        final RebelClient rebel = getRebel();
        rebel.refresh();
        // Statistics are tied to the client's active lease for the current token. Without one the
        // request fails with 409.
        Lease lease = Lease.findUniqueActiveByRebelClientAndAccessToken(rebel.id, getToken().id);
        if (lease == null) {
            log.info("Unable to submit statistics, lease expired (Rebel = {}; ip =  {})", rebel.toString(),
                remoteAddress);
            return error(409, "License lease expired.", "No active leases.");
        }
        storeLeaseIdInContext(lease);

        // Update the redeployment time
        Date now = new Date();		//Settings the redeploy time in the database
        // redeployed_at is written before the form is validated, so a later 400 still leaves the
        // new timestamp in place.
        Ebean.createSqlUpdate("UPDATE lease SET redeployed_at = ? WHERE id = ?").setParameter(1, now)
                                                                                .setParameter(2, lease.id)
                                                                                .execute();

        DynamicForm data = Form.form().bindFromRequest();
        // Store the redeployment
        Statistics stats = new Statistics();
        try {
            // A missing redeploys value also throws NumberFormatException, because
            // Long.valueOf(null) cannot parse, and the request ends in 400. A missing duration
            // instead falls back to calculateDuration's default.
            stats.setRedeploys(Long.valueOf(data.get(REQUEST_PARAM_REDEPLOYS_COUNT)));
            String duration = data.get(REQUEST_PARAM_REDEPLOY_TIME);
            stats.setDuration(calculateDuration(duration == null ? null : Long.valueOf(duration)));
        } catch (NumberFormatException e) {
            log.info("Unable to submit statistics, Malformed redeploys or duration (Rebel = {}; ip =  {})",
                rebel.toString(), remoteAddress);
            return error(400, "Statistics not updated.", "Malformed redeploys or duration.");
        }

        stats.setRebel(rebel);
        stats.setToken(getToken());
        stats.save();

        return ok(SimpleJsonResponse.getSuccessResponse().toJson());
    }

    /**
     * When the request email differs, a new user is created and the client is moved to it. The old
     * user's reservation for this product is released when that user had at most one client. For
     * managed licenses a seat is then checked and reserved, and a reservation held under a
     * different token is repointed to the current one instead of being refused.
     */
    public static Result validateConnection() {
        log.debug("Connection validation request from " + ctx().request().remoteAddress());

        AccessToken token = getToken();
        RebelClient rebel = getRebel();
        final String requestEmail = getRequestEmail();
        log.debug("rebel user is blocked? " + !rebel.getRebelUser().isActive());
        final String rebelUserEmail = rebel.getRebelUser().getEmail();

        if (requestEmail != null && !requestEmail.equals(rebelUserEmail)) {
            log.debug("different email");
            final RebelUser newUser = new RebelUser();
            newUser.setEmail(requestEmail);
            newUser.setCreatedAt(new Date());
            newUser.setActive(true);
            newUser.save();

            // The count is taken for the old user, before the client is reassigned on the next
            // lines.
            if (RebelUser.findClientCount(rebel.getRebelUser().getId()) <= 1) {
                //if this is only registered rebel for that user - free up seats
                log.info("Freeing up seat taken by {} as there is only one client", rebel.getRebelUser());
                final SeatReservation sr = SeatReservation.findActive(rebel.getRebelUser(), token.getProduct());
                if (sr != null) {
                    sr.deactivate();
                }
            }
            rebel.setRebelUser(newUser);
            rebel.save();
        }
        // Looked up after any reassignment, so it belongs to the new user when the email changed.
        // It is also fetched before reserveManagedSeat, so a reservation created there is not
        // reflected in this variable.
        SeatReservation activeSeatReservation = SeatReservation.findActive(rebel.getRebelUser(), token.getProduct());

        LicenseType licenseType = LicenseType.fromCode(token.getGroup().getLicenseType());
        if (LicenseType.LS_MANAGED.equals(licenseType)) {
            if (!hasFreeSeats(rebel, token, licenseType, activeSeatReservation)) {
                log.info("won't reserve a seat: no seats available");
                return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
            }
            final SimpleJsonResponse response = reserveManagedSeat(true);
            if (!response.getStatusCode().equals(SimpleJsonResponse.SUCCESS)) {
                return ok(response.toJson());
            }
        }
        if (shouldPreventUsingFloatingToken(rebel, activeSeatReservation, licenseType)) {
            log.info("Validate connection Failed: Rebel User Emails Dont Match: {}", rebel);
            return ok(SimpleJsonResponse.getRebelUserEmailsDontMatchResponse("").toJson());
        }

        if (isUsingAnotherToken(token, activeSeatReservation)) {
            // this is when old token used to have reserved seat, and is customer changed his token for rebel server
            log.info("is using another token while activating");
            // Rather than rejecting the client as create and licenseStatus do, this moves the
            // existing reservation over to the request's token.
            Integer count = SeatReservation.updateAccessToken(activeSeatReservation, token);
            log.debug("updated {} rows", count);
        }

        return ok(Json.toJson(new ValidateConnectionDto()));
    }

    /**
     * An unknown guid still gets the plain success DTO. Only a found client whose user's
     * reservation uses a different token gets the group-changed response.
     */
    public static Result licenseStatus() {
    	log.debug("License status request from " + ctx().request().remoteAddress());
        DynamicForm data = Form.form().bindFromRequest();
        String guid = data.get(REQUEST_PARAM_INSTALLATION_GUID);
    	log.debug("guid " + guid);
        RebelClient rc = RebelClient.findByGUID(guid);
        if(rc != null){
            RebelUser rebelUser = rc.getRebelUser();
            SeatReservation activeSeatReservation = SeatReservation.findActive(rebelUser, getToken()
                                                                                              .getProduct());
            if (isUsingAnotherToken(getToken(), activeSeatReservation)) {
            	log.info("is using another token while checking license status");
                return ok(SimpleJsonResponse.getRebelUserGroupChangedResponse(activeSeatReservation.getAccessUrl())
                                            .toJson());
            }
        }else{
        	log.debug("Rebel client is not found.");
        }
        ValidateConnectionDto dto = new ValidateConnectionDto();
        return ok(Json.toJson(dto));
    }

    private static RebelClient getRebel() {
        return (RebelClient) ctx().args.get(HTTP_CONTEXT_PARAM_REBEL);
    }

    private static AccessToken getToken() {
        return (AccessToken) ctx().args.get(HTTP_CONTEXT_PARAM_TOKEN);
    }

    private static Product getProduct() {
        return (Product) ctx().args.get(HTTP_CONTEXT_PARAM_PRODUCT);
    }

    /**
     * The defined user id is trimmed, and null stays null, which callers treat as "no email
     * supplied".
     */
    private static String getRequestEmail() {
        String email = (String) ctx().args.get(HTTP_CONTEXT_PARAM_DEFINED_USER_ID);
        return (email == null ? null : email.trim());
    }

    /**
     * Null is ignored so callers can pass a lookup result directly.
     */
    private static void storeLeaseIdInContext(Lease lease) {
        if (lease != null) {
            ctx().args.put(HTTP_CONTEXT_PARAM_LEASE_ID, lease.id); // put it on HTTP context
        }
    }

    /**
     * Compares the product's active lease count with its total seats for the lease's license type.
     * With 5 seats and 6 active leases this returns false and deletes the given lease, while 5
     * active leases pass.
     */
    private static boolean hasValidLicenseForLeaseUpdate(Lease lease) {
        long totalSeatsCount = License.getTotalSeatsCount(lease.getLicenseType(), lease.getToken()
                                                                                       .getProduct());
        int activeSeats = Lease.getActiveLeasesCount(lease.getLicenseType(), lease.getToken()
                                                                                  .getProduct());
        log.debug("totalSeatsCount={}, activeSeats={}", totalSeatsCount, activeSeats);
        boolean canUpdate = activeSeats <= totalSeatsCount;
        if (!canUpdate) {
            log.info("can't update lease - totalSeatsCount={}, activeSeats={}", totalSeatsCount, activeSeats);
            Lease.deleteLease(lease);
        }
        return canUpdate;
    }

    /**
     * True only for floating licenses whose user is active and already holds a seat reservation
     * for the product.
     */
    private static boolean shouldPreventUsingFloatingToken(RebelClient rebel,
            SeatReservation activeSeatReservation, LicenseType licenseType) {
        if (LicenseType.LS_FLOATING.equals(licenseType)) {
            log.debug("type=LS_FLOATING, activeSeatReservation={}, blocked={}", activeSeatReservation, !rebel.getRebelUser()
                                                                                                              .isActive());
            if (activeSeatReservation != null && rebel.getRebelUser()
                                                      .isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when a reservation exists and its access token differs from the one on the
     * request. Both tokens' group auth tokens are then logged.
     */
    private static boolean isUsingAnotherToken(AccessToken tokenFromRequest,
            SeatReservation activeSeatReservation) {
        if (activeSeatReservation != null && !tokenFromRequest.equals(activeSeatReservation.getAccessToken())) {
            log.info("request token {}, current token  {}", tokenFromRequest.getGroup()
                                                                            .getAuthToken(), activeSeatReservation.getAccessToken());
            log.info("current token {}", activeSeatReservation.getAccessToken().getGroup().getAuthToken());
            return true;
        }
        return false;
    }

    /**
     * Returns null, letting the request continue, for non-managed types, for no or matching
     * request email, or when the user holds no active reservation. Otherwise it returns a mismatch
     * response carrying the stored user's email.
     */
    private static SimpleJsonResponse checkForManagedEmailChange(RebelClient rebel, LicenseType licenseType) {
        final String requestEmail = getRequestEmail();
        String rebelUserEmail = rebel.getRebelUser().getEmail();
        log.debug("rebel user is blocked={}", !rebel.getRebelUser().isActive());

        if (!LicenseType.LS_MANAGED.equals(licenseType)) {
            log.debug("is not managed");
            return null;
        }
        if (requestEmail != null && !requestEmail.equals(rebelUserEmail)) {
            log.info("emails don't match");
            SeatReservation activeSeatReservation = SeatReservation.findActive(rebel.getRebelUser(),
                    getToken().getProduct());
            log.debug("activeSeatReservation " + activeSeatReservation);
            if (activeSeatReservation == null) {
                //existing rebel running but new one is launched 
                return null;
            }
            return SimpleJsonResponse.getRebelUserEmailsDontMatchResponse(rebelUserEmail);
        }
        return null;
    }

    /**
     * @param threshold time in ms
     * @param sw running stopwatch, stopped by this method
     * @param msg log message with a placeholder for the elapsed time
     */
    private static void logIfTimeExceeds(long threshold, StopWatch sw, String msg) {
        // Stopping is delegated to StopWatchUtil, so the stopwatch cannot be reused for a further
        // timing here.
        long time = StopWatchUtil.stopAndGetTime(sw);
        if (time >= threshold) {
            log.info(msg, time);
        }
    }

    /**
     * True when the client is not yet CONFIRMED and its user already has more than one client. For
     * example, a second unconfirmed client of the same email triggers the event.
     */
    private static boolean needsSendingExtraClientRegisteredEvent(RebelClient rc) {
        if (!RebelClientState.CONFIRMED.equals(rc.getState()) && RebelUser.findClientCount(rc.getRebelUser().id) > 1) {
            // will send when the 2nd rebel client appears for same email
            return true;
        }
        return false;
    }

    /**
     * Uses the default redeploy time when none is given, and replaces the default
     * with the configured average redeploy time if overriding is enabled.
     *
     * @return never null
     */
    public static long calculateDuration(Long durationFromRequest) {
    	long duration;
    	if (durationFromRequest != null) {
    		duration = durationFromRequest.longValue();
        } else {
        	// A request without duration falls back to 146.
        	duration = 146L;
        }
    	// The override applies to any duration equal to 146, whether defaulted or sent by the
    	// client. With overriding enabled, a request of 146 gets the configured average while 200
    	// stays 200.
    	if(Configuration.isOverrideAverageRedeployTime() && duration == 146L) {
            duration = Configuration.getAverageRedeployTime();
        }
    	return duration;
    }

}
