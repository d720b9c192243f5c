/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;

/**
 * The values a list's filter panel holds, as the page caches them: JSON {"other":[[{"key":"FieldName","value":[..]},
 * {"key":"Value","value":[..]}], ...]}, one group per filtered field.
 */
public class FilterContainerFilterValues {
    private final OtherFilterValues otherFilterValues = new OtherFilterValues();

    public static FilterContainerFilterValues deSerialize(String text) {
        FilterContainerFilterValues values = new FilterContainerFilterValues();
        JSONArray groups = JSON.parseObject(text).getJSONArray("other");
        for (int i = 0; groups != null && i < groups.size(); i++) {
            FilterKeyValueCollection collection = new FilterKeyValueCollection();
            JSONArray pairs = groups.getJSONArray(i);
            for (int j = 0; j < pairs.size(); j++) {
                JSONObject pair = pairs.getJSONObject(j);
                collection.getFilterKeyValues().add(new FilterKeyValue(pair.getString("key"), pair.getJSONArray("value")));
            }
            values.otherFilterValues.getFilterValueCollection().add(collection);
        }
        return values;
    }

    public OtherFilterValues getOtherFilterValues() {
        return otherFilterValues;
    }

    /** The groups of values of the panel's other (common) filters. */
    public static class OtherFilterValues {
        private final List<FilterKeyValueCollection> filterValueCollection = new ArrayList<>();

        public List<FilterKeyValueCollection> getFilterValueCollection() {
            return filterValueCollection;
        }
    }
}
