package com.jalvibex.library;

import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends reports to the report service, whose address is the setting REPORT_URL_PROPERTY.
 */
public class JalvibexInternalAdapter {
    private static final String TAG = JalvibexInternalAdapter.class.getSimpleName();

    /** System property holding the report service's URL. */
    public static final String REPORT_URL_PROPERTY = "jalvibex.reportUrl";

    /**
     * Posts the native crash report's JSON to the report service.
     *
     * @param bundle the report
     * @param isLast true for the last report of this batch
     * @return true if the service accepted it
     */
    public static boolean uploadNativeCrash(SendBundleInfo bundle, boolean isLast) {
        // The property is read on every call.
        String reportUrl = System.getProperty(REPORT_URL_PROPERTY);
        try {
            // A missing URL is handled like a network failure: it is logged and false is returned.
            if (reportUrl == null) {
                throw new IOException("No report service is set in " + REPORT_URL_PROPERTY);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl + "/native_crashes").openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // isLast is sent as "true" or "false".
                connection.setRequestProperty("X-Last-In-Batch", String.valueOf(isLast));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bundle.toJsonObject().toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Any code outside 2xx returns false, e.g. 301 / 100 = 3.
                if (code / 100 != 2) {
                    throw new IOException("Report service answered HTTP " + code);
                }
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.error(TAG, "Failed to upload native crash", e);
            return false;
        }
    }

    private JalvibexInternalAdapter() {
    }
}
