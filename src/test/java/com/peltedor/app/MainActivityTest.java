/*
 * Checks that starting MainActivity registers both plugins under the ids PeltedorMediaPicker and
 * PeltedorVideoOptimizer, each backed by an instance of its plugin class.
 */
package com.peltedor.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BridgeTestCase {

    @Test
    public void startRegistersBothPlugins() {
        assertTrue(bridge.getPlugin("PeltedorMediaPicker").getInstance() instanceof PeltedorMediaPickerPlugin);
        assertTrue(bridge.getPlugin("PeltedorVideoOptimizer").getInstance() instanceof PeltedorVideoOptimizerPlugin);
    }
}
