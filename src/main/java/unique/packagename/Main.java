/*
 * Launcher activity that decides which screen opens first. It can exit at once on a launch extra;
 * otherwise it initializes the application, creates storage folders and updates the first-launch
 * date and launch counter used for the feedback request. Without an active account it writes a
 * marker file and starts activation; with one it forwards the incoming intent to the intro or
 * dialer and finishes itself.
 */
package unique.packagename;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import unique.packagename.activation.ActivationHandler;
import unique.packagename.registration.BeginActivity;
import unique.packagename.registration.DeviceIdentifier;
import unique.packagename.registration.intro.Intro;
import unique.packagename.settings.SettingsManager;
import unique.packagename.util.NativeCallInterceptor;
import unique.packagename.util.ShareActionHelper;

/**
 * Main activity - welcome activity for application.
 * It handles settings, checks activation status and allows for activation if necessary.
 */
public class Main extends BaseActivity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A launch extra of 1 closes this activity before any initialization runs.
        if (handleLaunchExtra(getIntent()))
        	return;

        VippieApplication.initialize();        
        
        LogFacade.debug("New device Id sip instance like: "+DeviceIdentifier.getFormattedDeviceId());
        LogFacade.debug("New device Id for reg: "+DeviceIdentifier.getHardwareId(this));
        
        createDirectories();
        
        Settings settings = VippieApplication.getSettings();
        
        SettingsManager settingsManager = VippieApplication.getSettings().getSettingsManager();
        
        if (!settingsManager.get("feedback_request_shown").getBooleanValue())
        {

        	//request for feedback update
        	String day = settingsManager.get("key_first_launch_date").getValue();

        	// A stored 0 means no first-launch date yet; the current time in milliseconds is saved
        	// once and kept on later launches.
        	if (Long.parseLong(day) == 0)
        	{
        		long currentDay = System.currentTimeMillis();
        		settingsManager.get("key_first_launch_date").setValue(currentDay + "");
        		settingsManager.save();
        	}
        

        	//if request not shown yet and this not a first run of app
        	if (!settingsManager.get("settings_key_first_run").getBooleanValue())
        	{
        		//get launch counter
        		int launchCounter = settingsManager.get("launch_counter").getIntValue();
        		//increase launch counter
        		launchCounter++;
        		//save and log launch counter
        		settingsManager.get("launch_counter").setValue(launchCounter);
        		// Saved on every counted launch, e.g. a stored 4 becomes 5; counting stops once
        		// feedback_request_shown is true and skips launches while settings_key_first_run
        		// is true.
        		settingsManager.save();
        		LogFacade.debug("App launch counter value: " + launchCounter);
        	}
        }

        // Without an active account the activation flow runs; otherwise the intro (until seen) or the dialer opens.
        if (!settings.isAccountActive()){
	    	writeListFile(this);
	    	
	    	ActivationHandler activationHandler = VippieApplication.getInstance().getActivationHandler();
	    	if(activationHandler.isEnabled()){
	    		// Main is not finished on this path, so it stays below BeginActivity in the task.
	    		startActivity(new Intent(this, BeginActivity.class));
	    	}else{
	    		activationHandler.openActivation(this);
	    		finish();
	    	}
    	}else{
			Intent intent = null;
			if(settings.wasIntroShown()){
				intent = new Intent(this, DialerTabsActivity.class);
			}else{
				intent = new Intent(this, Intro.class);
			}
			Intent rIntent = getIntent();
			// Copies call and share data from the launching intent so the next screen can act on
			// it; a share also starts in a new task.
			NativeCallInterceptor.forwardIntent(rIntent, intent);
			ShareActionHelper.copyShareIntent(rIntent, intent);
			if (ShareActionHelper.isShareIntent(rIntent)) {
				LogFacade.debug("Received share action in Main Activity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			startActivity(intent);
			// Finishing keeps back navigation from returning to this routing screen.
			finish();
		}
    }

    private boolean handleLaunchExtra(Intent intent) {
		int extra = intent.getIntExtra("key_extra", 0);

		switch (extra) {
			case 1: {
				finish();
				return true;
			}
			default: {
				return false;
			}
		}
    }

    protected void createDirectories(){
    	createDirectory("/sdcard/Vippie/attachments/");
    	createDirectory("/sdcard/Vippie/attachments/");
    	createDirectory("/sdcard/Vippie/avatars/");
    	createDirectory("/sdcard/Vippie/avatars/temp/"); 	
    }
	    
    /**
     * Returns true when the directory already exists or mkdirs creates it; a false result is
     * logged.
     */
    public static boolean createDirectory(String directory){
		File dir = new File(directory);
	    boolean created = true;
	    if (!dir.exists() && !dir.mkdirs()) {
	        LogFacade.error("Problem creating direcotry" + directory);
	        created = false;
	    }  
	    return created;
		
	}
    
	
	/**
	 * Writes the text "error" to the private file "vconlist", replacing earlier content; a file,
	 * I/O or runtime exception prints a trace and returns false.
	 */
	public static Boolean writeListFile(Context context){
        String fileContent = "error";
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("vconlist", Context.MODE_PRIVATE);
            if (fos != null)
            {
                fos.write(fileContent.getBytes());
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (RuntimeException  e) {
            e.printStackTrace();
            return false;
        }
		
		return true;
	}
}
