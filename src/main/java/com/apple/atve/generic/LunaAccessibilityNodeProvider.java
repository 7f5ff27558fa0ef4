/*
 * Exposes what Luna draws into one GL surface view as a tree of virtual accessibility nodes that a
 * screen reader can move through. updateAXTree takes Luna's JSON, swaps in a new VirtualWidget
 * root when the tree differs and passes Luna's focus on to Android. createAccessibilityNodeInfo
 * builds nodes from that root plus four thin border nodes, and performAction turns clicks, long
 * presses and focus requests into native key input and focus calls. Two focus IDs, the one Luna
 * last reported and the one last sent to Android, show which side started a focus change, so that
 * neither side's move is echoed back to it.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.ModdedGLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.apple.atve.logger.Log;
import com.apple.atve.luna.AxVirtualViewInterface;
import com.apple.atve.luna.Native;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * AccessibilityNodeProvider built from the accessibility tree that Luna sends as JSON.
 */
public class LunaAccessibilityNodeProvider extends AccessibilityNodeProvider implements AxVirtualViewInterface {
    private static final String TREE_KEY = "tree";
    private static final String FOCUSED_WIDGET_KEY = "focusedWidget";

    // These special values are used for the top-level virtual views for the up, down, left, and right screen borders
    private static final int UP_NODE = Integer.MAX_VALUE - 4;
    /**
     * The four border IDs are the four values just below Integer.MAX_VALUE, so
     * createAccessibilityNodeInfo tells them apart from widget IDs with a single check against
     * UP_NODE.
     */
    private static final int DOWN_NODE = Integer.MAX_VALUE - 3;
    private static final int LEFT_NODE = Integer.MAX_VALUE - 2;
    private static final int RIGHT_NODE = Integer.MAX_VALUE - 1;


    /**
     * Last virtual view reported to Android as accessibility-focused; resetVirtualViewId sets it
     * back to HOST_VIEW_ID.
     */
    private int m_currentFocusedWidgetAndroid = HOST_VIEW_ID;
    /**
     * Last focused widget ID read from Luna's JSON; it stays HOST_VIEW_ID until Luna first reports
     * a real widget.
     */
    private int m_currentFocusedWidgetLuna = HOST_VIEW_ID;
    private final ModdedGLSurfaceView m_rootView;
    private final ScreenHelper m_screenHelper;

    private VirtualWidget m_currentRootVirtualWidget;

    /**
     * Set on resume so that the next focus request for the view that is already focused is sent
     * again instead of skipped; cleared once a widget focus request is handled.
     */
    private boolean m_forceRepeatFocusOnNextFocusChange;

    public LunaAccessibilityNodeProvider(Context context, ModdedGLSurfaceView rootView) {
        m_rootView = rootView;
        m_forceRepeatFocusOnNextFocusChange = false;
        m_screenHelper = new ScreenHelper(context);
    }

    @Override
    public void updateAXTree(String json) {
        try {
            JSONObject axJsonObject = new JSONObject(json);
            JSONObject rootJsonBranch = axJsonObject.getJSONObject(TREE_KEY);
            VirtualWidget newRoot = new VirtualWidget(rootJsonBranch, m_screenHelper::fitToPaddedScreen);

            // The new tree is compared with equals, so an identical update keeps the old root and
            // sends no content-change event.
            boolean isTreeChanged = m_currentRootVirtualWidget == null || !m_currentRootVirtualWidget.equals(newRoot);
            if (isTreeChanged) {
                m_currentRootVirtualWidget = newRoot;
                invalidateTree();
            }

            // getInt throws if the key is missing; the tree update above has already happened by
            // then.
            int focusedWidget = axJsonObject.getInt(FOCUSED_WIDGET_KEY);
            // HOST_VIEW_ID is never taken as a focus target, so Luna reporting no focus leaves the last
            // focus in place.
            boolean isFocusedWidgetChanged = ((focusedWidget != m_currentFocusedWidgetLuna) &&
                    (focusedWidget != AccessibilityNodeProvider.HOST_VIEW_ID));
            if (isFocusedWidgetChanged) {
                m_currentFocusedWidgetLuna = focusedWidget;
                // If Android's recorded focus already equals Luna's new focus, the move began in
                // performAction and nothing is sent back; otherwise Luna moved focus itself and
                // Android is told.
                boolean isDrivenByTalkback = m_currentFocusedWidgetAndroid != focusedWidget;
                if (isDrivenByTalkback) {
                    focusWidget(focusedWidget);
                }
            }

        } catch (JSONException e) {
            // Malformed JSON or a missing key is only printed; any state changed before the
            // failing step stays changed.
            e.printStackTrace();
        }
    }

