/*
 * Launches the app and checks the exact list of native module JS names, in the order the context
 * gives them, and that the context's current activity is the launched one.
 */
package org.ralrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.NativeModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    /** The README's start: launches the app and prints the JS names of its native modules. */
    @Test
    public void launchRegistersEveryModuleUnderItsJsName() {
        List<String> names = new ArrayList<>();
        for (NativeModule module : context.getNativeModules()) {
            names.add(module.getName());
        }
        System.out.println("Native modules: " + names);
        // Exact list, so adding or renaming a module means updating it.
        assertEquals(Arrays.asList("Account", "Alarm", "Badge", "Event", "File", "Getui", "Http", "IMService",
                "Other", "PackageManager", "ReactNativeRecordSound", "RecordSound", "Shake", "Switch"), names);
        assertSame(controller.get(), context.getCurrentActivity());
    }
}
