/*
 * Wraps a MotionEvent for multi-touch handling, reading per-pointer getX(int) and getY(int)
 * through reflection looked up once in a static initializer. When those methods are missing,
 * oldVersion is set and getAction returns the raw action code. Otherwise it masks off the pointer
 * index so ACTION_POINTER_DOWN and ACTION_POINTER_UP can be compared directly.
 */
package dravemex.maps.library;

import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MotionEventWrapper
{
	private final MotionEvent event;
	public static final int ACTION_MASK = 0xff;
	public static final int ACTION_POINTER_DOWN = 5;
	public static final int ACTION_POINTER_UP = 6;
	
	static Method getXMethod = null;
	static Method getYMethod = null;
	
	/**
	 * Set only when the reflective lookup throws NoSuchMethodException.
	 */
	private static boolean oldVersion = false;
	
	static
	{
		try {
			getXMethod = MotionEvent.class.getDeclaredMethod("getX", new Class[] { int.class });
			getYMethod = MotionEvent.class.getDeclaredMethod("getY", new Class[] { int.class });
		} catch(SecurityException e) {
		} catch(NoSuchMethodException e) {
			MotionEventWrapper.oldVersion = true;
		}
	}
	
	public MotionEventWrapper(MotionEvent event)
	{
		this.event = event;
	}
	
	public int getAction()
	{
		// Keeps the low 8 bits: 0x105, a second pointer going down, becomes 5, which is
		// ACTION_POINTER_DOWN.
		return (MotionEventWrapper.oldVersion ? this.event.getAction() : this.event.getAction() & ACTION_MASK);
	}
	
	public float getX(int pointerIndex)
	{
		float retValue;
		// An argument, access or invocation failure in the reflective call returns 0f rather than
		// propagating.
		try {
			retValue = (Float) getXMethod.invoke(this.event, pointerIndex);
		} catch(IllegalArgumentException e) {
			retValue = 0f;
		} catch(IllegalAccessException e) {
			retValue = 0f;
		} catch(InvocationTargetException e) {
			retValue = 0f;
		}
		
		return retValue;
	}

	public float getY(int pointerIndex)
	{
		float retValue;
		try {
			retValue = (Float) getYMethod.invoke(this.event, pointerIndex);
		} catch(IllegalArgumentException e) {
			retValue = 0f;
		} catch(IllegalAccessException e) {
			retValue = 0f;
		} catch(InvocationTargetException e) {
			retValue = 0f;
		}
		
		return retValue;
	}
}
