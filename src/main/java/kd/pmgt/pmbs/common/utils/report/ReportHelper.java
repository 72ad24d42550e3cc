/*
 * Relabels a toolbar button with the chosen data unit's name by updating the text in that
 * control's metadata on the view.
 */
package kd.pmgt.pmbs.common.utils.report;

import java.util.Collections;

import kd.bos.form.IFormView;
import kd.pmgt.pmbs.common.enums.pmas.BtnDataUnitEnum;

/**
 * 报表工具类
 */
public class ReportHelper {

    /**
     * 在工具栏的数据单位按钮上显示所选单位
     */
    public static void refreshBtnUnitStyle(BtnDataUnitEnum dataUnit, IFormView view, String btnKey) {
        view.updateControlMetadata(btnKey, Collections.<String, Object>singletonMap("text", dataUnit.getName()));
    }
}
