/*
 * Pairs a column string with a type string.
 */
package zenvizo.sql;

public class ColumnType {
	String column;
	String type;
	
	public void setColumn(String v) {
		column = v;
	}
	
	public String getColumn() {
		return column;
	}
	
	public void setType(String v) {
		type = v;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Copies both fields into a new instance without calling super.clone, so no Cloneable check
	 * applies.
	 */
	public Object clone() {
		ColumnType ct = new ColumnType();
		
		ct.setColumn(this.getColumn());
		ct.setType(this.getType());
		
		return ct;
	}
}
