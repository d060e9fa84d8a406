/*
 * Holds the base URL as a static mutable value read by each new RequestBuilder.
 */
package net.obverel;

public class ServerConfig {
    private static String baseUrl = "https://api.example";

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }
}
