package com.jalsator.diamant.utils;

import com.jalsator.diamant.dialog.promptlibrary.PromptID;

/**
 * This is the Message object.
 * The Message object holds a simple and an explicit prompt
 * (see com.jalsator.diamant.dialog.promptlibrary.PromptID for more info about its attribute)
 * and a result value.
 */
public class Message {
    private PromptID simpleMsg;
    private PromptID explMsg;
    private String resultValue;

    /**
     * Constructor
     *
     * @param simple - The same as default message
     * @param expl   - The explicit message
     */
    public Message(PromptID simple, PromptID expl) {
        this.resultValue = "";
        this.simpleMsg = simple;
        this.explMsg = expl;
    }


    /**
     * Constructor - acting like the simple message
     *
     * @param simple - the simple or default message.
     */
    public Message(PromptID simple) {
        // Both fields then hold the same PromptID object, so changing it through either getter
        // changes both until one of them is replaced.
        this(simple, simple);
    }


    /**
     * Empty constructor
     */
    public Message() {
        this(new PromptID());
    }


    /**
     * get method
     *
     * @return the simple message
     */
    public PromptID getMessage() {
        return getSimpleMsg();
    }

    /**
     * Set all messages with the same value
     *
     * @param msg - the value
     */
    public void setAllMsg(PromptID msg) {
        // One object is shared by both fields, as in the one-argument constructor.
        simpleMsg = msg;
        explMsg = msg;
    }


    /**
     * set method - the simple message
     *
     * @param msg - to be set
     */
    public void setSimpleMsg(PromptID msg) {
        simpleMsg = msg;
    }


    /**
     * set method - the explicit message
     *
     * @param msg - to be set
     */
    public void setExplMSg(PromptID msg) {
        explMsg = msg;
    }


    /**
     * get method - get the simple message
     *
     * @return the simple message
     */
    public PromptID getSimpleMsg() {
        return simpleMsg;
    }


    /**
     * get method - get the explicit message
     *
     * @return the explicit message
     */
    public PromptID getExplMsg() {
        return explMsg;
    }


    /**
     * Get a copy of this Message
     *
     * @return a copy
     */
    public Message getCopy() {
        // The copy gets separate copies of both prompts but starts with an empty result value,
        // because resultValue is not carried over.
        return new Message(simpleMsg.getCopy(), explMsg.getCopy());
    }


    /**
     * Clear this Message's prompts
     */
    public void clear() {
        // New objects are assigned instead of changing the old ones, so PromptIDs already handed
        // out keep their content.
        simpleMsg = new PromptID();
        explMsg = new PromptID();
        resultValue = "";
    }


    public void setResultValue(String resultVal) {
        resultValue = resultVal;
    }

    public String getResultValue() {
        return resultValue;
    }
}
