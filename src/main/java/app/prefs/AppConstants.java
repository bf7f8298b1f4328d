/*
 * Compile-time constants for the default server, the web pages, the contact address and the
 * donation app, used wherever no setting replaces them.
 */
package app.prefs;

/**
 * The app's fixed addresses.
 */
public final class AppConstants {

    private AppConstants() {
    }

    /** The server's address; PrefsStore's server_url setting overrides it. */
    public static final String serverUrl = "https://celltracker.solnenor.de/api/";
    public static final String websiteUrl = "https://celltracker.solnenor.de/";
    public static final String privacyPolicyUrl = "https://celltracker.solnenor.de/privacy.html";
    public static final String contactEmail = "celltracker@solnenor.de";
    public static final String donatePackage = "de.solnenor.donate";
    /**
     * Built from donatePackage, so the store page opens for exactly the package that
     * isDonateAppInstalled looks for.
     */
    public static final String donateUrl = "market://details?id=" + donatePackage;
}
