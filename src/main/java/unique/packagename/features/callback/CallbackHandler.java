package unique.packagename.features.callback;

public abstract interface CallbackHandler
{
}
