package com.talnolio.ls.util;

import play.data.Form;

public class ValidatorUtil {

    /**
     * Adds an error to the field, so that the form has errors.
     */
    public static void error(Form<?> form, String field, String message) {
        form.reject(field, message);
    }
}
