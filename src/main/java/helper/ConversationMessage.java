/*
 * Wraps the IM engine's MessageBuilder service, fetched once in the constructor, and uses it to
 * build text messages from strings.
 */
package helper;

import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;

public class ConversationMessage {

    private MessageBuilder messageService;

    public ConversationMessage() {

        messageService= IMEngine.getIMService(MessageBuilder.class);

    }

    public Message getTextMessage(String content){

       return messageService.buildTextMessage(content);
    }


}
