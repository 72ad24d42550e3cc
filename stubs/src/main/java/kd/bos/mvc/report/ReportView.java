// Stand-in for the host platform (kd.bos): a report form: its query parameters, the columns of
// its filter panel with the values chosen in them, and its report list.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {

    private final ReportQueryParam queryParam;
    private final List<CommonFilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, Object> filterValues = new LinkedHashMap<>();
    private boolean treeReportList;

    public ReportView(FormShowParameter showParameter, MainEntityType type, JSONObject form, ReportQueryParam queryParam) {
        super(showParameter, type, form);
        this.queryParam = queryParam;
    }

    public String getFormId() {
        return getEntityId();
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public List<CommonFilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The values chosen in the filter panel by field name: a Long, a List of Long, or a String. */
    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }

    void processRowData(DynamicObjectCollection rowData) {
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).processRowData("reportlistap", rowData, queryParam);
            }
        }
    }
}
