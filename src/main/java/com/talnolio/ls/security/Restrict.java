/*
 * Annotation that guards a controller class or method through RestrictAction: the caller must sign
 * in through BaseController and hold the named Permission. RUNTIME retention lets Play read the
 * annotation and its value when the action is called.
 */
package com.talnolio.ls.security;

import controllers.BaseController;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import models.LicenseServerUser;
import models.Permission;

import play.libs.F;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import play.mvc.With;

/**
 * Lets through only an administrator holding the permission: 401 without one, 403 without the permission.
 */
@With(Restrict.RestrictAction.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Restrict {

    Permission value();

    class RestrictAction extends Action<Restrict> {

        @Override
        public F.Promise<Result> call(Http.Context ctx) throws Throwable {
            LicenseServerUser user = BaseController.getCurrentUser();
            if (user == null) {
                return F.Promise.pure(BaseController.authenticationRequired());
            }
            // configuration is the Restrict instance on the guarded action, so value() is the
            // permission that action names.
            if (!user.getPermissions().contains(configuration.value())) {
                return F.Promise.pure((Result) Results.forbidden("Permission " + configuration.value() + " required."));
            }
            return delegate.call(ctx);
        }
    }
}
