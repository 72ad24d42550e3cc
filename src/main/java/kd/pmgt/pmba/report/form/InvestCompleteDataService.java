/*
 * Builds the annual investment-completion report for one organisation and returns it as a
 * row-based spread model. getInvestCompleteProAppModel reads the year, month range and project
 * status from the form, loads the project approvals the current user may see, and turns each one
 * into an InvestCompleteProAppModel with industry levels, project kind and three amounts.
 * convertInvestCompleteData2SpreadDate then groups those models five ways and emits detail rows,
 * each block followed by a total row. Finally, convertDataUnit divides every amount by the unit
 * stored in the page cache. The built model is cached in a field, and getData returns that cached
 * copy on later calls.
 */
package kd.pmgt.pmba.report.form;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.report.form.classmodel.InvestCompleteProAppModel;
import kd.pmgt.pmba.report.form.spreadmodel.InvestCompleteSpreadModel;
import kd.pmgt.pmbs.common.enums.approval.BuildNatureEnum;
import kd.pmgt.pmbs.common.enums.pmas.BtnDataUnitEnum;
import kd.pmgt.pmbs.common.enums.pmas.InvestDirectionEnum;
import kd.pmgt.pmbs.common.enums.pmas.InvestKindEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 年度投资完成分析表-转换模型服务
 */
public class InvestCompleteDataService {

    private static final Log logger = LogFactory.getLog(InvestCompleteDataService.class);
    /**
     * Page-cache key under which the form keeps the selected data-unit value that convertDataUnit
     * reads.
     */
    private static final String PAGECACHE_DATA_UNIT = "pagecache_dataunit";
    /**
     * Result of the last conversion; getData builds it only while this is null, so one instance
     * serves one report build.
     */
    private InvestCompleteSpreadModel investCompleteSpreadModel;
    private IFormView formView;
    /**
     * Approvals loaded by the last getInvestCompleteProAppModel call; the field is reassigned on
     * each call and left with package access.
     */
    DynamicObject[] proAppArray;

    /**
     * The form view supplies the filter values, the page cache, the app and entity ids for
     * permission checks, and the model fields read during loading.
     */
    public InvestCompleteDataService(IFormView formView) {
        this.formView = formView;
    }

