/*
 * Connects Deadbolt to BaseController's Basic-auth administrators. It runs no pre-check, takes as
 * subject whoever getCurrentUser finds, and answers a failed check with the 401 challenge.
 */
package com.talnolio.ls.security;

import be.objectify.deadbolt.core.models.Subject;
import be.objectify.deadbolt.java.AbstractDeadboltHandler;

import controllers.BaseController;

import play.libs.F;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Deadbolt's subject is the administrator named by the request's credentials.
 */
public class AdminDeadboltHandler extends AbstractDeadboltHandler {

    @Override
    public F.Promise<Result> beforeAuthCheck(Http.Context context) {
        // A promise of null means there is no early result, so Deadbolt goes on to the
        // authorization check.
        return F.Promise.pure(null);
    }

    @Override
    public Subject getSubject(Http.Context context) {
        return BaseController.getCurrentUser();
    }

    @Override
    public F.Promise<Result> onAuthFailure(Http.Context context, String content) {
        return F.Promise.pure(BaseController.authenticationRequired());
    }
}
