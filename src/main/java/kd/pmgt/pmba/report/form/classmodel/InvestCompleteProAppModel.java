/*
 * Wraps one project approval record as a row model for an investment completion report. The
 * constructor reads investment direction, investment kind, build nature and the overseas flag from
 * the record once and keeps them as enums and a boolean. The industry kinds and the project kind
 * stay null until a caller sets them. The three amounts start at zero, so a row that never gets a
 * plan or completion figure still reports 0.
 */
package kd.pmgt.pmba.report.form.classmodel;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.approval.BuildNatureEnum;
import kd.pmgt.pmbs.common.enums.pmas.InvestDirectionEnum;
import kd.pmgt.pmbs.common.enums.pmas.InvestKindEnum;

public class InvestCompleteProAppModel {

    private DynamicObject proApp;

    private InvestKindEnum investKind;

    private InvestDirectionEnum investDirection;

    private DynamicObject firstIndustryKind;

    private DynamicObject secondIndustryKind;

    /**
     * Kept apart from the first and second industry levels. All three stay null unless set,
     * because the constructor fills none of them.
     */
    private DynamicObject industryKind;

    private BuildNatureEnum buildNature;

    private DynamicObject projectKind;

    private boolean overseaPro;

    /**
     * Starting at BigDecimal.ZERO lets a caller add to an amount without a null check. The setters
     * accept any value, so a caller can still put null back.
     */
    private BigDecimal currentYearInvestPlanAmount = BigDecimal.ZERO;

    private BigDecimal currentYearInvestCompleteAmount = BigDecimal.ZERO;

    private BigDecimal lastYearInvestCompleteAmount = BigDecimal.ZERO;

    public InvestCompleteProAppModel(DynamicObject proApp) {
        this.proApp = proApp;
        // Each enum is resolved from the record's raw string once, here. A later change to proApp,
        // or a call to setProApp, does not refresh these cached values.
        this.investDirection = InvestDirectionEnum.getEnumByValue(proApp.getString("investdirection"));
        this.investKind = InvestKindEnum.getEnumByValue(proApp.getString("investkind"));
        this.buildNature = BuildNatureEnum.getEnumByValue(proApp.getString("buildnature"));
        this.overseaPro = proApp.getBoolean("overseapro");
    }

    public DynamicObject getProApp() {
        return proApp;
    }

    /**
     * Only the record reference is replaced. investKind, investDirection, buildNature and
     * overseaPro keep the values read from the first record.
     */
    public void setProApp(DynamicObject proApp) {
        this.proApp = proApp;
    }

    public InvestKindEnum getInvestKind() {
        return investKind;
    }

    public void setInvestKind(InvestKindEnum investKind) {
        this.investKind = investKind;
    }

    public DynamicObject getIndustryKind() {
        return industryKind;
    }

    public void setIndustryKind(DynamicObject industryKind) {
        this.industryKind = industryKind;
    }

    public BuildNatureEnum getBuildNature() {
        return buildNature;
    }

    public void setBuildNature(BuildNatureEnum buildNature) {
        this.buildNature = buildNature;
    }

    public DynamicObject getProjectKind() {
        return projectKind;
    }

    public void setProjectKind(DynamicObject projectKind) {
        this.projectKind = projectKind;
    }

    public boolean isOverseaPro() {
        return overseaPro;
    }

    public void setOverseaPro(boolean overseaPro) {
        this.overseaPro = overseaPro;
    }

    public DynamicObject getFirstIndustryKind() {
        return firstIndustryKind;
    }

    public void setFirstIndustryKind(DynamicObject firstIndustryKind) {
        this.firstIndustryKind = firstIndustryKind;
    }

    public DynamicObject getSecondIndustryKind() {
        return secondIndustryKind;
    }

    public void setSecondIndustryKind(DynamicObject secondIndustryKind) {
        this.secondIndustryKind = secondIndustryKind;
    }

    public InvestDirectionEnum getInvestDirection() {
        return investDirection;
    }

    public void setInvestDirection(InvestDirectionEnum investDirection) {
        this.investDirection = investDirection;
    }

    public BigDecimal getCurrentYearInvestPlanAmount() {
        return currentYearInvestPlanAmount;
    }

    public void setCurrentYearInvestPlanAmount(BigDecimal currentYearInvestPlanAmount) {
        this.currentYearInvestPlanAmount = currentYearInvestPlanAmount;
    }

    public BigDecimal getCurrentYearInvestCompleteAmount() {
        return currentYearInvestCompleteAmount;
    }

    public void setCurrentYearInvestCompleteAmount(BigDecimal currentYearInvestCompleteAmount) {
        this.currentYearInvestCompleteAmount = currentYearInvestCompleteAmount;
    }

    public BigDecimal getLastYearInvestCompleteAmount() {
        return lastYearInvestCompleteAmount;
    }

    public void setLastYearInvestCompleteAmount(BigDecimal lastYearInvestCompleteAmount) {
        this.lastYearInvestCompleteAmount = lastYearInvestCompleteAmount;
    }
}
