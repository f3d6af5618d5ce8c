/*
 * Calls a public method by name through reflection and returns its result. It returns null for a
 * missing target or name, an unknown method, or a failed call.
 */
package com.util.display;

import android.text.TextUtils;

import com.util.log.LogUtil;

import java.lang.reflect.Method;

public class ReflectUtil {
	
	public static Object invokeMethod(Object target, String methodName, Object[] args) {
		if (target == null || TextUtils.isEmpty(methodName)) {
			return null;
		}
		
		Class<?> targetClass = target.getClass();
		try {
			Class<?>[] classes = null;
			if (args != null) {
				// Parameter types come from the arguments' runtime classes, so getMethod needs an
				// exact match: an Integer argument won't find a method declared with int, and a
				// null element ends in the generic catch.
				classes = new Class<?>[args.length];
				for (int i = 0; i < args.length; i++) {
					classes[i] = args[i].getClass();
				}
			} else {
				classes = null;
			}
			Method method = targetClass.getMethod(methodName, classes);
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (NoSuchMethodException e) {
			LogUtil.info("reflect", "method " + methodName + " not found in " + target.getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
