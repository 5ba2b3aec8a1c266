/*
 * Wraps one java.util.logging Logger behind the static d and e calls, and init sets it up from the
 * handlers and formatter a Builder has gathered. Until init runs, logger stays null and every d or
 * e call is dropped. Builder can add a console handler and a rotating file handler under the app's
 * files directory. SimpleFormatter writes each record as a short date, a time, the level name and
 * the message, followed by any stack trace.
 */
package co.evrato.mercury;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class MLog {

    /**
     * Null until init is called; each later init replaces it with a new logger.
     */
    private static Logger logger;

    public static String getLogsFolderPath(Context appContext) {
        return appContext.getFilesDir().getAbsolutePath() + "/logs";
    }

    public static void init(Builder builder) {
        // A fresh anonymous logger on every init means handlers from an earlier init are not
        // attached to the new one. Turning off parent handlers keeps records out of the root
        // logger's default console output.
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);

        // A handler is attached only if the builder created it, so a Builder with neither console
        // nor file gives a logger that writes nowhere.
        if (builder.consoleHandler != null) {
            if (builder.formatter != null) {
                builder.consoleHandler.setFormatter(builder.formatter);
            }
            logger.addHandler(builder.consoleHandler);
        }

        if (builder.fileHandler != null) {
            if (builder.formatter != null) {
                builder.fileHandler.setFormatter(builder.formatter);
            }
            logger.addHandler(builder.fileHandler);
        }
    }

    /**
     * d logs at INFO and e at SEVERE; both join tag and message with a single space.
     */
    public static void d(String tag, String msg) {
        if (logger != null) { // a Logger is not mandatory
            logger.info(tag + " " + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logger != null) { // a Logger is not mandatory
            logger.severe(tag + " " + msg);
        }
    }

    /**
     * Methods return this for chaining; handlers made here are only attached once init receives
     * the builder.
     */
    public static class Builder {

        private ConsoleHandler consoleHandler;
        private FileHandler fileHandler;
        /**
         * Defaults to SimpleFormatter; calling format with null leaves each handler on its own
         * default formatter.
         */
        private Formatter formatter = new SimpleFormatter();

        public Builder format(Formatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder console() {
            consoleHandler = new ConsoleHandler();
            return this;
        }

        /**
         * Creates the logs folder if needed (an existing one is fine), then rotates log.txt over 3
         * files of up to 3*1024*1024 = 3145728 bytes each, appending to existing content.
         */
        public Builder file(Context appContext) throws Exception {
            String logsFolderPath = getLogsFolderPath(appContext);
            new File(logsFolderPath).mkdirs();
            String logFilePath = logsFolderPath + File.separator + "log.txt";
            return file(logFilePath, 3*1024*1024, 3, true);
        }

        /**
         * The FileHandler opens its file right away, which is why this can throw; a second call
         * replaces the handler this builder held.
         */
        public Builder file(String pattern, int sizeInBytes, int rotationFileCount, boolean append) throws Exception {
            fileHandler = new FileHandler(pattern, sizeInBytes, rotationFileCount, append);
            return this;
        }

    }

    /**
     * One instance may be set on both the console and file handlers by init, so its shared scratch
     * state needs the synchronized format.
     */
    public static class SimpleFormatter extends java.util.logging.Formatter {

        private Date date = new Date();
        private Object args[] = new Object[1];
        private String lineSeparator = System.getProperty("line.separator");
        private MessageFormat messageFormat;

        @Override
        public synchronized String format(LogRecord record) {
            StringBuffer sb = new StringBuffer();

            // The Date and args array are reused on every call rather than allocated, so two
            // threads formatting at once would overwrite each other's timestamp without the lock.
            date.setTime(record.getMillis());
            args[0] = date;

            StringBuffer text = new StringBuffer();
            // Built lazily on first use; the pattern prints the record time as a short date, then
            // a time, in the default locale, then a space.
            if (messageFormat == null) {
                messageFormat = new MessageFormat("{0,date,short} {0,time} ");
            }
            messageFormat.format(args, text, null);
            sb.append(text);

            // formatMessage, inherited from java.util.logging.Formatter, applies the record's
            // parameters and any localization to the raw message.
            String message = formatMessage(record);

            sb.append(record.getLevel().getName());
            sb.append(" ");
            sb.append(message);
            sb.append(lineSeparator);

            // The full stack trace of an attached throwable follows the message line; an exception
            // while printing it is caught so the record still returns.
            if (record.getThrown() != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    record.getThrown().printStackTrace(pw);
                    pw.close();
                    sb.append(sw.toString());
                } catch (Exception ex) {}
            }

            return sb.toString();
        }
    }
}
