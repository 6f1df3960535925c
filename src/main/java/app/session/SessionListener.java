/*
 * Handles the load callbacks of a login or logout request. onDecoded first drains the response
 * streams into one UTF-8 string kept in request.tag, and onRetry relies on that string. onRetry
 * judges the answer, reads an accepted one as content, saves credentials for a login that sent
 * parameters, and then reports to request.callback. Errors and rejections go to the same callback.
 */
package app.session;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.config2.GroupInfo;
import app.image2.LoadListener;
import app.image2.LoadTask;
import app.image2.XmlLoader;
import app.util.AppUtils;

/**
 * Reads the server's answer to a login or logout request. A login is accepted when the answer
 * holds the signed-in user's user-info; an accepted login with credentials stores them and marks
 * the group signed in.
 */
public class SessionListener implements LoadListener {
    public SessionManager sessionManager;
    public GroupInfo groupInfo;

    public SessionListener(SessionManager sessionManager, GroupInfo groupInfo) {
        this.sessionManager = sessionManager;
        this.groupInfo = groupInfo;
    }

    @Override
    public void onDecoded(LoadTask request) {
        StringBuilder body = new StringBuilder();
        // Each non-null stream is read to its end and appended in list order. One that fails
        // partway adds nothing, and the rest are still read.
        for (InputStream in : request.streams) {
            if (in == null) continue;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                body.append(out.toString("UTF-8"));
                in.close();
            } catch (IOException e) {
                // an unreadable answer counts as refused
            }
        }
        // The streams are cleared once read, so tag holds the only copy of the answer for onRetry.
        request.streams.clear();
        request.tag = body.toString();
    }

    @Override
    public void onRetry(LoadTask request) {
        LoginCallback callback = request.callback;
        // Nothing is reported when there is no callback or the request carries an error reason. ok
        // then hinges on the text "<user-info" anywhere in the answer: "<session><user-info
        // id=\"5\"/></session>" gives true, and an empty answer gives false.
        if (callback == null || request.errorReason != 0) return;
        boolean ok = request.tag != null && request.tag.toString().contains("<user-info");
        Context context = request.getContext();
        GroupInfo group = request.sender;
        if (ok) {
            // read like a content answer, so the signed-in user (GroupSet.current) is known from here on
            new XmlLoader(null, request).handlePart(new ByteArrayInputStream(request.tag.toString().getBytes(StandardCharsets.UTF_8)));
        }
        // Only a request that sent parameters counts as a credential login. The saved username and
        // password are those kept on the SessionManager, and both the context and the sending
        // group are needed to save them.
        if (ok && !request.params.isEmpty() && context != null && group != null) {
            sessionManager.saveCredentials(context, group, sessionManager.username, sessionManager.password);
            AppUtils.setGroupAuthorized(context, group.groupConfig.groupId, true);
        }
        // The callback hears the result after the user and credential updates above have been
        // made.
        callback.onLoginResult(ok);
    }

    @Override
    public void onError(LoadTask request) {
        // The request's error reason is passed on as the callback's error code, while a rejection
        // reports a plain failed login.
        if (request.callback != null) request.callback.onError(request.errorReason);
    }

    @Override
    public void onRejected(LoadTask request) {
        if (request.callback != null) request.callback.onLoginResult(false);
    }

    @Override
    public void onStarted(LoadTask request) {
    }

    @Override
    public void onProgress(LoadTask request) {
    }

    @Override
    public void onComplete(LoadTask request) {
    }

    @Override
    public void onCancelled(LoadTask request) {
    }
}
