/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's batch import of a bill: run() reads the files (resolveExcel), then imports the queued bills
 * (importData). The standard flow reads the template layout (field keys on row 2, data from row 4), saves
 * each batch through save() and writes the import log.
 */
public class BatchImportPlugin implements Runnable, kd.bos.entity.plugin.IImportDataPlugin {
    protected ImportContext ctx;
    private final List<String> actions = new ArrayList<>();

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** The import page's task: each run() does the next of the actions (resolveExcel, importData). */
    public void setContext(kd.bos.context.RequestContext requestContext, ImportContext ctx, List<String> actions) {
        this.ctx = ctx;
        if (actions != null) {
            this.actions.addAll(actions);
        }
    }

    /** The fields of the import page that this plug-in locks. */
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    public String getBillFormId() {
        return ctx.getBillFormId();
    }

    public String getDefaultImportType() {
        return "new";
    }

    @Override
    public void run() {
        ctx.getOption().putIfAbsent("importtype", getDefaultImportType());
        String action = actions.isEmpty() ? null : actions.remove(0);
        String suspendKey = "IMPT_SUSPEND_" + getBillFormId() + "_" + ctx.getLogId();
        if (action != null && kd.bos.entity.cache.AppCache.get(ctx.getEntityType().getAppId()).get(suspendKey, String.class) != null) {
            return;
        }
        try {
            if (action == null || "resolveExcel".equals(action)) {
                resolveExcel();
            }
            if (action == null || "importData".equals(action)) {
                initImportData();
                importData();
            }
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plug-ins of the entity's form (its bos_formmeta row's "plugins", comma separated) are made on a form of the
     *  entity and get initImportData before the rows fill new records, as the platform's import makes the form's model. */
    private void initImportData() throws ReflectiveOperationException {
        DynamicObject meta = host.Store.current().get("bos_formmeta", getBillFormId());
        if (meta == null || meta.getString("plugins") == null) {
            return;
        }
        host.FormView view = new host.FormView(host.Store.current().type(getBillFormId()), host.Store.current());
        for (String className : meta.getString("plugins").split(",")) {
            kd.bos.form.plugin.AbstractFormPlugin plugin = (kd.bos.form.plugin.AbstractFormPlugin) Class.forName(className).getConstructor().newInstance();
            plugin.setView(view);
            plugin.initImportData(new kd.bos.entity.datamodel.events.InitImportDataEventArgs(view));
        }
    }

    protected void resolveExcel() {
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                new ExcelReader().read(in, new StandardSheetHandler(url));
            } catch (Exception e) {
                ctx.getLogger(url).log(0, e.getMessage());
            }
            ctx.setResolveComplete(url);
        }
    }

    protected void importData() throws Throwable {
        int total = 0;
        int failed = 0;
        for (String url : ctx.getAllUrls()) {
            List<ImportBillData> rows = new ArrayList<>();
            ctx.getDataQueue(url).drainTo(rows);
            ImportLogger logger = ctx.getLogger(url);
            if (!rows.isEmpty()) {
                save(rows, logger);
            }
            logger.setTotal(rows.size());
            logger.setFailed(logger.getLogCache().size());
            total += logger.getTotal();
            failed += logger.getFailed();
        }
        ImportLogHelper.logAll(ctx.getLogId(), JSON.toJSONString(Map.of("complete", true, "info", ctx.getUrlLoggers())), total, failed);
        ctx.feedbackProgress(100, null, null);
    }

    /** Saves the bills: each field as read, base data by number; overridenew keeps the id of the record with the same number. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(getBillFormId());
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject bill = type.createInstance();
            for (Map.Entry<String, Object> value : row.getData().entrySet()) {
                IDataEntityProperty property = type.getProperty(value.getKey());
                Object data = value.getValue();
                if (property instanceof BasedataProp && data != null) {
                    DynamicObject[] refs = BusinessDataServiceHelper.load(((BasedataProp) property).getBaseEntityId(), "id",
                            new QFilter[]{new QFilter("number", "=", data)});
                    data = refs.length == 0 ? null : refs[0];
                }
                bill.set(value.getKey(), data);
            }
            DynamicObject[] same = "overridenew".equals(ctx.getOption().get("importtype")) && bill.get("number") != null
                    ? BusinessDataServiceHelper.load(getBillFormId(), "id", new QFilter[]{new QFilter("number", "=", bill.get("number"))})
                    : new DynamicObject[0];
            bill.set("id", same.length > 0 ? same[0].getPkValue() : DBServiceHelper.genLongIds(getBillFormId(), 1)[0]);
            bills.add(bill);
            logger.getDelRows().add(new int[]{row.getStartIndex(), row.getEndIndex()});
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return ApiResult.success(bills.size());
    }

    /** The standard template: field keys on row 2, one bill per data row from row 4. */
    private class StandardSheetHandler extends SheetHandler {
        private final String url;
        private Map<Integer, String> keys;

        StandardSheetHandler(String url) {
            this.url = url;
        }

        @Override
        public void handleRow(ParsedRow row) {
            if (row.getRowNum() == 2) {
                keys = row.getData();
            } else if (row.getRowNum() > 3 && !row.isEmpty()) {
                JSONObject data = new JSONObject();
                row.getData().forEach((col, text) -> {
                    if (keys.get(col) != null) {
                        data.put(keys.get(col), text);
                    }
                });
                ctx.getDataQueue(url).add(new ImportBillData(data, row.getRowNum(), row.getRowNum()));
            }
        }
    }
}
