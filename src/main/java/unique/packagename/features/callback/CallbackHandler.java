/*
 * Contract for callback handlers; it declares only a listener type.
 */
package unique.packagename.features.callback;

public abstract interface CallbackHandler
{
  // hears callback results
  public static abstract interface ICallbackListener
  {
  }
}
