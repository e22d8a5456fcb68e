/*
 * Declares an activity with no behavior beyond what BaseActivity gives.
 */
package unique.packagename;

public class EmptyActivity extends BaseActivity {

}
