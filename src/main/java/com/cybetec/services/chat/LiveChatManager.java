/*
 * Embeds the LiveChat in-app chat window in MagazineActivity, creating it once with user details
 * from FieldManager and reusing it afterwards. Showing the window changes the status bar and sets
 * resize input mode, and the visibility callback restores both and refreshes the opened page when
 * the window hides. The activity must forward activity results and back presses, which reach the
 * chat view only after it exists.
 */
package com.cybetec.services.chat;

import android.content.Intent;
import android.view.WindowManager;

import com.cybetec.BuildFlavor;
import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.util.device.DeviceUtils;
import com.livechatinc.inappchat.ChatWindowConfiguration;
import com.livechatinc.inappchat.ChatWindowView;
import com.livechatinc.inappchat.models.NewMessageModel;

import java.util.HashMap;

public class LiveChatManager implements ChatWindowView.ChatWindowEventsListener {
  private MagazineActivity mActivity;
  private ChatWindowView   mChatView;

  public LiveChatManager(MagazineActivity activity) {
    mActivity = activity;
  }

  /**
   * Only the first call builds and initializes the view, so groupId and license passed later are
   * ignored; every call then shows the window.
   */
  public void openChat(String groupId, String license) {
    if (mChatView == null) {
      FieldManager fm = FieldManager.getInstance();
      String name = fm.getCommonField(FieldName.FIRST_NAME).getString() + " " + 
          fm.getCommonField(FieldName.LAST_NAME).getString();
      String email = fm.getCommonField(FieldName.EMAIL).getString();
      // Pre-chat fields sent with the configuration; the insured flag is added only for the
      // AIR_DOCTOR build flavor.
      HashMap<String, String> preChatFields = new HashMap<String, String>();
      preChatFields.put("SubscriberId", fm.getCommonField(FieldName.SUBSCRIBER_ID).getString());
      preChatFields.put("Username", fm.getCommonField(FieldName.USER_NAME).getString());
      preChatFields.put("Password", fm.getCommonField(FieldName.PASSWORD).getString());

      if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
        AirDoctorManager airDoctorManager = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
        preChatFields.put("Insured", airDoctorManager.hasActiveInsurance() ? "YES" : "NO");
      }
      mChatView = ChatWindowView.createAndAttachChatWindowInstance(mActivity);
      mChatView.setUpWindow(new ChatWindowConfiguration(license, groupId, name, 
          email, preChatFields));
      mChatView.setUpListener(this);
      mChatView.initialize();
    }
    openChat();
  }
  
  /**
   * Does nothing until the public openChat has created the view; resize mode keeps the chat input
   * above the keyboard.
   */
  private void openChat() {
    if (mChatView != null) {
      DeviceUtils.setWindowStatusBar(mActivity.getWindow(), Preferences.getInstance().getStatusBar(), false);
      mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      mChatView.showChatWindow();
    }
  }

  @Override
  public void onChatWindowVisibilityChanged(boolean visible) {
    // Restores the status bar setting and the pan input mode that openChat replaced.
    if (!visible) {
      DeviceUtils.setWindowStatusBar(mActivity.getWindow(), Preferences.getInstance().getStatusBar(), true);
      mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

      if (NewManager.getInstance().getTemplateUIContainer() != null) {
        NewManager.getInstance().getTemplateUIContainer().refreshOpenedPage();
      }
    }
  }

  @Override
  public void onNewMessage(NewMessageModel msg, boolean windowVisible) {
    // Brings the window up when a message arrives while it is hidden.
    if (!windowVisible) {
      openChat();
    }
  }

  @Override
  public void onStartFilePickerActivity(Intent intent, int request) {
    mActivity.startActivityForResult(intent, request);
  }

  /**
   * True only when the chat view consumed the result; false when no chat was ever opened.
   */
  public boolean onActivityResult(int request, int result, Intent data) {
    return mChatView != null && mChatView.onActivityResult_2(request, result, data);
  }

  public boolean onBackPressed() {
    return mChatView != null && mChatView.onBackPressed();
  }
}
