/*
 * Holds one int fixed at construction and returned by getMsg.
 */
package com.teltalin.teltalin;

/**
 * Contains a message.
 */
public class Message {
    private int msg;

    public Message(int msg)
    {
        this.msg = msg;
    }

    public int getMsg() {
        return msg;
    }

}
