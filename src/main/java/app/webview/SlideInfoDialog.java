/*
 * Builds in code a dark dialog showing a slide's title and author name, with a show button and a
 * cancel button. The constructor lays out a vertical stack of top row, content column and button
 * row, and fills the texts from the given Thumbnail. The show button writes a ScopeInfo for this
 * slide and widget into the viewer activity's intent, sets it as the activity result, finishes
 * that activity and dismisses the dialog. The system UI visibility saved when the dialog is built
 * is restored on dismiss.
 */
package app.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.ScopeInfo;
import app.model.Caption;
import app.model.DatedItem;
import app.model.Thumbnail;
import app.model.Widget;
import app.player.control.ActionDialogCallback;
import app.util.AppUtils;

import com.norvivel.esaacademy.R;
import com.dallania.ui.viewer.MWCViewerActivity;

public class SlideInfoDialog extends Dialog implements DialogInterface.OnDismissListener {

    public SlideInfoListener listener;
    public DatedItem slideItem;
    public Thumbnail slideInfo;
    public LinearLayout contentColumn;
    public LinearLayout buttonRow;
    public TextView titleView;
    public TextView detailView;
    public LinearLayout topRow;
    /**
     * Captured at the end of the constructor from the activity's decor view; onDismiss puts it
     * back.
     */
    public int savedUiVisibility = 0;
    public LinearLayout rootLayout;

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
    }

    public interface SlideInfoListener {
    }

    public Button okButton;
    public Activity activity;


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Gives a button a 7dp left margin and a rounded background. These layout params are the ones
     * the constructor later reads back to widen the cancel button's margin.
     */
    public final void styleButton(Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(AppUtils.dpToPxByDensity(getContext(), 7), 0, 0, 0);
            int radius = AppUtils.dpToPxByDensity(getContext(), 7);
            // Eight values are the x and y radius of each of the four corners, all 7dp here.
            float[] rounded  = new float[] {
                    radius,
                    radius,
                    radius,
                    radius,
                    radius,
                    radius,
                    radius,
                    radius
            };

            RoundRectShape roundRect = new RoundRectShape(rounded, null, null);
            ShapeDrawable drawable = new ShapeDrawable(roundRect);

            Paint paint = drawable.getPaint();

            paint.setStrokeWidth( 0.1f);
            paint.setStrokeJoin( Paint.Join.ROUND);
            paint.setStrokeCap( Paint.Cap.ROUND);
            paint.setAntiAlias(true);
            // Later calls win: setColor replaces this ARGB black, and the final setStyle makes the
            // shape a solid white fill, not a stroke.
            paint.setARGB(255, 0, 0, 0);
            paint.setStyle( Paint.Style.STROKE);
            paint.setColor( Color.WHITE);
            paint.setStyle( Paint.Style.FILL);


        button.setLayoutParams(params);
        button.setBackground(drawable);

    }

    public SlideInfoDialog(Activity context, DatedItem slideItem, Thumbnail slideInfo, SlideInfoListener listener ) {
        super(context);
        this.listener = listener;
        this.slideItem = slideItem;
        this.slideInfo = slideInfo;
        this.activity = context;



        // The title feature has to be requested before any content is added, so this comes ahead
        // of addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The dialog is its own dismiss listener, so any dismissal, whether by a button or by
        // back, restores the UI visibility.
        setOnDismissListener(this);

        rootLayout = new LinearLayout(context);
        rootLayout.setBackgroundColor(Color.DKGRAY);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addContentView(rootLayout, rootParams);


        topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams topRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        topRow.setLayoutParams(topRowParams);

        int margin = AppUtils.dpToPxByDensity(context, 20);

        contentColumn = new LinearLayout(context);
        contentColumn.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams contentParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // A weight of 1 lets the content column take the height left over by the top row and the
        // button row.
        contentParam.weight = 1;

        contentParam.setMargins(margin, margin, margin, margin);
        contentColumn.setLayoutParams(contentParam);

        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParam.setMargins(margin, 0, margin, margin);
        buttonRow.setLayoutParams(buttonParam);

        // The order of these calls sets the vertical order: top row, content, buttons.
        rootLayout.addView(topRow);
        rootLayout.addView(contentColumn);
        rootLayout.addView(buttonRow);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

        titleView.setLayoutParams(titleParams);
        titleView.setTextSize(20);
        contentColumn.addView(titleView);

        detailView = new TextView(context);
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                .WRAP_CONTENT);
        detailView.setLayoutParams(detailsParams);
        detailView.setTextSize(15);
        detailView.setTextColor(Color.WHITE);

        contentColumn.addView(detailView);

        okButton = new Button(context);

        okButton.setText(R.string.slideinfo_show);
        styleButton(okButton);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Assumes listener is an ActionDialogCallback whose handler's activity is an
                // MWCViewerActivity. Any other listener throws ClassCastException.
                ActionDialogCallback choiceListener = (ActionDialogCallback) SlideInfoDialog.this.listener;
                Widget widget = choiceListener.widget;
                MWCViewerActivity viewer = (MWCViewerActivity) choiceListener.handler.activity;

                // The scope holds the viewer's scope id, the slide item id, the constant 1, the
                // thumbnail id and the widget id.
                ScopeInfo scopeInfo = new ScopeInfo(viewer.scopeId, SlideInfoDialog.this.slideItem.id, 1, SlideInfoDialog.this.slideInfo.id, widget.id);
                Intent intent = viewer.getIntent();
                intent.putExtra("scope_info", scopeInfo);
                // The caller receives the viewer's own intent carrying "scope_info" as the result,
                // under this fixed result code.
                viewer.setResult(65537, intent);
                viewer.finish();

                SlideInfoDialog.this.dismiss();
            }
        });

        buttonRow.addView(okButton);

        Button cancelButton = new Button(context);
        styleButton(cancelButton);

        cancelButton.setText(R.string.slideinfo_cancel);


        // This is the same params object set in styleButton, so changing it in place moves the
        // cancel button's left margin from 7dp to 20dp.
        LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
        cancelParams.setMargins(AppUtils.dpToPxByDensity(context, 20), 0, 0, 0);

        cancelButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                SlideInfoDialog.this.dismiss();
            }
        });

        buttonRow.addView(cancelButton);

        titleView.setText(slideInfo.title);

        // The caption is only available for a positive image id
        Caption caption = null;
        // Both the author id and the author reference are checked; get() may still return null.
        if (slideInfo.authorId > 0 && slideInfo.author != null) {
            caption = slideInfo.author.get();
        }
        Caption subtitleCaption = null;
        if (slideInfo.authorId > 0 && slideInfo.author != null) {
            subtitleCaption = slideInfo.author.get();
        }

        // Shows firstName and lastName separated by a space, so "A" and "B" give "A B". If either
        // lookup is null the text is empty.
        detailView.setText(caption == null || subtitleCaption == null ? "" : caption.firstName + " " + subtitleCaption.lastName);


            // Stored so onDismiss can undo any system UI changes made while the dialog is open.
            savedUiVisibility = context.getWindow().getDecorView().getSystemUiVisibility();
    }

}
