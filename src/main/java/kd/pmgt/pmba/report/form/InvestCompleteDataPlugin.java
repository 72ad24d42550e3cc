/*
 * Builds a locked spreadsheet report of investment plan and completion amounts for the
 * organisations picked on the form, with each organisation in its own block. Each build (on bind,
 * on search, on a unit button click) asks the data service for every organisation's rows, puts a
 * header row and an organisation total row on top of them, and adds one title row above all
 * blocks. It then writes the cells, merges runs of equal values, and styles the grid. The full row
 * list is kept as JSON in the page cache, so a later detail request can map the selected sheet row
 * back to its data. The chosen amount unit is also kept in the page cache, where the title and the
 * detail form read it; the organisation picker and the default organisation are limited by the
 * user's organisation permissions.
 */
package kd.pmgt.pmba.report.form;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmba.report.form.spreadmodel.InvestCompleteSpreadModel;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.pmas.BtnDataUnitEnum;
import kd.pmgt.pmbs.common.spread.SpreadBasePlugin;
import kd.pmgt.pmbs.common.spread.command.AreasStyle;
import kd.pmgt.pmbs.common.spread.command.CellArea;
import kd.pmgt.pmbs.common.spread.command.CellStyleInfo;
import kd.pmgt.pmbs.common.spread.command.HorizontalAlignEnum;
import kd.pmgt.pmbs.common.spread.command.VerticalAlignEnum;
import kd.pmgt.pmbs.common.spread.command.WorkbookOptions;
import kd.pmgt.pmbs.common.spread.common.ContextMenuWorkArea;
import kd.pmgt.pmbs.common.spread.control.SpreadContainer;
import kd.pmgt.pmbs.common.spread.domain.SpreadProperties;
import kd.pmgt.pmbs.common.spread.domain.SpreadSelector;
import kd.pmgt.pmbs.common.spread.spreadmanager.ECell;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.report.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Acts both as the spreadsheet form plugin and as the F7 listener for the org field, so
 * organisation filtering is done here as well.
 */
public class InvestCompleteDataPlugin extends SpreadBasePlugin implements  BeforeF7SelectListener{

