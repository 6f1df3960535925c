package app.webview;

import android.content.Context;
import android.os.Bundle;

import app.config2.AppConfig;
import app.config2.GroupInfo;

import java.lang.reflect.InvocationTargetException;

public class ArgsFragment extends androidx.fragment.app.Fragment {

    public AppConfig appConfig;
    public GroupInfo state;
    @Override
    public void onAttach(Context activity)
    {
        appConfig = AppConfig.getInstance(activity);
        super.onAttach(activity);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without a saved bundle, state is built from the arguments.
        state = savedInstanceState!=null ? new GroupInfo(savedInstanceState) : new GroupInfo( getArguments());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        state.saveToBundle(outState);
    }


    /**
     * Returns null if fragmentClass has no no-argument constructor or cannot be created. A class
     * that is not an ArgsFragment throws ClassCastException. args is unused; only info goes into
     * the bundle passed to setArguments.
     */
    public static ArgsFragment newInstance(Class fragmentClass, GroupInfo info, Bundle args) {

        ArgsFragment theFragment;

        try {
            theFragment = (ArgsFragment) fragmentClass.getDeclaredConstructor().newInstance();
        }
        catch (    java.lang.InstantiationException
                | IllegalAccessException
                | InvocationTargetException
                | NoSuchMethodException e)
        {
            return null;
        }

        Bundle _args = new Bundle();
        info.saveToBundle(_args);

        theFragment.setArguments(_args);
        return theFragment;
    }

}
