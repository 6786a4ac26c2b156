/*
 * JSON error responses: error answers with the given HTTP status and a body holding a title and a
 * message.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import play.libs.Json;
import play.mvc.Result;

public class JsonController extends BaseController {

    public static Result error(int status, String title, String message) {
        ObjectNode json = Json.newObject();
        json.put("title", title);
        json.put("message", message);
        return status(status, json);
    }
}
