/*
 * Batch import plugin that stamps every imported row with a batch id before passing the rows to
 * the base save. On the first save the id is read from the shared "hbp" app cache, using a key
 * built from the session and form, and is then kept on the instance. Its default import type is
 * "overridenew".
 */
package kd.hr.hbp.formplugin.web.imp;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRinitImportPlugin extends BatchImportPlugin {

	/**
	 * Filled on the first save and reused by later saves of the same instance, because the cache
	 * entry is removed once read.
	 */
	private String bacthNo = null;

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// 初始化设置批次ID
		initImportAddBatchNo(rowdatas, logger);
		return super.save(rowdatas, logger);
	}

	private void initImportAddBatchNo(List<ImportBillData> rowdatas, ImportLogger logger) {
		if (HRStringUtils.isEmpty(this.bacthNo)) {
			// 从缓存获取批次id
			String cacheKey = RequestContext.get().getGlobalSessionId() + getBillFormId();
			IHRAppCache appCache = HRAppCache.get("hbp");
			bacthNo = (String) appCache.get(cacheKey, String.class);
			// The entry is read only once; if it was missing, the field stays empty and every row
			// gets a null batch id.
			appCache.remove(cacheKey);
		}
		// 设置每行数据批次id
		for (ImportBillData importBillData : rowdatas) {
			JSONObject data = importBillData.getData();
			// Written into each row's JSON data under "batchid" before super.save runs.
			data.put("batchid", this.bacthNo);
		}
	}

	/**
	 * 默认导入方式
	 * @return overridenew
	 */
	@Override
	public String getDefaultImportType() {
		return "overridenew";
	}

}