    /**
     * Produces the spread model for the organisation and also stores it in
     * investCompleteSpreadModel. Each detail row has eight columns: four label columns, the
     * planned, completed and last-year amounts at indexes 4 to 6, and a comma-joined list of
     * approval pks at index 7.
     */
    public InvestCompleteSpreadModel convertInvestCompleteData2SpreadDate(DynamicObject org) {
        investCompleteSpreadModel = new InvestCompleteSpreadModel();
        investCompleteSpreadModel.setOrg(org);
        // Loads and enriches the approvals; this queries the data store, so calling this method
        // again repeats all loading.
        List<InvestCompleteProAppModel> investCompleteProAppModels = getInvestCompleteProAppModel(org);
        // With no approvals the model carries only the org: no rows, no totals and no unit
        // conversion.
        if (CollectionUtils.isEmpty(investCompleteProAppModels)) {
            return investCompleteSpreadModel;
        }

        // 投资种类的明细数据-按投资种类分组
        List<List<Object>> investKindRowData = new ArrayList<>();
        // Models without a first-level industry are dropped, because the nested grouping below
        // parses that kind's pk. A model with a first level always has a second level too, since
        // the loader falls back to the industry kind itself.
        Map<InvestKindEnum, List<InvestCompleteProAppModel>> investKind2ProAppModelMap = investCompleteProAppModels.stream()
                .filter(it -> it.getFirstIndustryKind() != null)
                .collect(Collectors.groupingBy(InvestCompleteProAppModel::getInvestKind));
        for (Map.Entry<InvestKindEnum, List<InvestCompleteProAppModel>> investKind2ProAppModelEntry : investKind2ProAppModelMap.entrySet()) {
            List<InvestCompleteProAppModel> investKind2ProAppModels = investKind2ProAppModelEntry.getValue();
            // Collectors.groupingBy never produces empty lists, so these emptiness checks only
            // guard against that.
            if (CollectionUtils.isEmpty(investKind2ProAppModels)) {
                continue;
            }
            // 按一级行业分类分组
            Map<Long, List<InvestCompleteProAppModel>> firstIndustryKind2ProAppModelMap = investKind2ProAppModels
                    .stream()
                    .collect(Collectors.groupingBy(it -> Long.parseLong(it.getFirstIndustryKind().getPkValue().toString())));
            for (Map.Entry<Long, List<InvestCompleteProAppModel>> firstIndustryKind2ProAppModelEntry : firstIndustryKind2ProAppModelMap.entrySet()) {
                List<InvestCompleteProAppModel> firstProAppModels = firstIndustryKind2ProAppModelEntry.getValue();
                if (CollectionUtils.isEmpty(firstProAppModels)) {
                    continue;
                }
                // 按二级行业分类分组
                Map<Long, List<InvestCompleteProAppModel>> secondIndustryKind2ProAppModelMap = firstProAppModels
                        .stream()
                        .collect(Collectors.groupingBy(it -> Long.parseLong(it.getSecondIndustryKind().getPkValue().toString())));
                for (Map.Entry<Long, List<InvestCompleteProAppModel>> secondIndustryKind2ProAppModelEntry : secondIndustryKind2ProAppModelMap.entrySet()) {
                    List<InvestCompleteProAppModel> secondProAppModels = secondIndustryKind2ProAppModelEntry.getValue();
                    if (CollectionUtils.isEmpty(secondProAppModels)) {
                        continue;
                    }
                    // Rows in this block are three levels deep: invest kind, then first-level
                    // industry, then second-level industry. There is one row per distinct
                    // second-level pk within each first-level group.
                    List<Object> row = new ArrayList<>();
                    // 1. 分类I级
                    row.add(InvestCompleteClassEnum.INDUSTRY_KIND.getName());
                    // 2.分类II级  -- 投资种类
                    row.add(investKind2ProAppModelEntry.getKey().getName());
                    // 3.分类III级  -- 一级行业
                    String firstInvestDirection = firstProAppModels.get(0).getFirstIndustryKind().getLocaleString("name").toString();
                    row.add(firstInvestDirection);
                    // 4.投资方向 -- 二级行业
                    String secondInvestDirection = secondProAppModels.get(0).getSecondIndustryKind().getLocaleString("name").toString();
                    row.add(secondInvestDirection);
                    // 5.本年度计划投资额
                    BigDecimal currentYearInvestPlanAmount = secondProAppModels
                            .stream()
                            .map(InvestCompleteProAppModel::getCurrentYearInvestPlanAmount)
                            .reduce(BigDecimal::add).
                            orElse(BigDecimal.ZERO);
                    // Amounts are summed with BigDecimal::add; an empty stream would give zero,
                    // but a group always has at least one model.
                    row.add(currentYearInvestPlanAmount);
                    // 6.本年度投资完成额
                    BigDecimal currentYearInvestCompleteAmount = secondProAppModels
                            .stream()
                            .map(InvestCompleteProAppModel::getCurrentYearInvestCompleteAmount)
                            .reduce(BigDecimal::add).
                            orElse(BigDecimal.ZERO);
                    row.add(currentYearInvestCompleteAmount);
                    // 7.上年同期投资完成额
                    BigDecimal lastYearInvestCompleteAmount = secondProAppModels
                            .stream()
                            .map(InvestCompleteProAppModel::getLastYearInvestCompleteAmount)
                            .reduce(BigDecimal::add).
                            orElse(BigDecimal.ZERO);
                    row.add(lastYearInvestCompleteAmount);
                    // 关联项目立项
                    row.add(secondProAppModels.stream().map(it -> it.getProApp().getPkValue().toString()).collect(Collectors.joining(",")));

                    investKindRowData.add(row);
                }
            }

        }

        // 投资方向明细数据
        List<List<Object>> investDirectionRowData = new ArrayList<>(16);
        // Null directions are filtered out first, because groupingBy throws a NullPointerException
        // on a null key; such approvals simply do not appear in this block.
        Map<InvestDirectionEnum, List<InvestCompleteProAppModel>> investDirection2InvestCompleteProAppModelMap = investCompleteProAppModels
                .stream()
                .filter(it -> it.getInvestDirection() != null)
                .collect(Collectors.groupingBy(InvestCompleteProAppModel::getInvestDirection));
        for (Map.Entry<InvestDirectionEnum, List<InvestCompleteProAppModel>> investDirection2ProAppModelEntry : investDirection2InvestCompleteProAppModelMap.entrySet()) {
            List<InvestCompleteProAppModel> proAppModels = investDirection2ProAppModelEntry.getValue();
            if (CollectionUtils.isEmpty(proAppModels)) {
                continue;
            }
            // For the single-level blocks, the same label fills columns 1 to 3 so that all rows
            // keep the same eight-column shape.
            List<Object> row = new ArrayList<>();
            // 1. 分类I级
            row.add(InvestCompleteClassEnum.INVEST_DIRECTION.getName());
            // 2.分类II级  -- 投资方向
            String investDirection = investDirection2ProAppModelEntry.getKey().getName();
            row.add(investDirection);
            // 3.分类III级
            row.add(investDirection);
            // 4.投资方向
            row.add(investDirection);
            // 5.本年度计划投资额
            BigDecimal currentYearInvestPlanAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getCurrentYearInvestPlanAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(currentYearInvestPlanAmount);
            // 6.本年度投资完成额
            BigDecimal currentYearInvestCompleteAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getCurrentYearInvestCompleteAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(currentYearInvestCompleteAmount);
            // 7.上年同期投资完成额
            BigDecimal lastYearInvestCompleteAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getLastYearInvestCompleteAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(lastYearInvestCompleteAmount);
            // 关联项目立项
            row.add(proAppModels.stream().map(it -> it.getProApp().getPkValue().toString()).collect(Collectors.joining(",")));

            investDirectionRowData.add(row);
        }

        // 区域分布明细数据
        List<List<Object>> regionRowData = new ArrayList<>(16);
        // Grouping on the oversea flag gives at most two rows, one for abroad and one for
        // domestic.
        Map<Boolean, List<InvestCompleteProAppModel>> overseaPro2InvestCompleteProAppModelMap = investCompleteProAppModels
                .stream()
                .collect(Collectors.groupingBy(InvestCompleteProAppModel::isOverseaPro));
        for (Map.Entry<Boolean, List<InvestCompleteProAppModel>> overseaPro2ProAppModelEntry : overseaPro2InvestCompleteProAppModelMap.entrySet()) {
            List<InvestCompleteProAppModel> proAppModels = overseaPro2ProAppModelEntry.getValue();
            if (CollectionUtils.isEmpty(proAppModels)) {
                continue;
            }
            List<Object> row = new ArrayList<>();
            // 1. 分类I级
            row.add(InvestCompleteClassEnum.OVERSEA_PRO.getName());
            // 2.分类II级 -- 境外、境内
            String region = overseaPro2ProAppModelEntry.getKey() ?
                    ResManager.loadKDString("境外", "InvestCompleteDataService_0", "pmgt-pmba-report") :
                    ResManager.loadKDString("境内", "InvestCompleteDataService_1", "pmgt-pmba-report");
            row.add(region);
            // 3.分类III级 -- 境外、境内
            row.add(region);
            // 4.区域分布
            row.add(region);
            // 5.本年度计划投资额
            BigDecimal currentYearInvestPlanAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getCurrentYearInvestPlanAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(currentYearInvestPlanAmount);
            // 6.本年度投资完成额
            BigDecimal currentYearInvestCompleteAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getCurrentYearInvestCompleteAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(currentYearInvestCompleteAmount);
            // 7.上年同期投资完成额
            BigDecimal lastYearInvestCompleteAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getLastYearInvestCompleteAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(lastYearInvestCompleteAmount);
            // 关联项目立项
            row.add(proAppModels.stream().map(it -> it.getProApp().getPkValue().toString()).collect(Collectors.joining(",")));

            regionRowData.add(row);
        }

        // 建设性质明细数据
        List<List<Object>> buildNatureRowData = new ArrayList<>(16);
        // As with direction, approvals with no build nature are left out so that groupingBy never
        // sees a null key.
        Map<BuildNatureEnum, List<InvestCompleteProAppModel>> buildNature2InvestCompleteProAppModelMap = investCompleteProAppModels
                .stream()
                .filter(it -> it.getBuildNature() != null)
                .collect(Collectors.groupingBy(InvestCompleteProAppModel::getBuildNature));
        for (Map.Entry<BuildNatureEnum, List<InvestCompleteProAppModel>> buildNature2ProAppModelEntry : buildNature2InvestCompleteProAppModelMap.entrySet()) {
            List<InvestCompleteProAppModel> proAppModels = buildNature2ProAppModelEntry.getValue();
            if (CollectionUtils.isEmpty(proAppModels)) {
                continue;
            }
            List<Object> row = new ArrayList<>();
            // 1. 分类I级
            row.add(InvestCompleteClassEnum.BUILD_NATURE.getName());
            // 2.分类II级  -- 建设性质
            String buildNature = buildNature2ProAppModelEntry.getKey().getName();
            row.add(buildNature);
            // 3.分类III级
            row.add(buildNature);
            // 4.建设性质
            row.add(buildNature);
            // 5.本年度计划投资额
            BigDecimal currentYearInvestPlanAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getCurrentYearInvestPlanAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(currentYearInvestPlanAmount);
            // 6.本年度投资完成额
            BigDecimal currentYearInvestCompleteAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getCurrentYearInvestCompleteAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(currentYearInvestCompleteAmount);
            // 7.上年同期投资完成额
            BigDecimal lastYearInvestCompleteAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getLastYearInvestCompleteAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(lastYearInvestCompleteAmount);
            // 关联项目立项
            row.add(proAppModels.stream().map(it -> it.getProApp().getPkValue().toString()).collect(Collectors.joining(",")));

            buildNatureRowData.add(row);
        }

        // 项目类型
        List<List<Object>> projectKindRowData = new ArrayList<>(16);
        // No null filter here: every model gets a project kind during loading (the root of its
        // kind tree), and its pk is parsed to a Long for grouping.
        Map<Long, List<InvestCompleteProAppModel>> projectKind2InvestCompleteProAppModelMap = investCompleteProAppModels
                .stream()
                .collect(Collectors.groupingBy(it -> Long.parseLong(it.getProjectKind().getPkValue().toString())));
        for (Map.Entry<Long, List<InvestCompleteProAppModel>> projectKind2ProAppModelEntry : projectKind2InvestCompleteProAppModelMap.entrySet()) {
            List<InvestCompleteProAppModel> proAppModels = projectKind2ProAppModelEntry.getValue();
            if (CollectionUtils.isEmpty(proAppModels)) {
                continue;
            }
            List<Object> row = new ArrayList<>();
            // 1. 分类I级
            row.add(InvestCompleteClassEnum.PROJECT_KIND.getName());
            // 2.分类II级  --- 项目类型
            String projectKindName = proAppModels.get(0).getProjectKind().getLocaleString("name").getLocaleValue();
            row.add(projectKindName);
            // 3.分类III级
            row.add(projectKindName);
            // 4.项目类型
            row.add(projectKindName);
            // 5.本年度计划投资额
            BigDecimal currentYearInvestPlanAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getCurrentYearInvestPlanAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(currentYearInvestPlanAmount);
            // 6.本年度投资完成额
            BigDecimal currentYearInvestCompleteAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getCurrentYearInvestCompleteAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(currentYearInvestCompleteAmount);
            // 7.上年同期投资完成额
            BigDecimal lastYearInvestCompleteAmount = proAppModels
                    .stream()
                    .map(InvestCompleteProAppModel::getLastYearInvestCompleteAmount)
                    .reduce(BigDecimal::add).
                    orElse(BigDecimal.ZERO);
            row.add(lastYearInvestCompleteAmount);
            // 关联项目立项
            row.add(proAppModels.stream().map(it -> it.getProApp().getPkValue().toString()).collect(Collectors.joining(",")));

            projectKindRowData.add(row);
        }

        // Blocks are appended in a fixed order (invest kind, direction, region, build nature,
        // project kind), and each block is followed by its total row.
        List<List<Object>> rowData = new ArrayList<>();
        rowData.addAll(investKindRowData);
        // Totals are taken before unit conversion, from the raw amounts of the detail rows.
        List<Object> sumRow = getSumRow(investKindRowData);
        rowData.add(sumRow);
        rowData.addAll(investDirectionRowData);
        sumRow = getSumRow(investDirectionRowData);
        rowData.add(sumRow);
        rowData.addAll(regionRowData);
        sumRow = getSumRow(regionRowData);
        rowData.add(sumRow);
        rowData.addAll(buildNatureRowData);
        sumRow = getSumRow(buildNatureRowData);
        rowData.add(sumRow);
        rowData.addAll(projectKindRowData);
        sumRow = getSumRow(projectKindRowData);
        rowData.add(sumRow);
        // 清空数据行为空的数据
        rowData = rowData.stream().filter(CollectionUtils::isNotEmpty).collect(Collectors.toList());
        investCompleteSpreadModel.setRowData(rowData);

        // 本年度投资完成额
        BigDecimal orgCurrentYearInvestCompleteAmount = investCompleteProAppModels
                .stream()
                .map(InvestCompleteProAppModel::getCurrentYearInvestCompleteAmount)
                .reduce(BigDecimal::add).
                orElse(BigDecimal.ZERO);
        // 本年度计划投资额
        BigDecimal orgCurrentYearInvestPlanAmount = investCompleteProAppModels
                .stream()
                .map(InvestCompleteProAppModel::getCurrentYearInvestPlanAmount)
                .reduce(BigDecimal::add).
                orElse(BigDecimal.ZERO);
        // 上年同期投资完成额
        BigDecimal orgLastYearInvestCompleteAmount = investCompleteProAppModels
                .stream()
                .map(InvestCompleteProAppModel::getLastYearInvestCompleteAmount)
                .reduce(BigDecimal::add).
                orElse(BigDecimal.ZERO);

        // The organisation totals sum over all models, including ones with no industry, direction
        // or build nature. They can therefore exceed a block's total row.
        investCompleteSpreadModel.setCurrentYearInvestCompleteAmount(orgCurrentYearInvestCompleteAmount);
        investCompleteSpreadModel.setCurrentYearInvestPlanAmount(orgCurrentYearInvestPlanAmount);
        investCompleteSpreadModel.setLastYearInvestCompleteAmount(orgLastYearInvestCompleteAmount);

        // Conversion runs last so that detail rows, total rows and organisation totals are all
        // divided. Each value is rounded on its own. For example, with a unit of 1000, two details
        // of 5 each show 0.01 (0.005 rounded half up), but their total of 10 shows 0.01, not 0.02.
        convertDataUnit(investCompleteSpreadModel);

        return investCompleteSpreadModel;
    }

