/*
 * Holds one user returned by the server search, read from a JSON object with two-letter keys, and
 * can draw that user's avatar into an ImageView. The constructor uses getInt/getString for every
 * key, so a missing key throws JSONException and no object is built; UserSearch and VippieChecker
 * construct it from each array element. loadAvatar reads a JPEG named after the id from a fixed
 * avatars directory and shows a circular copy of it. If the file is absent, it shows the default
 * contact drawable instead.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jalvatra.util.LogFacade;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.util.FileUtils;

public class FoundUser
{
	/**
	 * The default -1 is the value UserSearch's avatar queueing treats as having no id; a built
	 * object only holds -1 if the server sent it.
	 */
	private int id = -1;
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String username = "";
	private String os = "";
	private String phoneNumber = "";
	private String country = "";
	private String city = "";
	private String timestamp = "";
	private boolean fileExists = false;

	public FoundUser(JSONObject json) throws JSONException
	{
		// Each getter throws on an absent or mistyped key, so a partly filled object never
		// escapes; UserSearch.parseResults catches this per element and skips the user.
		this.id = json.getInt("l");
		this.firstName = json.getString("fn");
		this.lastName = json.getString("ln");
		this.email = json.getString("em");
		this.username = json.getString("un");
		this.os = json.getString("os");
		this.phoneNumber = json.getString("pn");
		this.country = json.getString("co");
		this.city = json.getString("ci");
		this.timestamp = json.getString("ts");
		String fileExistsString = json.getString("fe");
		
		// Only the exact string "1" sets the flag: "fe":"1" gives true, while "0", "true" or ""
		// give false.
		this.fileExists = "1".equals(fileExistsString);
	}

	public String toString()
	{
		return String.format("%d %s %s %s %s %s %s %s %s %s file exists %s", id, firstName, lastName,
				email, username, os, phoneNumber, country, city, timestamp, fileExists);
	}

	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @return the firstName
	 */
	public String getFirstName()
	{
		return firstName;
	}

	/**
	 * @return the lastName
	 */
	public String getLastName()
	{
		return lastName;
	}

	/**
	 * @return the email
	 */
	public String getEmail()
	{
		return email;
	}

	/**
	 * @return the username
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	/**
	 * @return the country
	 */
	public String getCountry()
	{
		return country;
	}

	/**
	 * @return the city
	 */
	public String getCity()
	{
		return city;
	}

	/**
	 * @return the fileExists
	 */
	public boolean isFileExists()
	{
		return fileExists;
	}

	public void loadAvatar(Context context, ImageView imageView)
	{
		try
		{			
			BufferedInputStream bis = null;
			Bitmap bitmap = null;
				
			// The circle background goes on before any file access, so it is in place whichever
			// branch follows.
			imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.avatar_bg_circle));
			
			LogFacade.debug("xxx trying to load avatar in full size");
			
			// A missing file throws FileNotFoundException here and jumps to the catch, which swaps
			// in the default image.
			bis = new BufferedInputStream(new FileInputStream("/sdcard/Vippie/avatars/"+id+".jpg"));
			
			if (bis != null)
			{
				bitmap = FileUtils.decodeAndClose(bis);
			}
			
			if (bitmap != null) 
			{
				LogFacade.debug("xxx setting User Avatar to bitmap from device");
				Bitmap circularBitmap = MyProfileActivity.makeCircularBitmap(bitmap);	
				
				imageView.setImageBitmap(circularBitmap);
				// Once the circular bitmap is shown, the circle background is replaced by the
				// transparent colour.
				imageView.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
			}
			else
			{
				// When the file exists but yields no bitmap, only the background is reset; the
				// view's current image is left as it was.
				imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.avatar_bg_circle));		
			}
		}
		catch (FileNotFoundException e)
		{
			// Only FileNotFoundException is caught, so only a missing file reaches the default
			// avatar.
			this.showDefaultAvatar(context, imageView);
			
			LogFacade.error("FoundUser error loading avatar", e);
		}
	}

	private void showDefaultAvatar(Context context, ImageView imageView)
	{
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_round));
	}
}
