/*
 * Implements SlideHost by keeping the StillCompositionActivity passed to its constructor.
 */
package app.webview;

import com.dallania.ui.StillCompositionActivity;

public class StillCompositionHolder implements SlideHost {

    public final StillCompositionActivity activity;

    public StillCompositionHolder(StillCompositionActivity activity)
    {
         this.activity = activity;



    }

}
