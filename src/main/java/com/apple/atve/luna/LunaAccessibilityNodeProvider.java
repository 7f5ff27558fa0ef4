/*
 * Exposes a UI tree that arrives as JSON from the native layer to Android accessibility services
 * as virtual views under one root View. updateAXTree parses the JSON, rebuilds an id-to-widget map
 * from focusable nodes, and announces a content change. createAccessibilityNodeInfo answers
 * queries from that map and adds four thin edge nodes around the root frame. performAction turns
 * accessibility focus on an edge node into a D-pad key pair sent to Native, and a click into a
 * D-pad center press. Focus on a widget is reported to both Android and Native, and the focused id
 * is state shared between updateAXTree and focusWidget.
 */
package com.apple.atve.luna;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LunaAccessibilityNodeProvider extends AccessibilityNodeProvider {
    /**
     * Filled by processAXTree and queried to decide whether a virtual id is valid; holds only
     * nodes reached through focusable ancestors.
     */
    private HashMap<Integer, JSONObject> widgets;
    /**
     * Last accepted tree, compared by its JSON string to spot unchanged updates. Until the first
     * update it is null, and a query for the host view returns null.
     */
    private JSONObject currentAXTree;

    /**
     * -1 means nothing focused; focusWidget changes it only for ids found in widgets.
     */
    private int currentFocusedWidget;
    private View root;

    private static String FOCUSED_WIDGET_KEY = "focusedWidget";
    private static String TREE_KEY = "tree";
    private static String FOCUSABILITY_KEY = "focusable";
    private static String ID_KEY = "id";
    private static String CHILDREN_KEY = "children";
    private static String FRAME_KEY = "frame";
    private static String FRAME_X_KEY = "x";
    private static String FRAME_Y_KEY = "y";
    private static String FRAME_WIDTH_KEY = "w";
    private static String FRAME_HEIGHT_KEY = "h";

    // Virtual ids of the four edge nodes, placed near the top of the int range
    // so they stay apart from the widget ids.
    private static int UP_NODE = Integer.MAX_VALUE - 4;
    private static int DOWN_NODE = Integer.MAX_VALUE - 3;
    private static int LEFT_NODE = Integer.MAX_VALUE - 2;
    private static int RIGHT_NODE = Integer.MAX_VALUE - 1;

    public LunaAccessibilityNodeProvider(View rootView) {
        super();
        widgets = new HashMap<Integer, JSONObject>();
        this.root = rootView;
        this.currentFocusedWidget = -1;
    }

    /**
     * Expects an object with "tree" and "focusedWidget". Example: focusedWidget 7 while 3 is
     * focused counts as a change, and 7 while 7 is focused does not. If the tree string is
     * identical, only the focus event is sent and nothing is rebuilt.
     */
    public void updateAXTree(String newNodeInfo) {
        try {
            JSONObject wrapper = new JSONObject(newNodeInfo);
            JSONObject newTree = wrapper.getJSONObject(TREE_KEY);

            int newFocus = wrapper.getInt(FOCUSED_WIDGET_KEY);
            // A focusedWidget of -1 never counts as a change, so the old focus is kept.
            boolean focusDidChange = (newFocus != currentFocusedWidget) && (newFocus != -1);

            // If the tree hasn't changed, short circuit
            if (currentAXTree != null && currentAXTree.toString().equals(newTree.toString())) {
                if (focusDidChange)
                    focusWidget(newFocus);

                return;
            }

            // Otherwise, invalidate whatever we've cached and process the new tree
            currentAXTree = newTree;
            // Clearing first makes ids that left the tree stop resolving; invalidateTree then
            // makes Android re-query the nodes.
            widgets.clear();
            processAXTree(currentAXTree);
            invalidateTree();

            // Runs after the rebuild so focusWidget finds ids that are new in this tree.
            if (focusDidChange)
                focusWidget(newFocus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean widgetIsFocusable(JSONObject widget) throws JSONException {
        return widget.getBoolean(FOCUSABILITY_KEY);
    }

    /**
     * Depth-first. A node is stored, and its children visited, only if it is focusable, so a
     * non-focusable node hides its whole subtree. Each visited node needs "children" and
     * "focusable", and each focusable one needs "id", or the JSONException ends the walk.
     */
    private void processAXTree(JSONObject tree) throws JSONException {
        JSONArray children = tree.getJSONArray(CHILDREN_KEY);

        boolean focusable = widgetIsFocusable(tree);
        if (focusable) {
            widgets.put(tree.getInt(ID_KEY), tree);
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                processAXTree(child);
            }
        }
    }

    /**
     * Looks only at direct children; a JSON error is logged and counts as no focusable child.
     */
    private boolean hasFocusableChild(JSONObject tree) {
        try {
            JSONArray children = tree.getJSONArray(CHILDREN_KEY);
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                if (child.getBoolean(FOCUSABILITY_KEY))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * x and y are read as ints, width and height as doubles cut toward zero. Example: x 10 with w
     * 99.7 gives right 109.
     */
    private Rect getRectForWidget(JSONObject widget) throws JSONException {
        JSONObject frame = widget.getJSONObject(FRAME_KEY);
        int x = frame.getInt(FRAME_X_KEY);
        int y = frame.getInt(FRAME_Y_KEY);
        int right = x + (int) frame.getDouble(FRAME_WIDTH_KEY);
        int bottom = y + (int) frame.getDouble(FRAME_HEIGHT_KEY);

        return new Rect(x, y, right, bottom);
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {

        // The NO_ID query describes the host view itself. Its children are the focusable direct
        // children of the tree root plus the four edge nodes, and its bounds are the root frame.
        if (virtualViewId == View.NO_ID && this.currentAXTree != null) {
            AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain(root);
            try {
                JSONArray children = currentAXTree.getJSONArray(CHILDREN_KEY);
                for (int i = 0; i < children.length(); i++) {
                    JSONObject child = children.getJSONObject(i);
                    if (child.getBoolean(FOCUSABILITY_KEY)) {
                        int id = child.getInt(ID_KEY);
                        nodeInfo.addChild(root, id);
                    }
                }

                /* Add four edge nodes (up, down, left, right) around the tree;
                 * focusing one of them sends the matching D-pad key.
                 */
                nodeInfo.addChild(root, UP_NODE);
                nodeInfo.addChild(root, DOWN_NODE);
                nodeInfo.addChild(root, LEFT_NODE);
                nodeInfo.addChild(root, RIGHT_NODE);

                nodeInfo.setBoundsInScreen(getRectForWidget(currentAXTree));
                nodeInfo.setVisibleToUser(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return nodeInfo;
        }
        else if (virtualViewId >= UP_NODE) {
            AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain(root, virtualViewId);

            // If the frame cannot be read, the empty Rect is kept and the strips are measured from
            // zero.
            Rect bounds = new Rect();
            try {
                bounds = getRectForWidget(currentAXTree);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // Each edge node is a 5-pixel strip along one side of the root frame. Example: frame
            // 0,0,1920,1080 gives DOWN from 1075 to 1080 and RIGHT from 1915 to 1920. UP and LEFT
            // set an absolute 5 rather than frame top or left plus 5.
            if (virtualViewId == UP_NODE)
                bounds.bottom = 5;
            else if (virtualViewId == DOWN_NODE)
                bounds.top = bounds.bottom - 5;
            else if (virtualViewId == LEFT_NODE)
                bounds.right = 5;
            else if (virtualViewId == RIGHT_NODE)
                bounds.left = bounds.right - 5;

            nodeInfo.setBoundsInScreen(bounds);
            nodeInfo.setVisibleToUser(true);
            nodeInfo.setFocusable(true);
            nodeInfo.setEnabled(true);

            return nodeInfo;
        }
        else {
            // Ids missing from the map yield null, such as nodes under a non-focusable parent or
            // ids from an older tree.
            JSONObject currentWidget = widgets.get(virtualViewId);
            if (currentWidget != null) {
                AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain(root, virtualViewId);

                try {
                    JSONArray children = currentWidget.getJSONArray(CHILDREN_KEY);
                    for (int i = 0; i < children.length(); i++) {
                        JSONObject child = children.getJSONObject(i);
                        if (child.getBoolean(FOCUSABILITY_KEY)) {
                            int id = child.getInt(ID_KEY);
                            nodeInfo.addChild(root, id);
                        }
                    }

                    nodeInfo.setBoundsInScreen(getRectForWidget(currentWidget));
                    // Only widgets with no focusable direct child are made focusable and
                    // clickable; the others are exposed just as parents.
                    if (!hasFocusableChild(currentWidget)) {
                        nodeInfo.setFocusable(true);
                        nodeInfo.setEnabled(true);
                        nodeInfo.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                        nodeInfo.setContentDescription("");

                    }
                    nodeInfo.setVisibleToUser(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return nodeInfo;
            }
            else return null;
        }
    }

    @Override
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        // Actions on the host view go to the View's own accessibility handling.
        if (virtualViewId == View.NO_ID)
            return root.performAccessibilityAction(action, arguments);

        switch (action) {
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                // Accessibility focus on an edge node is used as navigation: a down then an up of
                // the matching D-pad key is sent, bracketed by ttsEngineKeyEvent(true) and
                // (false). The character argument comes from a DPAD_CENTER KeyEvent, not from the
                // direction key.
                if (virtualViewId == UP_NODE) {
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), false);

                    Native.ttsEngineKeyEvent(false);

                } else if (virtualViewId == DOWN_NODE) {
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), false);

                    Native.ttsEngineKeyEvent(false);

                } else if (virtualViewId == LEFT_NODE) {
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), false);

                    Native.ttsEngineKeyEvent(false);

                } else if (virtualViewId == RIGHT_NODE) {
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), false);

                    Native.ttsEngineKeyEvent(false);
                } else {
                    // Android hears of the focus only if the id is still in the map, but Native is
                    // told in every case.
                    focusWidget(virtualViewId);
                    Native.virtualViewWasFocused(virtualViewId);
                }
                // Returns true for any virtual id here, known or not.
                return true;

            // A click on any virtual id, edge node or widget, sends the same center-key press and
            // release.
            case AccessibilityNodeInfo.ACTION_CLICK:
                Native.ttsEngineKeyEvent(true);
                Native.keyInput(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), true);
                Native.keyInput(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), false);

                Native.ttsEngineKeyEvent(false);

                return true;

            default:
                return false;
        }
    }

    private void invalidateTree() {
        // Send a WINDOW_CONTENT_CHANGED to tell Android that we've changed the whole view
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        root.onInitializeAccessibilityEvent(event);
        // SUBTREE marks the change as covering descendants of the root, which are all the virtual
        // nodes.
        event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        sendAccessibilityEvent(event);
    }

    /**
     * Ids missing from the map are only logged, and currentFocusedWidget keeps its old value, so a
     * later update naming the same id counts as a change again.
     */
    private void focusWidget(int id) {
        if (widgets.get(id) != null) {
            currentFocusedWidget = id;
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            event.setSource(root, id);
            event.setClassName(View.class.getName());
            event.setPackageName(root.getContext().getPackageName());
            sendAccessibilityEvent(event);
        }
        else
            Log.w("LunaAXNodeProvider", String.format("Attempted to focus a virtual view that no longer existed: %d", id));
    }

    private void sendAccessibilityEvent(AccessibilityEvent event) {
        // Sends the event through the parent on behalf of the host View, so root must have a
        // parent; invalidate then redraws the host.
        root.getParent().requestSendAccessibilityEvent(root, event);
        root.invalidate();
    }

}