    /**
     * 根据数据单位重新计算所有数据的值
     * @param investCompleteSpreadModel 投资完成模型数据
     */
    private void convertDataUnit(InvestCompleteSpreadModel investCompleteSpreadModel) {
        // The unit value is read from the page cache, so whatever the form stored there last time
        // decides the scale of this build.
        String dataUnitString = formView.getPageCache().get(PAGECACHE_DATA_UNIT);
        // An empty or absent cache value falls back to BTN_UNIT4; otherwise the enum is looked up
        // by the stored value.
        BtnDataUnitEnum dataUnit = StringUtils.isEmpty(dataUnitString) ? BtnDataUnitEnum.BTN_UNIT4 : BtnDataUnitEnum.getEnumByValue(dataUnitString);
        List<List<Object>> rowData = investCompleteSpreadModel.getRowData();
        // This loop runs over total rows as well as detail rows, because both keep their amounts
        // at indexes 4, 5 and 6.
        for (List<Object> row : rowData) {
            // 本年度计划投资额
            replaceAmountByDataUnit(dataUnit, row, 4);
            // 本年度投资完成额
            replaceAmountByDataUnit(dataUnit, row, 5);
            // 上年同期投资完成额
            replaceAmountByDataUnit(dataUnit, row, 6);
        }
        // 汇总行数据
        investCompleteSpreadModel.setLastYearInvestCompleteAmount(investCompleteSpreadModel.getLastYearInvestCompleteAmount()
                .divide(BigDecimal.valueOf(dataUnit.getUnit()), 2, RoundingMode.HALF_UP));
        // The three organisation totals get the same division, to two decimals with HALF_UP, so
        // they match the scale of the row amounts.
        investCompleteSpreadModel.setCurrentYearInvestPlanAmount(investCompleteSpreadModel.getCurrentYearInvestPlanAmount()
                .divide(BigDecimal.valueOf(dataUnit.getUnit()), 2, RoundingMode.HALF_UP));
        investCompleteSpreadModel.setCurrentYearInvestCompleteAmount(investCompleteSpreadModel.getCurrentYearInvestCompleteAmount()
                .divide(BigDecimal.valueOf(dataUnit.getUnit()), 2, RoundingMode.HALF_UP));


    }

