// Stand-in for the host platform (kd.bos): the host's side of its forms, in one place, so that
// the example and the tests drive a form alike. Each method is one thing a user does: open a
// form, set a field, choose a filter value, search, click a link or toolbar item, run an
// operation, open a picker, or act on a custom control. A business error thrown by a plugin is
// shown to the user as a message, as the host does.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.operate.result.ValidateResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormHost {

    /** How many rows the report list fetches when it first shows. */
    public static final int PAGE_SIZE = 100;

    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = EntityMetadataCache.getForm(formId) != null
                && EntityMetadataCache.getForm(formId).containsKey("queryPlugin") ? new ReportShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return open(parameter);
    }

    /** Opens the form of a show parameter: creates its plugins and raises its opening events. */
    public static FormView open(FormShowParameter parameter) {
        JSONObject form = EntityMetadataCache.getForm(parameter.getFormId());
        if (form == null) {
            throw new IllegalArgumentException("no form file for " + parameter.getFormId());
        }
        parameter.setAppId(form.getString("appId"));
        parameter.setFormName(form.getString("caption"));
        MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        FormView view;
        if (form.containsKey("queryPlugin")) {
            ReportQueryParam queryParam = parameter instanceof ReportShowParameter ? ((ReportShowParameter) parameter).getQueryParam() : null;
            if (queryParam == null) {
                queryParam = new ReportQueryParam();
                queryParam.getCustomParam().putAll(parameter.getCustomParams());
            }
            view = new ReportView(parameter, type, form, queryParam);
            view.addControl(new ReportList("reportlistap"));
        } else {
            view = new FormView(parameter, type, form);
        }
        addControls(view, type, form);
        for (Object className : form.getJSONArray("plugins")) {
            AbstractFormPlugin plugin = newInstance(className.toString());
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        try {
            EventObject event = new EventObject(view);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.registerListener(event);
            }
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterCreateNewData(event);
            }
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.beforeBindData(event);
            }
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterBindData(event);
            }
            if (view instanceof ReportView) {
                initReport((ReportView) view);
            }
        } catch (KDBizException e) {
            view.showMessage(e.getMessage());
        }
        return view;
    }

    private static void addControls(FormView view, MainEntityType type, JSONObject form) {
        for (DynamicProperty property : type.getProperties()) {
            if (DynamicProperty.ENTRY.equals(property.getKind())) {
                view.addControl(new EntryGrid(property.getName()));
            } else if (property.isRef() || DynamicProperty.MULREF.equals(property.getKind())) {
                view.addControl(new BasedataEdit(property.getName()));
            }
        }
        if (form.containsKey("toolbar")) {
            view.addControl(new Toolbar("toolbarap"));
        }
        if (form.containsKey("spread")) {
            view.addControl(new Control(form.getString("spread")));
        }
        JSONObject filters = form.getJSONObject("filters");
        if (filters != null) {
            FilterContainer container = new FilterContainer("filtercontainerap");
            FilterGridView gridView = new FilterGridView("filtergridview");
            container.getItems().add(gridView);
            for (String fieldName : filters.keySet()) {
                CommonFilterColumn column = new CommonFilterColumn(fieldName);
                gridView.getItems().add(column);
                ((ReportView) view).getFilterColumns().add(column);
            }
            view.addControl(container);
        }
    }

    private static void initReport(ReportView view) {
        TreeReportListEvent treeEvent = new TreeReportListEvent(view);
        for (AbstractReportFormPlugin plugin : reportPlugins(view)) {
            plugin.setTreeReportList(treeEvent);
        }
        view.setTreeReportList(treeEvent.isTreeReportList());
        if (view.getFilterColumns().isEmpty()) {
            return;
        }
        FilterContainerInitEvent initEvent = new FilterContainerInitEvent(view.getControl("filtercontainerap"),
                new ArrayList<FilterColumn>(view.getFilterColumns()), new ArrayList<FilterColumn>());
        for (AbstractReportFormPlugin plugin : reportPlugins(view)) {
            plugin.filterContainerInit(initEvent);
        }
        for (CommonFilterColumn column : view.getFilterColumns()) {
            if (column.getDefaultValue() != null && !view.getFilterValues().containsKey(column.getFieldName())) {
                chooseFilter(view, column.getFieldName(), column.getDefaultValue());
            }
        }
    }

    /** Sets a field as the user types it: base data by id, several by ids joined with commas. */
    public static void setValue(FormView view, String fieldName, String text) {
        DynamicProperty property = view.getModel().getDataEntity().getDynamicObjectType().getProperty(fieldName);
        if (property == null) {
            throw new IllegalArgumentException("no field " + fieldName);
        }
        Object value;
        if (DynamicProperty.MULREF.equals(property.getKind())) {
            value = toIds(text);
        } else if (text == null || text.isEmpty()) {
            value = null;
        } else {
            value = MemoryStore.toValue(property, text);
        }
        try {
            view.getModel().setValue(fieldName, value);
        } catch (KDBizException e) {
            view.showMessage(e.getMessage());
        }
    }

    /** Chooses a value in the filter panel: one id, ids joined with commas, or a text. */
    public static void chooseFilter(ReportView view, String fieldName, String text) {
        String spec = view.getForm().getJSONObject("filters").getString(fieldName);
        if (spec == null) {
            throw new IllegalArgumentException("no filter " + fieldName);
        }
        if (text == null || text.isEmpty()) {
            view.getFilterValues().remove(fieldName);
        } else if (isBasedata(spec)) {
            List<Long> ids = toIds(text);
            view.getFilterValues().put(fieldName, ids.size() == 1 ? ids.get(0) : ids);
        } else {
            view.getFilterValues().put(fieldName, text);
        }
    }

    /** The search of a report: the filter panel's click, then the query, then the first page. */
    public static void search(ReportView view) {
        try {
            JSONObject filters = view.getForm().getJSONObject("filters");
            if (filters != null) {
                List<Map<String, List<Object>>> customFilter = new ArrayList<>();
                for (Map.Entry<String, Object> chosen : view.getFilterValues().entrySet()) {
                    Map<String, List<Object>> item = new LinkedHashMap<>();
                    List<Object> fieldNames = new ArrayList<>();
                    fieldNames.add(propName(filters, chosen.getKey()));
                    item.put("FieldName", fieldNames);
                    List<Object> values = new ArrayList<>();
                    for (Object value : chosen.getValue() instanceof List ? (List<?>) chosen.getValue() : Collections.singletonList(chosen.getValue())) {
                        values.add(String.valueOf(value));
                    }
                    item.put("Value", values);
                    customFilter.add(item);
                }
                Map<String, List<Map<String, List<Object>>>> searchValues = new HashMap<>();
                searchValues.put("customfilter", customFilter);
                FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new HashMap<>(view.getFilterValues()),
                        new SearchClickEvent(view.getControl("filtercontainerap"), searchValues));
                for (AbstractReportFormPlugin plugin : reportPlugins(view)) {
                    plugin.filterContainerSearchClick(args);
                }
            }
            ReportQueryParam queryParam = view.getQueryParam();
            List<FilterItemInfo> items = new ArrayList<>();
            for (Map.Entry<String, Object> chosen : view.getFilterValues().entrySet()) {
                items.add(new FilterItemInfo(propName(filters, chosen.getKey()), chosen.getValue(),
                        chosen.getValue() instanceof List ? "in" : "="));
            }
            queryParam.setFilter(new FilterInfo(items, view.getModel().getDataEntity()));
            for (AbstractReportFormPlugin plugin : reportPlugins(view)) {
                if (!plugin.verifyQuery(queryParam)) {
                    return;
                }
            }
            for (AbstractReportFormPlugin plugin : reportPlugins(view)) {
                plugin.beforeQuery(queryParam);
            }
            AbstractReportListDataPlugin queryPlugin = newInstance(view.getForm().getString("queryPlugin"));
            DataSet dataSet;
            try {
                dataSet = queryPlugin.query(queryParam, null);
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
            DynamicObjectType rowType = new DynamicObjectType(view.getFormId() + ".reportlistap");
            EntityMetadataCache.addProperties(rowType, view.getForm().getJSONObject("columns"));
            ReportList reportList = view.getControl("reportlistap");
            reportList.setReportModel(new ReportListModel(view, rowType, dataSet));
            for (AbstractReportFormPlugin plugin : reportPlugins(view)) {
                plugin.afterQuery(queryParam);
            }
            ((ReportListModel) reportList.getReportModel()).getRowData(0, PAGE_SIZE);
        } catch (KDBizException e) {
            view.showMessage(e.getMessage());
        }
    }

    public static void clickLink(FormView view, String gridKey, String fieldName, int rowIndex) {
        EntryGrid grid = view.getControl(gridKey);
        try {
            for (HyperLinkClickListener listener : grid.getHyperLinkClickListeners()) {
                listener.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, rowIndex));
            }
        } catch (KDBizException e) {
            view.showMessage(e.getMessage());
        }
    }

    public static void clickItem(FormView view, String itemKey) {
        JSONArray items = view.getForm().getJSONArray("toolbar");
        if (items == null || !items.contains(itemKey)) {
            throw new IllegalArgumentException("no toolbar item " + itemKey);
        }
        Toolbar toolbar = view.getControl("toolbarap");
        try {
            for (ItemClickListener listener : toolbar.getItemClickListeners()) {
                listener.itemClick(new ItemClickEvent(toolbar, itemKey));
            }
        } catch (KDBizException e) {
            view.showMessage(e.getMessage());
        }
    }

    /** Runs an operation: "refresh" searches a report again; any other ends in afterDoOperation. */
    public static void operate(FormView view, String operateKey) {
        if ("refresh".equals(operateKey) && view instanceof ReportView) {
            search((ReportView) view);
            return;
        }
        try {
            // Apart from refresh, no operation is executed here: every plugin receives
            // afterDoOperation at once with a result whose validation passed, so nothing can fail.
            // The platform runs the operation first and hands plugins its real outcome.
            AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(operateKey, new OperationResult(new ValidateResult(true)));
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterDoOperation(args);
            }
        } catch (KDBizException e) {
            view.showMessage(e.getMessage());
        }
    }

    /** Opens the picker of a base data field and gives the records it offers. */
    public static List<DynamicObject> openPicker(FormView view, String fieldName) {
        DynamicProperty property = view.getModel().getDataEntity().getDynamicObjectType().getProperty(fieldName);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(property.getRefEntity());
        BasedataEdit edit = view.getControl(fieldName);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(new BeforeF7SelectEvent(edit, property, parameter));
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        return Arrays.asList(BusinessDataServiceHelper.load(property.getRefEntity(), "",
                filters.toArray(new QFilter[0]), "id"));
    }

    /** An event of a custom control, such as the spread control, with its arguments as JSON. */
    public static void sendCustomEvent(FormView view, String key, String eventName, String eventArgs) {
        try {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.customEvent(new CustomEventArgs(view.getControl(key), key, eventName, eventArgs));
            }
        } catch (KDBizException e) {
            view.showMessage(e.getMessage());
        }
    }

    private static String propName(JSONObject filters, String fieldName) {
        return isBasedata(filters.getString(fieldName)) ? fieldName + ".id" : fieldName;
    }

    private static boolean isBasedata(String spec) {
        String kind = EntityMetadataCache.toProperty("filter", spec).getKind();
        return DynamicProperty.REF.equals(kind) || DynamicProperty.MULREF.equals(kind);
    }

    private static List<Long> toIds(String text) {
        List<Long> ids = new ArrayList<>();
        if (text != null) {
            for (String id : text.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
        return ids;
    }

    private static List<AbstractReportFormPlugin> reportPlugins(FormView view) {
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                plugins.add((AbstractReportFormPlugin) plugin);
            }
        }
        return plugins;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
