/*
 * Vertical alignment choices for the va field of CellStyleInfo.
 */
package kd.pmgt.pmbs.common.spread.command;

/**
 * 单元格垂直对齐方式
 */
public enum VerticalAlignEnum {
    Top,
    Center,
    Bottom
}
