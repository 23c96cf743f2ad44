/*
 * Registers both Peltedor plugins before calling super.onCreate, so the bridge the superclass sets
 * up includes them.
 */
package com.peltedor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PeltedorMediaPickerPlugin.class);
        registerPlugin(PeltedorVideoOptimizerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
