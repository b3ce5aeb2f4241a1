// Stand-in for the chat SDK's chat screen, not a chat service: a plain screen showing the
// visitor's name, email and phone that the app set.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        VisitorInfo info = ZopimChat.getVisitorInfo();
        if (info != null)
            view.setText(info.name + "\n" + info.email + "\n" + info.phoneNumber);
        setContentView(view);
    }
}
