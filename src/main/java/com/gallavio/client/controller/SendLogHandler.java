package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.LogContent;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

/**
 * The handler that send the current log to the server. This is used to enhance
 * the application diagnostics. This is implemented as an asynchronous task and
 * the results are reported through callback.
 *
 */
public class SendLogHandler {

    /**
     * Status codes passed to SendLogObserver.sendLogCompleted. OK means HTTP 200 and NOT_SUPPORTED
     * means HTTP 404 or 501. KO covers any other response or any exception while sending.
     */
    public static final int SEND_LOG_STATUS_OK = 0;
    public static final int SEND_LOG_STATUS_KO = -1;
    public static final int SEND_LOG_STATUS_NOT_SUPPORTED = -2;

    private static final String TAG_LOG = "SendLogHandler";

    private Localization localization;
    private Configuration configuration;
    private Customization customization;
    private ConnectionManager connectionManager;
    private MediaUtils mediaUtils;

    /**
     * Collaborators are read once here. Configuration values such as the sync URL and the
     * credentials are read again on each send.
     */
    public SendLogHandler(Controller controller) {
        localization = controller.getLocalization();
        configuration = controller.getConfiguration();
        customization = controller.getCustomization();
        connectionManager = ConnectionManager.getInstance();
        mediaUtils = controller.getMediaUtils();
    }

    /**
     * Send the log to the server. The operation is implemented as an
     * asynchronous task (which means it will be implemented in its own thread)
     * and the observe will be notified of the results.
     *
     * @param observer the observe for the process results
     */
    public void sendLog(SendLogObserver observer) {
        (new SendLogThread(observer)).start();
    }

    /**
     * The part that does the actual work. The code runs in a separate thread.
     */
    private class SendLogThread extends Thread {

        private SendLogObserver observer;

        public SendLogThread(SendLogObserver observer) {
            this.observer = observer;
        }

        /**
         * Throwable is caught so that an exception or Error from any step, including the observer
         * callbacks, is reported as KO and does not end the thread silently.
         */
        public void run() {
            try {
                sendLogStarted();

                sendLogCompleted(sendLogInternal());
            } catch (Throwable t) {
                sendLogCompleted(SEND_LOG_STATUS_KO);
            }
        }

