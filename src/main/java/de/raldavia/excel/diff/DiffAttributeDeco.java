/*
 * Defines a serializable holder for the annotation's three settings as mutable properties: key,
 * compare and output name.
 */
package de.raldavia.excel.diff;

import java.io.Serializable;

public interface DiffAttributeDeco extends Serializable {
	

	public boolean isKey();

	public void setKey(boolean key);

	public boolean isCompare();

	public void setCompare(boolean compare);

	public String getOutputName();

	public void setOutputName(String outputName);
	
}
