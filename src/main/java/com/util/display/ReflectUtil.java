package com.util.display;

import android.text.TextUtils;

import com.util.log.LogUtil;

import java.lang.reflect.Method;

public class ReflectUtil {
	
	/**
	 * Parameter types are the runtime classes of the arguments, so a method declared with
	 * primitives or supertypes is not found. getMethod sees public methods only. A null element, a
	 * void method and any failure all return null.
	 */
	public static Object invokeMethod(Object o, String methodName, Object[] objects) {
		if (o == null || TextUtils.isEmpty(methodName)) {
			return null;
		}
		
		Class<?> oClass = o.getClass();
		try {
			Class<?>[] classes = null;
			if (objects != null) {
				classes = new Class<?>[objects.length];
				for (int i = 0; i < objects.length; i++) {
					classes[i] = objects[i].getClass();
				}
			} else {
				classes = null;
			}
			Method method = oClass.getMethod(methodName, classes);
			method.setAccessible(true);
			return method.invoke(o, objects);
		} catch (NoSuchMethodException e) {
			LogUtil.info("reflect", "method " + methodName + " not found in " + o.getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
