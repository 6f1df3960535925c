package com.dallania.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.config2.GroupInfo;
import app.config2.Message2;
import app.model.Caption;
import app.model.DatedItem;
import app.model.Thumbnail;
import app.model.Widget;
import app.webview.SlideInfoDialog;

@RunWith(RobolectricTestRunner.class)
public class MWCViewerActivityTest {
    static MWCViewerActivity open(String mobileUrl) {
        GroupInfo session = new GroupInfo((Bundle) null);
        session.mobileUrl = mobileUrl;
        Bundle extras = new Bundle();
        session.saveToBundle(extras);
        extras.putSerializable("scope", new Message2(255, 11, 3, 21, 31));
        return Robolectric.buildActivity(MWCViewerActivity.class, new Intent().putExtras(extras)).setup().get();
    }

    /** Job 16: Show on the slide info returns 65537 and the slide's scope. */
    @Test
    public void slideInfoShowReturnsScopeInfo() {
        MWCViewerActivity viewer = open("http://127.0.0.1:9/mobile");
        // As the content gives it: presentation 21 with author 5 as its caption.
        Thumbnail talk = new Thumbnail(21);
        Caption author = new Caption(5);
        talk.height = 5;
        talk.imageRef = new WeakReference<Caption>(author);
        viewer.onItemSelected(new DatedItem(11), talk, new Widget(31));
        ((SlideInfoDialog) ShadowDialog.getLatestDialog()).okButton.performClick();

        assertEquals(65537, shadowOf(viewer).getResultCode());
        Message2 scope = (Message2) shadowOf(viewer).getResultIntent().getSerializableExtra("scope_info");
        assertEquals(255, scope.group);
        assertEquals(11, scope.eventType);
        assertEquals(21, scope.confType);
        assertEquals(31, scope.moduleType);
        assertTrue(viewer.isFinishing());
    }
}
