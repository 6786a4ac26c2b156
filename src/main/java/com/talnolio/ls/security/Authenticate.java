/*
 * Gatekeeper for tool-client requests. It reads the product, token and guid parameters and answers
 * with a JSON error at the first one that fails. It then loads the client by guid, or creates the
 * client together with its user. On every admitted call it updates and saves the client's last
 * token, puts client, token, product and defined user id into ctx.args for the wrapped action, and
 * then delegates.
 */
package com.talnolio.ls.security;

import com.talnolio.ls.util.IpUtil;

import controllers.JsonController;
import controllers.Leases;

import java.util.Date;

import models.AccessToken;
import models.Product;
import models.RebelClient;
import models.RebelUser;

import org.apache.commons.lang3.StringUtils;

import play.data.DynamicForm;
import play.data.Form;
import play.libs.F;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Admits a tool client: finds its access token, finds or registers its RebelClient and RebelUser,
 * and hands them to Leases through the context args.
 */
public class Authenticate extends Action.Simple {

    @Override
    public F.Promise<Result> call(Http.Context ctx) throws Throwable {
        DynamicForm data = Form.form().bindFromRequest();
        Product product = Product.parse(data.get(Leases.REQUEST_PARAM_PRODUCT));
        if (product == null) {
            // The product is checked first because the token is looked up within that product.
            return F.Promise.pure(JsonController.error(400, "Unknown product.", "The product parameter names no product."));
        }
        AccessToken token = AccessToken.findByToken(data.get(Leases.REQUEST_PARAM_TOKEN), product);
        if (token == null) {
            return F.Promise.pure(JsonController.error(403, "Access denied.", "Unknown token for " + product + "."));
        }
        String guid = data.get(Leases.REQUEST_PARAM_INSTALLATION_GUID);
        if (StringUtils.isBlank(guid)) {
            return F.Promise.pure(JsonController.error(400, "Unknown client.", "The guid parameter is missing."));
        }
        String definedUserId = data.get(Leases.REQUEST_PARAM_DEFINED_USER_ID);
        String username = data.get(Leases.REQUEST_PARAM_USERNAME);

        RebelClient rebel = RebelClient.findByGUID(guid);
        // Only a new client gets username, IP, product and user. A known guid keeps the values
        // from its first visit, even if the request names another user.
        if (rebel == null) {
            rebel = new RebelClient();
            rebel.guid = guid;
            rebel.username = username;
            rebel.ip = IpUtil.clientIpFromXff(ctx.request().remoteAddress());
            rebel.product = product;
            // A blank or missing defined user id falls back to the username, which then serves as
            // the user's e-mail.
            rebel.rebelUser = findOrRegisterUser(StringUtils.defaultIfBlank(definedUserId, username));
        }
        rebel.lastToken = token;
        rebel.save();

        ctx.args.put(Leases.HTTP_CONTEXT_PARAM_REBEL, rebel);
        ctx.args.put(Leases.HTTP_CONTEXT_PARAM_TOKEN, token);
        ctx.args.put(Leases.HTTP_CONTEXT_PARAM_PRODUCT, product);
        ctx.args.put(Leases.HTTP_CONTEXT_PARAM_DEFINED_USER_ID, definedUserId);
        return delegate.call(ctx);
    }

    private static RebelUser findOrRegisterUser(String email) {
        RebelUser user = RebelUser.findByEmail(email);
        if (user == null) {
            user = new RebelUser();
            user.setEmail(email);
            user.setCreatedAt(new Date());
            user.setActive(true);
            user.save();
        }
        return user;
    }
}
