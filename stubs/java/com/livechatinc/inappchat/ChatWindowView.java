/* Stand-in for LiveChat's ChatWindowView (com.livechatinc.inappchat); no chat service is reached. */
package com.livechatinc.inappchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.livechatinc.inappchat.models.NewMessageModel;

/**
 * The chat window laid over an activity. There is no chat service in this build, so the window
 * stays hidden: asking to show it reports it as not visible, and it takes no back press or result.
 */
public class ChatWindowView extends FrameLayout {

    /**
     * Told when the window shows or hides, when a message arrives and when a file is to be picked.
     */
    public interface ChatWindowEventsListener {
        void onChatWindowVisibilityChanged(boolean visible);

        void onNewMessage(NewMessageModel message, boolean windowVisible);

        void onStartFilePickerActivity(Intent intent, int requestCode);
    }

    private ChatWindowConfiguration mConfiguration;
    private ChatWindowEventsListener mListener;

    public ChatWindowView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    /** Makes a hidden chat window and adds it over the activity's content. */
    public static ChatWindowView createAndAttachChatWindowInstance(Activity activity) {
        ChatWindowView view = new ChatWindowView(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public void setUpWindow(ChatWindowConfiguration configuration) {
        mConfiguration = configuration;
    }

    public void setUpListener(ChatWindowEventsListener listener) {
        mListener = listener;
    }

    /** Would connect to the chat service; there is none, so the window stays empty. */
    public void initialize() {
    }

    /** Reports the window as not visible, since there is no chat to show. */
    public void showChatWindow() {
        if (mListener != null) {
            mListener.onChatWindowVisibilityChanged(false);
        }
    }

    /** Returns true when the result was for the chat window; it never asks for one. */
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Returns true when the back press closed the window; it is never open. */
    public boolean onBackPressed() {
        return false;
    }
}
