/*
 * Holds one protocol message as a mutable bean and names the integer codes carried by its command,
 * type, msgState and receipt fields. A sender fills the fields through the setters, then getMap
 * copies them into a fresh HashMap keyed by field name. The encoders take that map, so renaming a
 * key there changes the field name on the wire. The map holds values rather than this object, so
 * setter calls made afterwards do not change a map already taken.
 */
package com.dorriza.beacon.data;

import java.util.HashMap;
import java.util.Map;

public class Command {
    /**
     * Command codes run from 0 to 17 and go in the command field, which starts at 0,
     * MSG_COMMAND_NONE.
     */
    public static final int MSG_COMMAND_NONE = 0;
    public static final int MSG_COMMAND_LOGIN = 1;
    public static final int MSG_COMMAND_EXIT = 2;
    public static final int MSG_COMMAND_GET_USER_LIST = 3;
    public static final int MSG_COMMAND_TALK = 4;
    public static final int MSG_COMMAND_FILE = 5;
    public static final int MSG_COMMAND_HEART = 6;
    public static final int MSG_COMMAND_RECEIPT = 7;
    public static final int MSG_COMMAND_LOGIN_VALIDATION = 8;
    public static final int MSG_COMMAND_GET_MSG = 9;
    public static final int MSG_COMMAND_CREATE_XSHY = 10;
    public static final int MSG_COMMAND_UPDATE_XSHY = 11;
    public static final int MSG_COMMAND_QUIT_XSHYCY = 12;
    public static final int MSG_COMMAND_INVITE_XSHY = 13;
    public static final int MSG_COMMAND_SELECT_XSHY = 14;
    public static final int MSG_COMMAND_QUIT_XSHY = 15;
    public static final int MSG_COMMAND_REFRESH_KFXSHY = 16;
    public static final int MSG_COMMAND_INVITE_KFXSHY = 17;

    /**
     * These values go in the type field, which starts at 0, MSG_TYPE_NONE.
     */
    public static final int MSG_TYPE_NONE = 0;  //类型，空
    public static final int MSG_TYPE_TEXT = 1;  //类型，文本信息
    public static final int MSG_TYPE_FILE = 2;  //类型，文件
    public static final int MSG_TYPE_AUDIO = 3; //类型，音频
    public static final int MSG_TYPE_VIDEO = 4; //类型，视频

    /**
     * When the JSON encoder splits long content, it writes these send states into msgState: START
     * for the first piece, SENDING for each middle piece and END for the last. An unsplit message
     * keeps whatever msgState it was given.
     */
    public static final int MSG_SEND_STATE_NONE = 0;    //发送状态，空
    public static final int MSG_SEND_STATE_SINGLE = 1;  //发送状态，单个数据包
    public static final int MSG_SEND_STATE_START = 2;   //发送状态，开始发送
    public static final int MSG_SEND_STATE_SENDING = 3; //发送状态，发送中
    public static final int MSG_SEND_STATE_END = 4;     //发送状态，发送结束

    /**
     * These values go in the receipt field, which starts at 0, MSG_RECEIPT_STATE_NONE.
     */
    public static final int MSG_RECEIPT_STATE_NONE = 0; //回执状态，空
    public static final int MSG_RECEIPT_STATE_HAS = 1;  //回执状态，此用户存在
    public static final int MSG_RECEIPT_STATE_OK = 2;   //回执状态，可信
    public static final int MSG_RECEIPT_STATE_NONE_OK = 3;  //回执状态，未验证用户

    private String sign;        //验证识别
    private String userID;      //用户登陆账号
    private int command = 0;    //服务器操作类型
    private int type = 0;       //数据类型
    /**
     * Starts at 1, MSG_SEND_STATE_SINGLE, so a message nobody marks is sent as one whole packet
     * unless the JSON encoder has to split it.
     */
    private int msgState = 1;   //消息状态,0:非法数据包，1:单个数据包，2:开始包，3:数据包，4:结束包
    /**
     * Starts empty rather than null because the JSON encoder reads this key with getString and
     * measures its UTF-8 bytes before sending.
     */
    private String msgContent = "";   //消息内容
    private String msgID;     //消息ID
    private String destID;      //目标用户ID
    private String xshyID;      //协商会议ID
    private String xshyMC;      //协商会议名称
    private String userName;    //用户名称
    private int receipt = 0;        //消息回执，用于对比源用户名与现用户名,0:此用户不存在，1:此用户存在，2:可信用户
    private String msgInterval = ""; //消息延迟

    private String fileName;
    private String filePath;
    private String token;

    public String getUserID() {
        return userID;
    }
    public void setUserID(String userID) {
        this.userID = userID;
    }
    public int getCommand() {
        return command;
    }
    public void setCommand(int command) {
        this.command = command;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public int getMsgState() {
        return msgState;
    }
    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }
    public String getMsgContent() {
        return msgContent;
    }
    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }
    public String getDestID() {
        return destID;
    }
    public void setDestID(String destID) {
        this.destID = destID;
    }
    public String getXshyID() {
        return xshyID;
    }
    public void setXshyID(String xshyID) {
        this.xshyID = xshyID;
    }
    public String getXshyMC() {
        return xshyMC;
    }
    public void setXshyMC(String xshyMC) {
        this.xshyMC = xshyMC;
    }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public int getReceipt() {
        return receipt;
    }
    public void setReceipt(int receipt) {
        this.receipt = receipt;
    }
    public String getMsgInterval() {
        return msgInterval;
    }
    public void setMsgInterval(String msgInterval) {
        this.msgInterval = msgInterval;
    }
    public String getSign() {
        return sign;
    }
    public void setSign(String sign) {
        this.sign = sign;
    }
    public String getMsgID() {
        return msgID;
    }
    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Copies every one of the 16 fields into a new map under its field name, boxing the ints to
     * Integer. Unset fields go in as null values. The XML packer skips null entries, so an unset
     * destID simply produces no element there.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userID", userID);
        map.put("command", command);
        map.put("type", type);
        map.put("msgState", msgState);
        map.put("msgContent", msgContent);
        map.put("destID", destID);
        map.put("xshyID", xshyID);
        map.put("xshyMC", xshyMC);
        map.put("userName", userName);
        map.put("receipt", receipt);
        map.put("msgInterval", msgInterval);
        map.put("sign", sign);
        map.put("msgID", msgID);
        map.put("fileName", fileName);
        map.put("filePath", filePath);
        map.put("token", token);
        return map;
    }
}
