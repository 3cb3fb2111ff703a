package notifications;

/**
 * Told when the news notification channel turns out to be disabled by the user.
 */
public interface NewsIdListener {
    void onNewsIdReset(int notEnabledByUser);
}
