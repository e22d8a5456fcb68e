package unique.packagename.features.recomendation;

public interface RecomendationCallback {

	public void onError(String message);
	/**
	 * Receives the submitted value when the server replies with code 426.
	 */
	public void onUnavailable(String value);

	/**
	 * 
	 * @param type the recommendation type as sent by the server
	 * @param text the recommended value
	 */
	public void onRecommendation(String type, String text);

}
