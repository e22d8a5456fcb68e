package unique.packagename.presence;

/**
 * Subscribes to and unsubscribes from the contacts' presence resource list; AppBackgroundHandler
 * calls it when the application comes to the foreground or goes to the background.
 */
public interface PresenceSubscriber {
    void subscribeToResourceList();

    void unsubscribeFromResourceList();
}
