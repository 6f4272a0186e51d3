// Stand-in for the React Native community package react-native-reanimated (npm source with C++,
// built by the Android Gradle plugin): a package without modules or views, so the host's package
// list builds. Hosts override getReactInstanceManager to hand in their own instance manager.
package com.swmansion.reanimated;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReanimatedPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }

    public ReactInstanceManager getReactInstanceManager(ReactApplicationContext reactContext) {
        return ((ReactApplication) reactContext.getApplicationContext()).getReactNativeHost().getReactInstanceManager();
    }
}
