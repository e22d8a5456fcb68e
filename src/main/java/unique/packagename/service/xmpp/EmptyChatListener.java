/*
 * Implements ChatListener with no members, for callers that need a listener instance.
 */
package unique.packagename.service.xmpp;

public class EmptyChatListener implements ChatListener{
}
