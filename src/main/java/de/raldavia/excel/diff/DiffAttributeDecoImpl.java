package de.raldavia.excel.diff;

/**
 * Holds the {@link DiffAttribute} settings of one property; ExcelDiffGenerator
 * decorates each annotated property with one.
 */
public class DiffAttributeDecoImpl implements DiffAttributeDeco {

	private static final long serialVersionUID = 1L;

	private boolean key;
	private boolean compare;
	private String outputName;

	@Override
	public boolean isKey() {
		return key;
	}

	@Override
	public void setKey(boolean key) {
		this.key = key;
	}

	@Override
	public boolean isCompare() {
		return compare;
	}

	@Override
	public void setCompare(boolean compare) {
		this.compare = compare;
	}

	@Override
	public String getOutputName() {
		return outputName;
	}

	@Override
	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

}
