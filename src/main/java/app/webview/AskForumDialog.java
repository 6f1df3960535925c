/*
 * Builds a full-screen dialog in code with a title row, a stretching text input row, a button row
 * and a hidden progress bar, stacked top to bottom. Cancel only dismisses. Submit reads the typed
 * text, locks the input and shows progress, then builds a LoadTask from the host's handler, URL
 * and page index and starts a new LoaderThread with a one-task queue. Load errors go to a
 * NetworkErrorListener built from the host and this dialog.
 */
package app.webview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.image2.LoadHandler;
import app.image2.LoadTask;
import app.image2.LoaderThread;
import app.player.control.ForumActionHandler;
import app.player.control.ForumDialogCallback;
import app.player.control.NetworkErrorListener;
import app.util.AppUtils;

import com.norvivel.esaacademy.R;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Dialog for posting a question to the forum; host must be a ForumDialogCallback, since submit
 * casts it.
 */
public class AskForumDialog extends Dialog {

    /**
     * Declares no methods, so it only types the host reference; everything submit reads comes from
     * the later cast.
     */
    public interface AskForumHost {

    }

    /**
     * Vertical container whose children are, in order, titleRow, inputRow, buttonRow and
     * progressBar.
     */
    public LinearLayout rootLayout;
    public LinearLayout titleRow;
    public LinearLayout inputRow;
    public LinearLayout buttonRow;
    /**
     * Added as GONE in the constructor and made visible only when a non-empty submission starts.
     */
    public ProgressBar progressBar;
    public EditText inputField;
    public Button submitButton;
    public AskForumHost host;


