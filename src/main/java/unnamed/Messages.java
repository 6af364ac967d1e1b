package unnamed;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Stand-alone helper class for retrieving locale-specific strings from a properties file.
 */
public final class Messages {

    /**
     * Facilitating retrieval of locale-specific strings by providing an artificial abstraction layer and protecting the
     * bundle state via the helper method {@link #translate(String)}.
     */
    private static ResourceBundle bundle;

    /**
     * Returns the text for the key, or the key itself if it cannot be found.
     */
    public static String translate(final String propertyKey) {
        try {
            // A missing key or a failure to look it up returns the key itself, so the UI shows the
            // raw key instead of failing.
            return bundle.getString(propertyKey);
        } catch (Exception e) {
            return propertyKey;
        }
    }

    static {
        // The German bundle is requested regardless of the default locale; if the bundle is
        // missing, getBundle throws and the class fails to initialise.
        bundle = ResourceBundle.getBundle("META-INF/gui_labels", Locale.GERMAN);
    }
}
