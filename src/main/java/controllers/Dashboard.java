/*
 * Renders the dashboard template, which is given no data.
 */
package controllers;

import play.mvc.Result;

public class Dashboard extends BaseController {

    public static Result index() {
        return ok(views.html.dashboard.render());
    }
}
