package unique.packagename;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import unique.packagename.registration.BeginActivity;

public class StartTest extends AppTestSupport {

    @Test
    public void launcherOpensTheBeginScreenWhenNoAccountIsActive() {
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(BeginActivity.class.getName(), next.getComponent().getClassName());
        BeginActivity begin = Robolectric.buildActivity(BeginActivity.class, next).setup().get();
        System.out.println(screenText(begin));
    }
}