    /**
     * Replaces one amount cell in place with its value divided by the unit, so the row list must
     * already hold at least index + 1 elements.
     */
    private void replaceAmountByDataUnit(BtnDataUnitEnum dataUnit, List<Object> row, int index) {
        // A null cell is treated as zero, so the cell ends up as 0.00 rather than staying null.
        BigDecimal data = row.get(index) == null ? BigDecimal.ZERO : ((BigDecimal)row.get(index));
        // Scale 2 with HALF_UP: with a unit of 10000, 1234567 becomes 123.46, since 123.4567 is
        // rounded half up.
        row.set(index, data.divide(BigDecimal.valueOf(dataUnit.getUnit()), 2, RoundingMode.HALF_UP));
    }

    /**
     * Builds a seven-column total row for one block, which is one column shorter than a detail row
     * because it has no approval pk list. The parameter takes any block, not only invest-kind
     * rows.
     */
    @NotNull
    private List<Object> getSumRow(List<List<Object>> investKindRowData) {
        List<Object> sumRow = new ArrayList<>();
        // An empty block yields an empty row, and the caller removes it later.
        if (CollectionUtils.isNotEmpty(investKindRowData)) {
            // 填充第Ⅰ级分类
            sumRow.add(investKindRowData.get(0).get(0));
            // 填充Ⅱ~Ⅲ级、建设性质、区域分布、投资方向为合计
            sumRow.add(ResManager.loadKDString("合计", "InvestCompleteDataService_2", "pmgt-pmba-report"));
            sumRow.add(ResManager.loadKDString("合计", "InvestCompleteDataService_2", "pmgt-pmba-report"));
            sumRow.add(ResManager.loadKDString("合计", "InvestCompleteDataService_2", "pmgt-pmba-report"));


            // 5.本年度计划投资额
            sumRow.add(investKindRowData.stream().map(it -> (BigDecimal) it.get(4)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
            // 6.本年度投资完成额
            sumRow.add(investKindRowData.stream().map(it -> (BigDecimal) it.get(5)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
            // 7.上年同期投资完成额
            sumRow.add(investKindRowData.stream().map(it -> (BigDecimal) it.get(6)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
        }
        // Each amount column is summed by casting the cell to BigDecimal, so this must run before
        // anything puts other types into those cells.
        return sumRow;
    }

    /**
     * 根据参数获取项目立项模型数据
     * @param org 组织
     * @return 项目立项模型数据
     */
    public List<InvestCompleteProAppModel> getInvestCompleteProAppModel(DynamicObject org) {

        // Filled only when approvals are found; otherwise the empty list is returned.
        List<InvestCompleteProAppModel> investCompleteProAppModels = new ArrayList<>();

        // Project status, year and the month range come from the form model, so these fields must
        // be set before the report is built.
        DynamicObject projectStatus = (DynamicObject) this.formView.getModel().getValue("projectstatus");
        Date year = (Date) this.formView.getModel().getValue("year");
        String startMonth = (String) this.formView.getModel().getValue("startmonth");
        String endMonth = (String) this.formView.getModel().getValue("endmonth");

        // Only the year part of the chosen date is used, read in the system time zone.
        int intYear = year.toInstant().atZone(ZoneId.systemDefault()).getYear();
        // Start of the range: day 1 of the start month at midnight. The firstDayOfMonth adjustment
        // leaves day 1 unchanged. The month fields are parsed as integers, so they must hold 1 to
        // 12.
        LocalDate firstDayOfMonth = LocalDate.of(intYear, Integer.parseInt(startMonth), 1).with(TemporalAdjusters.firstDayOfMonth());
        // End of the range: the last day of the end month at 23:59:59. lastDayOfMonth keeps the
        // time, so month 2 ends on the 28th or 29th depending on the year, and month 5 ends on the
        // 31st.
        LocalDateTime lastDayOfMonth = LocalDateTime.of(intYear, Integer.parseInt(endMonth), 1, 23, 59, 59).with(TemporalAdjusters.lastDayOfMonth());

        // 开始日期
        Date startDate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
        // 结束日期
        Date endDate = Date.from(lastDayOfMonth.atZone(ZoneId.systemDefault()).toInstant());

        // 查询当前用户有权限的组织
        List<Long> orgList = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()), formView.getFormShowParameter().getAppId(), formView.getEntityId(), "search");
        // 获取有权限的项目
        DynamicObject[] sysProArray = ProjectPermissionHelper.getPermProjectByStatus(orgList, true, formView.getEntityId(), "view", null);

        // 组织过滤器
        QFilter orgFilter = new QFilter("syscreateorg", "=", org.getPkValue());
        // 项目过滤器
        Set<Object> sysProIds = Arrays.stream(sysProArray).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // Only approvals whose project is among those the user may view pass, and approvals must
        // also be created by the given org and be in the chosen status.
        QFilter sysProFilter = new QFilter("pro", "in", sysProIds);
        // 项目状态过滤器
        QFilter proStatusFilter = new QFilter("prostatus", "=", projectStatus.getPkValue());

        // Only these fields are loaded for each approval, so any other field read from proApp
        // later needs to be added here.
        String selectProperties = String.join(",", "pro", "projectapplydate", "investkind", "industrykind", "investdirection", "buildnature", "kind", "overseapro");

        // 查询项目立项单
        proAppArray  = BusinessDataServiceHelper.load("pmas_pro_approval", selectProperties, new QFilter[]{ sysProFilter, orgFilter, proStatusFilter});

        // 立项单对应的项目
        sysProArray = Arrays.stream(proAppArray).map(it -> it.getDynamicObject("pro")).toArray(DynamicObject[]::new);

        // The rest runs only when approvals were found. The two maps built next fully load each
        // approval's industry kind and project kind by pk, once per approval row rather than once
        // per distinct id. The merge function keeps the first entry when two approvals share a
        // kind. Approvals without an industry kind are skipped for the first map, but the
        // project-kind map has no such filter, so each approval needs a kind.
        if (proAppArray != null && proAppArray.length > 0) {
            // Logs the set of loaded approval pks at info level.
            logger.info("InvestCompleteDataService#getInvestCompleteProAppModel: {}", Arrays.stream(proAppArray).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));

            // 预先将行业分级分类查询好,减少后面查询次数。
            Map<Long, DynamicObject> industryKindId2IndustryKindMap = Arrays.stream(proAppArray)
                    .filter(it -> it.getDynamicObject("industrykind") != null)
                    .map(it -> it.getDynamicObject("industrykind"))
                    .map(it -> BusinessDataServiceHelper.loadSingle(it.getPkValue(), "pmbs_industrykind"))
                    .collect(Collectors.toMap(it -> Long.parseLong(it.getPkValue().toString()), it -> it, (p1, p2) -> p1));

            // 项目类型。
            Map<Long, DynamicObject> projectKindId2ProjectKindMap = Arrays.stream(proAppArray)
                    .map(it -> it.getDynamicObject("kind"))
                    .map(it -> BusinessDataServiceHelper.loadSingle(it.getPkValue(), "bd_projectkind"))
                    .collect(Collectors.toMap(it -> Long.parseLong(it.getPkValue().toString()), it -> it, (p1, p2) -> p1));

            for (DynamicObject proApp : proAppArray) {
                InvestCompleteProAppModel investCompleteProjectAppModel = new InvestCompleteProAppModel(proApp);
                // 所属行业分类
                DynamicObject industryKind = proApp.getDynamicObject("industrykind");
                // Approvals without an industry kind keep null industry fields and are later left
                // out of the invest-kind block.
                if (industryKind != null) { // 行业分级分类
                    long industryKindPk = Long.parseLong(industryKind.getPkValue().toString());
                    // Swaps the partially loaded reference for the fully loaded record from the
                    // map, which carries the parent link used to walk the tree.
                    industryKind = industryKindId2IndustryKindMap.get(industryKindPk); // 使用完整加载的行业分类
                    // The first level is the root of the kind's tree. The second level is the
                    // child of the root on the path; for a root kind, findSecondIndustryKind
                    // returns null and the kind itself is used.
                    investCompleteProjectAppModel.setIndustryKind(industryKind);
                    // 设置第一级行业
                    investCompleteProjectAppModel.setFirstIndustryKind(findFirstIndustryKind(industryKind));
                    // 设置第二级行业
                    investCompleteProjectAppModel.setSecondIndustryKind(Optional.ofNullable(findSecondIndustryKind(industryKind)).orElse(industryKind));
                }
                // The project kind must be present here, or getPkValue fails on null.
                long projectKindPk = Long.parseLong(proApp.getDynamicObject("kind").getPkValue().toString());
                DynamicObject projectKind = projectKindId2ProjectKindMap.get(projectKindPk);
                // 设置项目类型
                investCompleteProjectAppModel.setProjectKind(findFirstIndustryKind(projectKind));

                // 计算投资额
                InvestCompleteAmountService investCompleteAmountService = new InvestCompleteAmountService(sysProArray, startDate, endDate);
                // A new amount service is built for each approval, always from the full array of
                // loaded projects and the same date range; it then supplies the three amounts for
                // this approval.
                investCompleteProjectAppModel.setCurrentYearInvestCompleteAmount(investCompleteAmountService.getCurrentYearInvestAmount(proApp));
                investCompleteProjectAppModel.setCurrentYearInvestPlanAmount(investCompleteAmountService.getCurrentYearPlanInvestAmount(proApp));
                investCompleteProjectAppModel.setLastYearInvestCompleteAmount(investCompleteAmountService.getLastYearInvestAmount(proApp));

                // Models are added in the order of the loaded approval array.
                investCompleteProAppModels.add(investCompleteProjectAppModel);
            }

        }

        return investCompleteProAppModels;
    }

    /**
     * 获取二级行业，如果是三级或以上的行业，只返回二级的行业信息
     * @param industryKind 行业分级分类
     * @return 行业分级分类
     */
    private DynamicObject findSecondIndustryKind(DynamicObject industryKind) {
        // Returns the kind on the second level of its tree by walking upward. With levels root A,
        // child B and grandchild C: C gives B, B gives B, and A gives null.
        if (industryKind == null) {
            return null;
        }
        // A kind without a parent is a root, so it has no second level and null is returned.
        DynamicObject parent = industryKind.getDynamicObject("parent");
        if (parent == null) {
            return null;
        }

        // The parent is reloaded from pmbs_industrykind so that its own parent can be read; if the
        // grandparent is missing, the current kind sits directly under a root.
        DynamicObject parentOfParent = BusinessDataServiceHelper.loadSingle(industryKind.getDynamicObject("parent").getPkValue(), "pmbs_industrykind").getDynamicObject("parent");
        DynamicObject secondIndustryKind;
        // No grandparent means the current kind is the second level.
        if (parentOfParent == null) {
            secondIndustryKind = industryKind;
        } else {
            // Otherwise the walk moves up one level, with the parent loaded in full, and repeats
            // until the kind directly under the root is reached.
            parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "pmbs_industrykind");
            secondIndustryKind = findSecondIndustryKind(parent);
        }
        // Each recursive step issues two loads of the same parent record.
        return secondIndustryKind;
    }

    /**
     * 获取一级行业
     * @param industryKind 行业分类
     * @return 行业分类
     */
    private DynamicObject findFirstIndustryKind(DynamicObject industryKind) {
        // Walks the parent links up to the top and returns the kind that has no parent. A root
        // returns itself, and a null input gives null.
        if (industryKind == null) {
            return null;
        }
        DynamicObject parent = industryKind.getDynamicObject("parent");
        if (parent == null) {
            return industryKind;
        }
        // The parent is loaded using the current object's own entity type name, so the same walk
        // serves both pmbs_industrykind and bd_projectkind records.
        parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), industryKind.getDataEntityType().getName());
        return findFirstIndustryKind(parent);
    }

