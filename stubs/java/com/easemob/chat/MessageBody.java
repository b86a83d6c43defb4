// Stand-in for the Easemob Android SDK 2.x (com.easemob.chat.MessageBody).
package com.easemob.chat;

import java.io.Serializable;

public abstract class MessageBody implements Serializable {
}
