package com.easemob.chat;

import java.io.File;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.ImageMessageBody（图片消息体：本地图片文件）。
 */
public class ImageMessageBody extends MessageBody {

    /**
     * The real body also carries remote and thumbnail URLs after upload; this one keeps only the
     * local file.
     */
    private final String localUrl;
    private final String fileName;

    public ImageMessageBody(File imageFile) {
        this(imageFile.getAbsolutePath(), imageFile.getName());
    }

    private ImageMessageBody(String localUrl, String fileName) {
        this.localUrl = localUrl;
        this.fileName = fileName;
    }

    /** 图片文件名 */
    public String getFileName() {
        return fileName;
    }

    /** 图片的本地路径 */
    public String getLocalUrl() {
        return localUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localUrl);
        dest.writeString(fileName);
    }

    public static final Parcelable.Creator<ImageMessageBody> CREATOR = new Parcelable.Creator<ImageMessageBody>() {
        public ImageMessageBody createFromParcel(Parcel in) {
            return new ImageMessageBody(in.readString(), in.readString());
        }

        public ImageMessageBody[] newArray(int size) {
            return new ImageMessageBody[size];
        }
    };
}
