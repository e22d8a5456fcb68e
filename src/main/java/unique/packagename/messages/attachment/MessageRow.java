/*
 * Rows fill a holder with bind and set its visibility with applyLayout.
 */
package unique.packagename.messages.attachment;

public interface MessageRow
{
	public abstract void bind(MessageRowHolder holder);
    
	public abstract void applyLayout(MessageRowHolder holder);
}
