/*
 * Plain holder for one message row. The constructor copies its six arguments unchanged, with
 * duration kept as an int.
 */
package net.dravivan.sdk.entity;

/**
 * A message row.
 */
public final class EntMessage {
	public int msgId;
	public String msg;
	public String skinColor;
	public String textColor;
	public int duration;
	public String dispFlag;

	public EntMessage(int msgId, String msg, String skinColor, String textColor, int duration, String dispFlag) {
		this.msgId = msgId;
		this.msg = msg;
		this.skinColor = skinColor;
		this.textColor = textColor;
		this.duration = duration;
		this.dispFlag = dispFlag;
	}
}
