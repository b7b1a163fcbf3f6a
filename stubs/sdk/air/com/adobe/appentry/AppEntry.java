/*
 * Stand-in for the Adobe AIR runtime's entry activity (not the real runtime).
 * The game itself would run inside AIR; here the activity only shows a plain placeholder view
 * where the game content would be, so the platform code around it can run.
 */
package air.com.adobe.appentry;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AppEntry extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView placeholder = new TextView(this);
        placeholder.setText("AIR content");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(120, 60, 140));
        setContentView(placeholder);
    }
}
