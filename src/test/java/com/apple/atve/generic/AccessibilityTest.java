/*
 * Launches the app with accessibility enabled and feeds the engine's widget tree, as JSON, to the
 * object the app registered with Native as its accessibility handler. The test then reads that
 * same object as the GL view's node provider. It checks which widgets become virtual nodes, their
 * children, bounds and actions. It checks the events sent when the tree changes and when it
 * arrives again unchanged. Last, it checks how actions performed on nodes come back to the engine
 * as key input, a long-press call and a focus call.
 */
package com.apple.atve.generic;

import static com.apple.atve.sony.appletv.AppHarness.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.apple.atve.host.ShadowNative;
import com.apple.atve.sony.appletv.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 13: the engine's accessibility tree as virtual nodes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHarness.QUALIFIERS)
public class AccessibilityTest {
    /**
     * The id expected for the first of four extra nodes listed under the host after the tree's
     * children; the other three take the next three ids. Focusing this one sends the up key.
     */
    private static final int UP_NODE = Integer.MAX_VALUE - 4;

    /**
     * children is raw JSON text with entries already joined by commas, or empty for a leaf.
     */
    private static String widget(int id, boolean focusable, int x, int y, int w, int h, String children) {
        return "{\"id\": " + id + ", \"focusable\": " + focusable + ", \"frame\": {\"x\": " + x + ", \"y\": " + y
                + ", \"w\": " + w + ", \"h\": " + h + "}, \"children\": [" + children + "]}";
    }

    /**
     * Root 1 fills the screen. It holds 2, which holds 4; 3, whose frame starts at x 2000, past
     * the 1920-wide screen; and 5, which is not focusable. focused becomes focusedWidget.
     */
    private static String tree(int focused) {
        return "{\"tree\": " + widget(1, true, 0, 0, 1920, 1080,
                widget(2, true, 100, 100, 400, 200, widget(4, true, 110, 110, 50, 50, ""))
                        + ", " + widget(3, true, 2000, 100, 400, 200, "")
                        + ", " + widget(5, false, 0, 0, 10, 10, ""))
                + ", \"focusedWidget\": " + focused + "}";
    }

    private static List<Integer> childIds(AccessibilityNodeInfo node) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            // A child id packs the virtual id into the upper 32 bits, so the shift recovers the id
            // the tree used.
            ids.add((int) (node.getChildId(i) >> 32));
        }
        return ids;
    }

    /** The types of the events sent for the GL view's nodes from the given one on. */
    private static List<Integer> eventsSince(ShadowAccessibilityManager accessibility, int first) {
        List<Integer> types = new ArrayList<>();
        List<AccessibilityEvent> events = accessibility.getSentAccessibilityEvents();
        // Events before the given index are skipped, and the class-name check keeps only events
        // for plain View nodes.
        for (AccessibilityEvent event : events.subList(first, events.size())) {
            if (View.class.getName().contentEquals(event.getClassName())) {
                types.add(event.getEventType());
            }
        }
        return types;
    }

    @Test
    public void theEnginesTreeBecomesVirtualNodesAndInputGoesBack() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAccessibilityManager accessibility =
                shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE));
        accessibility.setEnabled(true);
        AppHarness.launch();
        AccessibilityNodeProvider provider = (AccessibilityNodeProvider) ShadowNative.axVirtualViews;

        // Counting the events sent during launch lets the later checks see only those caused by
        // the tree updates.
        int first = accessibility.getSentAccessibilityEvents().size();
        ShadowNative.axVirtualViews.updateAXTree(tree(4));

        AccessibilityNodeInfo host = provider.createAccessibilityNodeInfo(AccessibilityNodeProvider.HOST_VIEW_ID);
        // Root 1 gets no node of its own, and its child 2 sits directly under the host. Widget 3
        // is not listed, and neither is widget 5.
        assertEquals(Arrays.asList(2, UP_NODE, UP_NODE + 1, UP_NODE + 2, UP_NODE + 3), childIds(host));
        AccessibilityNodeInfo container = provider.createAccessibilityNodeInfo(2);
        assertEquals(Arrays.asList(4), childIds(container));
        // Widget 2 is marked focusable in the JSON, but its node reports not focusable while it
        // holds child 4.
        assertEquals(false, container.isFocusable());
        AccessibilityNodeInfo button = provider.createAccessibilityNodeInfo(4);
        Rect bounds = new Rect();
        button.getBoundsInScreen(bounds);
        // The frame x 110, y 110, w 50, h 50 becomes right = 110 + 50 and bottom = 110 + 50.
        assertEquals(new Rect(110, 110, 160, 160), bounds);
        assertEquals(true, button.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK));
        provider.createAccessibilityNodeInfo(UP_NODE).getBoundsInScreen(bounds);
        // The up node is a strip across the full 1920 width, 5 pixels tall.
        assertEquals(new Rect(0, 0, 1920, 5), bounds);
        assertNull(provider.createAccessibilityNodeInfo(5));

        List<Integer> sent = Arrays.asList(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        // The first update sends one content change, then accessibility focus on widget 4, the
        // focusedWidget.
        assertEquals(sent, eventsSince(accessibility, first));
        ShadowNative.axVirtualViews.updateAXTree(tree(4));
        // Sending the identical tree again adds no events.
        assertEquals(sent, eventsSince(accessibility, first));

        provider.performAction(4, AccessibilityNodeInfo.ACTION_CLICK, null);
        provider.performAction(4, AccessibilityNodeInfo.ACTION_LONG_CLICK, null);
        provider.performAction(UP_NODE, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        provider.performAction(2, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        // A click on 4 sends key 23 (DPAD_CENTER) down and up. Focusing the up strip sends key 19
        // (DPAD_UP) down and up.
        assertEquals(Arrays.asList("keyInput(23, 0, true)", "keyInput(23, 0, false)",
                "keyInput(19, 0, true)", "keyInput(19, 0, false)"), calls("keyInput"));
        assertEquals(Arrays.asList("talkBackLongpress()"), calls("talkBackLongpress"));
        // Focusing an ordinary node reports its widget id rather than sending a key.
        assertEquals(Arrays.asList("virtualViewWasFocused(2)"), calls("virtualViewWasFocused"));
    }
}
