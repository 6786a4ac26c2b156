/*
 * Lets a logged-in user build a support ticket from the server's log files, either downloading the
 * log archive or sending it with the ticket to an external support service. The log folder is
 * resolved once at class load. index lists the log files there and pre-fills them in the form,
 * submit zips the chosen files and either returns or sends the archive, and serveFile shows a
 * single log as plain text.
 */
package controllers;

import be.objectify.deadbolt.java.actions.SubjectPresent;

import com.talnolio.ls.commons.FileFormatter;
import com.talnolio.ls.util.ValidatorUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import models.LicenseServerUser;
import models.Ticket;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.data.format.Formatters;
import play.data.validation.Constraints;
import play.libs.ws.WSResponse;
import play.mvc.Http;
import play.mvc.Result;

@SubjectPresent
public class Tickets extends BaseController {

    /**
     * Declared before logFolder because getLogFolder logs while the static fields initialize, and
     * static fields are set in declaration order.
     */
    private static final Logger log = LoggerFactory.getLogger(Tickets.class);

    /**
     * Read once, so a change to the rebel.ls.logfile system property after class load has no
     * effect here.
     */
    private static final String logFolder = getLogFolder();

    public static Result index() {
        // Registered on each request so form binding can turn file names into File values through
        // FileFormatter.
        Formatters.register(File.class, new FileFormatter());

        Ticket ticket = new Ticket();
        LicenseServerUser u = getCurrentUser();
        ticket.setEmail(u.getEmail());
        Form<Ticket> form = Form.form(Ticket.class).fill(ticket);

        List<File> filesToAttach = getFilesToAttach();
        // Writes each log file name under an indexed files[i] key, so the rendered form starts
        // with every listed log file filled in.
        for (int i = 0; i < filesToAttach.size(); i++) {
            String key = "files[" + i + "]";
            form.data().put(key, filesToAttach.get(i).getName());
        }
        return ok(views.html.tickets.index.render(form, filesToAttach));
    }

    public static Result submit() {
        Formatters.register(File.class, new FileFormatter());
        Form<Ticket> form = Form.form(Ticket.class).bindFromRequest();

        // A form field named download selects the archive-download path, which skips the e-mail
        // check since nothing is sent.
        boolean isDownloadRequest = request().body().asFormUrlEncoded().containsKey("download");
        if (!isDownloadRequest) {
            String email = form.field("email").value();
            if (!Constraints.required().isValid(email) || !Constraints.email().isValid(email)) {
                ValidatorUtil.error(form, "email", "Valid e-mail required.");
            }
        }

        if (form.hasErrors()) {
            return badRequest(views.html.tickets.index.render(form, getFilesToAttach()));
        }

        Ticket ticket = form.get();
        File zip = null;
        WSResponse response = null;
        try {
            zip = ticket.getZip(logFolder);
            if (isDownloadRequest) {
                response().setHeader("Content-Disposition", "attachment; filename=zt-ls-logs.zip");
                return ok(zip);
            } else {
                response = Ticket.send(zip);
            }
        } catch (IOException e) {
            log.error("Couldn't create archive for ticket.", e);
            flash("error", "Couldn't create archive for ticket.");
            return badRequest(views.html.tickets.index.render(form, getFilesToAttach()));
        } finally {
            // The temporary archive is removed on every exit from the try, including the
            // IOException path.
            FileUtils.deleteQuietly(zip);
        }

        // A null response is reported as a connection failure, and any status other than 200 as a
        // rejected request.
        if (response == null) {
            flash("error", "Unable to connect to ZeroTurnaround. Please check your internet connection.");
            return badRequest(views.html.tickets.index.render(form, getFilesToAttach()));
        } else if (response.getStatus() != Http.Status.OK) {
            flash("error", "ZeroTurnaround support was unable to handle the request. Please try again.");
            return badRequest(views.html.tickets.index.render(form, getFilesToAttach()));
        }

        log.info("Support ticket sent to ZeroTurnaround.");
        log.debug("Ticket contents: " + ticket.toString());
        flash("success", "Ticket sent to ZeroTurnaround.");
        return redirect(routes.Tickets.index());
    }

    public static Result serveFile(String name) {
        // Only the last path element of name is kept, so "x/../server.log" resolves to server.log
        // inside the log folder.
        File file = new File(logFolder, new File(name).getName());
        if (!file.exists()) {
            return notFound(String.format("File %s not found.", name));
        }
        return ok(file).as("text/plain");
    }

    private static List<File> getFilesToAttach() {
        File logsDirectory = new File(logFolder);
        File[] logFiles = logsDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches ".log" anywhere in the name, so files such as app.log.1 are included
                // too.
                return (name.contains(".log"));
            }
        });
        // listFiles returns null when the folder is missing or cannot be read, which gives an
        // empty list.
        return (logFiles != null) ? Arrays.asList(logFiles) : new ArrayList<File>();
    }

    private static String getLogFolder() {
        String logFilePath = System.getProperty("rebel.ls.logfile", null);
        if (logFilePath != null) {
            log.debug("Custom log file path:" + logFilePath);
            File logFile = new File(logFilePath);
            // The custom path names a log file; its parent directory is used only if that file
            // exists, otherwise the relative folder logs is used.
            if (logFile.exists() && logFile.getAbsoluteFile().getParentFile() != null) {
                String logFileDirectoryPath = logFile.getAbsoluteFile().getParentFile().getAbsolutePath();
                log.debug("Custom log file directory path:" + logFileDirectoryPath);
                return logFileDirectoryPath;
            }
        }
        return "logs";
    }
}
