/*
 * Callbacks that DidOfferProvider invokes on the worker threads it starts; results and errors
 * arrive between onLoadStarted and onLoadFinished.
 */
package unique.packagename.features.did;

import java.util.ArrayList;
import java.util.TreeMap;

public interface DidOfferListener
{
	void onDidsLoaded(ArrayList<DidNumber> dids);
	void onOffersLoaded(TreeMap<String, DidOffer[]> offers);
	void onAreasLoaded(ArrayList<AreaOffer> area);
	void onDidBought(DidNumber number);
	void onInsufficientBalance();
	void onNumberTaken();
	void onError(String message);
	void onLoadStarted();
	void onLoadFinished();
	void onLoadFailed();
}
