package app.webview;

import android.content.Context;
import android.os.Bundle;

import app.config2.AppConfig;
import app.config2.GroupInfo;

import java.lang.reflect.InvocationTargetException;

public class ArgsFragment extends b.j.a.d_2 {

    public AppConfig appConfig;
    public GroupInfo state;
    @Override
    public void F(Context activity)
    {
        appConfig = AppConfig.getInstance(activity);
        super.F(activity);
    }


    @Override
    public void G(Bundle savedInstanceState) {
        // Without a saved bundle, state is built from this.g.
        state = savedInstanceState!=null ? new GroupInfo(savedInstanceState) : new GroupInfo( this.g);
        super.G(savedInstanceState);
    }

    @Override
    public void P(Bundle outState)
    {
        state.saveToBundle(outState);
    }


    /**
     * Returns null if fragmentClass has no no-argument constructor or cannot be created. A class
     * that is not an ArgsFragment throws ClassCastException. args is unused; only info goes into
     * the bundle passed to Z.
     */
    public static ArgsFragment newInstance2(Class fragmentClass, GroupInfo info, Bundle args) {

        ArgsFragment theFragment;

        try {
            theFragment = (ArgsFragment) fragmentClass.getDeclaredConstructor().newInstance();
        }
        catch (    InstantiationException
                | IllegalAccessException
                | InvocationTargetException
                | NoSuchMethodException e)
        {
            return null;
        }

        Bundle _args = new Bundle();
        info.saveToBundle(_args);

        theFragment.Z(_args);
        return theFragment;
    }

}
