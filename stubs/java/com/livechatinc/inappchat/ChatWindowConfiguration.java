/* Stand-in for LiveChat's ChatWindowConfiguration (com.livechatinc.inappchat). */
package com.livechatinc.inappchat;

import java.util.HashMap;

/**
 * Who opens the chat and with which licence and group.
 */
public class ChatWindowConfiguration {
    final String mLicence;
    final String mGroupId;
    final String mVisitorName;
    final String mVisitorEmail;
    final HashMap<String, String> mCustomParams;

    public ChatWindowConfiguration(String licence, String groupId, String visitorName, String visitorEmail,
            HashMap<String, String> customParams) {
        mLicence = licence;
        mGroupId = groupId;
        mVisitorName = visitorName;
        mVisitorEmail = visitorEmail;
        mCustomParams = customParams;
    }
}
