// Stand-in for the Easemob Android SDK 2.x (com.easemob.chat.FileMessageBody): the "upload" on send makes the local file's URI the remote URL.
package com.easemob.chat;

import java.io.File;

public abstract class FileMessageBody extends MessageBody {
    String localUrl;
    String remoteUrl;

    FileMessageBody(File file) {
        localUrl = file.getAbsolutePath();
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }
}
