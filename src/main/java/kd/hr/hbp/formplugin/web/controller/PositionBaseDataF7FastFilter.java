/*
 * Narrows the records a base-data selection list can show. Rows whose createmode is '3' are always
 * filtered out. Rows whose datastatus is "0" are filtered out unless the list was opened with
 * showfuture "true" or from the homs_positionhis form.
 */
package kd.hr.hbp.formplugin.web.controller;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

public class PositionBaseDataF7FastFilter extends AbstractBasedataController {
	private static final long serialVersionUID = -217585695825689146L;
	private static final String CREATE_MODE = "createmode";
	private static final char CREATE_MODE_VALUE = '3';

	@Override
	public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
		event.addQFilter(new QFilter(CREATE_MODE, "!=", CREATE_MODE_VALUE));
		String showFuture = (String)event.getListShowParameter().getCustomParam("showfuture");
		String billformId = (String)event.getListShowParameter().getCustomParam("billFormId");
		// Either condition alone turns the datastatus filter off, so both must fail to match
		// before it is added.
		if (!HRStringUtils.equals(showFuture, "true") && !HRStringUtils.equals("homs_positionhis", billformId)) {
			event.addQFilter(new QFilter("datastatus", "!=", "0"));
		}
	}
}
