package com.beldavel.LLActivity;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Activity that the app runs in. In the real app it hosts the Unity player, which is not part
 * of this project; here it only keeps the running instance for the plug-ins.
 */
public class LLActivity extends Activity {

    private static LLActivity selfInstance;

    public static LLActivity getSelfInstance() {
        return selfInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfInstance = this;
    }
}
