/*
 * Forwards Android touch input to the native layer as a full multi-touch snapshot on every handled
 * action. onTouch keeps an ordered list of the pointer ids that are down: it adds on a down,
 * removes on a pointer-up, and clears on the final up or a cancel. It then calls
 * makeLunaTouchEvent, which reads each tracked pointer from the same event and sends them to
 * Native.multiTouchInput. The list is shared by both methods, so it is always updated before the
 * snapshot is built.
 */
package com.apple.atve.generic;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import com.apple.atve.luna.Native;

public class LunaOnTouchListener implements View.OnTouchListener 
{
    /**
     * Pointer ids in the order they went down; the contains check keeps each id at most once.
     */
    private ArrayList<Integer> mTouchIds = new ArrayList<Integer>();

    @Override
    public boolean onTouch(View v, MotionEvent e)
    {
        int maskedAction = e.getActionMasked();
        int pointerId = 0;

        switch(maskedAction)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerId = e.getPointerId(e.getActionIndex());
                if(!mTouchIds.contains(pointerId))
                    mTouchIds.add(pointerId);
                makeLunaTouchEvent(e, false);
                break;

            case MotionEvent.ACTION_UP:
                // ACTION_UP is the last finger lifting, so the list is emptied first and the
                // native layer receives an empty array.
                mTouchIds.clear();
                makeLunaTouchEvent(e, false);
                break;

            case MotionEvent.ACTION_MOVE:
                makeLunaTouchEvent(e, false);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                pointerId = e.getPointerId(e.getActionIndex());
                // indexOf then remove(int) removes by value; remove(pointerId) on an int would
                // treat the id as a list position.
                int removeAt = mTouchIds.indexOf(pointerId);
                if(removeAt >= 0)
                    mTouchIds.remove(removeAt);
                makeLunaTouchEvent(e, false);
                break;

            case MotionEvent.ACTION_CANCEL:
                mTouchIds.clear();
                // Cancel also sends an empty array, but with clear set to true, unlike ACTION_UP.
                makeLunaTouchEvent(e, true);
                break;
        }
        
        // Returns true for every action, including ones the switch ignores, so this view keeps
        // receiving the rest of the gesture.
        return true;
    }

    /**
     * Builds one TouchPoint per tracked id in list order, using findPointerIndex to map the stable
     * id to its index in this event; clear is passed through unchanged.
     */
    private void makeLunaTouchEvent(MotionEvent event, boolean clear)
    {
        Iterator<Integer> ids = mTouchIds.iterator();
        Native.TouchPoint[] points = new Native.TouchPoint[mTouchIds.size()];
        int i=0;
        while(ids.hasNext())
        {
        	Integer id = ids.next();
            int pointerIndex = event.findPointerIndex(id);
            points[i] = new Native.TouchPoint();
            points[i].id = id;
            points[i].x  = event.getX(pointerIndex);
            points[i].y  = event.getY(pointerIndex);
            points[i].pressure = event.getPressure(pointerIndex);
            i++;
        }
        Native.multiTouchInput(clear, points);
    }
}
