/*
 * Checks a purchase licence against a remote HTTP API and reports one of the four Result values.
 * verify returns SKIP unless isPolymartDistribution holds. Otherwise it builds one HttpClient and
 * passes it first to isServiceAvailable and then to verifyPurchase, so a failed status check stops
 * before the purchase request is sent. Any exception from either request is caught and reported as
 * SERVICE_UNAVAILABLE, the same as a non-200 status reply.
 */
package io.eldevan.mineCommunicationR.core.license;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Logger;

public final class LicenseVerifier {

    private static final String POLYMART_PLACEHOLDER = "%%__POLYMART__%%";
    private static final String LICENSE_PLACEHOLDER = "%%__LICENSE__%%";
    private static final String RESOURCE_PLACEHOLDER = "%%__RESOURCE__%%";

    private static final String STATUS_URL = "https://api.polymart.org/v1/status";
    private static final String VERIFY_URL = "https://api.polymart.org/v1/verifyPurchase?license=%s&resource_id=%s";

    /**
     * Used both as the client's connect timeout and as each request's own timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    public enum Result {
        SUCCESS,
        SKIP,
        SERVICE_UNAVAILABLE,
        INVALID_LICENSE
    }

    /**
     * Only the static verify method is meant to be used, so no instances are made.
     */
    private LicenseVerifier() {}

    public static Result verify(Logger logger) {
        if (!isPolymartDistribution()) {
            return Result.SKIP;
        }

        try {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(TIMEOUT)
                    .build();

            if (!isServiceAvailable(client)) {
                logger.severe("License verification service is temporarily unavailable. Please try again later.");
                return Result.SERVICE_UNAVAILABLE;
            }

            if (!verifyPurchase(client)) {
                logger.severe("License verification failed. Please ensure you have purchased this plugin from Polymart.");
                return Result.INVALID_LICENSE;
            }

            logger.info("License verified successfully.");
            return Result.SUCCESS;

        } catch (Exception e) {
            logger.severe("License verification service is temporarily unavailable. Please try again later.");
            return Result.SERVICE_UNAVAILABLE;
        }
    }

    private static boolean isPolymartDistribution() {
        // True only when the constant's text is exactly "1"; the literal-first equals cannot
        // throw.
        return "1".equals(POLYMART_PLACEHOLDER);
    }

    private static boolean isServiceAvailable(HttpClient client) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(STATUS_URL))
                .timeout(TIMEOUT)
                .GET()
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Only an exact 200 counts as available; the default HttpClient does not follow redirects,
        // so a 301 reply also yields false.
        return response.statusCode() == 200;
    }

    private static boolean verifyPurchase(HttpClient client) throws Exception {
        // Fills the two %s slots in order, licence first and resource id second, with the values
        // inserted as they are.
        String url = String.format(VERIFY_URL, LICENSE_PLACEHOLDER, RESOURCE_PLACEHOLDER);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .GET()
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != 200) {
            return false;
        }

        String body = response.body();
        // A plain substring test rather than a JSON parse: {"success":true} and {"success": true}
        // pass, while any other spacing or a false value fails.
        return body.contains("\"success\":true") || body.contains("\"success\": true");
    }
}
