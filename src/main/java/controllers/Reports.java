/*
 * Shows and stores a per-user return-on-investment calculator form. roiCalculator fills the form
 * from the user's saved calculator or, if none, from defaults derived from client counts, license
 * seats and redeploy statistics. save validates the posted form, stores or clears the calculator
 * on the current user and redirects back to roiCalculator. Both actions need the VIEW_REPORTS
 * permission set on the class.
 */
package controllers;

import com.talnolio.ls.security.Restrict;

import java.util.HashMap;
import java.util.Map;

import models.License;
import models.LicenseServerUser;
import models.Permission;
import models.Product;
import models.RebelClient;
import models.RoiCalculator;
import models.Statistics;

import org.apache.commons.lang3.ObjectUtils;

import play.data.Form;
import play.mvc.Result;

import views.html.reports.roiCalculator;

@Restrict(Permission.VIEW_REPORTS)
public class Reports extends BaseController {

    public static Result roiCalculator() {
        LicenseServerUser u = getCurrentUser();
        RoiCalculator data = u.getRoiCalculator();
        if (data == null) {
            data = new RoiCalculator();

            //set developer wage to default 40
            data.setHourlyWage(40);

            // The developer count prefers the number of client rows and falls back to the total
            // seats of one product when there are none.
            int uniqueRebelsCount = RebelClient.find.findRowCount();
            if (uniqueRebelsCount > 0) {
                data.setDevCount(uniqueRebelsCount);
            } else {
                //use JRebel total seats
                data.setDevCount(License.getTotalSeatsCount(Product.JRebel));
            }

            Double redeployTime = ObjectUtils.defaultIfNull(Statistics.avgRedeployTime(), 0.0);
            if (redeployTime > 0) {
                // The average is divided by 60 and rounded, e.g. 150 gives 2.5, which rounds to 3;
                // an average under 30 seconds gives 1. A missing or zero average falls back to 3.
                data.setRedeployTime((int) Math.max(1L, Math.round(redeployTime/60.0)));
            } else {
                data.setRedeployTime(3);
            }

            // The hourly rate is rounded to the nearest whole number, e.g. 3.6 becomes 4 and 0.4
            // becomes 0; a missing or non-positive rate defaults to 4.
            Double redeploysPerHour = ObjectUtils.defaultIfNull(Statistics.redeploysPerHour(), 0.0);
            if (redeploysPerHour > 0) {
                data.setRedeploysPerHour((int) Math.round(redeploysPerHour));
            } else {
                data.setRedeploysPerHour(4);
            }
        }
        Map<String, Double> currentJRebelPrices = getJRebelPrices();
        Form<RoiCalculator> form = Form.form(RoiCalculator.class).fill(data);
        return ok(roiCalculator.render(form, currentJRebelPrices));
    }

    /**
     * Builds a new map of fixed prices per currency code on each call, used both on the normal
     * render and when save re-renders after validation errors.
     */
    private static Map<String, Double> getJRebelPrices() {
        Map<String, Double> currentJRebelPrices = new HashMap<String, Double>();
        currentJRebelPrices.put("USD", 475.0);
        currentJRebelPrices.put("EUR", 427.9279279279279);
        return currentJRebelPrices;
    }

    public static Result save() {
        Form<RoiCalculator> form = Form.form(RoiCalculator.class).bindFromRequest();
        LicenseServerUser u = getCurrentUser();
        // Reset is checked before validation, so a form with errors can still clear the stored
        // calculator.
        if ("reset".equals(form.field("button").value())) {
            //reset data
            u.setRoiCalculator(null);
        } else {
            if (form.hasErrors()) {
                return badRequest(roiCalculator.render(form, getJRebelPrices()));
            }

            RoiCalculator calculator = form.get();
            u.setRoiCalculator(calculator);

            // A calculator without an id is new and inserted; one bound with an id updates its
            // existing row.
            if (calculator.id == null) {
                calculator.save();
            } else {
                calculator.update();
            }
        }

        // The user is saved in both branches so a cleared or newly linked calculator is persisted.
        u.save();
        return redirect(routes.Reports.roiCalculator());
    }
}
