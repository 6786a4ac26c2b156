/*
 * Reads seat and user data with native SQL through Ebean and folds the rows into one RebelUserDto
 * per user. Each public method picks one or two row sources: unexpired leases, active seat
 * reservations that have no matching unexpired lease, or every client of every user. It then hands
 * the rows to getRebelUserDtos. All three queries select the same column aliases so that the one
 * mapper reads them alike, and each adds a filter only for a non-null argument, so a null argument
 * means no filter on that field.
 */
package repositories;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.dto.RebelUserDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.validation.constraints.NotNull;

import models.Product;

import org.apache.commons.lang3.StringUtils;

public class UserRepository {

  /**
   * Reservation rows are appended after all lease rows. No offline flag is passed, so both online
   * and offline leases count as seats.
   */
  public List<RebelUserDto> populateAllSeats(Long group, Product product, LicenseType licenseType) {
    List<SqlRow> rows = new ArrayList<>();
    rows.addAll(getRowsFromLeaseTable(group, product, null, licenseType));
    rows.addAll(getRowsFromSeatReservationTable(group, product, licenseType));
    return getRebelUserDtos(rows);
  }

  /**
   * A null isOffline returns online and offline leases alike, while TRUE or FALSE keeps only that
   * kind.
   */
  public List<RebelUserDto> populateActiveSeats(Long group, Product product, Boolean isOffline, LicenseType licenseType) {
    List<SqlRow> rows = getRowsFromLeaseTable(group, product, isOffline, licenseType);
    return getRebelUserDtos(rows);
  }

  /**
   * Lists every client of each user whether or not it holds a seat, so each entry is built as
   * expired and without an end date.
   */
  public List<RebelUserDto> populateRebelUsers(Long group, Product product, LicenseType licenseType) {
    List<SqlRow> rows = getRowsFromUsersTable(group, product, licenseType);
    return getRebelUserDtos(rows);
  }

  /**
   * Only unexpired leases are read. Rows are ordered by the client's last activity, falling back
   * to the user's creation time when the client has never been active.
   */
  private List<SqlRow> getRowsFromLeaseTable(Long group, Product product, Boolean isOffline, LicenseType licenseType) {
    String sql =
        "SELECT RU.EMAIL, RU.ID AS USER_ID, RU.IS_ACTIVE AS IS_NOT_BLOCKED, RC.USERNAME AS CLIENT_NAME, " +
        "       rc.ip, COALESCE(rc.last_active_at, ru.created_at) AS last_active_at, " +
        "       AG.NAME AS GROUP_NAME, AT.PRODUCT, L.LICENSE_TYPE, L.VALID_UNTIL, L.OFFLINE, L.EXPIRED AS EXPIRED\n" +
        "  FROM LEASE L\n" +
        "  JOIN REBEL_CLIENT RC on L.REBEL_ID = RC.ID\n" +
        "  JOIN REBEL_USER RU on RC.REBEL_USER_ID = RU.ID\n" +
        "  JOIN ACCESS_TOKEN AT on L.TOKEN_ID = AT.ID\n" +
        "  JOIN ACCESS_GROUP AG on AT.GROUP_ID = AG.ID\n" +
        "WHERE 1 = 1 \n" +
        "  AND L.EXPIRED = FALSE \n" +
        (isOffline != null ? "  AND L.OFFLINE = :isOffline \n" : "") +
        (product != null ? "  AND RC.PRODUCT = :product \n" : "") +
        (group != null ? "  AND AG.ID = :group \n" : "") +
        (licenseType != null ? "  AND AG.LICENSE_TYPE = :licenseType \n" : "") +
         " ORDER BY COALESCE(rc.last_active_at, ru.created_at) DESC ";

    // The license type is bound by its numeric code, as the column stores it.
    return Ebean.createSqlQuery(sql)
           .setParameter("isOffline", isOffline)
           .setParameter("product", product)
           .setParameter("group", group)
           .setParameter("licenseType", licenseType != null ? licenseType.getCode() : null)
           .findList();
  }

  /**
   * Reports reservations not backed by a lease: an active reservation is dropped when the same
   * client holds an unexpired lease on the same access token. Lease-only columns are filled with
   * constants, so every such entry reads as expired, online and with no end date.
   */
  private static List<SqlRow> getRowsFromSeatReservationTable(Long group, Product product, LicenseType licenseType) {
    String sql =
        "SELECT RU.EMAIL, RU.ID AS USER_ID, RU.IS_ACTIVE AS IS_NOT_BLOCKED, RC.USERNAME AS CLIENT_NAME, " +
        "       RC.IP, COALESCE(rc.last_active_at, ru.created_at) AS last_active_at, " +
        "       AG.NAME AS GROUP_NAME, AT.PRODUCT, " +
        "AG.LICENSE_TYPE, null AS VALID_UNTIL, false AS OFFLINE, true AS EXPIRED " +
        "FROM SEAT_RESERVATION SR\n" +
        "  JOIN REBEL_CLIENT RC ON SR.REBEL_CLIENT_ID = RC.ID " +
        "  JOIN REBEL_USER RU ON RC.REBEL_USER_ID = RU.ID " +
        "  JOIN ACCESS_TOKEN AT ON SR.ACCESS_TOKEN_ID = AT.ID " +
        "  JOIN access_group ag ON AT.GROUP_ID = AG.ID " +
        "WHERE 1 = 1 " +
        "  AND SR.IS_ACTIVE = TRUE " +
        "  AND NOT EXISTS( " +
        "SELECT 1 " +
        "FROM lease l " +
        "WHERE l.rebel_id = sr.rebel_client_id " +
        "AND l.expired = false " +
        "AND l.token_id = sr.access_token_id) " +
        (product != null ? "  AND RC.PRODUCT = :product " : "") +
        (group != null ? "  AND AG.ID = :group " : "") +
        (licenseType != null ? "  AND AG.LICENSE_TYPE = :licenseType " : "") +
        "ORDER BY COALESCE(rc.last_active_at, ru.created_at) DESC ";

    return Ebean.createSqlQuery(sql)
           .setParameter("product", product)
           .setParameter("group", group)
           .setParameter("licenseType", licenseType != null ? licenseType.getCode() : null)
           .findList();
  }

