/* Stand-in for React Native: a plain replacement of the RN bridge calls this project makes, not React Native itself. */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