    /**
     * 获取一整个表格模型数据
     * @param org 组织
     * @return 表格模型
     */
    public InvestCompleteSpreadModel getData(DynamicObject org) {
        // 转换数据
        if (investCompleteSpreadModel == null) {
            // Only the first call builds the model; later calls return the cached model even if a
            // different org is passed.
            convertInvestCompleteData2SpreadDate(org);
        }
        // The conversion method sets the field itself, so its return value is not needed here.
        return investCompleteSpreadModel;
    }

    /**
     * 获取年度投资完成分析表的表单头
     * @return 表单头
     */
    public List<Object> getHeader() {
        // Eight localized headings, one for each detail-row column, ending with the column of
        // related approval pks.
        return Lists.newArrayList(
                ResManager.loadKDString("分类I级", "InvestCompleteDataService_4", "pmgt-pmba-report") ,
                ResManager.loadKDString("分类II级", "InvestCompleteDataService_5", "pmgt-pmba-report"),
                ResManager.loadKDString("分类III级", "InvestCompleteDataService_6", "pmgt-pmba-report"),
                ResManager.loadKDString("分类III级", "InvestCompleteDataService_6", "pmgt-pmba-report"),
                ResManager.loadKDString("本年度计划投资额", "InvestCompleteDataService_7", "pmgt-pmba-report"),
                ResManager.loadKDString("本年度投资完成额", "InvestCompleteDataService_8", "pmgt-pmba-report"),
                ResManager.loadKDString("上年同期投资完成额", "InvestCompleteDataService_9", "pmgt-pmba-report"),
                ResManager.loadKDString("关联项目立项id", "InvestCompleteDataService_10", "pmgt-pmba-report")
        );
    }
}
