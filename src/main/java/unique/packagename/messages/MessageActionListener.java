/*
 * Callback pair for submitting or removing a message address.
 */
package unique.packagename.messages;

public  interface  MessageActionListener {
    public  void  onSubmit(String address);
    public  void  onRemove(String address);
}
