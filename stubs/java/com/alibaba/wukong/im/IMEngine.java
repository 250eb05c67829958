// Stand-in of the Wukong IM SDK (it can't be had here): a small working replacement of the services the app uses.
package com.alibaba.wukong.im;

/** Hands out the IM services; only the message builder is used. */
public final class IMEngine {
    private static final MessageBuilder BUILDER = new MessageBuilder() {
        public Message buildTextMessage(String text) {
            return new Message(Message.TEXT, text);
        }

        public Message buildAudioMessage(String path) {
            return new Message(Message.AUDIO, path);
        }
    };

    public static <T> T getIMService(Class<T> type) {
        return type == MessageBuilder.class ? type.cast(BUILDER) : null;
    }
}
