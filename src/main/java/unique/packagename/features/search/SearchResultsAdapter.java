/*
 * List adapter that draws FoundUser rows in one of three layouts, picked by the mode given at
 * construction. Mode 1 leads with the username, mode 2 with the phone number, and any other mode
 * with the full name over the e-mail. Rows reuse their inflated views through a ViewHolder stored
 * in the view tag. Avatars are read from thumbnail files during getView; when the user has no file
 * flag, or the file is missing or undecodable, the placeholder is shown. setUsers only stores the
 * list, so the caller must call notifyDataSetChanged.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.util.FileUtils;
import unique.packagename.util.StringUtils;

public class SearchResultsAdapter extends BaseAdapter 
{
	/**
	 * Null until setUsers is called; getCount then returns 0, so getView and getItem are not
	 * reached for an empty adapter.
	 */
	private ArrayList<FoundUser> users;
	private int mode;
	private LayoutInflater inflater;
	private Context context;

	public SearchResultsAdapter(Context context, int mode)
	{
		this.mode = mode;
		
		inflater = LayoutInflater.from(context);
		
		this.context = context;
	}
	
	public void setUsers(ArrayList<FoundUser> users)
	{
		// Keeps the caller's list itself, so later changes to that list show up here after the
		// next notifyDataSetChanged.
		this.users = users;
	}

	public int getCount() 
	{
		return users != null ? users.size() : 0;
	}

	public Object getItem(int position) 
	{
		return users.get(position);
	}

	public long getItemId(int position) 
	{
		// All rows report id 0, so row identity comes only from position.
		return 0;
	}

	public void clearUsers() 
	{
		// Empties the shared list in place, which also empties the caller's list, then redraws; it
		// does nothing while no list is set.
		if (users != null)
		{
			users.clear();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Caches the three child views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder
	{
		private ImageView avatarView;
		private TextView nameView;
		private TextView detailView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		if (convertView == null)
		{
			// Inflated without a parent, so layout parameters on the row's root element are not
			// applied.
			convertView = inflater.inflate(R.layout.search_list_row, null);
			
			holder = new ViewHolder();
			
			holder.avatarView = (ImageView) convertView.findViewById(R.id.search_row_avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.search_first_row);
			holder.detailView = (TextView) convertView.findViewById(R.id.search_second_row);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		FoundUser foundUser = users.get(position);
		
		// Mode 3 and unknown modes both use the default row.
		switch (mode)
		{
			case 1:
				return bindNameRow(users.get(position), convertView, holder);
				
			case 2:
				return this.bindPhoneRow(foundUser, convertView, holder);
			
			case 3:
				return this.bindDefaultRow(foundUser, convertView, holder);
			
				default:
				return this.bindDefaultRow(foundUser, convertView, holder);
		}
	}
	
	private View bindDefaultRow(FoundUser foundUser, View convertView,
			ViewHolder holder)
	{
		String email = foundUser.getEmail();

		holder.detailView.setText(email);
		
		String fullName = new StringBuilder().append(foundUser.getFirstName()).append(" ").append(foundUser.getLastName()).toString();
		// The name is hidden first so a recycled row that showed a name does not keep it visible
		// when this user has none.
		holder.nameView.setVisibility(View.GONE);
		
		// First and last name are joined with a space, so two empty parts give " "; the test
		// relies on isBlank treating whitespace as blank. When no name shows, the detail line
		// falls back to phone, then e-mail, then country.
		if (!StringUtils.isBlank(fullName)) 
		{
			holder.nameView.setText(fullName);
			holder.nameView.setVisibility(View.VISIBLE);
		}
		else if (!StringUtils.isEmpty(foundUser.getPhoneNumber()))
		{
			holder.detailView.setText(foundUser.getPhoneNumber());		
			holder.detailView.setVisibility(View.VISIBLE);
		}
		else if (!StringUtils.isEmpty(foundUser.getEmail()))
		{
			holder.detailView.setText(foundUser.getEmail());		
			holder.detailView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.detailView.setText(foundUser.getCountry());		
			holder.detailView.setVisibility(View.VISIBLE);
		}	
		
		// Recycled rows always get a fresh image, either the thumbnail or the placeholder, so a
		// previous user's avatar never lingers.
		if (foundUser.isFileExists())
		{
			loadThumbnail(String.valueOf(foundUser.getId()), holder.avatarView);
		}
		else
		{
				this.showPlaceholderAvatar(holder.avatarView);
		}
		
		return convertView;
	}

	private View bindPhoneRow(FoundUser foundUser,
			View convertView, ViewHolder holder)
	{
		// In phone mode the number heads the row, and with no name it is repeated as the detail
		// line.
		holder.nameView.setText(foundUser.getPhoneNumber());
		
		String fullName = new StringBuilder().append(foundUser.getFirstName()).append(" ").append(foundUser.getLastName()).toString();
		
		if (!StringUtils.isBlank(fullName)) 
		{
			holder.detailView.setText(fullName);
			holder.detailView.setVisibility(View.VISIBLE);
		}
		else if (!StringUtils.isEmpty(foundUser.getPhoneNumber()))
		{
			holder.detailView.setText(foundUser.getPhoneNumber());		
			holder.detailView.setVisibility(View.VISIBLE);
		}
		else if (!StringUtils.isEmpty(foundUser.getEmail()))
		{
			holder.detailView.setText(foundUser.getEmail());		
			holder.detailView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.detailView.setText(foundUser.getCountry());		
			holder.detailView.setVisibility(View.VISIBLE);
		}	
		
		if (foundUser.isFileExists())
		{
			loadThumbnail(String.valueOf(foundUser.getId()), holder.avatarView);
		}
		else
		{
				this.showPlaceholderAvatar(holder.avatarView);
		}
		
		return convertView;
	}

	private View bindNameRow(FoundUser foundUser, View convertView,
			ViewHolder holder)
	{
		// In name mode the username always heads the row and the full name, if any, goes
		// underneath.
		holder.nameView.setText(foundUser.getUsername());
		holder.nameView.setVisibility(View.VISIBLE);
		
		String fullName = new StringBuilder().append(foundUser.getFirstName()).append(" ").append(foundUser.getLastName()).toString();
		
		if (!StringUtils.isBlank(fullName)) 
		{
			holder.detailView.setText(fullName);
			holder.detailView.setVisibility(View.VISIBLE);
		}
		else if (!StringUtils.isEmpty(foundUser.getPhoneNumber()))
		{
			holder.detailView.setText(foundUser.getPhoneNumber());		
			holder.detailView.setVisibility(View.VISIBLE);
		}
		else if (!StringUtils.isEmpty(foundUser.getEmail()))
		{
			holder.detailView.setText(foundUser.getEmail());		
			holder.detailView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.detailView.setText(foundUser.getCountry());		
			holder.detailView.setVisibility(View.VISIBLE);
		}	
		
		if (foundUser.isFileExists())
		{
			loadThumbnail(String.valueOf(foundUser.getId()), holder.avatarView);
		}
		else
		{
				this.showPlaceholderAvatar(holder.avatarView);
		}
		
		return convertView;
	}

	private void loadThumbnail(String id, ImageView imageView)
	{
		if (StringUtils.isEmpty(id))
			return;

			loadThumbnailFile(id, imageView);	
		
	}

	private void loadThumbnailFile(String id, ImageView imageView)
	{
		try
		{
			BufferedInputStream bis = null;
			Bitmap bitmap = null;

			// The file is opened synchronously inside getView. Id 42 reads
			// "/sdcard/Vippie/avatars/temp/42_thumbnail.jpg".
			bis = new BufferedInputStream(new FileInputStream("/sdcard/Vippie/avatars/temp/" + id + "_thumbnail.jpg"));
			
			if (bis != null)
			{
				bitmap = FileUtils.decodeAndClose(bis);
			}
			
			// An undecodable file sets the placeholder, as a missing file does.
			if (bitmap == null) 
			{
				this.showPlaceholderAvatar(imageView);
				return;
			}
			
			imageView.setImageBitmap(bitmap);
		}
		catch (FileNotFoundException e)
		{			
				this.showPlaceholderAvatar(imageView);		
			e.printStackTrace();
		}
	}
	
	protected void showPlaceholderAvatar(ImageView avatar)
	{
		// Protected, so a subclass can choose a different placeholder.
		avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_list_contact));
	}
}
