/*
 * Pairs one CellStyleInfo with the CellArea regions it applies to; SpreadContainer.setCellStyle
 * sends a list of these as JSON objects with range and style fields.
 */
package kd.pmgt.pmbs.common.spread.command;

import java.util.List;

/**
 * 区域样式：一组单元格区域共用的一个样式
 */
public class AreasStyle {

    private List<CellArea> range;

    private CellStyleInfo style;

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }
}
