/*
 * A single callback with no arguments, so listeners read the new account state themselves.
 */
package analytics.profile;

/**
 * Told when the signed-in account changes (sign-in to another account, or sign-off).
 */
public interface ProfileListener {
    void onProfileChanged();
}
