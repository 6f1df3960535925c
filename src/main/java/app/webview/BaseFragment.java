package app.webview;

import android.content.Context;
import android.os.Bundle;

import app.config2.AppConfig;
import app.config2.GroupInfo;

public class BaseFragment extends b.j.a.c_2 {
    public GroupInfo state;

    @Override
    public void P(Bundle outState)
    {
        state.saveToBundle(outState);
        super.P(outState);
    }

    @Override
    public void F(Context activity)
    {
        AppConfig applicationConfig = AppConfig.getInstance(activity);

        super.F(activity);
    }


    @Override
    public void G(Bundle savedInstanceState) {
        // Without a saved bundle, state keeps whatever was assigned before G runs.
        if (savedInstanceState!=null)
            state = new GroupInfo(savedInstanceState);
        super.G(savedInstanceState);
    }


}
