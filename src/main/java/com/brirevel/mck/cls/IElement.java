/*
 * Base for handle-backed objects, giving their type, name, open state, numeric handle and parent,
 * plus closing through IClose.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.data.ElementType;

public interface IElement extends IClose {
	public ElementType getType();

	public String      getName();

	public boolean     isOpened();
	
	public int 		   getHandle();
	
	public IElement    getParent();
}
