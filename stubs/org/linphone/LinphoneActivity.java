// Stand-in for the SIP phone SDK: a plain placeholder for the phone screen.
package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class LinphoneActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("SIP phone screen (stand-in)");
        setContentView(text);
    }
}