    /**
     * Gives a button wrap-content size, a 7 dp left margin and a rounded background that is filled
     * white. The later setColor and setStyle calls replace the colour and style set before them.
     */
    public final void styleButton(Button b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        p.setMargins(AppUtils.dpToPxByDensity(getContext(), 7), 0, 0, 0);
        // Eight radii are four corners times an x and a y radius, all 7 dp, so every corner rounds
        // equally. The null inset and inner radii give a solid rounded rectangle.
        final RoundRectShape shape = new RoundRectShape(new float[]{AppUtils.dpToPxByDensity(getContext(), 7), AppUtils.dpToPxByDensity(getContext(), 7),
                AppUtils.dpToPxByDensity(getContext(), 7), AppUtils.dpToPxByDensity(getContext(), 7), AppUtils.dpToPxByDensity(getContext(), 7),
                AppUtils.dpToPxByDensity(getContext(), 7), AppUtils.dpToPxByDensity(getContext(), 7), AppUtils.dpToPxByDensity(getContext(), 7)}, null, null);
        final ShapeDrawable background = new android.graphics.drawable.ShapeDrawable(shape);
        final Paint paint = background.getPaint();
        paint.setStrokeWidth(0.1f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setARGB(255, 0, 0, 0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // These LinearLayout params are what the cancel setup later reads back and casts.
        b.setLayoutParams(p);
        b.setBackground(background);
    }

    /**
     * Builds the view tree and keeps references in the fields so the submit handler can toggle
     * them.
     */
    public  AskForumDialog(Context context, AskForumHost host) {
        super(context);
        this.host = host;
        // Window features must be requested before any content is added, which is why this
        // precedes addContentView. Android throws if it comes later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle("Ask the forum");

        rootLayout = new LinearLayout(context);
        rootLayout.setBackgroundColor(Color.DKGRAY);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // rootLayout fills the window content on both axes.
        addContentView(rootLayout, parentParams);


        titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams titleRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        TextView title = new TextView(context);
        title.setText(R.string.ask_forum_dialog_title);
        title.setTextColor(Color.GRAY);
        // Alpha 15 of 255 black gives a faint darker band over the dark gray root.
        titleRow.setBackgroundColor(Color.argb(15, 0, 0, 0));
        title.setPadding(
                AppUtils.dpToPxByDensity(context, 10),
                AppUtils.dpToPxByDensity(context, 10),
                AppUtils.dpToPxByDensity(context, 10),
                AppUtils.dpToPxByDensity(context, 10)
        );
        titleRow.addView(title);
        titleRow.setLayoutParams(titleRowParams);

        inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams inputRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // Weight 1 in the vertical root lets inputRow take the height left after the wrap-content
        // rows, so the text box grows with the dialog.
        inputRowParams.weight = 1;
        inputRow.setLayoutParams(inputRowParams);


        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // The order of these adds fixes the on-screen order: title, input, buttons, with the
        // progress bar added below them.
        rootLayout.addView(titleRow);
        rootLayout.addView(inputRow);
        rootLayout.addView(buttonRow);

        //progress bar
        progressBar = new ProgressBar(getContext());
        rootLayout.addView(progressBar);
        // GONE takes no space, so the button row sits last until a submission shows the bar.
        progressBar.setVisibility(View.GONE);

        //input text
        inputField = new EditText(context);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        inputField.setLayoutParams(inputParams);
        inputField.setTextColor(Color.WHITE);
        // Text starts at the top of the tall input instead of its vertical centre.
        inputField.setGravity(Gravity.TOP);
        inputRow.addView(inputField);

        //submit button
        submitButton = new Button(context);
        submitButton.setText(R.string.ask_forum_dialog_submit);
        // styleButton gives the button LinearLayout params before it joins buttonRow.
        styleButton(submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AskForumDialog current = AskForumDialog.this;

                final String textForForum = current.inputField.getText().toString();
                // Only an empty string stops here, with no UI change and no request;
                // whitespace-only text is still sent.
                if (textForForum.isEmpty()) return;
                // The input and the submit button are disabled before sending, so a second tap
                // cannot start a second post for this dialog.
                current.progressBar.setVisibility(View.VISIBLE);
                current.inputField.setEnabled(false);
                current.submitButton.setEnabled(false);

                ForumDialogCallback callback = (ForumDialogCallback) current.host;
                // post the question on a background loader thread
                LinkedBlockingQueue<LoadTask> queue = new LinkedBlockingQueue<>();
                // The task takes its activity and callback from the host's ForumActionHandler and
                // its URL from the host.
                ForumActionHandler handler = callback.handler;
                LoadTask task = new LoadTask(handler.activity, handler.callback, callback.url,
                        new LoadHandler(new NetworkErrorListener(callback, current)));
                task.addParam("forumtext", textForForum);
                // slideno is one-based: pageIndex 0 sends "1".
                task.addParam("slideno", String.valueOf(callback.pageIndex + 1));
                try {
                    // An unbounded LinkedBlockingQueue never waits for space. If interrupted, the
                    // catch only prints the trace, and the thread below is still started.
                    queue.put(task);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Each click creates and starts a new thread that is given only this queue.
                new LoaderThread("URLLoaderWorker", queue).start();
            }
        });
        buttonRow.addView(submitButton);

        //cancel button
        Button cancel = new Button(context);
        // styleButton must run before getLayoutParams: a button not yet in a parent has no params,
        // and the cast relies on styleButton having set LinearLayout params.
        styleButton(cancel);
        cancel.setText(R.string.ask_forum_dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AskForumDialog current = AskForumDialog.this;
                current.dismiss();
            }
        });

        LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) cancel.getLayoutParams();
        // Replaces the 7 dp left margin from styleButton with 22 dp, so cancel sits farther from
        // submit.
        cancelParams.setMargins(
                AppUtils.dpToPxByDensity(getContext(), 22),
                0, 0, 0
        );
        cancel.setLayoutParams(cancelParams);
        buttonRow.addView(cancel);


        // Copies the current window attributes and sets width and height to MATCH_PARENT, so the
        // dialog fills the screen instead of wrapping its content.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(this.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);
    }

}
