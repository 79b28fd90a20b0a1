/*
 * Chooses between the Jakarta and javax request wrappers; get and isCompatible both follow the one
 * check made when the class loads.
 */
package br.com.dorrenex.api.utils.http;

public class ServletFactory {
	/**
	 * Class.forName also initializes the class; a missing class yields false.
	 */
	private static final boolean isJakarta = doesClassExist("jakarta.servlet.http.HttpServletRequest");


	private static boolean doesClassExist(String className){
	    try {
	        Class.forName(className);
	        return true;
	    } catch (ClassNotFoundException e) {
	        return false;
	    }
	}

	public static ServletIntf get(Object o){
		if(isJakarta)
			return new ServletJakarta(o);
		
		return new ServletJavax(o);
	}
	
	public static boolean isCompatible(Object o){
		if(isJakarta)
			return ServletJakarta.isCompatible(o);
		
		return ServletJavax.isCompatible(o);
	}

}
