/*
 * Callbacks for a Conversation operation: success with the Conversation, failure with code and
 * message strings, and progress with a remaining count.
 */
package Interface;

import com.alibaba.wukong.im.Conversation;

public interface ICreateConvert {

    void handlerSuccess(Conversation conversation);
    void handlerException(String code,String message);
    void handlerProcess(Conversation conversation, final int leftCount);
}
