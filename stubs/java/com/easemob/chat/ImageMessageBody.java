// Stand-in for the Easemob Android SDK 2.x (com.easemob.chat.ImageMessageBody).
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
    public ImageMessageBody(File file) {
        super(file);
    }
}
