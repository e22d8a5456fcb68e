/*
 * Classifies a search string as an e-mail, a phone number or a username and posts it to the
 * server's search endpoint on a new thread. It parses the JSON array reply into FoundUser objects
 * and passes them to the UserSearchView method for that type. It then queues avatar downloads on a
 * handler: a thumbnail for each user when there are several results, and a full-size image when
 * there is one. Every fetch is followed by refreshView. View calls come from the worker thread and
 * the handler's looper, so the view must move UI work to its own thread.
 */
package unique.packagename.features.search;

import android.os.Handler;
import android.os.Message;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.LooperThreadHolder;
import unique.packagename.util.StringUtils;

public class UserSearch
{
	private UserSearchView view;
	/**
	 * Built once, when the class initialises, from the wrapper's server URL; VippieChecker posts
	 * to the same address.
	 */
	public static final String SEARCH_URL = PJSIPWrapper.getServerUrl()+"/search.ashx";
	
	public UserSearch(UserSearchView view)
	{
		this.view = view;
	}
	
	public void search(String criteria)
	{
		String detectType = detectType(criteria);
		
		if ("pn".equals(detectType))
		{
			// Only phone numbers are normalised before sending; e-mails and usernames go out as
			// typed.
			criteria = SipContactsSynchronizationManager.prepareNumber(criteria);
		}
				
		queryServer(criteria, detectType);
	}

	protected void queryServer(final String value, final String type)
	{
		new Thread() {
       @Override
       public void run() 
       {
    	   String response = null;
  			List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);

  			// The request has a single parameter keyed by the detected type, for example
  			// "john_doe" is sent as un=john_doe.
  			nvps.add(new BasicNameValuePair(type, value));
  			
	    	FastPostHttp post = new FastPostHttp();
	    	
	    	try
	    	{
	    		// Any exception leaves response null, and handleResponse then treats it as no
	    		// results.
	    		response = post.post(nvps, SEARCH_URL);
	    	}
	    	catch (Exception e)
	    	{
	    		LogFacade.error("Error deactivating account ", e);
	    	}
	    	
	    		
	    	handleResponse(type, response);
    	    
    	   LogFacade.debug("Response: \n" + response);
       }
}.start();
	}

	private void handleResponse(String type, String response) 
	{
		// Only a null or empty reply calls showNoResults; a reply that is not a JSON array yields
		// an empty list and goes to notifyView instead.
		if (StringUtils.isEmpty(response))
		{
			view.showNoResults();
		}
		else
		{
			ArrayList<FoundUser> users = parseResults(response);
			
			notifyView(type, users);
			
			// Avatar work is queued only after the view has received the list.
			if (users.size() > 1)
			{
				handleMultipleResults(users);
			}
			else if (users.size() == 1)
			{
				selectUser(users.get(0));
			}
		}
	}

	private void notifyView(String type, ArrayList<FoundUser> users) 
	{
		// A type outside these four reaches no view method.
		if ("q".equals(type))
			view.showQueryResults(users);
		else if ("em".equals(type))
			view.showEmailResults(users);
		else if ("pn".equals(type))
			view.showPhoneResults(users);
		else if ("un".equals(type))
			view.showUsernameResults(users);
		
	}
	
	/**
	 * Messages with what 1 fetch a temporary thumbnail and what 3 fetch a full-size avatar, both
	 * keyed by the user id in obj; what 2 just refreshes the view. Each UserSearch creates its own
	 * looper holder for this handler.
	 */
	private Handler handler = new Handler(new LooperThreadHolder().getLooper()) 
	{
		public void handleMessage(Message msg) 
		{
            switch(msg.what) 
            {
            	case 1:
            		LogFacade.debug("xxx Handler started, downloading temp Avatar");
            		// Fetches run one at a time on the handler's looper, so each message waits for
            		// the download before it.
            		VippieApplication.getSipManager().getAvatarManager().fetchTempThumbnail((String) msg.obj);
            		scheduleViewUpdate();
            		break;
            		
					case 2:
						LogFacade.debug("xxx Update View");
						view.refreshView();
						break;
						
					case 3:
						LogFacade.debug("xxx Handler started, downloading Avatar");
						VippieApplication.getSipManager().getAvatarManager().fetchFullSize((String) msg.obj);
						scheduleViewUpdate();
						break;
            }
		}
		};

	public void selectUser(FoundUser foundUser)
	{
		// Cancels every pending full-size and thumbnail fetch, so only the newly selected user's
		// download stays queued.
		handler.removeMessages(3);
		handler.removeMessages(1);
		
		queueAvatar(foundUser);
	}

	private void handleMultipleResults(ArrayList<FoundUser> users)
	{
		// Cancels pending thumbnails only; a full-size fetch already queued still runs.
		handler.removeMessages(1);
		queueAvatars(users);		
	}

	private String detectType(String criteria)
	{
		// E-mail is tested on the raw text before sanitising, so an address made only of digits
		// still counts as e-mail.
		if (EmailValidator.isValid(criteria))
		{
			return "em";
		}
		
		String sanitized = sanitize(criteria);
		
		// After sanitising, "+48 123-456" becomes "48123456" and is a phone number, while "1.2"
		// keeps its dot and falls through to username.
		if (sanitized.matches("\\d+"))
		{
			return "pn";
		}
		
		return "un";
	}

	private String sanitize(String criteria)
	{
		return criteria.replaceAll("[^a-zA-Z0-9.*_]", "");
	}

	private ArrayList<FoundUser> parseResults(String content)
	{
		ArrayList<FoundUser> users = new ArrayList<FoundUser>();
		
		try
		{
		JSONArray results = new JSONArray(content);
		
		
			// A bad element is logged and skipped, while an unparsable reply returns an empty
			// list.
			for (int i=0; i < results.length(); i++)
			{
				try
				{
					JSONObject result = results.getJSONObject(i);
					FoundUser foundUser = new FoundUser(result);

					users.add(foundUser);
				}
				catch (Exception e)
				{	
					LogFacade.error("UserSearch: error parsing found user as JsonObject", e);
				}
			}
		
		}
		catch (JSONException e1)
		{
			LogFacade.error("UserSearch: error parsing response as JsonArray", e1);
		}
		
		return users;
	}

	private void queueAvatars(ArrayList<FoundUser> users)
	{
		for (FoundUser foundUser : users)
		{
			// Users without the file flag, or with id -1, get no download request.
			if (foundUser.isFileExists() && foundUser.getId() != -1)
			{
				queueThumbnail(String.valueOf(foundUser.getId()));
			}
		}		
	}

	private void queueAvatar(FoundUser foundUser)
	{
		if (foundUser.isFileExists() && foundUser.getId() != -1)
		{
			queueAvatarDownload(String.valueOf(foundUser.getId()));
		}		
	}
	

	private void queueThumbnail(String id)
	{
		Message msg = handler.obtainMessage(1, id);
		handler.sendMessage(msg);						
	}
	
	private void queueAvatarDownload(String id) 
	{
		Message msg = handler.obtainMessage(3, id);
		handler.sendMessage(msg);
	}
	
	private void scheduleViewUpdate()
	{
		LogFacade.debug("Shedule View Update!");
		// Calls refreshView directly on the calling thread instead of sending message 2.
		view.refreshView();
	}
}
