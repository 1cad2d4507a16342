package com.dorriza.beacon;

interface IIMInterface {
    void setHostAndPort(String host, int port);
    void login(String userName, String pswd, boolean enableAutoLogin);
    void logout();
    boolean isEnableAutoLogin();
    void autoLogin();
    boolean isConnecting();
    void enableSysMsgNotify(boolean enable);
    void setEnterForeground(boolean isEnter);
    void sendMsg(String msgInfo);
    void clearAccount();
    void close();
}
