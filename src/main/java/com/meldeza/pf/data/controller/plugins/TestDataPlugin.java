/*
 * Adds no behaviour to AbsPlugin: it exposes one fixed public identifier constant and three
 * constructors, each forwarding to the matching AbsPlugin constructor.
 */
package com.meldeza.pf.data.controller.plugins;

import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;

public final class TestDataPlugin extends AbsPlugin {//NO_UCD_CLASS

    /**
     * Fixed public identifier string; nothing in this class reads it.
     */
    public final static String SERGEI4_ID = "f7622d0b-3012-4b97-a824-c4ded78bae77";

    public TestDataPlugin(ContentControllerParams contentControllerParams) {
        super(contentControllerParams);
    }

    public TestDataPlugin(MainContentController mainContentController) {
        super(mainContentController);
    }

    public TestDataPlugin(AbsPlugin plugin) {
        super(plugin);
    }
}
