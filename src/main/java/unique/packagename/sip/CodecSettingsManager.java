/*
 * Holds a fixed table of audio and video codec entries and pushes each entry's settings to the SIP
 * service. Before each full dispatch, dispatchAll rewrites every entry's enabled flag from the
 * user settings, then hands over to the inherited dispatchAll. Each flag is looked up under a key
 * derived from the codec name. dispatch sends one entry's name and two numeric values to the
 * service. Because the table is static, the flags it carries are shared by every instance of this
 * class.
 */
package unique.packagename.sip;

import android.content.Context;

import com.jalvatra.sip.AbstractSipDispatcher;
import com.jalvatra.sip.CodecProvider.CodecEntry;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;
import unique.packagename.service.ISipService;
import unique.packagename.settings.SettingsManager;

public class CodecSettingsManager extends AbstractSipDispatcher {

	/**
	 * Static and changed in place through setEnabled, so updateCodecSettings alters these entries
	 * for every user of the table. getCodecs hands out this same array, not a copy.
	 */
	private static final CodecEntry[] codecs = {
		
		new CodecEntry("G729", 1, 0, true),
		new CodecEntry("G722/16000", 0, 0, false),
		new CodecEntry("PCMU/8000", 0, 0, true),
		new CodecEntry("PCMA/8000", 0, 0, true),

		new CodecEntry("SILK/8000", 0, 0, true),
		new CodecEntry("SILK/12000", 0, 0, true),
		new CodecEntry("SILK/16000", 0, 0, true),
		new CodecEntry("SILK/24000", 0, 0, true),

		new CodecEntry("GSM/8000", 0, 0, false),
		new CodecEntry("AMR/8000/1", 2, 0, true),
		new CodecEntry("AMR-WB/16000/1", 0, 0, true),
		new CodecEntry("speex/16000", 0, 0, false),
		new CodecEntry("speex/8000", 0, 0, false),
		new CodecEntry("ILBC/8000", 0, 0, false),

		new CodecEntry("opus/48000", 8, 0, true),
		new CodecEntry("ISAC/16000", 0, 0, true),

		new CodecEntry("VP8/121", 32, 1, true),
		new CodecEntry("H264/116", 8, 1, true),
	};

	protected CodecSettingsManager(final Context context) {
		super();
	}

	@Override
	public void setManager(final ISipManager manager) {
		super.setManager(manager);
	}

	@Override
	public void clearManager() {
		super.clearManager();
	}

	@Override
	public CodecEntry[] getCodecs() {
		return codecs;
	}

    @Override
	public void dispatchAll() {
		// The flags are refreshed first so that whatever the inherited dispatchAll reads from the
		// table matches the current settings.
		updateCodecSettings(true);
		super.dispatchAll();
	}

	@Override
	public void dispatch(final CodecEntry codec) {
		try {
			LogFacade.info(codec.getName() + " - priority: " + codec.getRate() + " - type: " + codec.getPriority());
			// Service errors are only logged, so one failing codec does not throw out of dispatch.
			getSipService().setCodecPriority(codec.getName(), codec.getRate(), codec.getPriority());
		} catch (final Exception e) {
			LogFacade.error(e);
		}
	}

	private void updateCodecSettings(boolean save) {
        SettingsManager settings = VippieApplication.getSettings().getSettingsManager();
        boolean enabled;
        // With save true, each codec ends up with its stored setting. With save false, codecs that
        // were enabled are switched off and disabled ones take their stored setting. dispatchAll
        // always passes true.
        for (CodecEntry codec : codecs) {
            enabled = false;
            if (codec.isEnabled()) {
                if (save) {
                    enabled = isOn(settings.get(settingsKey(codec)));
                }
            } else {
                enabled = isOn(settings.get(settingsKey(codec)));
            }

            codec.setEnabled(enabled);
        }
    }

    /** A codec with no setting of its own stays on. */
    private static boolean isOn(SettingsManager.Setting setting) {
        // For example, a codec whose key has never been stored reads as enabled.
        return setting == null || setting.getBooleanValue();
    }

	private ISipService getSipService() {
		return SipManager.getSipService();
	}

    public String settingsKey(CodecEntry codecEntry) {
        String key = "settings_key_" + codecEntry.getName();
        // Slashes and hyphens become underscores, for example "AMR-WB/16000/1" gives
        // "settings_key_AMR_WB_16000_1".
        return key.replace("/", "_").replace("-", "_");
    }

}
