/*
 * Bundles contact row selection and context-menu callbacks into one listener type.
 */
package unique.packagename.contacts;

public interface ContactCallbacks extends ContactSelectListener, ContactMenuListener {}
