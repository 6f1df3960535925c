/*
 * Fragment that loads a slide document and plays it in a SlideViewer. onCreateView reads the
 * MessageBase under the "scope" argument, shows a black container with a centred spinner and calls
 * loadDocument. When a load reports errorReason 0 through onRetry, a slide list goes to
 * showSlides, which swaps the spinner for the viewer and may create a StatsReporter. As the
 * viewer's SlideListener, the fragment turns slide, range and time callbacks into CacheManager
 * lookups and calls on the activity's ViewerListener. The reporter follows the pause, resume and
 * view-destroy lifecycle.
 */
package app.player.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.config2.AppConfig;
import app.config2.GroupInfo;
import app.config2.Message2;
import app.config2.MessageBase;
import app.core.CacheManager;
import app.core.StatsRequester;
import app.image2.LoadListener;
import app.image2.LoadTask;
import app.image2.StatsReporter;
import app.model.AttributeList;
import app.model.Container;
import app.model.DatedItem;
import app.model.Group;
import app.model.MediaGroup;
import app.model.Thumbnail;
import app.model.Widget;
import app.billing.security.BillingSecurityException;
import app.session.GroupSet;

import com.norvivel.esaacademy.R;

public class SlideViewerFragment extends Fragment implements SlideViewer.SlideListener {
    /**
     * Set from the "scope" argument. isMultiple chooses the request kind in loadDocument and the
     * reporter fields in showSlides.
     */
    public MessageBase dataSource;
    /**
     * Slide list given to SlideViewer. It is indexed the same way as the positions passed to
     * onSlideChanged.
     */
    public AttributeList<Container> items;
    public ViewerListener listener;

    public FrameLayout container;
    public SlideViewer slideView;
    public ProgressBar progressBar;
    public StatsReporter statsReporter;

    /**
     * Built from the fragment arguments and passed to both StatsRequester and StatsReporter.
     */
    public GroupInfo cache;
    /**
     * Supplies the agent handed to SlideViewer in showSlides.
     */
    public AppConfig pageFactory;

    public interface ViewerListener {
        void onClosed();
        void onItemSelected(DatedItem item, Thumbnail group, Widget module);
        void onPageChanged(Message2 message, int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // When getActivity() does not implement ViewerListener, listener stays null and every
        // callback that reaches it is silently dropped.
        if (getActivity() instanceof ViewerListener) {
            this.listener = (ViewerListener) getActivity();
        }
    }

