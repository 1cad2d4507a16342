/*
 * Moves a saved account between JavaScript and native code under the module name "Account".
 * setAccount builds an Account from a map of fields and calls save on it. getAccount reads one
 * back through Account.loadFromLocal and resolves it as a map. The numeric fields yhid and port
 * cross the bridge as strings in both directions.
 */
package com.dorriza.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.dorriza.data.Account;

public class AccountModule extends ReactContextBaseJavaModule {

    public AccountModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Account";
    }

    @ReactMethod
    public void setAccount(ReadableMap map) {
        // yhid and port arrive as text and are parsed here, so "8080" becomes 8080, while text
        // such as "80a" makes the parse throw before anything is saved.
        long yhid = Long.parseLong(map.getString("yhid"));   //用户ID
        String yhm = map.getString("yhm");   //用户名
        String mm = map.getString("mm");   //密码
        String xm = map.getString("xm");   //姓名

        String host = map.getString("host");   //域名
        int port = Integer.parseInt(map.getString("port"));   //端口

        String otherStr = null;  //其他字符串,原样存储原样返回
        boolean enableAutoLogin = false;  //启用自动登录

        // otherStr and enableAutoLogin are optional keys; when they are absent, the saved account
        // gets null and false.
        if (map.hasKey("otherStr"))
            otherStr = map.getString("otherStr");

        if (map.hasKey("enableAutoLogin"))
            enableAutoLogin = map.getBoolean("enableAutoLogin");

        Account account = new Account(yhid, yhm, mm, xm, enableAutoLogin, host, port, this.getReactApplicationContext());
        // otherStr is not a constructor argument, so it must be set before save for it to be
        // stored.
        account.setOtherStr(otherStr);
        account.save();
    }

    @ReactMethod
    public void getAccount(Promise promise) {
        Account account = Account.loadFromLocal(this.getReactApplicationContext());
        WritableMap ret = Arguments.createMap();
        // Numbers are turned back into strings by concatenation, so a yhid of 42 comes out as
        // "42", the same form setAccount reads.
        ret.putString("yhid", "" + account.getYhid());
        ret.putString("yhm", account.getYhm());
        ret.putString("mm", account.getMm());
        ret.putString("xm", account.getXm());

        ret.putString("host", account.getHost());
        ret.putString("port", "" + account.getPort());

        ret.putBoolean("enableAutoLogin", account.isEnableAutoLogin());
        ret.putString("otherStr", account.getOtherStr());

        promise.resolve(ret);
    }
}
