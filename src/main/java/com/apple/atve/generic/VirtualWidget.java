package com.apple.atve.generic;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * One widget of the engine's accessibility tree: {"id", "focusable", "frame": {"x", "y", "w", "h"},
 * "children": [...]}. Two widgets are equal when their whole trees are.
 */
public class VirtualWidget {
    public final int ID;
    public final boolean IS_FOCUSABLE;
    public final Rect SCREEN_PADDED_RECT;

    private final List<VirtualWidget> mChildren = new ArrayList<>();
    private final Map<Integer, VirtualWidget> mFocusableDescendants = new HashMap<>();

    /**
     * @param fitter fits the widget's frame into the screen
     */
    public VirtualWidget(JSONObject json, UnaryOperator<Rect> fitter) throws JSONException {
        ID = json.getInt("id");
        IS_FOCUSABLE = json.getBoolean("focusable");

        JSONObject frame = json.getJSONObject("frame");
        int x = frame.getInt("x");
        int y = frame.getInt("y");
        SCREEN_PADDED_RECT = fitter.apply(new Rect(x, y, x + (int) frame.getDouble("w"), y + (int) frame.getDouble("h")));

        JSONArray children = json.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            VirtualWidget child = new VirtualWidget(children.getJSONObject(i), fitter);
            mChildren.add(child);
            // Focusable widgets are reached only through focusable parents, as the provider lists
            // them.
            if (child.IS_FOCUSABLE) {
                mFocusableDescendants.put(child.ID, child);
                mFocusableDescendants.putAll(child.mFocusableDescendants);
            }
        }
    }

    public List<VirtualWidget> getChildren() {
        return Collections.unmodifiableList(mChildren);
    }

    /**
     * The focusable widgets below this one, by id.
     */
    public Map<Integer, VirtualWidget> getFocusableDescendants() {
        return mFocusableDescendants;
    }

    public boolean hasFocusableChild() {
        for (VirtualWidget child : mChildren) {
            if (child.IS_FOCUSABLE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VirtualWidget)) {
            return false;
        }
        VirtualWidget widget = (VirtualWidget) other;
        return ID == widget.ID && IS_FOCUSABLE == widget.IS_FOCUSABLE
                && SCREEN_PADDED_RECT.equals(widget.SCREEN_PADDED_RECT) && mChildren.equals(widget.mChildren);
    }

    @Override
    public int hashCode() {
        return ID;
    }
}