    /**
     * Nothing is written to the bundle, so a recreated view is built again from the fragment
     * arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold a MessageBase under "scope". The same bundle also seeds the
        // GroupInfo below.
        MessageBase item = (MessageBase) getArguments().getSerializable("scope");

        pageFactory = AppConfig.getInstance(getActivity());
        cache = new GroupInfo(getArguments());
        this.container = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        progressBar = new ProgressBar(getActivity());
        this.dataSource = item;
        // items stays null until showSlides runs. onSlideChanged never reads it earlier, because
        // statsReporter is only set after items.
        this.items = null;
        this.container.setLayoutParams(params);
        this.container.setBackgroundColor(Color.BLACK);

        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressParams);
        // The spinner is added before loading starts, so showSlides can find it and remove it.
        this.container.addView(progressBar);

        loadDocument();

        return this.container;
    }

    @Override
    public void onPause() {
        super.onPause();
        // statsReporter exists only after showSlides, and only when a group id above zero was set.
        if (statsReporter != null) {
            statsReporter.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (statsReporter != null) {
            statsReporter.resume();
        }
    }

    /**
     * Reports the reached position to the stats reporter. A Group item reports its own end, and any other
     * item reports a one-based position, so index 3 is sent as 4.
     */
    @Override
    public void onSlideChanged(int index) {
        if (statsReporter != null) {
            try {
                // Resolves the message to its module by moduleType, then the module to its
                // presentation by presentationId. A BillingSecurityException from either lookup
                // skips the update.
                Message2 message = dataSource.getMessage(index);
                CacheManager cache = CacheManager.getInstance();
                Widget module = (Widget) cache.modules.findById(message.moduleType);
                Thumbnail group = (Thumbnail) cache.presentations.findById(module.presentationId);
                Container item = items.values.get(index);
                int slideIndex = index;
                if (item instanceof Group) {
                    slideIndex = ((Group) item).slideNumber;
                    statsReporter.updateState(group.eventId, group.id, module.id, message.type, slideIndex);
                } else {
                    slideIndex += 1;
                    statsReporter.updateState(group.eventId, group.id, module.id, message.type, slideIndex);
                }
            } catch (BillingSecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClose() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onRangeChanged(int type, int item) {
        // type is used as a module id and resolved through its presentation to its event. The
        // listener gets all three, or nothing if a lookup throws BillingSecurityException.
        CacheManager cm = CacheManager.getInstance();
        try {
            Widget module = (Widget) cm.modules.findById(type);
            Thumbnail group = (Thumbnail) cm.presentations.findById(module.presentationId);
            DatedItem datedItem = (DatedItem) cm.events.findById(group.eventId);
            if (listener != null) {
                listener.onItemSelected(datedItem, group, module);
            }
        } catch (BillingSecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeChanged(int time, int slide) {
        if (listener != null) {
            // Passes the message at that slide position together with the position itself.
            Message2 message = dataSource.getMessage(slide);
            listener.onPageChanged(message, slide);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The stats reporter is terminated only when a slide view was shown, which is the only case where
        // it can have been created.
        if (slideView != null) {
            // Releases and detaches the viewer, then clears the field so a later call skips this
            // block.
            slideView.release();
            container.removeView(slideView);
            slideView = null;

            if (statsReporter != null) {
                statsReporter.terminate();
            }
        }
    }

    public final void loadDocument() {
        StatsRequester.getInstance();
        // Each call sends a new request: a multiple source asks for "indexed" and a single one for
        // "video". Only onError and onRetry act on the outcome; the other callbacks are empty.
        StatsRequester.instance.send(getActivity().getApplicationContext(), cache, dataSource, dataSource.isMultiple() ? "indexed" : "video", new LoadListener() {
            @Override
            public void onError(LoadTask task) {
                // Only errorReason 1 failures ask the user to retry or cancel; all other failures
                // leave the spinner showing.
                if (task.errorReason == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.viewer_network_error_title);
                    builder.setMessage(R.string.viewer_network_error_msg);
                    AlertDialog dialog = builder.create();
                    // Cancel closes the viewer through the listener. Retry calls loadDocument
                    // again and leaves the spinner up.
                    builder.setNegativeButton(R.string.viewer_network_error_cancel, new CancelClickListener(SlideViewerFragment.this));
                    builder.setPositiveButton(R.string.viewer_network_error_retry, new RetryClickListener(SlideViewerFragment.this));
                    builder.create().show();
                }
            }

            @Override
            public void onComplete(LoadTask task) {

            }

            @Override
            public void onRetry(LoadTask task) {
                // Only errorReason 0 tasks lead to showing slides.
                if (task.errorReason != 0) {
                    return;
                }
                // Level 7 shows the shared indexedSlides from CacheManager. Any other level needs
                // dataSource to be a Message2 and shows the MediaGroup component of that message's
                // module.
                if (task.level == 7) {
                    showSlides(SlideViewerFragment.this, CacheManager.getInstance().indexedSlides);
                } else {
                    // load current item slides and show them
                    Message2 message = (Message2) dataSource;
                    Widget module;
                    try {
                        module = (Widget) CacheManager.getInstance().modules.findById(message.moduleType);
                    } catch (BillingSecurityException e) {
                        // A failed module lookup returns here, and the spinner keeps showing.
                        return;
                    }
                    MediaGroup slides = (MediaGroup) module.findComponent(MediaGroup.class);

                    showSlides(SlideViewerFragment.this, slides);
                }
            }

            @Override
            public void onStarted(LoadTask task) {

            }

            @Override
            public void onDecoded(LoadTask task) {

            }

            @Override
            public void onRejected(LoadTask task) {

            }

            @Override
            public void onCancelled(LoadTask task) {

            }

            @Override
            public void onProgress(LoadTask task) {

            }
        });
    }

    /**
     * Does nothing when fragment.getActivity() returns null. Otherwise it attaches the viewer, creates the
     * stats reporter when the group id is positive, and removes the spinner.
     */
    public static void showSlides(SlideViewerFragment fragment, AttributeList items) {
        // getActivity() is null once the fragment is detached, so a load that finishes after that
        // changes nothing.
        if (fragment.getActivity() != null) {
            fragment.items = items;

            if (!fragment.dataSource.isMultiple()) {
                // When the user id is not above zero, no reporter is made and every stats call in
                // this fragment is skipped.
                int userId = GroupSet.current.userId;
                if (userId > 0) {
                    Message2 message = fragment.dataSource.getMessage(0);
                    // A single source takes the reporter's fields from its first message. A multiple
                    // source passes its own group and type, with zeros for the rest.
                    fragment.statsReporter = new StatsReporter(fragment.getActivity(), fragment.cache, userId, message.group, message.eventType, message.type, message.confType, message.moduleType);
                }
            } else {
                int userId = GroupSet.current.userId;
                if (userId > 0) {
                    fragment.statsReporter = new StatsReporter(fragment.getActivity(), fragment.cache, userId, fragment.dataSource.group, 0, fragment.dataSource.getType(), 0, 0);
                }
            }

            // The fragment itself is passed in as the viewer's SlideListener.
            SlideViewer view = new SlideViewer(fragment.getActivity(), items, fragment, fragment.pageFactory.getAgent(fragment.getActivity()));
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            fragment.container.addView(view);
            fragment.slideView = view;

            fragment.container.removeView(fragment.progressBar);
            // progressBar stays null from here on.
            fragment.progressBar = null;

            // Sends the first position at once, which is why items and statsReporter have to be set
            // before this call.
            fragment.onSlideChanged(0);
        }
    }
}
