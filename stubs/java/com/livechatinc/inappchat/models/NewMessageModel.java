/* Stand-in for LiveChat's NewMessageModel (com.livechatinc.inappchat.models). */
package com.livechatinc.inappchat.models;

/**
 * A chat message that arrived. No chat service is reached in this build, so none arrives.
 */
public class NewMessageModel {
}
