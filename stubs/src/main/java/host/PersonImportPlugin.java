/*
 * The example start's multi-entity import plug-in of an app: the key field "number"; each row saves its main entity's
 * record, laid over the stored record when it overrides one.
 */
package host;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.formplugin.web.imp.HRBatchMultiEntityImportPlugin;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

public class PersonImportPlugin extends HRBatchMultiEntityImportPlugin {
    @Override
    public Map<String, String> updateRowdataByFileds() {
        Map<String, String> keyFields = super.updateRowdataByFileds();
        keyFields.put(((QueryEntityType) MetadataServiceHelper.getDataEntityType(getBillFormId())).getEntityName(), "number");
        return keyFields;
    }

    @Override
    protected void validateExistDynamicObject(MultiEntityRowData rowData, Map<String, Object> dataSetMap, ImportLogger importLogger) {
        String main = rowData.getMainEntity();
        rowData.updateRowDyFromDataSetMap(dataSetMap, BusinessDataServiceHelper.loadSingle(dataSetMap.get("id"), main), main);
    }

    @Override
    protected DynamicObject convertToOpEntity(MultiEntityRowData rowData, List<MultiEntityRowData> rowAllDataList) {
        return rowData.getMainEntityDy();
    }

    @Override
    protected Map<String, List<DynamicObject>> callOpSave(List<MultiEntityRowData> rowDataList) {
        // Runs no save operation: it only hands back each row's entity under the key "save".
        return Map.of("save", rowDataList.stream().map(MultiEntityRowData::getOpEntity).collect(Collectors.toList()));
    }
}
