/*
 * Checks that ClickDebouncer turns down a repeat click of one id, lets a different id through, and
 * accepts the first id again once the main looper's clock has moved 501 ms.
 */
package unique.packagename.ui.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ClickDebouncerTest {

    @Test
    public void repeatClicksOfOneIdAreRejectedForHalfASecond() {
        ClickDebouncer debouncer = new ClickDebouncer();
        assertTrue(debouncer.accept(7));
        assertFalse(debouncer.accept(7));
        assertTrue(debouncer.accept(8));
        // 501 ms is one past half a second, so the id is accepted again without the test depending
        // on whether the 500 ms bound itself counts.
        ShadowLooper.idleMainLooper(501, TimeUnit.MILLISECONDS);
        assertTrue(debouncer.accept(7));
    }
}
