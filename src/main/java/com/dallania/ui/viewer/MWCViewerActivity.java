/*
 * Shows a slide viewer fragment in a fullscreen, screen-on activity. onCreate applies immersive
 * system UI flags and keeps them applied, and it builds a ForumActionHandler presenter from the
 * inherited session. It then adds a SlideViewerFragment tagged "viewer" into a container made in
 * code, passing the scope and session in its arguments. As the fragment's ViewerListener, the
 * activity forwards page changes to the presenter, opens an info dialog for selected items and
 * finishes when the viewer closes.
 */
package com.dallania.ui.viewer;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.config2.Message2;
import app.model.DatedItem;
import app.model.Thumbnail;
import app.model.Widget;
import app.webview.ScopedBaseFragment;
import app.webview.SlideInfoDialog;
import app.player.control.ActionDialogCallback;
import app.player.control.ForumActionHandler;
import app.player.control.SlideViewerFragment;

import com.norvivel.esaacademy.R;

public class MWCViewerActivity extends ScopedBaseFragment implements SlideViewerFragment.ViewerListener {
    public ForumActionHandler presenter;

    public int scopeId;

    /**
     * The flag set is kept in a field so the visibility listener can re-apply exactly what
     * onCreate set.
     */
    public int uiVisibilityFlags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final View decorView = getWindow().getDecorView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        uiVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // The immersive flags exist only from KitKat on; older devices get fullscreen without
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiVisibilityFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
        }

        decorView.setSystemUiVisibility(uiVisibilityFlags);

        // Re-apply the fullscreen flags once the system bars have been brought back
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The flags are re-applied only when the reported visibility differs from the
                // stored set and the fullscreen bit is clear, for example after the status bar has
                // been revealed.
                if (!(visibility == uiVisibilityFlags
                        || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0))
                    decorView.setSystemUiVisibility(uiVisibilityFlags);
            }
        });

        // Set up an action handler (a presenter if you will)
        this.presenter = new ForumActionHandler(this, session) {
            @Override
            public void onClosed() {
                finish();
            }
        };

        this.getIntent().getExtras();

        // Container for the viewer fragment
        final LinearLayout container = new LinearLayout(this);
        // A fixed id lets the transaction below target this container and lets the FragmentManager
        // put a restored fragment back into it after recreation.
        container.setId(R.id.viewerActivityContainer);
        final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        addContentView(container, params);

        // Set up slide viewer fragment
        scopeId = scope.group;
        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment under "viewer",
        // so a new one is added only on first creation; without the check two viewers would stack.
        if (fm.findFragmentByTag("viewer") == null) {
            final Fragment viewerFragment = new SlideViewerFragment();
            final Bundle arguments = new Bundle();
            arguments.putSerializable("scope", scope);
            // The session is written into the same arguments bundle as the scope, so the fragment
            // receives both together.
            session.saveToBundle(arguments);
            viewerFragment.setArguments(arguments);
            fm.beginTransaction().add(
                    container.getId(),
                    viewerFragment,
                    "viewer"
            ).commit();
        }

        // Prepare the result
        setResult(65536, this.getIntent());
    }

    @Override
    public void onClosed() {
        finish();
    }

    @Override
    public void onPageChanged(Message2 message, int pageNumber) {
        // The presenter receives page changes unchanged.
        presenter.onPageChanged(message, pageNumber);
    }

    @Override
    public void onItemSelected(final DatedItem item, final Thumbnail thumbnail, final Widget widget) {
        // The dialog opens in the presenter's activity, and its callback pairs the presenter with
        // the selected widget, so actions chosen in the dialog go through the same handler.
        new SlideInfoDialog(presenter.activity, item, thumbnail, new ActionDialogCallback(presenter, widget)).show();
    }
}
