package models;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;
import play.libs.ws.WS;
import play.libs.ws.WSResponse;

/**
 * A support ticket as the form gives it: the sender's e-mail and the chosen log files.
 */
public class Ticket {

    private static final Logger log = LoggerFactory.getLogger(Ticket.class);

    public String email;

    public List<File> files = new ArrayList<>();

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * A zip of the chosen files; only their names are used, so every file is read from logFolder.
     */
    public File getZip(String logFolder) throws IOException {
        File zip = File.createTempFile("ticket", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                FileUtils.copyFile(new File(logFolder, file.getName()), out);
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Posts the zip to the support service (setting support.url); null when it cannot be reached.
     */
    public static WSResponse send(File zip) {
        try {
            return WS.url(Play.application().configuration().getString("support.url"))
                    .setContentType("application/zip").post(zip).get(30000);
        } catch (Exception e) {
            log.warn("Unable to reach the support service.", e);
            return null;
        }
    }
}
