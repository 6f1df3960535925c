/*
 * Activity base that carries a serialized MessageBase scope. startForScope passes it under "scope"
 * when starting a session activity, onCreate reads it back from the intent extras, and it is saved
 * with the session state. onStart fetches the CookieBridge for this activity.
 */
package app.webview;

import android.os.Bundle;

import app.config2.MessageBase;
import app.image2.CookieBridge;

public abstract class ScopedBaseFragment extends BaseActivity {

    public MessageBase scope;

    public void startForScope(BaseActivity b, MessageBase item) {
        Bundle args = new Bundle();
        args.putSerializable("scope", item);
        startSessionActivity(b, 2, args);
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        Bundle b = getIntent().getExtras();
        scope = (MessageBase)b.getSerializable("scope");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        session.saveToBundle(outState);
        outState.putSerializable("scope", scope);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        CookieBridge.get(this);
    }
}