        private void sendLogStarted() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Send log started");
            }
            // The observer may be null; the callbacks are then skipped and the event is only
            // logged.
            if (observer != null) {
                observer.sendLogStarted();
            }
        }

        private void sendLogCompleted(int status) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Send log completed with status: " + status);
            }
            if (observer != null) {
                observer.sendLogCompleted(status);
            }
        }

        private int sendLogInternal() throws Exception {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Sending log");
            }

            // The body is built before the connection is opened, so a failure reading the log file
            // ends the send with no network traffic.
            LogInfo logInfo = getLogInfo();
            try {

            String url = composeUrl();
            String deviceId = configuration.getDeviceId();
            // Content-Length and x-gallavio-file-size carry the same byte count. It must match
            // what execute streams from logInfo.inputStream.
            String contentLength = String.valueOf(logInfo.contentLength);
            String authHeader = composeAuthHeader();

            HttpConnectionAdapter conn = connectionManager.openHttpConnection(url);
            try {
            conn.setRequestMethod("POST");
            conn.setRequestHeader("Content-Type", "text/plain");
            conn.setRequestHeader("Content-Length", contentLength);
            conn.setRequestHeader("Authorization", authHeader);
            conn.setRequestHeader("Accept", "*/*");
            conn.setRequestHeader("x-gallavio-file-size", contentLength);
            conn.setRequestHeader("x-gallavio-syncdeviceid", deviceId);

            conn.execute(logInfo.inputStream, logInfo.contentLength);

            int code = conn.getResponseCode();

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Response code is: " + code);
            }
            // 404 and 501 are treated as the server not offering the log endpoint, so callers can
            // tell this apart from a failed upload.
            if (code == 200) {
                return SEND_LOG_STATUS_OK;
            } else if (code == 404 || code == 501) {
                return SEND_LOG_STATUS_NOT_SUPPORTED;
            } else {
                return SEND_LOG_STATUS_KO;
            }
            } finally {
                conn.close();
            }
            } finally {
                logInfo.inputStream.close();
            }

        }

        /**
         * The endpoint is StringUtil.extractAddressFromUrl applied to the sync URL, with
         * /client-log appended. It follows any change to the configured sync URL.
         */
        private String composeUrl() {
            String syncUrl = configuration.getSyncUrl();
            StringBuffer url = new StringBuffer();
            url.append(StringUtil.extractAddressFromUrl(syncUrl));
            url.append("/client-log");
            return url.toString();
        }

        /**
         * Builds an HTTP Basic header from the profile user id and, for basic credentials, the
         * stored password. Example: user "user" with password "pw" encodes "user:pw" to "Basic
         * dXNlcjpwdw==". OAuth2 and Firebase credentials have no password: their own header is sent,
         * as on the other requests. For unknown credential types the password stays null.
         */
        private String composeAuthHeader() throws JSONException {
            StringBuffer auth = new StringBuffer();

            String username = configuration.getProfileModel().getUserid();
            CredentialsProvider cp = configuration.getCredentialsProvider();
            String password = null;
            if (cp.isBasicCredentials()) {
                password = cp.getBasicCredentials().getPassword();
            } else if (cp.isOAuth2Credentials()) {
                // no password available for OAuth2 credentials
                return cp.getOAuth2Credentials().getCompleteAuthorizationToken();
            } else if (cp.isFirebaseCredentials()) {
                return cp.getFirebaseCredentials().getAuthHeader();
            } else {
                Log.error(TAG_LOG, "Unknown credentials type: " + cp.getCredType());
            }
            StringBuffer data = new StringBuffer();
            data.append(username).append(":").append(password);
            // getBytes uses the platform default charset, so non-ASCII user ids or passwords are
            // encoded according to the device setting.
            String encoded = new String(Base64.encode(data.toString().getBytes()));
            auth.append("Basic ").append(encoded);

            return auth.toString();
        }

        /**
         * Create the input stream with the log data and its content length.
         * The log info is created by composing various sources of information,
         * including:
         *
         * <ul>
         * <li>Platform information</li>
         * <li>Application information</li>
         * <li>Configuration information</li>
         * </ul>
         *
         * @return the log data stream together with its content length
         * @throws IOException if an I/O error occurs
         */
        private LogInfo getLogInfo() throws IOException {

            DeviceInfo deviceInfo = configuration.getDeviceInfo();

            // The header always contains every section title. A null list from mediaUtils or
            // fileSystemInfo leaves that section empty and does not fail.
            StringBuffer info = new StringBuffer();

            //
            // Title
            //
            info.append(localization.getLanguage("app_name"));
            info.append(" Log");

            //
            // System properties
            //
            info.append("\n\n");
            info.append("Device model: ");
            info.append(deviceInfo.getDeviceModel());
            info.append("\nDevice manufacturer: ");
            info.append(deviceInfo.getManufacturer());
            info.append("\nOS version: ");
            info.append(deviceInfo.getOSVersion());
            info.append("\nCarrier: ");
            info.append(deviceInfo.getCarrier());
            info.append("\nTimezone: ");
            info.append(deviceInfo.getTimezone());
            info.append("\nApp version: ");
            info.append(customization.getVersion());

            //
            // Configuration properties
            //
            info.append("\nUsername: ");
            info.append(configuration.getUsername());
            info.append("\nServer url: ");
            info.append(configuration.getSyncUrl());

            //
            // FileSystemInfo properties
            //
            FileSystemInfo fileSystemInfo = PlatformFactory.createFileSystemInfo();
            info.append("\n\nSD Card available: ");
            info.append(fileSystemInfo.isSDCardAvailable());
            if (fileSystemInfo.getSDCardRoot() != null) {
                info.append("\nSD Card path: ");
                info.append(fileSystemInfo.getSDCardRoot());
            }

            Vector<String> locations = mediaUtils.getAllStorageCardsAvailable();
            info.append("\n\nAvailable storages:");
            if (locations != null) {
                for (String loc : locations) {
                    info.append("\n - ");
                    info.append(loc);
                }
            }

            Vector<String> buckets = mediaUtils.getDCIMBuckets();
            info.append("\n\nDCIM Buckets");
            if (buckets != null) {
                for (String bucket : buckets) {
                    info.append("\n - ");
                    info.append(bucket);
                }
            }

            Vector<String> directories = mediaUtils.getDCIMDirectoriesPath();
            info.append("\n\nDCIM directories");
            if (directories != null) {
                for (String dir : directories) {
                    info.append("\n - ");
                    info.append(dir);
                }
            }

            info.append("\n\nMount points:");
            Vector<String> mp = fileSystemInfo.getMounts();
            if (mp != null) {
                for (String s : mp) {
                    info.append("\n - ");
                    info.append(s);
                }
            }
            //
            // Last crash report
            //
            String crashReport = configuration.getLastCrashReport();
            info.append("\n\nLast crash report: ");
            // A missing crash report is written as "none", so this section is never blank.
            info.append(crashReport == null ? "none" : crashReport);
            info.append("\n\n");

            LogContent currentLog = Log.getCurrentLogContent();
            // content type 0: the log content is the path of the log file
            if (currentLog.getContentType() == 0) {
                // Define the inputstream of the current log file
                final File file = new File(currentLog.getContent());
                FileInputStream c = new FileInputStream(file);

                // Define the inputstream of the log header
                byte[] header = info.toString().getBytes();
                ByteArrayInputStream h = new ByteArrayInputStream(header);

                // Sum the file length and the header length to obtain the
                // content length of the two inputs together
                long contentLength = header.length + file.length();

                // Header bytes come first, then the file contents. The length counts bytes, not
                // characters. Example: a 1,200-byte header and a 50,000-byte file give 51,200.
                return new LogInfo(
                        new SequenceInputStream(h, c),
                        contentLength);
            } else {
                // Any other content type holds the log text itself. It is appended to the header
                // and sent as one in-memory buffer whose byte length is the content length.
                info.append(currentLog.getContent());
                byte[] buffer = info.toString().getBytes();

                return new LogInfo(new ByteArrayInputStream(buffer), buffer.length);
            }
        }
    }

    /**
     * Provide information for sending a log: the data stream and its content
     * length.
     */
    private class LogInfo {

        /**
         * contentLength must equal the number of bytes inputStream yields, because it is sent as
         * Content-Length.
         */
        public InputStream inputStream;
        public long contentLength;

        public LogInfo(InputStream inputStream, long contentLength) {
            this.inputStream = inputStream;
            this.contentLength = contentLength;
        }
    }

    /**
     * The SendLogObserver receive notifications about the send log process.
     * Each notification methods runs in the thread that is performing the send
     * log operation so it is important that the implementation do not do
     * non-thread safe operations.
     */
    public interface SendLogObserver {

        /**
         * Called when the operation is started.
         */
        public void sendLogStarted();

        /**
         * Called when the operation is completed
         *
         * @param status the operation completion status can be one of the
         * defined SEND_LOG_STATUS_* constants.
         *
         */
        public void sendLogCompleted(int status);
    }
}