  /**
   * The outer joins through the client's last token keep clients that have no token or group. For
   * those clients the group id and license type fall back to 0 through COALESCE, so passing group
   * 0 also matches clients without a group. Product is read from the client here, not from the
   * token.
   */
  private static List<SqlRow> getRowsFromUsersTable(Long group, Product product, LicenseType licenseType) {
    String sql =
        "SELECT ru.email, ru.id AS user_id, ru.is_active AS is_not_blocked, rc.username AS client_name, " +
        "       rc.ip, COALESCE(rc.last_active_at, ru.created_at) AS last_active_at, " +
        "       ag.name AS group_name, rc.product, COALESCE(ag.license_type, 0) AS license_type, " +
        "       NULL AS valid_until, false AS offline, true AS expired " +
        "  FROM rebel_user ru " +
        "  JOIN rebel_client rc ON rc.rebel_user_id = ru.id " +
        "  LEFT JOIN access_token at ON at.id = rc.last_token_id " +
        "  LEFT JOIN access_group ag ON ag.id = at.group_id " +
        " WHERE 1 = 1 " +
        (product != null ? "  AND rc.product = :product " : "") +
        (group != null ? "  AND COALESCE(ag.id, 0) = :group " : "") +
        (licenseType != null ? "  AND COALESCE(ag.license_type, 0) = :licenseType " : "") +
        "ORDER BY COALESCE(rc.last_active_at, ru.created_at) DESC";

    return Ebean.createSqlQuery(sql)
           .setParameter("product", product)
           .setParameter("group", group)
           .setParameter("licenseType", licenseType != null ? licenseType.getCode() : null)
           .findList();
  }

  /**
   * A LinkedHashMultimap keeps users in the order of their first row. For rows of users 5, 3, 5,
   * the result holds the DTO for 5 and then the one for 3, and user 5's DTO is built from both of
   * its rows.
   */
  private static List<RebelUserDto> getRebelUserDtos(List<SqlRow> rows) {
    Multimap<Long, SqlRow> groupedRows = LinkedHashMultimap.create();
    for (SqlRow row : rows) {
      groupedRows.put(row.getLong("user_id"), row);
    }

    List<RebelUserDto> dtos = new ArrayList<>();
    for (Long id : groupedRows.keySet()) {
      Collection<SqlRow> userRows = groupedRows.get(id);

      RebelUserDto dto = new RebelUserDto();
      dto.setId(id);

      // IP is a client column, so a user with several clients keeps only the first row's IP.
      SqlRow firstRow = userRows.iterator().next();
      dto.setEmail(firstRow.getString("email"));
      dto.setIp(firstRow.getString("ip"));
      dto.setIsBlocked(!firstRow.getBoolean("is_not_blocked"));

      // one lease per product and license type; later rows replace earlier ones
      Map<LeaseKey, RebelUserDto.LeaseInfo> leases = new TreeMap<>();
      for (SqlRow row : userRows) {
        String name = row.getString("client_name");
        // Each non-blank client name overwrites the last one, so the final such row wins, and a
        // blank name never clears an earlier one.
        if (StringUtils.isNotBlank(name)) {
          dto.setName(name);
        }
        RebelUserDto.LeaseInfo info = new RebelUserDto.LeaseInfo();
        info.setGroup(row.getString("group_name"));
        info.setProduct(row.getString("product"));
        // The stored numeric code is turned back into a LicenseType here, and that value becomes
        // part of the map key.
        info.setLicenseType(LicenseType.fromCode(row.getInteger("license_type")));
        info.setExpireTime(row.getDate("valid_until"));
        info.setIsOffline(row.getBoolean("offline"));
        info.setIsExpired(row.getBoolean("expired"));
        info.setLastActiveAt(row.getTimestamp("last_active_at"));
        // Rows arrive with the most recent activity first, so for a repeated product and license
        // type the least recently active row is the value that stays. In populateAllSeats,
        // reservation rows come after all lease rows, so they replace a lease row of the same
        // product and license type.
        leases.put(new LeaseKey(info.getProduct(), info.getLicenseType()), info);
      }

      // TreeMap yields the entries sorted by product and then license type, not in row order.
      dto.leases.addAll(leases.values());
      dtos.add(dto);
    }

    return dtos;
  }

  /**
   * This is the key for the per-user lease map. See compareTo for which fields decide equality
   * there.
   */
  private static class LeaseKey implements Comparable<LeaseKey> {
    public final String product;
    public final LicenseType type;

    private LeaseKey(@NotNull String product, @NotNull LicenseType type) {
      this.product = product;
      this.type = type;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      LeaseKey leaseKey = (LeaseKey) o;
      return product.equals(leaseKey.product) && type == leaseKey.type;
    }

    @Override
    public int hashCode() {
      // Built from the same two fields that equals compares, so equal keys get equal hashes.
      return product.hashCode() + 31*type.hashCode();
    }

    @Override
    public int compareTo(@NotNull LeaseKey o) {
      // Ordered by product, then license type, in step with equals, so that TreeMap keeps one
      // entry for each product and license type.
      int byProduct = product.compareTo(o.product);
      return byProduct != 0 ? byProduct : type.compareTo(o.type);
    }
  }
}
