// Stand-in of the Wukong IM SDK (it can't be had here): a small working replacement of the services the app uses.
package com.alibaba.wukong.im;

/** Builds messages from their content. */
public interface MessageBuilder {
    Message buildTextMessage(String text);

    Message buildAudioMessage(String path);
}