    public void updateAccessibilityStatus(boolean active) {
        m_rootView.allowTalkbackCursorDrawing(active);
    }

    public void onResumeOccurred(){
        m_forceRepeatFocusOnNextFocusChange = true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        AccessibilityNodeInfo info = null;

        // The host node lists the top-level widgets and the four border nodes; before the first
        // tree arrives it gets no children and no bounds here.
        if (virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID) {
            // root node
            info = AccessibilityNodeInfo.obtain(m_rootView);
            if (m_currentRootVirtualWidget != null) {
                for (VirtualWidget child : m_currentRootVirtualWidget.getChildren()) {
                    // Only focusable children that are not wholly off screen are listed as
                    // children.
                    if (child.IS_FOCUSABLE && !m_screenHelper.isRectCompletelyOffScreen(child.SCREEN_PADDED_RECT)) {
                        info.addChild(m_rootView, child.ID);
                    }
                }
                // Manually add virtual focusables for the up, down, left, and right screen borders
                info.addChild(m_rootView, UP_NODE);
                info.addChild(m_rootView, DOWN_NODE);
                info.addChild(m_rootView, LEFT_NODE);
                info.addChild(m_rootView, RIGHT_NODE);


                // The host bounds follow the root widget's padded rect.
                info.setBoundsInScreen(m_currentRootVirtualWidget.SCREEN_PADDED_RECT);
            }
        } else if (virtualViewId >= UP_NODE) {
            // A copy of the frame, so that narrowing it does not change the helper's FRAME_RECT.
            Rect rect = new Rect(m_screenHelper.FRAME_RECT);

            // Each border node is a 5-pixel strip along one edge; with a frame of (0,0,1920,1080),
            // DOWN becomes (0,1075,1920,1080) and RIGHT becomes (1915,0,1920,1080), while UP and
            // LEFT set bottom or right to 5 outright.
            if (virtualViewId == UP_NODE) {
                rect.bottom = 5;
            } else if (virtualViewId == DOWN_NODE) {
                rect.top = rect.bottom - 5;
            } else if (virtualViewId == LEFT_NODE) {
                rect.right = 5;
            } else if (virtualViewId == RIGHT_NODE) {
                rect.left = rect.right - 5;
            }

            info = AccessibilityNodeInfo.obtain(m_rootView, virtualViewId);
            info.setBoundsInScreen(rect);
            // The strips are focusable so that a screen reader can land on them; performAction
            // turns that focus into a D-pad press.
            info.setFocusable(true);
            info.setEnabled(true);
        } else {
            // Other virtual views are looked up among the focusable descendants of the root
            final VirtualWidget widget = m_currentRootVirtualWidget.getFocusableDescendants().get(virtualViewId);
            // An ID that is not among the current tree's focusable descendants, such as a widget
            // dropped by the last update, gets no node.
            if (widget == null) {
                return null;
            }

            info = AccessibilityNodeInfo.obtain(m_rootView, virtualViewId);
            for (VirtualWidget child : widget.getChildren()) {
                if (child.IS_FOCUSABLE && !m_screenHelper.isRectCompletelyOffScreen(child.SCREEN_PADDED_RECT)) {
                    info.addChild(m_rootView, child.ID);
                }
            }
            info.setBoundsInScreen(widget.SCREEN_PADDED_RECT);

            // Only widgets without focusable children become focus and click targets; widgets with
            // focusable children just group them.
            if (!widget.hasFocusableChild()) {
                info.setFocusable(true);
                info.setEnabled(true);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
                info.setContentDescription("");
            }
        }
        info.setVisibleToUser(true);
        return info;
    }

    /**
     * Clears Android's recorded focus, so a later focus request for the same view is no longer
     * skipped as a repeat.
     */
    public void resetVirtualViewId() {
        m_currentFocusedWidgetAndroid = AccessibilityNodeProvider.HOST_VIEW_ID;
    }

