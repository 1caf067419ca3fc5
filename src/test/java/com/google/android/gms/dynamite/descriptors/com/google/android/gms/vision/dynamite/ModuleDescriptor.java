package com.google.android.gms.dynamite.descriptors.com.google.android.gms.vision.dynamite;

// Tells DynamiteModule that the vision module is in the app itself (LegacyTextDelegateTest)
public class ModuleDescriptor {
    public static final String MODULE_ID = "com.google.android.gms.vision.dynamite";
    public static final int MODULE_VERSION = 1;
}
