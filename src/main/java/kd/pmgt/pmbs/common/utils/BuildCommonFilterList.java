/*
 * Turns the rows of an entity with id, name and number fields into drop-down items for a filter,
 * in number order.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 构建常用过滤下拉项
 */
public class BuildCommonFilterList {

    /**
     * 每条资料一个下拉项：值与标识为资料 id，标题为资料名称
     */
    public static List<ComboItem> buildComboItem(String entityName, QFilter filter) {
        List<ComboItem> comboItems = new ArrayList<>();
        // The single filter is wrapped in an array, and results come back sorted by number, so the
        // items keep that order.
        for (DynamicObject obj : QueryServiceHelper.query(entityName, "id,name", new QFilter[]{filter}, "number")) {
            ComboItem item = new ComboItem();
            // Id and value both get the record id as a string, so a picked value maps straight
            // back to the record.
            item.setId(obj.getString("id"));
            item.setValue(obj.getString("id"));
            item.setCaption(new LocaleString(obj.getString("name")));
            comboItems.add(item);
        }
        return comboItems;
    }
}
