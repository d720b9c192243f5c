/*
 * Mutable holder that pairs a permission type with the property name it applies to; note that the
 * constructor takes the type first and the name second. TYPE_ADMINORG is the one type constant
 * defined here.
 */
package kd.hr.hbp.formplugin.web;

public class HRPermFieldInfo {
	public static final String TYPE_ADMINORG = "adminrog";
	
	public HRPermFieldInfo(String permType, String permPropName) {
		super();
		this.permPropName = permPropName;
		this.permType = permType;
	}




	private String permType;
	
	private String permPropName;

	public String getPermType() {
		return permType;
	}

	public void setPermType(String permType) {
		this.permType = permType;
	}

	public String getPermPropName() {
		return permPropName;
	}

	public void setPermPropName(String permPropName) {
		this.permPropName = permPropName;
	}
}
