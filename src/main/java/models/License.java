/*
 * Sums the seats of uploaded license rows for a product, either for one license type or for all
 * types. It derives free seats by subtracting one of two things: active floating leases, or active
 * reservations held by active users. Every public count method runs one SQL sum, so a product with
 * no rows gives zero rather than null. The presence checks only ask whether a row of a type or
 * product exists, by row count.
 */
package models;

import com.avaje.ebean.Ebean;
import com.talnolio.licensing.LicenseType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * The seats of an uploaded license of one product and license type. Rows come only from an upload,
 * which is not part of this program.
 */
@Entity
public class License extends KeyedEntity {

    @Enumerated(EnumType.STRING)
    public Product product;

    // a LicenseType code
    public Integer licenseType;

    public int seats;

    /**
     * This is the query entry point keyed by a Long id. It is private, so other classes reach
     * license rows only through these static methods.
     */
    private static Finder<Long, License> find = new Finder<>(Long.class, License.class);

    public static int getTotalSeatsCount(LicenseType licenseType, Product product) {
        return getTotalSeatsCount(licenseType.getCode(), product);
    }

    public static int getTotalSeatsCount(Integer licenseType, Product product) {
        return sumSeats(licenseType, product);
    }

    public static int getTotalSeatsCount(Product product) {
        return sumSeats(null, product);
    }

    private static int sumSeats(Integer licenseType, Product product) {
        // In SQL the SUM of no rows is NULL, and COALESCE turns that into 0, so getInteger gives 0
        // instead of null. The license-type clause is appended only for a non-null type, so
        // getTotalSeatsCount(product) sums every type of that product.
        String sql = "SELECT COALESCE(SUM(seats), 0) AS total FROM license WHERE product = :product"
                + (licenseType != null ? " AND license_type = :licenseType" : "");
        return Ebean.createSqlQuery(sql)
                .setParameter("product", product.name())
                .setParameter("licenseType", licenseType)
                .findUnique().getInteger("total");
    }

    /**
     * Floating: the total less the active floating leases. Managed: the total less the active
     * reservations of active users.
     */
    public static int getFreeSeatsCount(LicenseType licenseType, Product product) {
        int total = getTotalSeatsCount(licenseType, product);
        // Only the floating type subtracts leases, counted for the same type code. Every other
        // type, managed included, falls through to the reservation count below.
        if (LicenseType.LS_FLOATING.equals(licenseType)) {
            return total - Lease.getActiveLeasesCount(licenseType.getCode(), product);
        }
        // A reservation holds a seat only while both it and its user are active. Example: 3 seats
        // and 2 active reservations, one of them for an inactive user, give 3 - 1 = 2 free.
        String sql = "SELECT COUNT(*) AS reserved FROM seat_reservation sr "
                + "JOIN rebel_user ru ON ru.id = sr.rebel_user_id "
                + "WHERE sr.is_active = true AND ru.is_active = true AND sr.product = :product";
        return total - Ebean.createSqlQuery(sql).setParameter("product", product.name()).findUnique().getInteger("reserved");
    }

    /**
     * The largest managed seat total of any one product.
     */
    public static int getMaxTotalManagedSeatsCount() {
        int max = 0;
        // Example: managed totals of 5 and 2 for the two products give 5. With no managed rows
        // every sum is 0, so the result is 0.
        for (Product product : Product.values()) {
            max = Math.max(max, getTotalSeatsCount(LicenseType.LS_MANAGED, product));
        }
        return max;
    }

    public static boolean isFloatingLicenseUploaded() {
        return find.where().eq("licenseType", LicenseType.LS_FLOATING.getCode()).findRowCount() > 0;
    }

    public static boolean isManagedLicenseUploaded() {
        return find.where().eq("licenseType", LicenseType.LS_MANAGED.getCode()).findRowCount() > 0;
    }

    public static List<Product> getProductsWithUploadedLicenses() {
        List<Product> products = new ArrayList<>();
        for (Product product : Product.values()) {
            // One count query runs per product, in enum declaration order, so the list keeps that
            // order.
            if (find.where().eq("product", product).findRowCount() > 0) products.add(product);
        }
        return products;
    }
}
