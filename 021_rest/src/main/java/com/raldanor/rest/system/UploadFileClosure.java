/*
 * Lets AspectJ around advice proceed into SystemService.uploadFile_aroundBody10 by unpacking the
 * state captured at the join point.
 */
package com.raldanor.rest.system;

import java.io.InputStream;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class UploadFileClosure extends AroundClosure {

	public UploadFileClosure(Object[] state) {
		super(state);
	}

	/**
	 * The parms argument is ignored; state must hold the service, the upload directory, the
	 * InputStream and the JoinPoint at indexes 0 to 3, or a cast fails.
	 */
	public Object run(Object[] parms) {
		Object[] state = super.state;
		SystemService systemService = (SystemService) state[0];
		String uploadDirectory = (String) state[1];
		InputStream data = (InputStream) state[2];
		JoinPoint thisJoinPoint = (JoinPoint) state[3];					
		return SystemService.uploadFile_aroundBody10(systemService, uploadDirectory, data, thisJoinPoint);
	}	
}
