package unique.packagename.presence;

/**
 * Monitor object of the presence manager.
 */
final class PresenceLock {
}
