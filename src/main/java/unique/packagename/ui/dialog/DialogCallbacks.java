/*
 * Callback for dialog buttons, receiving the dialog and an optional payload.
 */
package unique.packagename.ui.dialog;

public interface DialogCallbacks {
	public static interface ButtonCallback { void onClick(RegistrationDialog dialog, Object... payload); }
}
