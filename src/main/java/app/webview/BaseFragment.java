/*
 * Dialog fragment that writes its GroupInfo state to the saved bundle and rebuilds it from that
 * bundle in onCreate. With no saved bundle, state must already be assigned before
 * onSaveInstanceState runs, or the save throws NullPointerException.
 */
package app.webview;

import android.content.Context;
import android.os.Bundle;

import app.config2.AppConfig;
import app.config2.GroupInfo;

public class BaseFragment extends androidx.fragment.app.DialogFragment {
    public GroupInfo state;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        state.saveToBundle(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context activity)
    {
        AppConfig applicationConfig = AppConfig.getInstance(activity);

        super.onAttach(activity);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without a saved bundle, state keeps whatever was assigned before onCreate runs.
        if (savedInstanceState!=null)
            state = new GroupInfo(savedInstanceState);
        super.onCreate(savedInstanceState);
    }


}
