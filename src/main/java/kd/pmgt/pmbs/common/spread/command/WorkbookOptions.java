/*
 * Workbook-level display switches sent through SpreadContainer.setWorkbookOptions. The fields are
 * boxed Booleans, so an option left unset stays null, which is distinct from false.
 */
package kd.pmgt.pmbs.common.spread.command;

/**
 * 工作簿选项；未设置的项为 null，控件保留其默认值
 */
public class WorkbookOptions {

    /**
     * 是否显示工作表标签栏
     */
    private Boolean tabStripVisible;

    /**
     * 是否显示新增工作表按钮
     */
    private Boolean newTabVisible;

    public Boolean getTabStripVisible() {
        return tabStripVisible;
    }

    public void setTabStripVisible(Boolean tabStripVisible) {
        this.tabStripVisible = tabStripVisible;
    }

    public Boolean getNewTabVisible() {
        return newTabVisible;
    }

    public void setNewTabVisible(Boolean newTabVisible) {
        this.newTabVisible = newTabVisible;
    }
}
