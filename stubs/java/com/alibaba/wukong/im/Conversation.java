// Stand-in of the Wukong IM SDK (it can't be had here): a small working replacement of the services the app uses.
package com.alibaba.wukong.im;

/** A chat between members; the app only passes it around. */
public interface Conversation {
}
