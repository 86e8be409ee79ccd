/*
 * Application that can also create or open containers, returning them as ILocalContainer and
 * reporting failure with MckException.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.excep.MckException;

public interface ILocalApplication extends IApplication {
	public ILocalContainer SKF_CreateContainer(String name) throws MckException;
	public ILocalContainer SKF_OpenContainer(String name) throws MckException;
}
