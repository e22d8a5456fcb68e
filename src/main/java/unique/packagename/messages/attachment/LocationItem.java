/*
 * Location row: bindLocation forces the square layout and decodes the markers and zoom from the
 * message body. It loads a static map image of the first marker and makes a tap open MapActivity
 * with all markers and the zoom. download and open do nothing; the row's click handler is set
 * during binding instead. A body that fails JSON parsing logs an error and shows a toast.
 */
package unique.packagename.messages.attachment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvatra.messages.Message;
import com.jalvatra.util.LogFacade;

import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;

import unique.packagename.R;
import unique.packagename.features.geolocation.GeoMarker;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.features.geolocation.MapActivity;

public class LocationItem extends AttachmentItem
{

	protected LocationItem(Message message, AdapterContext adapter)
	{
		super(message, adapter);
	}

	@Override
	public void applyLayout(MessageRowHolder holder)
	{
		holder.attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.text.setVisibility(8);
		holder.attachmentContainer.setVisibility(0);
		holder.attachmentImage.setImageResource(R.drawable.background_attachments);
		holder.downloadButton.setVisibility(8);
		holder.viewButton.setVisibility(8);
		holder.messageLayout.getLayoutParams().width = -2;
	}

	@Override
	public void download()
	{

	}



	@Override
	public void bindContent(MessageRowHolder holder)
	{
		bindLocation(holder);
	}

	@Override
	public void open()
	{

	}

	@Override
	public int getAvatarOffset()
	{
		return 0;
	}


	private void bindLocation(MessageRowHolder holder)
	{
		// Type 3 makes layoutByType size the image as a square of the shorter display side.
		holder.attachmentType = 3;
								layoutByType(holder, (String)null);
								try
								{

									// decodeMarkers returns the marker list at index 0 and the
									// zoom at index 1; the zoom is parsed from its string form.
									Object[] decoded = GeolocationManager.decodeMarkers(getBody());
									Object markersObject = decoded[0];
									Object zoomObject = decoded[1];									
									float zoomFloat = Float.parseFloat(zoomObject.toString());
									
									final LinkedList<GeoMarker> markers = (LinkedList<GeoMarker>) markersObject;
									GeoMarker location = markers.getFirst();
									
									loadImage(holder,
											buildMapUrl(location.getLatitude(),
													location.getLongitude(),
													(int) location.getAltitude(),
													300, 300), false);
									// Copied to a final local so the click listener can capture
									// it.
									final float zoom = zoomFloat;
									holder.messageLayout.setOnClickListener(new View.OnClickListener()
									{
										public void onClick(View view)
										{
											Intent intent = new Intent(adapter.context, MapActivity.class);
											intent.putExtra("intent_received_markers", markers);
											intent.putExtra("intent_zoom", zoom);
											adapter.context.startActivity(intent);
										}
									});
								}
								catch (JSONException e)
								{
									LogFacade.error("Catched Error when parsing Location JSON", e);
									Toast.makeText(adapter.context, adapter.context.getString(R.string.location_error_while_parsing_data), Toast.LENGTH_LONG).show();
								}		
	}
	
	private String buildMapUrl(double latitude, double longitude, int i,
			int width, int height)
	{
		// The URL uses a fixed zoom of 14, not the decoded zoom. Scale 2 asks for twice the
		// pixels, so 300x300 gives a 600x600 image.
		int zoom = 14;
		int scale = 2;

		// Locale.US keeps a dot as the decimal separator in the coordinates. %%7C yields the
		// literal %7C, the encoded pipe that separates the marker colour from its position.
		String url = String
				.format(Locale.US,
						"http://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&scale=%d&markers=color:blue%%7C%f,%f&sensor=true&visual_refresh=true",
						latitude, longitude, zoom, width, height, scale,
						latitude, longitude);

		LogFacade.debug(new StringBuilder().append("MessagesListAdapter: provideMapURL: result: ").append(url).toString());
		return url;
	}
}
