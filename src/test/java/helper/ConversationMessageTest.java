/*
 * Checks that a text message built from "hi" comes back typed as Message.TEXT and carrying exactly
 * that text.
 */
package helper;

import static org.junit.Assert.assertEquals;

import com.alibaba.wukong.im.Message;

import org.junit.Test;

public class ConversationMessageTest {

    @Test
    public void textMessageCarriesTheText() {
        Message message = new ConversationMessage().getTextMessage("hi");
        assertEquals(Message.TEXT, message.type());
        assertEquals("hi", message.content());
    }
}
