/*
 * Registers a frame under a name, saves its bounds with shutdown, and checks that a new frame
 * registered under the same name takes those bounds.
 */
package org.quatavex.marimite.viewer.pref;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class WindowLocatorTest {
    @Test
    void windowIsPutWhereItsNamesakeWasLeft() {
        JFrame left = new JFrame();
        new WindowLocator("locator-test", left);
        // pack makes the frame displayable, which shutdown requires before it saves a window.
        left.pack();
        left.setBounds(120, 80, 310, 220);
        WindowLocator.shutdown();

        JFrame next = new JFrame();
        new WindowLocator("locator-test", next);
        assertEquals(new Rectangle(120, 80, 310, 220), next.getBounds());
        left.dispose();
    }
}
