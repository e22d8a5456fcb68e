/*
 * On the first command it handles, and again after clearSipManager resets its flag, this siplink
 * manager fetches offline SMS messages, plus voicemail when the settings enable it, before the
 * normal command handling. Each fetch has its own try, so a failing SMS fetch does not prevent the
 * voicemail fetch. The flag is set even when both fail, so neither is retried until the sip
 * manager is cleared.
 */
package unique.packagename.sip;

import com.jalvatra.sip.AbstractSiplinkManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipChannel;
import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;

public class SiplinkManager extends AbstractSiplinkManager {

	private boolean messagesFetched;

	@Override
	protected void setSipManager(ISipManager manager) {
		super.setSipManager(manager);
	}

	@Override
	protected void clearSipManager() {
		messagesFetched = false;
		// The flag is reset before the superclass clears the manager, so the next command handled
		// fetches messages again.
		super.clearSipManager();
	}

	@Override
    protected void handleCommand(SiplinkCommand result) {
		if (!messagesFetched) {
			try {
				LogFacade.debug("SiplinkManager: call get offline sms messages");
				this.getSms();
			} catch (Exception ex) {
				LogFacade.error(ex);
			}

			try {
				LogFacade
						.debug("SiplinkManager: call get voicemail messages");
				if (VippieApplication.getSettings().isVoicemailEnabled()) {
					this.getVoiceMail();
				}
			} catch (Exception ex) {
				LogFacade.error(ex);
			}

		}

		messagesFetched = true;

		// Superclass handling runs after the fetches for every command.
		super.handleCommand(result);
	}

}
