// Stand-in for the support library's ActionBarActivity, which no served package holds.
package android.support.v7.app;

public class ActionBarActivity extends android.support.v4.app.FragmentActivity {
}
