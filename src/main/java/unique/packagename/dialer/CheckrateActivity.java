/*
 * Queries the call rate for a dialled prefix through the CheckRate feature and shows destination,
 * rate and duration. Results from the listener are posted as message 1 to resultHandler, which
 * writes them into the three views. If the intent carries EXTRA_PREFIX, the input is hidden and
 * the query runs at once; otherwise the user types a prefix and presses check. The listener is
 * added in onCreate and removed in onDestroy.
 */
package unique.packagename.dialer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.rate.CheckRate;
import unique.packagename.settings.SettingsContract;
import unique.packagename.widget.Button;

public class CheckrateActivity extends BaseActivity
{
    private CheckRate.RateListener  checkrateListener = new CheckRate.RateListener()
                                                        {
                                                            @Override
                                                            public void onRateInfo(final CheckRate.RateInfo info)
                                                            {
                                                                // Results are not applied directly. They go to
                                                                // resultHandler as message 1 with the info object
                                                                // attached, so only the handler touches the views.
                                                                resultHandler.sendMessage(resultHandler.obtainMessage(1, info));
                                                            }
                                                        };
                                                        
    /**
     * Created while the activity is built on the main thread, so handleMessage updates views on
     * the UI thread.
     */
    private Handler                 resultHandler = new Handler()
                                                        {
                                                            @Override
                                                            public void handleMessage(Message msg)
                                                            {
                                                                switch (msg.what)
                                                                {
                                                                    case 1:
                                                                    {
                                                                        final CheckRate.RateInfo info = (CheckRate.RateInfo)msg.obj;
                                                                        destinationView.setText(info.destination);
                                                                        rateView.setText(info.rate);
                                                                        durationView.setText(info.duration);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        };
    
    private TextView                title;
    private EditText                prefixEdit;
    private TextView                destinationView;
    private TextView                rateView;
    private TextView                durationView;
    private Button                  checkButton;
    private Button                  cancelButton;
    
    private String                  prefix; 
    private CheckRate               checkrate;
    
    /*************************************************************************
     * Activity lifecycle
     *************************************************************************/

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        checkrate = VippieApplication.getFeatures().getCheckRate(); 
        // Without the feature the screen closes before any view is set up.
        if (checkrate == null)
        {
            finish();
            return;
        }
        setContentView(R.layout.checkrate);
        prefix = getIntent().getStringExtra("EXTRA_PREFIX");
        title = (TextView)findViewById(R.id.checkrate_title);
        title.setText(R.string.checkrate_title);
        
        prefixEdit = (EditText)findViewById(R.id.checkrate_prefix);
        destinationView = (TextView)findViewById(R.id.checkrate_info_destination_value);
        rateView = (TextView)findViewById(R.id.checkrate_info_rate_value);
        durationView = (TextView)findViewById(R.id.checkrate_info_duration_value);
        checkButton = (Button)findViewById(R.id.checkrate_btn_checkrate);
        cancelButton = (Button)findViewById(R.id.checkrate_btn_cancel);

        checkButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                prefix = prefixEdit.getText().toString();
                checkRate();
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        checkrate.addListener(checkrateListener);
        
        // A prefix from the intent turns the screen into a one-shot result view with no input.
        if (prefix != null)
        {
            prefixEdit.setVisibility(View.GONE);
            checkButton.setVisibility(View.GONE);
            checkRate();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // checkrate is null when onCreate finished early, so there is no listener to remove.
        if (checkrate != null)
        {
            checkrate.removeListener(checkrateListener);
            checkrate = null;
        }
    }
    
    /*************************************************************************
     * Helpers
     *************************************************************************/
    
    protected final void checkRate()
    {
        // A null or empty prefix starts no query and leaves the previous results on screen.
        if (prefix == null || prefix.length() == 0)
            return;
        
        // Old results are cleared before the request, so stale values never show beside a new
        // prefix.
        destinationView.setText(null);
        rateView.setText(null);
        durationView.setText(null);
        
        try
        {
            // The query uses the login and password from settings. Any failure is logged, and the
            // result views stay empty.
            final SettingsContract settings = VippieApplication.getSettings();
            checkrate.checkRate(settings.getLogin(), settings.getPassword(), prefix);
        }
        catch (final Exception e)
        {
            LogFacade.info(e.getMessage(), e);
        }
    }
}
