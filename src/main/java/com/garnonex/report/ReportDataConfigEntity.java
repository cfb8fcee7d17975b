package com.garnonex.report;

/**
 * One data column config of a report: the cell index it fills, the key of the data item's value
 * and the data type ("String", "Double" or "Formula").
 */
public class ReportDataConfigEntity {
	private int cellIdx;
	private String key;
	private String dataType;

	public int getCellIdx() {
		return cellIdx;
	}

	public void setCellIdx( int cellIdx ) {
		this.cellIdx = cellIdx;
	}

	public String getKey() {
		return key;
	}

	public void setKey( String key ) {
		this.key = key;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType( String dataType ) {
		this.dataType = dataType;
	}
}