    private static final Log logger = LogFactory.getLog(InvestCompleteDataPlugin.class);
    /**
     * Created lazily by getDataService and then reused for the life of this plugin instance; do
     * not read it directly before getData has run.
     */
    private InvestCompleteDataService investCompleteDataService = null;
    private static final String BTN_DATAUNIT = "dataunit";
    private static final String TOOL_BAR = "toolbarap";
    /**
     * Page cache key for the selected amount unit's value, read back by getBtnDataUnit.
     */
    private static final String PAGECACHE_DATA_UNIT = "pagecache_dataunit";
    /**
     * Page cache key for the JSON of every sheet row, title row included, so a list index is also
     * the sheet row index.
     */
    private static final String PAGECACHE_ROW_DATA = "pagecache_rowdata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl(TOOL_BAR);
        toolbar.addItemClickListener(this);
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Defaults the project status filter to the status record whose number matches the
        // approval-in enum value.
        QFilter numberFilter = new QFilter("number", "=", ProjectStatusEnum.APPROVAL_IN.getValue());
        DynamicObject approvalInProjectStatus = BusinessDataServiceHelper.loadSingle("bd_projectstatus", "",
                new QFilter[] {numberFilter});
        getModel().setValue("projectstatus", approvalInProjectStatus);
        getModel().setValue("year", new Date());
        // Highlights the default unit button, the same unit getBtnDataUnit falls back to while the
        // cache is still empty.
        ReportHelper.refreshBtnUnitStyle(BtnDataUnitEnum.BTN_UNIT4, this.getView(), BTN_DATAUNIT);
        // 获取当前有权限查看的组织，默认初始化组织字段
        long orgId = RequestContext.get().getOrgId();
        List<Long> allPermOrgIds = getAllPermOrgIds();
        // The login org is preset if the user has permission on all orgs or it is in the permitted
        // list. Otherwise the user is told to pick or be granted an org, and the org field stays
        // empty.
        if(allPermOrgIds == null || allPermOrgIds.contains(orgId)){
            DynamicObjectCollection orgs = new DynamicObjectCollection();
            orgs.add(BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
            getModel().setValue("org", orgs);
        }else{
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前组织无“%s”查看权限，请重新选择组织或授权。", "InvestCompleteDataPlugin_22", "pmgt-pmba-report",
                    new Object[0]), this.getView().getFormShowParameter().getFormName()));
        }
        // Pushes the preset values to the client before the sheet is built from them.
        this.getView().updateView("org");
        this.getView().updateView("year");
        this.getView().updateView("projectstatus");
        // 初始投资表头
        batchBuildSpread();
    }

    /**
     * Rebuilds the whole sheet from the current filter values and replaces the previous content.
     * The call order matters: values are written first, then spans, then styles, locking and view
     * options.
     */
    private void batchBuildSpread() {
        DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("org");
        spreadContainer = new SpreadContainer(getView(), this.getSpreadKey());
        spreadContainer.rebuildSpread("{\"version\": \"14.2.3\",\"sheetCount\": 0,\"customList\": []}");
        List<List<Object>> rowData = new ArrayList<>();
        List<Integer> headerRowIndexList = new ArrayList<>();
        List<Integer> orgRowIndexList = new ArrayList<>();
        // The title row is inserted at index 0 later, so each block's header lands one row below
        // its place in the block and its org row two rows below. For example, if the first block
        // has 5 rows, its header is at sheet row 1 and its org row at 2, and the second block's
        // header is at 6 and its org row at 7.
        int initHeaderRowIndex = 1;
        int initOrgRowIndex = 2;
        int offset = 0;
        // With no organisation selected the sheet holds only the title row.
        for (DynamicObject orgObj : orgs) {
            InvestCompleteSpreadModel investCompleteSpreadModel = buildSingleOrgSpread(orgObj);
            rowData.addAll(investCompleteSpreadModel.getRowData());
            headerRowIndexList.add(initHeaderRowIndex + offset);
            orgRowIndexList.add(initOrgRowIndex + offset);
            offset += investCompleteSpreadModel.getRowData().size();
        }
        //设置账单标题
        String reportSpreadName = getInvestCompleteName();
        List<Object> billNameData = Arrays.asList(reportSpreadName,reportSpreadName,reportSpreadName,reportSpreadName,reportSpreadName,reportSpreadName,reportSpreadName);
        // The title is repeated in seven cells so that the horizontal merge below joins them into
        // one span.
        rowData.add(0,billNameData);
        List<List<Object>> colData = InvestCompleteSpreadModel.rowToCol(rowData);

        // Cached as JSON so getDetailData can later find the id entry of the clicked row.
        this.getView().getPageCache().put(PAGECACHE_ROW_DATA, JSON.toJSONString(rowData));
        int totalRow = rowData.size();
        int totalDataCol = colData.size();
        String sheetName = "sheet1";
        // The column count comes from the transposed data, so it follows the widest row.
        spreadContainer.addSheets(0, sheetName, totalRow, totalDataCol);
        List<Map<String, Object>> parameters = new ArrayList<>();

        Map valMap;
        ECell cell;
        // Each cell becomes one map with row, column and value keys, and all cells are sent to the
        // spread in a single update.
        for(int row = 0; row < rowData.size(); ++row) {
            List<Object> singleRowData = rowData.get(row);

            for(int col = 0; col < singleRowData.size(); ++col) {
                valMap = new HashMap(3);
                cell = new ECell(row, col, singleRowData.get(col));
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                parameters.add(valMap);
            }
        }

        spreadContainer.updateCellValue(parameters);
        List<CellArea> spanInfo = new ArrayList(16);
        if (CollectionUtils.isNotEmpty(rowData)) {
            // Vertical merge: in each column except the last, consecutive equal values are joined
            // into one span. For example, project name "A" in rows 3 and 4 becomes a two-row span.
            // The last column holds the row ids and is hidden, so it is skipped.
            for (int colStart = 0; colStart < colData.size() - 1; colStart++) {
                List<Object> singleColData = colData.get(colStart);
                int rowStart = 0;
                while (rowStart < singleColData.size()) {
                    int rows = 1;
                    for (int n = rowStart + 1; n < singleColData.size(); n++) {
                        Object present = singleColData.get(rowStart);
                        Object last = singleColData.get(n);
                        // Null cells and BigDecimal amounts never start a span, so equal amounts
                        // in adjacent rows stay separate.
                        if (present == null || !present.equals(last) || present instanceof BigDecimal) {
                            break;
                        }
                        rows++;
                    }
                    if (rows > 1) {
                        CellArea cellArea = new CellArea(rowStart, colStart, rows, 1);
                        spanInfo.add(cellArea);
                    }
                    rowStart += rows;
                }
            }
        }
        // Horizontal merge over every row: a non-null, non-amount value absorbs the equal cells
        // that follow it. This is how an organisation name repeated in four cells becomes one
        // cell.
        for (int rowStart = 0; rowStart < rowData.size(); rowStart++) {
            List<Object> singleRowData = rowData.get(rowStart);
            int colStart = 0;
            while (colStart < singleRowData.size()) {
                int cols = 1;
                for (int n = colStart + 1; n < singleRowData.size(); n++) {
                    Object present = singleRowData.get(colStart);
                    Object last = singleRowData.get(n);
                    // Unlike the vertical pass, a null to the right does not stop the run. For
                    // example, [x, null, null] merges into one three-column span.
                    if (present == null || (last != null && !present.equals(last)) || present instanceof BigDecimal) {
                        break;
                    }
                    cols++;
                }
                if (cols > 1) {
                    CellArea cellArea = new CellArea(rowStart, colStart, 1, cols);
                    spanInfo.add(cellArea);
                }
                colStart += cols;
            }
        }
        spreadContainer.setSpan(spanInfo);
        // 账单标题行格式
        List<CellArea> billNameAreas = new ArrayList<>();
        // Applied together with the header and org row styles in a single setCellStyle call below;
        // no style properties are set on this title style.
        CellArea billNameArea = new CellArea(0, 0, 1, totalDataCol);
        billNameAreas.add(billNameArea);
        AreasStyle billNameAreasStyle = new AreasStyle();
        billNameAreasStyle.setRange(billNameAreas);
        CellStyleInfo billNameStyleInfo = new CellStyleInfo();
        billNameAreasStyle.setStyle(billNameStyleInfo);

        // 特殊行格式
        AreasStyle headerRowAreasStyle = setSpecialRowStyle(headerRowIndexList, totalDataCol, "#98F5FF");
        AreasStyle orgRowAreasStyle = setSpecialRowStyle(orgRowIndexList, totalDataCol, "#FFFF00");
        // Header rows get a light blue background and org rows a yellow one.
        spreadContainer.setCellStyle(Lists.newArrayList(billNameAreasStyle, headerRowAreasStyle, orgRowAreasStyle));
        //全表锁定cell
        spreadContainer.lockSheets(Lists.newArrayList(sheetName));
        //外框
        List<CellArea> dataAreas = new ArrayList<>();
        CellArea dataArea = new CellArea(0, 0, totalRow, totalDataCol);
        dataAreas.add(dataArea);
        List<AreasStyle> areasStyles = new ArrayList<>();
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(dataAreas);
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setVa(VerticalAlignEnum.Center);
        cellStyleInfo.setHa(HorizontalAlignEnum.Center);
        cellStyleInfo.setBls(Lists.newArrayList("thin"));
        cellStyleInfo.setBlc(Lists.newArrayList("black"));
        areasStyle.setStyle(cellStyleInfo);
        areasStyles.add(areasStyle);
        spreadContainer.setCellStyle(areasStyles);

        //单元格格式-文本
        dataAreas = new ArrayList<>();
        // Text format for columns 0 to 5, starting at the title row.
        dataArea = new CellArea(0, 0, totalRow, 6);
        dataAreas.add(dataArea);
        areasStyles = new ArrayList<>();
        areasStyle = new AreasStyle();
        areasStyle.setRange(dataAreas);
        cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setFm("@");
        areasStyle.setStyle(cellStyleInfo);
        areasStyles.add(areasStyle);
        spreadContainer.setCellStyle(areasStyles);

        //单元格格式-数值
        dataAreas = new ArrayList<>();
        // Number format with two decimals, starting at row 2 and column 4, where the amount
        // columns begin.
        dataArea = new CellArea(2, 4, totalRow, 6);
        dataAreas.add(dataArea);
        areasStyles = new ArrayList<>();
        areasStyle = new AreasStyle();
        areasStyle.setRange(dataAreas);
        cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setFm("0.00");
        areasStyle.setStyle(cellStyleInfo);
        areasStyles.add(areasStyle);
        spreadContainer.setCellStyle(areasStyles);

        //设置列宽
        spreadContainer.setColumnsWidth(IntStream.range(0, totalDataCol).boxed().collect(Collectors.toList()), 150);
        //行高
        spreadContainer.setRowsHeight(IntStream.range(0, totalRow).boxed().collect(Collectors.toList()), 30);

        //隐藏/关闭表格工具栏
        spreadContainer.closeToolbar();
        spreadContainer.setToolbarExpandBtnVisible(false);

        //隐藏表格右键，指定新增项目
        List<String> hideMenuList = Lists.newArrayList(SpreadProperties.ContextMenuItemNamesEnum.values()).stream().map(Enum::name).collect(Collectors.toList());
        spreadContainer.hideContextMenuItemsByKey(hideMenuList, new ArrayList<>());
        // The item key matches the name of getDetailData, which is what the menu item opens.
        spreadContainer.addContextMenuItems("getDetailData", ResManager.loadKDString("详细数据", "InvestCompleteDataPlugin_2", "pmgt-pmba-report",new Object[0]), new ContextMenuWorkArea().setViewport(true));

        spreadContainer.setWorksheetOptions(false, false);
        WorkbookOptions workbookOptions = new WorkbookOptions();
        workbookOptions.setTabStripVisible(false);
        workbookOptions.setNewTabVisible(false);
        spreadContainer.setWorkbookOptions(workbookOptions);

        //设置"表头详情数据ID"列不可见
        spreadContainer.setColumnsVisible(Collections.singletonList(totalDataCol-1),false );
    }

    @NotNull
    private AreasStyle setSpecialRowStyle(List<Integer> rowIndexList, int totalDataCol, String bkc) {
        AreasStyle rowAreasStyle = new AreasStyle();
        List<CellArea> rowAreas = new ArrayList<>(16);
        for (Integer rowIndex : rowIndexList) {
            CellArea rowArea = new CellArea(rowIndex, 0, 1, totalDataCol);
            rowAreas.add(rowArea);
            rowAreasStyle.setRange(rowAreas);
            CellStyleInfo rowStyleInfo = new CellStyleInfo();
            rowStyleInfo.setBkc(bkc);
            rowAreasStyle.setStyle(rowStyleInfo);
        }
        return rowAreasStyle;
    }

    /**
     * Loads one organisation's rows from the data service and adds a header row at index 0 and an
     * org total row at index 1. These are the positions batchBuildSpread assumes when it computes
     * its row indexes.
     */
    private InvestCompleteSpreadModel buildSingleOrgSpread(DynamicObject org) {
        // The selected entry is a multi-basedata row whose fbasedataid_id field holds the
        // organisation id, so the full organisation record is loaded from that id.
        org = BusinessDataServiceHelper.loadSingle(org.getLong("fbasedataid_id"), "bos_org");
        InvestCompleteSpreadModel data = this.getData(org);
        // 设置表头数据
        List<Object> headerData = this.investCompleteDataService.getHeader();
        data.getRowData().add(0, headerData);
        // 设置组织数据
        String orgName = org.getLocaleString("name").getLocaleValue();
        BigDecimal totalCurrentPlanAmount = data.getCurrentYearInvestPlanAmount();
        BigDecimal totalCurrentCompleteAmount = data.getCurrentYearInvestCompleteAmount();
        BigDecimal totalToLastCompleteAmount = data.getLastYearInvestCompleteAmount();
        // The name goes in four cells so they merge into one, followed by the year plan total, the
        // year completion total and the completion total up to last year. This row has seven
        // entries, so getDetailData refuses it.
        List<Object> orgRowData = Arrays.asList(orgName,orgName,orgName,orgName,totalCurrentPlanAmount,totalCurrentCompleteAmount,totalToLastCompleteAmount);
        data.getRowData().add(1, orgRowData);
        return data;
    }

    /**
     * Handles only toolbar items whose key matches a data unit value; any other item just goes to
     * the parent handler.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BtnDataUnitEnum dataUnitEnum = BtnDataUnitEnum.getEnumByValue(key);
        if (dataUnitEnum != null) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍候。", "InvestCompleteDataPlugin_23", "pmgt-pmba-report", new Object[0])));
            ReportHelper.refreshBtnUnitStyle(dataUnitEnum, this.getView(), BTN_DATAUNIT);
            // The unit is stored before the rebuild so that the new title shows the new unit.
            this.getView().getPageCache().put(PAGECACHE_DATA_UNIT, String.valueOf(dataUnitEnum.getValue()));
            this.batchBuildSpread();
            this.getView().hideLoading();
        }
    }


    private BtnDataUnitEnum getBtnDataUnit() {
        String dataUnitString = this.getView().getPageCache().get(PAGECACHE_DATA_UNIT);
        // An empty cache means no unit button has been clicked yet, so the default unit is used.
        return StringUtils.isEmpty(dataUnitString) ? BtnDataUnitEnum.BTN_UNIT4 : BtnDataUnitEnum.getEnumByValue(dataUnitString);
    }

    private String getInvestCompleteName() {
        // The start and end months are stored as numeric strings; a missing or non-numeric value
        // makes Integer.parseInt throw.
        Date year = (Date) this.getView().getModel().getValue( "year");
        String startMonth =  (String) this.getView().getModel().getValue( "startmonth");
        String endMonth =  (String) this.getView().getModel().getValue( "endmonth");
        // 获取指定月份的第一天
        LocalDate firstDayOfMonth = LocalDate.of(year.toInstant().atZone(ZoneId.systemDefault()).getYear(), Integer.parseInt(startMonth), 1).with(TemporalAdjusters.firstDayOfMonth());
        // 获取指定月份的最后一天
        LocalDate lastDayOfMonth = LocalDate.of(year.toInstant().atZone(ZoneId.systemDefault()).getYear(), Integer.parseInt(endMonth), 1).with(TemporalAdjusters.lastDayOfMonth());
        // Builds the period from the year field and the month fields. For example, start month "3"
        // and end month "5" give the first day of March and the last day of May of that year,
        // formatted in the user's own date format.
        Date startDate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date endDate = Date.from(lastDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
        BtnDataUnitEnum dataUnit = this.getBtnDataUnit();
        String dataUnitName = dataUnit.getName();
        // 根据本地导出日期格式导出文件名
        String dateFormat = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId())).getDateFormat().getDateFormat();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return String.format(ResManager.loadKDString("%1$s至%2$s投资完成情况表（%3$s）", "InvestCompleteDataPlugin_14",
                "pmgt-pmba-report", new Object[0]), sdf.format(startDate), sdf.format(endDate), dataUnitName);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A failed operation validation leaves the sheet unchanged.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (!isSuccess) {
            return;
        }
        String key = e.getOperateKey();
        switch (key) {
            case "search":
                batchBuildSpread();
                break;
            case "export":
                // The spread is wrapped again under the same key rather than relying on the field
                // set during a build, and the report title is used as the export file name.
                spreadContainer = new SpreadContainer(this.getView(), this.getSpreadKey());
                spreadContainer.exportExcelFile(getInvestCompleteName());
                break;
            default:
                break;
        }
    }



    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change entry is used; its old value is what gets restored when the check
        // fails.
        ChangeData changeSet = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        switch (key) {
            case "startmonth":
                String startMonth =  (String) getModel().getValue("startmonth");
                String endMonth =  (String) getModel().getValue("endmonth");
                // Compares the months as numbers, not strings. For example, start "10" with end
                // "3" is rejected and the start month is reset.
                if (Integer.parseInt(startMonth) >  Integer.parseInt(endMonth)) {
                    this.getModel().setValue("startmonth", changeSet.getOldValue());
                    this.getView().showTipNotification(
                            ResManager.loadKDString( "“起始月份”不能大于“结束月份”。", "InvestCompleteDataPlugin_24", "pmgt-pmba-report", new Object[0]));
                }
                break;
            case "endmonth":
                startMonth =  (String) getModel().getValue("startmonth");
                endMonth =  (String) getModel().getValue("endmonth");
                if (Integer.parseInt(startMonth) >  Integer.parseInt(endMonth)) {
                    this.getModel().setValue("endmonth", changeSet.getOldValue());
                    this.getView().showTipNotification(
                            ResManager.loadKDString( "结束月份不能小于起始月份。", "InvestCompleteDataPlugin_16", "pmgt-pmba-report", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the detail report for the one selected sheet row. Both the context menu item and a
     * double-click on a locked cell lead here.
     */
    public void getDetailData(Object param) {
        SpreadSelector spreadSelector = getSpreadSelector();
        if(spreadSelector==null){
            return;
        }
        int startRow = spreadSelector.getStartRow();
        int endRow = spreadSelector.getEndRow();
        // A selection spanning more than one row is refused with a tip.
        if (startRow!=endRow) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据查看详情。", "InvestCompleteDataPlugin_25", "pmgt-pmba-report", new Object[0]));
            return;
        }
        String rowDataString = getView().getPageCache().get(PAGECACHE_ROW_DATA);
        // The cached rows share the sheet's row indexes because the title row is cached as well,
        // so the selected start row can be used directly as a list index.
        List<List<Object>> rowData = JSON.parseObject(rowDataString, List.class);
        List<Object> row = rowData.get(startRow);
        // Only data rows carry an eighth, id, entry. Title and org rows have seven entries and are
        // refused here; a header row's eighth entry is its caption, refused below.
        if (row.size() < 8) {
            this.getView().showTipNotification(ResManager.loadKDString("无法查看该行数据详情。", "InvestCompleteDataPlugin_26", "pmgt-pmba-report", new Object[0]));
            return;
        }
        // Ids are taken from the last entry of the row.
        String proAppIdString = (String)row.get(row.size() - 1);
        // Only digits and commas pass, such as "101,102", so a header caption or an empty entry is
        // refused.
        if (StringUtils.isEmpty(proAppIdString) || !proAppIdString.matches("[0-9,]+")) {
            this.getView().showTipNotification(ResManager.loadKDString("无法查看该行数据详情。", "InvestCompleteDataPlugin_26", "pmgt-pmba-report", new Object[0]));
            return;
        }
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("pmba_investprogressdetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        // The detail report receives the id list, the four-digit year taken from the year field,
        // and the current unit value.
        Map<String, Object> customParam = new HashMap(3);
        customParam.put("investcomplete", proAppIdString);
        Date year = (Date)this.getModel().getValue("year");
        customParam.put("year", year.toInstant().atZone(ZoneId.systemDefault()).getYear());
        BtnDataUnitEnum dataUnit = this.getBtnDataUnit();
        customParam.put("dataunit", dataUnit.getValue());
        ReportQueryParam reportQueryParam = new ReportQueryParam();
        reportQueryParam.setCustomParam(customParam);
        showParameter.setQueryParam(reportQueryParam);
        this.getView().showForm(showParameter);
    }

    /**
     * The clicked position is ignored; the detail comes from the current selection, which the
     * double-click sets to that cell.
     */
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        getDetailData(null);
    }

    public InvestCompleteSpreadModel getData(DynamicObject org) {
        return this.getDataService().convertInvestCompleteData2SpreadDate(org);
    }


    /**
     * Creates the service on first use and logs the creation once per plugin instance.
     */
    private InvestCompleteDataService getDataService() {
        if (this.investCompleteDataService == null) {
            logger.info("InvestCompleteDataPlugin#getDataService build data service...");
            this.investCompleteDataService = new InvestCompleteDataService(this.getView());
        }

        return this.investCompleteDataService;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if(StringUtils.equals(key,"org")){
            ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
            List<Long> permOrgList = getAllPermOrgIds();
            if(permOrgList != null){
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", permOrgList));
            }
        }
    }

    private List<Long> getAllPermOrgIds() {
        List<Long> permOrgList = null;
        // Asks the permission service for the current user's organisations for this app and
        // entity. The same result decides both the default organisation in afterBindData and the
        // picker filter.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()),
                "15", this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), "47150e89000000ac");
        // With permission on all orgs the list stays null. beforeF7Select then adds no id filter,
        // so every org is selectable.
        if (!result.hasAllOrgPerm()) {
            permOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", RequestContext.get().getUserId(),
                    this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), "47150e89000000ac");
        }
        return permOrgList;
    }
}
