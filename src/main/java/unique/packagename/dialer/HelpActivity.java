package unique.packagename.dialer;

/**
 * The "Help" entry of the more menu: the help and feedback form (layout help_feedback), whose
 * message goes to support.
 */
public class HelpActivity extends FeedbackActivity {
}
