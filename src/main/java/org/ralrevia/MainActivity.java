/*
 * React Native host activity for the JS component "ralrevia". When created, it passes a
 * NOTIFICATION_DATA extra found on the launching intent to GetuiModule. When destroyed, it calls
 * ApplicationContextUtils.pop before the superclass teardown. getPackages registers one package
 * that builds every native module the app exposes to JS against the given React context.
 */
package org.ralrevia;

import android.os.Bundle;

import com.dorriza.common.ApplicationContextUtils;
import com.dorriza.common.NotificationUtils;
import com.dorriza.modules.AccountModule;
import com.dorriza.modules.AlarmModule;
import com.dorriza.modules.BadgeModule;
import com.dorriza.modules.EventModule;
import com.dorriza.modules.FileModule;
import com.dorriza.modules.GetuiModule;
import com.dorriza.modules.HttpModule;
import com.dorriza.modules.IMModule;
import com.dorriza.modules.OtherModule;
import com.dorriza.modules.PackageManagerModule;
import com.dorriza.modules.ReactNativeRecordSound;
import com.dorriza.modules.RecordSoundModule;
import com.dorriza.modules.ShakeModule;
import com.dorriza.modules.SwitchModule;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs after super.onCreate; an intent without this extra leaves GetuiModule's
        // notification data untouched.
        if (getIntent().hasExtra(NotificationUtils.NOTIFICATION_DATA)) {
            GetuiModule.setNotificationData(getIntent().getStringExtra(NotificationUtils.NOTIFICATION_DATA));
        }
    }

    @Override
    protected void onDestroy() {
        // pop runs before super.onDestroy, while the activity is still alive.
        ApplicationContextUtils.pop();
        super.onDestroy();
    }

    @Override
    protected String getMainComponentName() {
        // ReactActivity loads the JS root component under this name, so it must match the name the
        // bundle registers.
        return "ralrevia";
    }

    @Override
    protected List<ReactPackage> getPackages() {
        // A single anonymous package. createNativeModules builds a new instance of each module
        // with the context it is given, so a new native module has to be added to this list to
        // reach JS.
        return Collections.<ReactPackage>singletonList(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                return Arrays.<NativeModule>asList(
                        new AccountModule(reactContext),
                        new AlarmModule(reactContext),
                        new BadgeModule(reactContext),
                        new EventModule(reactContext),
                        new FileModule(reactContext),
                        new GetuiModule(reactContext),
                        new HttpModule(reactContext),
                        new IMModule(reactContext),
                        new OtherModule(reactContext),
                        new PackageManagerModule(reactContext),
                        new ReactNativeRecordSound(reactContext),
                        new RecordSoundModule(reactContext),
                        new ShakeModule(reactContext),
                        new SwitchModule(reactContext));
            }
        });
    }
}
