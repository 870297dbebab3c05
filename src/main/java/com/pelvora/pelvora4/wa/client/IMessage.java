/*
 * Read-only message view with sender, topic, status, direction, attachment name and a raw list of
 * child entries.
 */
package com.pelvora.pelvora4.wa.client;

import java.util.Date;
import java.util.List;

public interface IMessage {
	int getId();
	String getSender();
	String getTopic();
	Date getSendDate();
	int getStatus();
	int getLastDirection();
	boolean getCanAnswer();
	String getText();
	String getAttachName();
	List getChilds();
}
