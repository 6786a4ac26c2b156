package controllers;

import com.avaje.ebean.Ebean;

import java.nio.charset.StandardCharsets;

import models.LicenseServerUser;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public class BaseController extends Controller {

    /**
     * The administrator named by the request's HTTP Basic credentials; null when there are none or
     * they match no one.
     */
    public static LicenseServerUser getCurrentUser() {
        String authorization = request().getHeader(Http.HeaderNames.AUTHORIZATION);
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String credentials = new String(Base64.decodeBase64(authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0) return null;
        return Ebean.find(LicenseServerUser.class).where()
                .eq("email", credentials.substring(0, colon))
                .eq("password", DigestUtils.sha256Hex(credentials.substring(colon + 1)))
                .findUnique();
    }

    /**
     * 401 with a Basic challenge, so that a browser asks for the credentials.
     */
    public static Result authenticationRequired() {
        response().setHeader(Http.HeaderNames.WWW_AUTHENTICATE, "Basic realm=\"License server\"");
        return unauthorized("Sign in as an administrator.");
    }
}
