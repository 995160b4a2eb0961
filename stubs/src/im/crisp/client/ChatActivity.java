package im.crisp.client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the Crisp SDK's support-chat screen (not served here): a plain screen naming the
 * configured website and the session segment (the topic) it was opened with.
 */
public class ChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Support chat: " + Crisp.websiteId + " (" + Crisp.sessionSegment + ")");
        setContentView(text);
    }
}
