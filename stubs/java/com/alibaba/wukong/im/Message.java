// Stand-in of the Wukong IM SDK (it can't be had here): a small working replacement of the services the app uses.
package com.alibaba.wukong.im;

/** One message: its type and what it carries (the text, or the audio file's path). */
public class Message {
    public static final int TEXT = 1;
    public static final int AUDIO = 2;
    private final int type;
    private final String content;

    public Message(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public int type() {
        return type;
    }

    public String content() {
        return content;
    }
}
