// Stand-in for the Easemob Android SDK 2.x (com.easemob.chat.VoiceMessageBody).
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {
    int length;

    public VoiceMessageBody(File file, int length) {
        super(file);
        this.length = length;
    }
}
