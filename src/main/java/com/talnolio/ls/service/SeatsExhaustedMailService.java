/*
 * Builds and sends the notice mails. The two public methods choose a per-product cache key, a
 * subject and a text. send drops any notice whose key is still cached; otherwise it caches the key
 * for a day and mails the stored administrators through the configured SMTP host.
 */
package com.talnolio.ls.service;

import com.avaje.ebean.Ebean;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import models.LicenseServerUser;
import models.Product;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Configuration;
import play.Play;
import play.cache.Cache;

/**
 * Tells the administrators by mail (SMTP server from application.conf) that a product's seats run
 * out. Each notice is sent at most once a day per product.
 */
public class SeatsExhaustedMailService {

    private static final Logger log = LoggerFactory.getLogger(SeatsExhaustedMailService.class);

    private static final int ONE_DAY_IN_SECONDS = 24 * 60 * 60;

    /**
     * Sent when no more than a tenth of the seats is free, and more than one.
     */
    public static void sendSeatsExhaustedSoonNotification(Product product, int freeSeats, int totalSeats) {
        // For 100 seats, 10 free gives 100 ≤ 100, so the notice is sent, while 11 free gives 110
        // and is not. A count of 1 or 0 free is excluded by freeSeats > 1.
        if (freeSeats > 1 && freeSeats * 10 <= totalSeats) {
            send("seatsExhaustedSoon." + product, product + " seats are running out",
                    "Only " + freeSeats + " of " + totalSeats + " " + product + " seats are free.");
        }
    }

    public static void sendAllSeatsExhaustedNotification(Product product) {
        send("allSeatsExhausted." + product, product + " seats are exhausted",
                "All " + product + " seats are taken; new clients are refused.");
    }

    private static void send(String notice, String subject, String text) {
        // The key is set before sending, so a send that fails is not retried until the cache entry
        // expires a day later.
        if (Cache.get(notice) != null) return;
        Cache.set(notice, Boolean.TRUE, ONE_DAY_IN_SECONDS);

        Configuration conf = Play.application().configuration();
        Properties properties = new Properties();
        properties.put("mail.smtp.host", conf.getString("smtp.host"));
        properties.put("mail.smtp.port", conf.getString("smtp.port"));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(conf.getString("smtp.from")));
            // Every LicenseServerUser row is added as a To recipient.
            for (LicenseServerUser admin : Ebean.find(LicenseServerUser.class).findList()) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(admin.getEmail()));
            }
            message.setSubject(subject);
            message.setText(text);
            Transport.send(message);
        } catch (MessagingException e) {
            // Mail errors are logged and not thrown, so the caller carries on.
            log.warn("Unable to send the notice '" + subject + "'.", e);
        }
    }
}
