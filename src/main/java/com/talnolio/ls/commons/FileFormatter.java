/*
 * Converts between a form field's text and a File: parse wraps the text as a path, and print
 * returns only the last name element.
 */
package com.talnolio.ls.commons;

import java.io.File;
import java.util.Locale;

import play.data.format.Formatters;

/**
 * Binds a file by its name.
 */
public class FileFormatter extends Formatters.SimpleFormatter<File> {

    @Override
    public File parse(String text, Locale locale) {
        return new File(text);
    }

    @Override
    public String print(File file, Locale locale) {
        // The parent path is dropped, so printing and then parsing can give a different file.
        return file.getName();
    }
}
