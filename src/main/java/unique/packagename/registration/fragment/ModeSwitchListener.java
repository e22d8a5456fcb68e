package unique.packagename.registration.fragment;

/**
 * Implemented by the host activity so a page can request a registration mode swap.
 */
public interface ModeSwitchListener {
	/** Switches the sign up page between its registration modes. */
	public void toggleMode();
}
