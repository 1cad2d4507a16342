/*
 * Holds one user's account settings and persists them in the private SharedPreferences file
 * ACCOUNT_INFO. loadFromLocal rebuilds an Account from the stored keys and save writes the same
 * keys back, so the two must agree on key names. The Context passed in is kept so that save can
 * reach the preferences later. encrypt is a standalone helper that turns a string into a Base64
 * MD5 digest.
 */
package com.dorriza.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.mina.util.Base64;

public class Account {
    private long yhid;
    private String yhm;
    private String mm;
    private String xm;
    private String host;
    private int port;
    private String otherStr;
    private boolean enableAutoLogin;
    private Context context;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Missing keys fall back to defaults: yhid and port -1, yhm, mm and xm empty, host and
     * otherStr null, enableAutoLogin false, so a first run yields yhid -1.
     */
    public static Account loadFromLocal(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ACCOUNT_INFO", Context.MODE_PRIVATE);
        long yhid = sp.getLong("yhid",-1);
        String xm = sp.getString("xm","");
        String yhm = sp.getString("yhm","");
        String mm = sp.getString("mm","");
        String host = sp.getString("host",null);
        int port = sp.getInt("port",-1);
        String otherStr = sp.getString("otherStr",null);
        boolean enableAutoLogin = sp.getBoolean("enableAutoLogin",false);
        Account account = new Account(yhid,yhm,mm,xm,enableAutoLogin,host,port,context);
        // otherStr is not a constructor argument, so it has to be set separately.
        account.setOtherStr(otherStr);
        return account;
    }

    /**
     * Hashes the UTF-8 bytes with MD5 and Base64-encodes the 16-byte digest into a 24-character
     * string; if either step throws, the trace is printed and null is returned.
     */
    public static String encrypt(String input) {
        byte[] encrypt = null;
        try {
            byte[] bInput = input.getBytes("utf-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bInput);
            encrypt = md.digest();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        String base64Str = null;
        if(encrypt != null)
            base64Str = new String(Base64.encodeBase64(encrypt));
        return base64Str;
    }

    public void save(){
        SharedPreferences sp = context.getSharedPreferences("ACCOUNT_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("yhid",yhid);
        editor.putString("xm",xm);
        editor.putString("yhm",yhm);
        editor.putString("mm",mm);
        editor.putBoolean("enableAutoLogin",enableAutoLogin);
        editor.putInt("port",port);
        editor.putString("host",host);
        editor.putString("otherStr",otherStr);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        editor.commit();
    }
    /**
     * The stored Context must stay usable for as long as save may be called.
     */
    public Account(long yhid,String yhm,String mm,String xm,boolean enableAutoLogin,String host,int port,Context context){
        this.yhid = yhid;
        this.yhm = yhm;
        this.mm = mm;
        this.xm = xm;
        this.enableAutoLogin = enableAutoLogin;
        this.context = context;
        this.host = host;
        this.port = port;
    }

    public long getYhid() {
        return yhid;
    }

    public void setYhid(long yhid) {
        this.yhid = yhid;
    }

    public String getYhm() {
        return yhm;
    }

    public void setYhm(String yhm) {
        this.yhm = yhm;
    }

    public String getMm() {
        return mm;
    }

    public void setMm(String mm) {
        this.mm = mm;
    }

    public String getXm() {
        return xm;
    }

    public void setXm(String xm) {
        this.xm = xm;
    }

    public boolean isEnableAutoLogin() {
        return enableAutoLogin;
    }

    public void setEnableAutoLogin(boolean enableAutoLogin) {
        this.enableAutoLogin = enableAutoLogin;
    }

    public void setOtherStr(String otherStr) {
        this.otherStr = otherStr;
    }

    public String getOtherStr() {
        return this.otherStr;
    }
}