    @Override
    public boolean performAction(final int virtualViewId, int action, final Bundle arguments) {
        // Actions on the host node go to the view's own accessibility handling.
        if (virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID) {
            return m_rootView.performAccessibilityAction(action, arguments);
        }
        switch (action) {
            // A click is sent as a DPAD_CENTER key-down followed by a key-up, with
            // ttsEngineKeyEvent set to true before and false after.
            case AccessibilityNodeInfo.ACTION_CLICK:
                Native.ttsEngineKeyEvent(true);
                Native.keyInput( KeyEvent.KEYCODE_DPAD_CENTER, (new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)).getUnicodeChar(), true);
                Native.keyInput( KeyEvent.KEYCODE_DPAD_CENTER, (new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)).getUnicodeChar(), false);
                Native.ttsEngineKeyEvent(false);
                return true;
            case AccessibilityNodeInfo.ACTION_LONG_CLICK:
                Native.talkBackLongpress();
                return true;
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                // Focusing a screen border node is turned into a D-pad press in that direction
                if (virtualViewId == UP_NODE) {
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput( KeyEvent.KEYCODE_DPAD_UP, (new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)).getUnicodeChar(), true);
                    Native.keyInput( KeyEvent.KEYCODE_DPAD_UP, (new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)).getUnicodeChar(), false);
                    Native.ttsEngineKeyEvent(false);
                } else if (virtualViewId == DOWN_NODE) {
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput( KeyEvent.KEYCODE_DPAD_DOWN, (new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)).getUnicodeChar(), true);
                    Native.keyInput( KeyEvent.KEYCODE_DPAD_DOWN, (new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)).getUnicodeChar(), false);
                    Native.ttsEngineKeyEvent(false);
                } else if (virtualViewId == LEFT_NODE) {
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput( KeyEvent.KEYCODE_DPAD_LEFT, (new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)).getUnicodeChar(), true);
                    Native.keyInput( KeyEvent.KEYCODE_DPAD_LEFT, (new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)).getUnicodeChar(), false);
                    Native.ttsEngineKeyEvent(false);
                } else if (virtualViewId == RIGHT_NODE) {
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput( KeyEvent.KEYCODE_DPAD_RIGHT, (new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)).getUnicodeChar(), true);
                    Native.keyInput( KeyEvent.KEYCODE_DPAD_RIGHT, (new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)).getUnicodeChar(), false);
                    Native.ttsEngineKeyEvent(false);
                } else if (m_currentFocusedWidgetAndroid == virtualViewId && !m_forceRepeatFocusOnNextFocusChange) {
                    Log.d("LunaAXNodeProvider", String.format("Android told us to focus on %d, but we were already " +
                            "focused on it.", virtualViewId));
                } else {
                    focusWidget(virtualViewId);
                    m_forceRepeatFocusOnNextFocusChange = false;

                    // When the widget exists, focusWidget has just set Android's focus to this ID,
                    // so a difference from Luna's focus means the screen reader moved on its own
                    // and Luna is told to follow.
                    boolean isDrivenByCursor = m_currentFocusedWidgetLuna != m_currentFocusedWidgetAndroid;
                    if (isDrivenByCursor) {
                        Native.virtualViewWasFocused(virtualViewId);
                    }
                }
                // Every focus request reports success, including skipped repeats and border
                // presses.
                return true;
            default:
                // Any other action is left unhandled.
                return false;
        }

    }

    private void invalidateTree() {
        // A subtree content-change event from the host view tells the accessibility service to
        // query the nodes again after the tree is replaced.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        m_rootView.onInitializeAccessibilityEvent(event);
        event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        sendAccessibilityEvent(event);
    }

    private void focusWidget(int virtualViewId) {
        // Focus targets come only from the current tree's focusable descendants, the same lookup
        // that createAccessibilityNodeInfo uses.
        final VirtualWidget widget = m_currentRootVirtualWidget.getFocusableDescendants().get(virtualViewId);
        if (widget == null) {
            Log.w("LunaAXNodeProvider", String.format("Attempted to focus a virtual view that no longer existed: %d",
                    virtualViewId));
            return;
        }

        // Recorded before the event is sent, so that when Luna reports this same widget,
        // updateAXTree sees the match and does not send the focus again.
        m_currentFocusedWidgetAndroid = virtualViewId;

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);

        event.setSource(m_rootView, virtualViewId);
        event.setClassName(View.class.getName());
        event.setPackageName(m_rootView.getContext().getPackageName());


        sendAccessibilityEvent(event);
    }

    private void sendAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // The event goes out through the parent view as coming from the host view, and the view is
        // then invalidated so that it redraws.
        m_rootView.getParent().requestSendAccessibilityEvent(m_rootView, accessibilityEvent);
        m_rootView.invalidate();
    }

}
