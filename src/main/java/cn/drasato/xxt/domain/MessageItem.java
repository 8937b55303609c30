/*
 * Pairs an EMConversation with a SlideView in one public-field holder.
 */
package cn.drasato.xxt.domain;

import cn.drasato.xxt.view.SlideView;

import com.easemob.chat.EMConversation;

public class MessageItem  {
	public EMConversation conversation;
	public SlideView slideView;
}
